// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DeathSystems {
    private DeathSystems() { }

    /** Runs when a DeathComponent is added to an entity. */
    public abstract static class OnDeathSystem implements ISystem<EntityStore> {
        public abstract void onComponentAdded(Ref<EntityStore> ref, DeathComponent death, Store<EntityStore> store,
                                              CommandBuffer<EntityStore> buffer);
    }
}
