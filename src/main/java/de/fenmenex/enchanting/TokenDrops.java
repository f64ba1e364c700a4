/*
 * Rolls for an enchant-token drop when an NPC dies shortly after a player hit it. The death
 * callback checks the config and NPC status, then consumes the player-hit timestamp from
 * CombatHooks.PLAYER_HIT. It derives a drop chance from the NPC's maximum health through chanceFor
 * and rolls against it. On success the item spawn is queued on the command buffer rather than done
 * inside the callback.
 */
package de.fenmenex.enchanting;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Rare enchant-token drops on mob death: the tougher the mob, the better the
 * odds — {@code tokenDropTierChances[i]} for the first
 * {@code tokenDropTierMaxHealth[i]} max-health bracket it fits.
 *
 * <p><b>Player-hit NPCs only.</b> A drop only rolls if the NPC has a player
 * hit recorded in {@link CombatHooks} from within the last 10 seconds; the
 * record is consumed at death.</p>
 *
 * <p>Max health is read from the {@code EntityStatMap} via reflection.</p>
 */
public class TokenDrops extends DeathSystems.OnDeathSystem {

    private final FenmenexEnchanting plugin;
    /**
     * Stat index of "Health", or -1 if the lookup threw; with -1 every mob is treated as having
     * max health 0.
     */
    private int healthStatIndex = -1;

    public TokenDrops(FenmenexEnchanting plugin) {
        this.plugin = plugin;
        try {
            healthStatIndex = EntityStatType.getAssetMap().getIndex("Health");
        } catch (Exception ignored) { }
    }

    @Override
    public Query<EntityStore> getQuery() {
        return Query.any();
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref,
                                 @Nonnull DeathComponent death,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull CommandBuffer<EntityStore> cb) {
        try {
            FenmenexEnchanting.EnchantConfig c = plugin.config();
            if (!c.tokenDropsEnabled) return;
            // NPCs only — players dying drop nothing.
            if (store.getComponent(ref, NPCEntity.getComponentType()) == null) return;
            UUIDComponent uc = store.getComponent(ref, UUIDComponent.getComponentType());
            if (uc == null) return;
            // remove both reads and clears the record, so a hit older than 10000 ms is discarded
            // as well and cannot count for a later death.
            Long lastHit = CombatHooks.PLAYER_HIT.remove(uc.getUuid());
            if (lastHit == null || System.currentTimeMillis() - lastHit > 10000L) return;

            double chance = chanceFor(readMaxHealth(store, ref), c);
            // nextDouble is in [0, 1), so a chance of 0.05 drops about one time in twenty, and a
            // chance of 1 or more always drops.
            if (ThreadLocalRandom.current().nextDouble() >= chance) return;
            // With tokensPerDropMax = 3, nextInt(3) yields 0..2, giving 1..3 tokens; any value of
            // 1 or less always gives 1.
            int amount = c.tokensPerDropMax > 1
                    ? 1 + ThreadLocalRandom.current().nextInt(c.tokensPerDropMax) : 1;

            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) return;
            // Drops spawn half a block above the death position.
            Vector3d pos = new Vector3d(
                    transform.getPosition().x(), transform.getPosition().y() + 0.5, transform.getPosition().z());
            // Buffer only the spawn; the captured values are plain copies.
            List<ItemStack> drop = List.of(new ItemStack("FenmenexEnchantToken", amount));
            // The lambda runs later against the store it is passed; a failure there is only
            // logged.
            cb.run(spawnStore -> {
                try {
                    spawnStore.addEntities(ItemComponent.generateItemDrops(
                            spawnStore, drop, pos, new Rotation3f(0f, 0f, 0f)), AddReason.SPAWN);
                } catch (Exception e) {
                    plugin.debug("token drop failed: " + e);
                }
            });
        } catch (Exception e) {
            // Death callbacks must never surface above the engine.
        }
    }

    /**
     * Returns 0 whenever the stat index, stat map or stat is missing, or the reflective read
     * fails; chanceFor then picks the first bracket whose ceiling is at least 0.
     */
    private double readMaxHealth(Store<EntityStore> store, Ref<EntityStore> ref) {
        try {
            if (healthStatIndex < 0) return 0;
            EntityStatMap map = store.getComponent(ref, EntityStatMap.getComponentType());
            if (map == null) return 0;
            EntityStatValue stat = map.get(healthStatIndex);
            if (stat == null) return 0;
            // Reads the declared field "max" of the stat value by reflection, making it accessible
            // first.
            Field f = EntityStatValue.class.getDeclaredField("max");
            f.setAccessible(true);
            return ((Number) f.get(stat)).doubleValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Tier lookup: first bracket whose max-health ceiling ({@code <=}) covers the mob. */
    static double chanceFor(double maxHealth, FenmenexEnchanting.EnchantConfig c) {
        // Fallback when no bracket matches: the last configured chance, or 0.01 if the chance list
        // is empty.
        double chance = c.tokenDropTierChances.isEmpty() ? 0.01
                : c.tokenDropTierChances.get(c.tokenDropTierChances.size() - 1).doubleValue();
        // Only index positions present in both lists are checked; e.g. ceilings [50, 200] with
        // chances [0.01, 0.05, 0.2] give 0.05 for max health 120 (120 > 50, 120 <= 200) and the
        // fallback 0.2 for 500.
        for (int i = 0; i < c.tokenDropTierMaxHealth.size() && i < c.tokenDropTierChances.size(); i++) {
            if (maxHealth <= c.tokenDropTierMaxHealth.get(i).doubleValue()) {
                chance = c.tokenDropTierChances.get(i).doubleValue();
                break;
            }
        }
        return chance;
    }
}
