// Stand-in for the game server's API.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;

/** Handles every event of one class raised on an entity. */
public abstract class EntityEventSystem<ECS, E> implements ISystem<ECS> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) { this.eventType = eventType; }

    public Class<E> getEventType() { return eventType; }

    public abstract void handle(int index, ArchetypeChunk<ECS> chunk, Store<ECS> store, CommandBuffer<ECS> buffer, E event);
}
