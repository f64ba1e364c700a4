// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A window a player has open beside a page. */
public abstract class Window {
    /** Called when the window is closed. */
    public void onClose0(Ref<EntityStore> ref, ComponentAccessor<EntityStore> store) { }
}
