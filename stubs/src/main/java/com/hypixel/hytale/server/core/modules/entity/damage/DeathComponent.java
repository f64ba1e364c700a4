// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Added to an entity whose health reached 0. */
public class DeathComponent {
    private static final ComponentType<EntityStore, DeathComponent> TYPE = new ComponentType<>();
    public static ComponentType<EntityStore, DeathComponent> getComponentType() { return TYPE; }
}
