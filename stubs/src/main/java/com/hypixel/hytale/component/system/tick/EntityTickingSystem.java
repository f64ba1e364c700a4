// Stand-in for the game server's API.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;

/** Runs once a tick for every live entity. */
public abstract class EntityTickingSystem<ECS> implements ISystem<ECS> {
    public abstract void tick(float dt, int index, ArchetypeChunk<ECS> chunk, Store<ECS> store, CommandBuffer<ECS> buffer);
}
