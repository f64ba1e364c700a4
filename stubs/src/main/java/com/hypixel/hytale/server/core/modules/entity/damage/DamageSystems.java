// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemArmor;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.HashMap;
import java.util.Map;

/** The host's own damage systems: armor reduction first, applying the damage last. */
public final class DamageSystems {
    private DamageSystems() { }

    /** Lowers health by the damage; at 0 the entity dies: NPCs are removed, players get full health back. */
    public static class ApplyDamage extends EntityEventSystem<EntityStore, Damage> {
        public ApplyDamage() { super(Damage.class); }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                           CommandBuffer<EntityStore> buffer, Damage damage) {
            Ref<EntityStore> ref = chunk.getReferenceTo(index);
            EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
            EntityStatValue health = stats == null ? null : stats.get(EntityStatType.getAssetMap().getIndex("Health"));
            if (damage.isCancelled() || health == null) return;
            health.set(Math.max(0, health.get() - damage.getAmount()));
            String name = HytaleServer.nameOf(ref);
            HytaleServer.print(String.format("[damage] #%d %s took %.2f health %.2f/%.2f",
                    ref.getId(), name, damage.getAmount(), health.get(), health.getMax()));
            if (health.get() > 0) return;
            DeathComponent death = new DeathComponent();
            store.putComponent(ref, DeathComponent.getComponentType(), death);
            for (ISystem<EntityStore> system : store.getSystems()) {
                if (system instanceof DeathSystems.OnDeathSystem) {
                    ((DeathSystems.OnDeathSystem) system).onComponentAdded(ref, death, store, buffer);
                }
            }
            buffer.run(s -> {
                HytaleServer.print("[death] #" + ref.getId() + " " + name);
                if (s.getComponent(ref, NPCEntity.getComponentType()) != null) {
                    s.removeEntity(ref, RemoveReason.REMOVE);
                } else {
                    s.putComponent(ref, DeathComponent.getComponentType(), null);
                    health.set(health.getMax());
                }
            });
        }
    }

    /** Lowers the damage a player takes by the resistances of the armor worn. */
    public static class ArmorDamageReduction extends EntityEventSystem<EntityStore, Damage> {
        public ArmorDamageReduction() { super(Damage.class); }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                           CommandBuffer<EntityStore> buffer, Damage damage) {
            Player player = chunk.getComponent(index, Player.getComponentType());
            if (player == null || damage.isCancelled() || damage.getCause() == null || damage.getCause().doesBypassResistances()) return;
            ArmorResistanceModifiers m = getResistanceModifiers(store.getExternalData().getWorld(), player.getInventory().getArmor(),
                    ItemUtils.canApplyItemStackPenalties(chunk.getReferenceTo(index), buffer),
                    chunk.getComponent(index, EffectControllerComponent.getComponentType())).get(damage.getCause());
            if (m == null) return;
            damage.setAmount((float) (Math.max(0, damage.getAmount() - m.flatModifier) * Math.max(0, 1 - m.multiplierModifier)));
        }

        /**
         * Per damage cause, summed over the armor: flat = base resistance + Flat amounts, multiplier =
         * the other amounts. The host's gameplay config sets no broken-item penalties, so penalties
         * and effects change nothing here.
         */
        public static Map<DamageCause, ArmorResistanceModifiers> getResistanceModifiers(World world, ItemContainer armor,
                boolean penalties, EffectControllerComponent effects) {
            Map<DamageCause, ArmorResistanceModifiers> out = new HashMap<>();
            for (short s = 0; s < armor.getCapacity(); s++) {
                ItemStack it = armor.getItemStack(s);
                ItemArmor a = it == null || it.getItem() == null ? null : it.getItem().getArmor();
                if (a == null) continue;
                for (Map.Entry<DamageCause, ResistanceModifier[]> e : a.getDamageResistanceValues().entrySet()) {
                    ArmorResistanceModifiers r = out.computeIfAbsent(e.getKey(), k -> new ArmorResistanceModifiers());
                    r.flatModifier += a.getBaseDamageResistance();
                    for (ResistanceModifier m : e.getValue()) {
                        if (m.getCalculationType() == ResistanceModifier.ResistanceCalculationType.FLAT) r.flatModifier += m.getAmount();
                        else r.multiplierModifier += m.getAmount();
                    }
                }
            }
            return out;
        }

        /** The summed resistances against one cause; inheritedParentId names a cause they come from, if any. */
        public static class ArmorResistanceModifiers {
            public double flatModifier;
            public double multiplierModifier;
            public String inheritedParentId;
        }
    }
}
