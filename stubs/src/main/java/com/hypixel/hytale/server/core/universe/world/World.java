// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A world: its entities, and tasks queued to run after the current host line. */
public class World {
    private final EntityStore entityStore = new EntityStore(this);
    private final List<Runnable> queued = new ArrayList<>();
    private final GameplayConfig gameplayConfig = new GameplayConfig();

    public EntityStore getEntityStore() { return entityStore; }

    public void execute(Runnable task) { queued.add(task); }

    /** Runs the queued tasks, and those they queue. */
    public void runQueued() {
        while (!queued.isEmpty()) queued.remove(0).run();
    }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        for (Ref<EntityStore> ref : entityStore.getStore().getRefs()) {
            UUIDComponent u = entityStore.getStore().getComponent(ref, UUIDComponent.getComponentType());
            if (u != null && u.getUuid().equals(uuid)) return ref;
        }
        return null;
    }

    public List<PlayerRef> getPlayerRefs() {
        List<PlayerRef> out = new ArrayList<>();
        for (Ref<EntityStore> ref : entityStore.getStore().getRefs()) {
            PlayerRef p = entityStore.getStore().getComponent(ref, PlayerRef.getComponentType());
            if (p != null) out.add(p);
        }
        return out;
    }

    public GameplayConfig getGameplayConfig() { return gameplayConfig; }

    /** The world's gameplay settings; the host's set no broken-item penalties. */
    public static class GameplayConfig {
        public GameplayConfig getItemDurabilityConfig() { return this; }
        public GameplayConfig getBrokenPenalties() { return this; }

        /** The protection penalty of a broken armor piece, or def when none is set. */
        public double getArmor(double def) { return def; }
    }
}
