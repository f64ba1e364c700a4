/*
 * Called on each tick for every entity the query matches, it records the uuid of each NPC whose
 * role name equals ROLE in the static, thread-safe LOADED set. Entries are added on ticks and
 * removed only when the set grows past 64. At that point every uuid whose entity ref in the
 * ticking store's world is missing or invalid is dropped.
 */
package de.fenmenex.enchanting;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Tracks the uuids of loaded enchanter NPC entities. */
public class EnchanterTracker extends EntityTickingSystem<EntityStore> {

    public static final String ROLE = "FenmenexEnchanter";
    /**
     * A concurrent key set shared statically; adding a uuid that is already present changes
     * nothing.
     */
    public static final Set<UUID> LOADED = ConcurrentHashMap.newKeySet();

    @Override public Query<EntityStore> getQuery() { return Query.any(); }

    @Override
    public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk,
                     Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
        try {
            NPCEntity npc = chunk.getComponent(index, NPCEntity.getComponentType());
            if (npc == null || !ROLE.equals(npc.getRoleName())) return;
            UUIDComponent uc = chunk.getComponent(index, UUIDComponent.getComponentType());
            if (uc == null) return;
            LOADED.add(uc.getUuid());
            // Pruning runs only above 64 entries and repeats on every such tick while the size
            // stays there; stale uuids below that count remain.
            if (LOADED.size() > 64) {
                // Prune uuids whose entities are no longer valid.
                World w = store.getExternalData().getWorld();
                if (w != null) LOADED.removeIf(u -> {
                    Ref<EntityStore> r = w.getEntityRef(u);
                    return r == null || !r.isValid();
                });
            }
        } catch (Exception ignored) { }
    }
}
