// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.World;

/** A world's entities: the Store and the world it belongs to. */
public class EntityStore {
    private final World world;
    private final Store<EntityStore> store = new Store<>(this) {
        @Override protected void onAdded(Ref<EntityStore> ref) { HytaleServer.entityAdded(ref); }
        @Override protected void onRemoved(Ref<EntityStore> ref) { HytaleServer.print("[remove] #" + ref.getId() + " " + HytaleServer.nameOf(ref)); }
    };

    public EntityStore(World world) { this.world = world; }

    public World getWorld() { return world; }
    public Store<EntityStore> getStore() { return store; }
}
