// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerWindow;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The player component: inventory and open page. */
public class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>();
    private final Inventory inventory = new Inventory();
    private final PageManager pageManager = new PageManager();

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public Inventory getInventory() { return inventory; }
    public PageManager getPageManager() { return pageManager; }

    /** The page the player has open and its windows. */
    public static class PageManager {
        private Window[] windows = new Window[0];

        public void setPageWithWindows(Ref<EntityStore> ref, Store<EntityStore> store, Page page, boolean canClose, Window... windows) {
            this.windows = windows;
            for (Window w : windows) {
                if (w instanceof ContainerWindow) {
                    HytaleServer.print("[window] open " + ((ContainerWindow) w).getItemContainer().getCapacity() + " slots");
                }
            }
        }

        public Window[] getWindows() { return windows; }

        public void closeWindows(Ref<EntityStore> ref, Store<EntityStore> store) {
            Window[] open = windows;
            windows = new Window[0];
            for (Window w : open) w.onClose0(ref, store);
            HytaleServer.print("[window] closed");
        }
    }
}
