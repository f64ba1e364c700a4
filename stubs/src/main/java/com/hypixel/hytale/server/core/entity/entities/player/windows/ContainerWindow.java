// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

/** A window showing the slots of a container. */
public class ContainerWindow extends Window {
    private final ItemContainer itemContainer;

    public ContainerWindow(ItemContainer itemContainer) { this.itemContainer = itemContainer; }

    public ItemContainer getItemContainer() { return itemContainer; }
}
