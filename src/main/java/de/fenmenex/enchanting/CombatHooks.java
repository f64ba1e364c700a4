package de.fenmenex.enchanting;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.dependency.SystemGroupDependency;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemArmor;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.ResistanceModifier;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Combat damage hooks, running after the gather/filter damage groups and before
 * DamageSystems.ApplyDamage. Two jobs:
 *
 *  - AMPLIFY: when a Player deals damage, boost it by weaponPowerPerLevel per Power level
 *    of the held weapon, optionally spawning a hit particle on the victim.
 *  - PASSIVE ARMOR BOOST: when a Player receives damage, raise the resistance of each
 *    enchanted-Armor slot by armorPowerPerLevel per Power level and re-resolve the damage.
 *
 * Players that hit an NPC are also recorded in PLAYER_HIT, and players with the damage
 * meter enabled get a chat message per hit.
 */
public class CombatHooks extends DamageSystems.ApplyDamage {

    /** NPCs recently hit by a player (NPC UUID -> millis). Entries older than 15s are swept
     *  once the map grows beyond 512 entries. */
    static final ConcurrentHashMap<UUID, Long> PLAYER_HIT = new ConcurrentHashMap<>();

    /** Players with the damage meter enabled; persisted as damageMeterPlayers in config.json, so it survives restarts. */
    static final Set<UUID> DAMAGE_METER = ConcurrentHashMap.newKeySet();

    /**
     * This ordering places the hook after damage has been gathered and filtered, so the amount
     * read is final, and before it is applied, so setAmount still takes effect.
     */
    private static final Set<Dependency<EntityStore>> DEPS =
            Set.of(
                    new SystemDependency<EntityStore>(Order.BEFORE, DamageSystems.ApplyDamage.class),
                    new SystemGroupDependency<EntityStore>(Order.AFTER,
                            DamageModule.get().getGatherDamageGroup()),
                    new SystemGroupDependency<EntityStore>(Order.AFTER,
                            DamageModule.get().getFilterDamageGroup()));

    private final FenmenexEnchanting plugin;

    public CombatHooks(FenmenexEnchanting plugin) {
        this.plugin = plugin;
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return DEPS;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        try {
            FenmenexEnchanting.EnchantConfig cfg = plugin.config();
            if (cfg.debugLog) {
                Damage.Source s0 = damage.getSource();
                plugin.debug("Damage event: amount=" + damage.getAmount()
                        + " cancelled=" + damage.isCancelled()
                        + " cause=" + (damage.getCause() != null ? damage.getCause().getId() : "null")
                        + " sourceClass=" + (s0 != null ? s0.getClass().getName() : "null")
                        + " victimIsNpc=" + (archetypeChunk.getComponent(index, NPCEntity.getComponentType()) != null)
                        + " victimIsPlayer=" + (archetypeChunk.getComponent(index, Player.getComponentType()) != null));
            }

            // Cancelled or non-positive damage is left untouched, so neither the weapon boost nor
            // the armor boost can turn it into a hit.
            if (damage.isCancelled()) return;
            float amount = damage.getAmount();
            if (amount <= 0) return;

            Damage.Source source = damage.getSource();
            boolean boosted = false;

            if (source instanceof Damage.EntitySource) {
                Ref<EntityStore> attackerRef = ((Damage.EntitySource) source).getRef();
                if (attackerRef != null && attackerRef.isValid()) {
                    Player attacker = store.getComponent(attackerRef, Player.getComponentType());
                    if (cfg.debugLog) {
                        String nid = "";
                        if (attacker == null) {
                            NPCEntity asrc = store.getComponent(attackerRef, NPCEntity.getComponentType());
                            UUIDComponent suc = store.getComponent(attackerRef, UUIDComponent.getComponentType());
                            nid = " srcNpcRole=" + (asrc != null ? asrc.getRoleName() : "null")
                                    + " srcUuid=" + (suc != null ? suc.getUuid() : "null");
                        }
                        plugin.debug("EntitySource resolved, attackerIsPlayer=" + (attacker != null) + nid);
                    }
                    if (attacker != null) {

                        // Record that a player hit this NPC; bounded sweep keeps the map small.
                        if (archetypeChunk.getComponent(index, NPCEntity.getComponentType()) != null) {
                            UUIDComponent vu = archetypeChunk.getComponent(index,
                                    UUIDComponent.getComponentType());
                            if (vu != null) {
                                PLAYER_HIT.put(vu.getUuid(), System.currentTimeMillis());
                                // The sweep only runs once the map passes 512 entries. Below that,
                                // stale entries stay. Above it, only entries older than 15s are
                                // dropped, so the size can stay above 512.
                                if (PLAYER_HIT.size() > 512) {
                                    long cutoff = System.currentTimeMillis() - 15000L;
                                    PLAYER_HIT.values().removeIf(t -> t < cutoff);
                                }
                            }
                        }

                        ItemStack held = attacker.getInventory() != null
                                ? attacker.getInventory().getActiveHotbarItem() : null;
                        Enchants.Data d = Enchants.read(held);
                        // This keeps the pre-boost amount for the debug line and the damage-meter
                        // message.
                        float base = amount;
                        if (d != null && d.power > 0
                                && Enchants.CAT_WEAPON.equals(Enchants.category(held, cfg))) {
                            // This is a linear multiplier. For example, with weaponPowerPerLevel
                            // 0.1 and Power 3, the factor is 1.3, so 10 damage becomes 13.
                            amount *= (float) (1.0 + cfg.weaponPowerPerLevel * d.power);
                            damage.setAmount(amount);
                            boosted = true;
                            if (cfg.debugLog) {
                                plugin.debug(String.format("weapon boost: %.2f -> %.2f (Power %d)",
                                        base, amount, d.power));
                            }
                            if (cfg.hitParticlesEnabled) {
                                TransformComponent vt = archetypeChunk.getComponent(index,
                                        TransformComponent.getComponentType());
                                World world = store.getExternalData().getWorld();
                                if (vt != null && world != null) {
                                    Enchants.emit(world, cfg.hitParticleId,
                                            Enchants.auraColor(Enchants.CAT_WEAPON, d),
                                            vt.getPosition().x(), vt.getPosition().y() + 1.0,
                                            vt.getPosition().z(), 0.8f, 0.5f);
                                }
                            }
                        }
                        // The meter message goes to the attacker whether or not a boost happened.
                        // The boosted branch reads d.power, which is only valid because boosted
                        // implies d is non-null.
                        PlayerRef atkRef = store.getComponent(attackerRef, PlayerRef.getComponentType());
                        if (atkRef != null && atkRef.getUuid() != null
                                && DAMAGE_METER.contains(atkRef.getUuid())) {
                            atkRef.sendMessage(Message.raw(boosted
                                    ? String.format("Hit: %.1f (base %.1f, Power %s +%d%%)", amount,
                                    base, Enchants.roman(d.power),
                                    Math.round(cfg.weaponPowerPerLevel * d.power * 100.0))
                                    : String.format("Hit: %.1f", amount)));
                        }
                    }
                }
            }

            // --- PASSIVE ARMOR BOOST (victim is the player, damage incoming) ---
            // Skipped for causes that bypass resistances.
            Player victim = archetypeChunk.getComponent(index, Player.getComponentType());
            // A null cause also skips the boost, because the resistance lookup is keyed by cause.
            if (victim != null && victim.getInventory() != null && damage.getCause() != null
                    && !damage.getCause().doesBypassResistances()) {
                // Captured so the meter can show the value before the boost. This may already
                // include the weapon boost when a player hits a player.
                float before = damage.getAmount();
                boolean didArmor = applyArmorBoost(damage, victim.getInventory().getArmor(),
                        index, archetypeChunk, store, commandBuffer, cfg);
                if (cfg.debugLog && didArmor) {
                    plugin.debug(String.format("armor boost: %.2f -> %.2f", before, damage.getAmount()));
                }
                PlayerRef vRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
                if (vRef != null && vRef.getUuid() != null
                        && DAMAGE_METER.contains(vRef.getUuid())) {
                    vRef.sendMessage(Message.raw(didArmor
                            ? String.format("Incoming: %.1f (was %.1f, enchanted armor)",
                            damage.getAmount(), before)
                            : String.format("Incoming: %.1f", damage.getAmount())));
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Passive armor boost: for each enchanted-Armor slot, takes the item's flat and multiplier
     * resistance for this damage cause and adds (armorPowerPerLevel * power) of it on top.
     * The incoming damage is first un-reduced using the engine's resolved armor modifiers, then
     * reduced again with the boosted flat and multiplier values. Returns true if a boost was
     * applied this hit.
     */
    private boolean applyArmorBoost(Damage damage, ItemContainer armorContainer, int index,
                                    ArchetypeChunk<EntityStore> archetypeChunk,
                                    Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer,
                                    FenmenexEnchanting.EnchantConfig cfg) {
        try {
            if (armorContainer == null) return false;
            World world = store.getExternalData().getWorld();
            Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
            if (world == null || ref == null) return false;

            // The same penalty flag is passed to the engine's modifier lookup below, so the added
            // and recovered resistances are computed consistently.
            boolean penalties = ItemUtils.canApplyItemStackPenalties(ref, commandBuffer);
            double brokenPenalty = 1.0;
            try {
                // The broken multiplier is taken from the armor entry with a 0.0 default, so a
                // lookup that fails or returns nothing leaves the factor at 1.0.
                brokenPenalty = 1.0 - world.getGameplayConfig().getItemDurabilityConfig()
                        .getBrokenPenalties().getArmor(0.0);
            } catch (Exception ignored) {
            }

            // Extra flat and multiplier resistance contributed by all enchanted-Armor slots.
            double added = 0.0, addedMul = 0.0;
            short cap = armorContainer.getCapacity();
            for (short s = 0; s < cap; s++) {
                ItemStack it = armorContainer.getItemStack(s);
                Enchants.Data d = Enchants.read(it);
                // Only items categorised as Armor with Power above zero add resistance. Empty
                // slots yield null data and are skipped.
                if (d == null || d.power <= 0 || !Enchants.CAT_ARMOR.equals(Enchants.category(it, cfg))) continue;
                ItemArmor armor = it.getItem().getArmor();
                if (armor == null || armor.getDamageResistanceValues() == null) continue;
                // Resistances are looked up per damage cause. A cause this piece does not list
                // adds nothing.
                ResistanceModifier[] resModifiers = armor.getDamageResistanceValues().get(damage.getCause());
                if (resModifiers == null) continue;
                // FLAT folds into the flat component, every other calculation type into the multiplier.
                double base = armor.getBaseDamageResistance(), mult = 0.0;
                for (ResistanceModifier m : resModifiers) {
                    if (m.getCalculationType() == ResistanceModifier.ResistanceCalculationType.FLAT) base += m.getAmount();
                    else mult += m.getAmount();
                }
                // Broken items contribute with the broken penalty applied.
                if (penalties && it.isBroken()) { base *= brokenPenalty; mult *= brokenPenalty; }
                // For example, with armorPowerPerLevel 0.05 and Power 2, lvl is 0.1, so flat 4
                // adds 0.4 and multiplier 0.2 adds 0.02.
                double lvl = cfg.armorPowerPerLevel * d.power; // fraction of this item's flat + multiplier
                added += base * lvl;
                addedMul += mult * lvl;
            }
            // Nothing to add means the damage is left untouched and no debug or "enchanted armor"
            // message is produced.
            if (added <= 0 && addedMul <= 0) return false;

            // The resistance the engine already applied for this cause.
            DamageSystems.ArmorDamageReduction.ArmorResistanceModifiers oldModifiers =
                    DamageSystems.ArmorDamageReduction.getResistanceModifiers(world, armorContainer,
                            penalties, archetypeChunk.getComponent(index, EffectControllerComponent.getComponentType()))
                            .get(damage.getCause());
            double oldFlat = oldModifiers != null ? oldModifiers.flatModifier : 0.0;
            double oldMul = oldModifiers != null ? oldModifiers.multiplierModifier : 0.0;
            // An inherited modifier set is not recomputed here. The damage stays as the engine
            // resolved it.
            if (oldModifiers != null && oldModifiers.inheritedParentId != null) return false;

            float amount = damage.getAmount();
            // If the existing multiplier is 1 or more, the engine has already zeroed the damage.
            // Dividing by that would blow up, so the boost is skipped.
            double oldAll = Math.max(0.0, 1.0 - oldMul);
            // For example, with amount 6, oldMul 0.25 and oldFlat 2, the raw damage is
            // 6/0.75+2=10. With added 1 and addedMul 0.05, the new damage is (10-3)*0.7=4.9.
            if (amount <= 0 || oldAll < 1e-6) return false;
            // Recover the raw damage (amount / oldAll + oldFlat), then reduce it again with the
            // boosted flat and multiplier resistance.
            float newDamage = (float) (Math.max(0.0, amount / oldAll + oldFlat - (oldFlat + added))
                    * Math.max(0.0, 1.0 - (oldMul + addedMul)));
            damage.setAmount(newDamage);
            return true;
        } catch (Exception ignored) {
            // Any failure reports no boost, and the damage keeps whatever value it had, which is
            // normally the unmodified amount.
            return false;
        }
    }

}
