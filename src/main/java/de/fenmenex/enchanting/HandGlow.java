/*
 * Keeps a glow entity effect on each player that matches the Power or Unbreaking level of the item
 * in the active hotbar slot. Work for each player is throttled by UUID. The ten glow effect
 * indices are resolved once from the asset map. The wanted index comes from the held item's
 * enchant data, and the active glow is found by scanning both index arrays. When the two differ,
 * or a configured refresh interval has lapsed, the old effect is removed before the new one is
 * added as infinite, so the glow is replaced rather than stacked.
 */
package de.fenmenex.enchanting;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The glowing enchant effect: while a player holds an enchanted item, the
 * matching glow entity effect ({@code FenmenexGlowPowerN} /
 * {@code FenmenexGlowDuraN}, N = level 1..5) is applied to the player, and
 * removed again on swap/unequip. An item carrying both enchants alternates
 * between the two glows every {@code handGlowAlternateMs}.
 *
 * <p>Evaluated at most every {@code CHECK_MS} per player.</p>
 */
public class HandGlow extends EntityTickingSystem<EntityStore> {

    static final String POWER_PREFIX = "FenmenexGlowPower";
    static final String DURA_PREFIX = "FenmenexGlowDura";
    /**
     * Minimum gap between evaluations of one player; ticks that arrive sooner return right after
     * the timestamp check.
     */
    private static final long CHECK_MS = 300L;

    private final FenmenexEnchanting plugin;
    /**
     * Per-player time of the last evaluation, used for the CHECK_MS throttle.
     */
    private final ConcurrentHashMap<UUID, Long> lastCheck = new ConcurrentHashMap<>();
    /**
     * Per-player time a glow was last added, used only for the periodic refresh when the wanted
     * glow is already active.
     */
    private final ConcurrentHashMap<UUID, Long> lastApply = new ConcurrentHashMap<>();
    /** Effect asset indices for levels 1..5, resolved lazily once the assets are loaded. */
    private volatile int[] powerIdx;
    /**
     * Written before powerIdx in resolveIndexes, so any thread that sees a non-null powerIdx also
     * sees this array filled in.
     */
    private volatile int[] duraIdx;
    /**
     * Time of the last resolution attempt, limiting retries to one per 5000 ms.
     */
    private volatile long lastIdxTry;

    public HandGlow(FenmenexEnchanting plugin) {
        this.plugin = plugin;
    }

    @Override
    public Query<EntityStore> getQuery() {
        return Query.any();
    }

    @Override
    public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk,
                     Store<EntityStore> store, CommandBuffer<EntityStore> cb) {
        try {
            // Players only: the query is any().
            Player player = chunk.getComponent(index, Player.getComponentType());
            if (player == null) return;
            PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
            if (playerRef == null || playerRef.getUuid() == null) return;

            long now = System.currentTimeMillis();
            final UUID uuid = playerRef.getUuid();
            Long last = lastCheck.get(uuid);
            // The timestamp is stored before the assets are checked, so a player is throttled even
            // while the effect indices are still unresolved.
            if (last != null && now - last < CHECK_MS) return;
            lastCheck.put(uuid, now);

            if (!resolveIndexes(now)) return; // effect assets not loaded yet

            EffectControllerComponent ec = chunk.getComponent(index, EffectControllerComponent.getComponentType());
            if (ec == null) return;

            // Which glow effect the active hotbar item asks for (-1 = none).
            FenmenexEnchanting.EnchantConfig config = plugin.config();
            int wanted = -1;
            if (config.handGlowEnabled) {
                Enchants.Data data = Enchants.read(player.getInventory() != null
                        ? player.getInventory().getActiveHotbarItem() : null);
                if (data != null) {
                    boolean wantPower;
                    if (data.power > 0 && data.unbreak > 0) {
                        // With both enchants the glow flips every handGlowAlternateMs; e.g. with
                        // 1000 ms, now = 12345 gives 12, even, so Power, and now = 13000 gives 13,
                        // odd, so Unbreaking.
                        wantPower = now / config.handGlowAlternateMs % 2L == 0L;
                    } else {
                        wantPower = data.power > 0;
                    }
                    // Levels outside 1..5 have no effect index, so wanted stays -1 and any active
                    // glow is removed below.
                    if (wantPower && data.power >= 1 && data.power <= 5) {
                        wanted = powerIdx[data.power - 1];
                    } else if (!wantPower && data.unbreak >= 1 && data.unbreak <= 5) {
                        wanted = duraIdx[data.unbreak - 1];
                    }
                }
            }

            // Which glow effect is currently active (-1 = none).
            int current = -1;
            // Power indices are checked first and the search stops at the first hit; the
            // Unbreaking indices are scanned only when no Power glow is active.
            for (int idx : powerIdx) {
                if (ec.hasEffect(idx)) {
                    current = idx;
                    break;
                }
            }
            if (current < 0) {
                for (int idx : duraIdx) {
                    if (ec.hasEffect(idx)) {
                        current = idx;
                        break;
                    }
                }
            }

            // Unchanged: only re-apply periodically if a refresh interval is configured.
            if (current == wanted) {
                long refreshMs = plugin.config().handGlowRefreshMs;
                // If no glow is wanted or refresh is off (refreshMs <= 0), nothing changes;
                // otherwise the same effect is applied again once refreshMs has passed since
                // lastApply.
                if (wanted < 0 || refreshMs <= 0L) return;
                Long applied = lastApply.get(uuid);
                if (applied != null && now - applied < refreshMs) return;
            }

            Ref<EntityStore> self = chunk.getReferenceTo(index);
            if (self == null) return;
            // Removing before adding means a switch between Power and Unbreaking, or a refresh of
            // the same index, replaces the glow instead of adding a second one.
            if (current >= 0) {
                ec.removeEffect(self, current, store);
            }
            if (wanted >= 0) {
                EntityEffect effect = EntityEffect.getAssetMap().getAsset(wanted);
                if (effect != null) {
                    ec.addInfiniteEffect(self, wanted, effect, store);
                }
                // Recorded even when the asset lookup returned null, which restarts the refresh
                // interval.
                lastApply.put(uuid, now);
            }
        } catch (Exception e) {
            plugin.debug("hand glow tick failed: " + e);
        }
    }

    /** Resolves the glow effect indices; retries at most every 5 s until all ten exist. */
    private boolean resolveIndexes(long now) {
        if (powerIdx != null) return true;
        // Reached only while powerIdx is null; returns false without touching the asset map until
        // 5000 ms after the previous attempt.
        if (now - lastIdxTry < 5000L) return false;
        lastIdxTry = now;
        try {
            IndexedLookupTableAssetMap assetMap = EntityEffect.getAssetMap();
            if (assetMap == null) return false;
            int[] power = new int[5];
            int[] dura = new int[5];
            for (int level = 1; level <= 5; level++) {
                power[level - 1] = assetMap.getIndexOrDefault(POWER_PREFIX + level, -1);
                dura[level - 1] = assetMap.getIndexOrDefault(DURA_PREFIX + level, -1);
                // One missing level aborts the whole pass and leaves both fields null, so the next
                // attempt starts over from level 1.
                if (power[level - 1] < 0 || dura[level - 1] < 0) return false;
            }
            duraIdx = dura;
            powerIdx = power;
            plugin.debug("hand glow effects resolved");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
