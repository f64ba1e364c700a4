// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** Raised on an entity that hits a block with an item. */
public class DamageBlockEvent {
    private final ItemStack itemInHand;
    private float damage;
    private boolean cancelled;

    public DamageBlockEvent(ItemStack itemInHand, float damage) { this.itemInHand = itemInHand; this.damage = damage; }

    public ItemStack getItemInHand() { return itemInHand; }
    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
