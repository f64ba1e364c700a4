// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.entity.effect;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashSet;
import java.util.Set;

/** The entity effects active on an entity, by effect asset index. */
public class EffectControllerComponent {
    private static final ComponentType<EntityStore, EffectControllerComponent> TYPE = new ComponentType<>();
    private final Set<Integer> active = new LinkedHashSet<>();

    public static ComponentType<EntityStore, EffectControllerComponent> getComponentType() { return TYPE; }

    public boolean hasEffect(int index) { return active.contains(index); }

    public void addInfiniteEffect(Ref<EntityStore> ref, int index, EntityEffect effect, ComponentAccessor<EntityStore> accessor) {
        active.add(index);
        HytaleServer.print("[effect] +" + effect.getId());
    }

    public void removeEffect(Ref<EntityStore> ref, int index, ComponentAccessor<EntityStore> accessor) {
        if (active.remove(index)) HytaleServer.print("[effect] -" + EntityEffect.getAssetMap().getAsset(index).getId());
    }
}
