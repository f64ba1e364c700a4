// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class ItemUtils {
    private ItemUtils() { }

    /** Broken-item penalties apply to the items of players. */
    public static boolean canApplyItemStackPenalties(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
        return accessor.getComponent(ref, Player.getComponentType()) != null;
    }
}
