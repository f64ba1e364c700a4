/*
 * When a player uses a block whose type id contains TABLE_ID, TableUseSystem opens the inventory
 * page with a two-slot EnchantWindow tied to that player, world and block position. The window
 * listens to changes in its own container. Once both slots are filled and one holds a book id that
 * parseBook accepts, it asks Enchants.apply for the enchanted stack, puts it in the item slot,
 * removes one book, and sends a chat summary plus a particle burst above the table. The mutating
 * flag keeps those writes from re-entering the listener. On close, anything left in the two slots
 * is moved to the player's inventory and the slots are emptied.
 */
package de.fenmenex.enchanting;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerWindow;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/** Opens the enchant window when a FenmenexEnchantTable block is used. */
public class EnchantTableModule {
    /**
     * Matched with contains rather than equals, so any block id that includes this text opens the
     * window.
     */
    static final String TABLE_ID = "FenmenexEnchantTable";
    /**
     * The window container has exactly two slots; the player may put the book in either one, and
     * onSlotsChanged swaps them when needed.
     */
    static final short SLOT_ITEM = 0;
    static final short SLOT_BOOK = 1;

    /**
     * Handed on to each window, which reads settings through plugin.config().
     */
    private final FenmenexEnchanting plugin;

    public EnchantTableModule(FenmenexEnchanting plugin) { this.plugin = plugin; }

    /**
     * An inner class so it can pass the outer module's plugin into each new window.
     */
    public class TableUseSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Post> {
        public TableUseSystem() { super(UseBlockEvent.Post.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull UseBlockEvent.Post event) {
            // Any exception is swallowed, so a failure simply means no window opens.
            try {
                BlockType bt = event.getBlockType();
                if (bt == null || bt.getId() == null || !bt.getId().contains(TABLE_ID)) return;
                // The event is handled per entity in the chunk, and index selects the entity that
                // used the block.
                Ref<EntityStore> ref = chunk.getReferenceTo(index);
                if (ref == null) return;
                Player player = store.getComponent(ref, Player.getComponentType());
                PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
                // Entities lacking either component, such as non-player users, are skipped.
                if (player == null || playerRef == null) return;
                World world = store.getExternalData().getWorld();
                Vector3i target = event.getTargetBlock();
                // Each use builds a fresh EnchantWindow, so its slots always start empty.
                player.getPageManager().setPageWithWindows(ref, store, Page.Inventory, true,
                        new Window[]{ new EnchantWindow(plugin, playerRef, world, target) });
            } catch (Exception ignored) { }
        }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    /**
     * Static nested class holding everything the change listener needs: config source, the player
     * to message, and the world and position for particles.
     */
    public static class EnchantWindow extends ContainerWindow {
        private final FenmenexEnchanting plugin;
        private final PlayerRef playerRef;
        private final World world;
        private final Vector3i tablePos;
        /**
         * True only while onSlotsChanged writes its own result; the change events raised by those
         * writes return at once instead of applying the book again.
         */
        private volatile boolean mutating = false;
        /**
         * Shared by error messages and hints, so together they send at most one message per 1500
         * ms window.
         */
        private volatile long lastErrorAt = 0L;

        public EnchantWindow(FenmenexEnchanting plugin, PlayerRef playerRef, World world, Vector3i tablePos) {
            super(new SimpleItemContainer((short) 2));
            this.plugin = plugin;
            this.playerRef = playerRef;
            this.world = world;
            this.tablePos = tablePos;
            // If registering the listener fails, the window still opens but never enchants
            // anything.
            try {
                this.getItemContainer().registerChangeEvent(e -> onSlotsChanged());
            } catch (Exception ignored) { }
        }

        /**
         * Runs on every container change and only acts when both slots are filled.
         */
        private void onSlotsChanged() {
            if (mutating) return;
            try {
                ItemContainer c = this.getItemContainer();
                ItemStack item = c.getItemStack(SLOT_ITEM);
                ItemStack book = c.getItemStack(SLOT_BOOK);
                boolean hasItem = item != null && !item.isEmpty();
                boolean hasBook = book != null && !book.isEmpty();
                if (!hasItem || !hasBook) {
                    // If only one slot is filled and it holds an enchanted item, show its enchantments.
                    maybeHint(item, book);
                    return;
                }

                // Accept the book in either order (prefer "book in slot 1"). If neither is a book, bail quietly.
                String[] b = Enchants.parseBook(book.getItemId());
                // The swap happens only when slot 1 is not a book and slot 0 is; with books in
                // both slots, slot 1 is used as the book.
                if (b == null && Enchants.parseBook(item.getItemId()) != null) {
                    ItemStack t = item; item = book; book = t;
                    b = Enchants.parseBook(book.getItemId());
                }
                // Two non-book items: nothing is applied and no message is sent.
                if (b == null) return;
                int level;
                // The level is the third part of the book id, for example "3"; text that is not a
                // number ends the attempt silently.
                try { level = Integer.parseInt(b[2]); } catch (Exception e) { return; }

                // b[0] is the book's category and b[1] its enchant type, both checked against the
                // item inside apply.
                Enchants.Result res = Enchants.apply(item, b[0], b[1], level, plugin.config());
                if (res.error != null) {
                    long now = System.currentTimeMillis();
                    // Example: errors at 0 ms and 1000 ms send only the first message; the next is
                    // sent only after more than 1500 ms have passed.
                    if (now - lastErrorAt > 1500) {
                        lastErrorAt = now;
                        playerRef.sendMessage(Message.raw(res.error));
                    }
                    return;
                }

                mutating = true;
                try {
                    // Example: a stack of 3 books becomes 2, while a single book leaves the slot
                    // empty.
                    ItemStack spent = book.getQuantity() > 1 ? book.withQuantity(book.getQuantity() - 1) : ItemStack.EMPTY;
                    // Both writes raise change events, and the flag set just above makes those
                    // calls return immediately.
                    c.setItemStackForSlot(SLOT_BOOK, spent);
                    c.setItemStackForSlot(SLOT_ITEM, res.stack);
                } finally {
                    // Reset in finally so an exception during the writes cannot leave the listener
                    // disabled.
                    mutating = false;
                }
                // Re-read from the new stack so the message shows the merged state, for example an
                // earlier Power plus the new Durability.
                Enchants.Data data = Enchants.read(res.stack);
                String cat = Enchants.category(res.stack, plugin.config());
                playerRef.sendMessage(Message.raw("Enchanted! Now: " + Enchants.describe(data, cat, plugin.config())));
                if (world != null && tablePos != null) {
                    // +0.5 centres the burst over the block in x and z, and +1.2 lifts it above
                    // the block's base.
                    Enchants.emit(world, plugin.config().tableParticleId,
                            Enchants.auraColor(cat, data),
                            tablePos.x() + 0.5, tablePos.y() + 1.2, tablePos.z() + 0.5, 1.2f, 1.2f);
                }
            } catch (Exception ignored) { }
        }

        /** Tells the player the enchantments of a lone enchanted item, throttled like error messages. */
        private void maybeHint(ItemStack a, ItemStack b) {
            try {
                // Prefers the first argument (slot 0) and falls back to the second.
                ItemStack filled = (a != null && !a.isEmpty()) ? a : ((b != null && !b.isEmpty()) ? b : null);
                if (filled == null) return;
                Enchants.Data data = Enchants.read(filled);
                // Items without enchantment data produce no hint.
                if (data == null) return;
                long now = System.currentTimeMillis();
                if (now - lastErrorAt > 1500) {
                    lastErrorAt = now;
                    String cat = Enchants.category(filled, plugin.config());
                    playerRef.sendMessage(Message.raw("This item is enchanted: "
                            + Enchants.describe(data, cat, plugin.config())));
                }
            } catch (Exception ignored) { }
        }

        @Override
        public void onClose0(Ref<EntityStore> ref, ComponentAccessor<EntityStore> store) {
            try {
                ItemContainer c = this.getItemContainer();
                Player player = store.getComponent(ref, Player.getComponentType());
                // Visits both slots, 0 and 1.
                for (short s = 0; s < 2; s++) {
                    ItemStack st = c.getItemStack(s);
                    if (st != null && !st.isEmpty()) {
                        boolean added = false;
                        try {
                            if (player != null && player.getInventory() != null) {
                                ItemContainer bag = player.getInventory().getCombinedBackpackStorageHotbar();
                                // added is set only when the whole stack fit; a remainder counts as lost.
                                if (bag != null) added = bag.addItemStack(st) == null;
                            }
                        } catch (Exception ignored) { }
                        if (!added) {
                            try { playerRef.sendMessage(Message.raw("Your inventory is full - the item from the table was lost!")); } catch (Exception ignored) { }
                        }
                        // The slot is cleared even when the return failed or was partial, so what
                        // did not fit is gone in that case; the message above warns the player.
                        c.setItemStackForSlot(s, ItemStack.EMPTY);
                    }
                }
            } catch (Exception ignored) { }
            // Called outside the try so the base close logic still runs if returning items throws.
            super.onClose0(ref, store);
        }
    }
}
