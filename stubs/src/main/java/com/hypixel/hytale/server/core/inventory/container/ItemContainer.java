// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Slots of item stacks; its change listeners run on every slot change. */
public abstract class ItemContainer {
    private final ItemStack[] slots;
    private final List<Consumer<ItemContainer>> listeners = new ArrayList<>();

    protected ItemContainer(short capacity) { slots = new ItemStack[capacity]; }

    public short getCapacity() { return (short) slots.length; }

    /** The stack in a slot, or null when it is empty. */
    public ItemStack getItemStack(short slot) { return slots[slot]; }

    public void setItemStackForSlot(short slot, ItemStack stack) {
        slots[slot] = stack == null || stack.isEmpty() ? null : stack;
        for (Consumer<ItemContainer> l : new ArrayList<>(listeners)) l.accept(this);
    }

    public void registerChangeEvent(Consumer<ItemContainer> listener) { listeners.add(listener); }

    /** Fills matching stacks up to the item's MaxStack, then empty slots; returns what did not fit, or null. */
    public ItemStack addItemStack(ItemStack stack) {
        Item item = stack.getItem();
        int maxStack = item == null ? 100 : item.getMaxStack();
        int left = stack.getQuantity();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (short s = 0; s < slots.length && left > 0; s++) {
                ItemStack cur = slots[s];
                if (pass == 0 ? !stack.isStackableWith(cur) : cur != null) continue;
                int have = cur == null ? 0 : cur.getQuantity();
                int put = Math.min(left, maxStack - have);
                if (put <= 0) continue;
                setItemStackForSlot(s, stack.withQuantity(have + put));
                left -= put;
            }
        }
        return left > 0 ? stack.withQuantity(left) : null;
    }
}
