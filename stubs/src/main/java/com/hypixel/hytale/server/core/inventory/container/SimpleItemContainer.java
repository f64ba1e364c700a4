// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.inventory.container;

/** A container of a fixed number of slots. */
public class SimpleItemContainer extends ItemContainer {
    public SimpleItemContainer(short capacity) { super(capacity); }
}
