// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;

/** A player's 36 slots (0-8 the hotbar) and 4 armor slots. */
public class Inventory {
    private final ItemContainer storage = new SimpleItemContainer((short) 36);
    private final ItemContainer armor = new SimpleItemContainer((short) 4);
    private short activeHotbarSlot;

    public ItemContainer getCombinedBackpackStorageHotbar() { return storage; }
    public ItemContainer getArmor() { return armor; }
    public short getActiveHotbarSlot() { return activeHotbarSlot; }
    public void setActiveHotbarSlot(short slot) { activeHotbarSlot = slot; }
    public ItemStack getActiveHotbarItem() { return storage.getItemStack(activeHotbarSlot); }
}
