package de.fenmenex.enchanting;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player tick driver. Each invocation handles one player entity and rate-limits itself
 * per player via local ConcurrentHashMaps.
 *
 * On the configured aura interval, if the player's active hotbar item is enchanted, an aura
 * particle colored by the item's category and enchants is emitted at chest height.
 *
 * Every 5s the player's carried containers (combined backpack/storage/hotbar and armor) are
 * swept: items with Durability V (unbreakable) are restored to full durability and written
 * back via ItemContainer.setItemStackForSlot.
 *
 * All errors are swallowed so a failure never kills the shared tick.
 */
public class AuraSweep extends EntityTickingSystem<EntityStore> {

    private final FenmenexEnchanting plugin;

    /**
     * Per-player time of the last aura check. It is updated whenever the interval elapses, even if
     * no particle is emitted because the held item is unenchanted.
     */
    private final ConcurrentHashMap<UUID, Long> lastAura = new ConcurrentHashMap<>();
    /** Per-player last durability-sweep time (its own map so the aura cadence doesn't affect the 5s sweep cadence). */
    private final ConcurrentHashMap<UUID, Long> lastSweep = new ConcurrentHashMap<>();

    public AuraSweep(FenmenexEnchanting plugin) {
        this.plugin = plugin;
    }

    @Override
    public Query<EntityStore> getQuery() {
        // Plain any(); entities without a Player/PlayerRef are skipped in tick().
        return Query.any();
    }

    @Override
    public void tick(float dt, int index, ArchetypeChunk<EntityStore> archetypeChunk,
                     Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
        // Any exception ends this player's tick silently. If the aura step throws, the durability
        // sweep is skipped for this tick as well.
        try {
            Player player = archetypeChunk.getComponent(index, Player.getComponentType());
            if (player == null) return;

            PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
            // The UUID keys both rate-limit maps, so an entity without one cannot be tracked and
            // is skipped.
            if (playerRef == null || playerRef.getUuid() == null) return;

            UUID playerUuid = playerRef.getUuid();
            // Wall-clock millis, so the cadences follow real time rather than accumulated dt.
            long now = System.currentTimeMillis();
            FenmenexEnchanting.EnchantConfig cfg = plugin.config();

            // --- aura: emit a particle at chest height (+1.1), colored by category/enchants.
            if (cfg.auraEnabled) {
                Long last = lastAura.get(playerUuid);
                // A missing entry means this player has not been seen yet, so the first tick
                // always fires.
                if (last == null || (now - last) >= cfg.auraIntervalMs) {
                    // Stamped before the item is read, so an unenchanted or empty hand still waits
                    // a full interval before the next check.
                    lastAura.put(playerUuid, now);
                    Inventory inv = player.getInventory();
                    ItemStack item = inv != null ? inv.getActiveHotbarItem() : null;
                    Enchants.Data data = Enchants.read(item);
                    if (data != null) {
                        TransformComponent tf = archetypeChunk.getComponent(index,
                                TransformComponent.getComponentType());
                        World world = store.getExternalData().getWorld();
                        if (tf != null && world != null) {
                            String cat = Enchants.category(item, cfg);
                            Enchants.emit(world, cfg.auraParticleId, Enchants.auraColor(cat, data),
                                    tf.getPosition().x(), tf.getPosition().y() + 1.1, tf.getPosition().z(),
                                    (float) cfg.auraScale, (float) cfg.auraDurationSec);
                        }
                    }
                }
            }

            // --- durability sweep: top up worn items with Durability V to full durability,
            // once every 5s per player.
            Long lastSw = lastSweep.get(playerUuid);
            // The 5s sweep cadence is fixed here and is not read from the config.
            if (lastSw == null || (now - lastSw) >= 5_000) {
                // Stamped before sweeping, so a sweep that throws part way is not retried until 5s
                // later.
                lastSweep.put(playerUuid, now);
                Inventory inv = player.getInventory();
                if (inv != null) {
                    // The combined view is swept before armor. Each container catches its own
                    // errors, so a failure in one does not stop the other.
                    sweepContainer(inv.getCombinedBackpackStorageHotbar());
                    sweepContainer(inv.getArmor());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Restore every worn item in the container whose Durability level is at least 5 to full
     * durability. Unenchanted and already-full items are left untouched.
     */
    private void sweepContainer(ItemContainer container) {
        if (container == null) return;
        try {
            short cap = container.getCapacity();
            // A short index matches the capacity type that the slot accessors take.
            for (short s = 0; s < cap; s++) {
                ItemStack st = container.getItemStack(s);
                if (st == null || st.isEmpty()) continue;
                Enchants.Data d = Enchants.read(st);
                if (d == null || d.unbreak < Enchants.INFINITE_LEVEL) continue; // gate on the Durability level first (enchanted-only)
                // This skip avoids a slot write on every sweep for items that are already at full
                // durability.
                if (st.getDurability() >= st.getMaxDurability()) continue; // already full -> no write
                container.setItemStackForSlot(s, st.withDurability(st.getMaxDurability()));
            }
        } catch (Exception ignored) {
            // a failure must not propagate into the shared tick
        }
    }
}
