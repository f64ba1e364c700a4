// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.Objects;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/** An immutable stack of one item: quantity, durability and BSON metadata. */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("Empty", 0, 0, 0, null);

    private final String itemId;
    private final int quantity;
    private final double durability;
    private final double maxDurability;
    private final BsonDocument metadata;

    /** A new stack at the item's full durability. */
    public ItemStack(String itemId, int quantity) {
        this(itemId, quantity, maxOf(itemId), maxOf(itemId), null);
    }

    private ItemStack(String itemId, int quantity, double durability, double maxDurability, BsonDocument metadata) {
        this.itemId = itemId; this.quantity = quantity; this.durability = durability;
        this.maxDurability = maxDurability; this.metadata = metadata;
    }

    private static double maxOf(String itemId) {
        Item item = Item.getAssetMap().getAsset(itemId);
        return item == null ? 0 : item.getMaxDurability();
    }

    public String getItemId() { return itemId; }
    public Item getItem() { return Item.getAssetMap().getAsset(itemId); }
    public int getQuantity() { return quantity; }
    public double getDurability() { return durability; }
    public double getMaxDurability() { return maxDurability; }
    public BsonDocument getMetadata() { return metadata; }
    public boolean isEmpty() { return quantity <= 0; }
    public boolean isBroken() { return maxDurability > 0 && durability <= 0; }

    public ItemStack withQuantity(int quantity) { return new ItemStack(itemId, quantity, durability, maxDurability, metadata); }
    public ItemStack withDurability(double durability) { return new ItemStack(itemId, quantity, durability, maxDurability, metadata); }
    public ItemStack withMaxDurability(double max) { return new ItemStack(itemId, quantity, durability, max, metadata); }

    public ItemStack withMetadata(String key, BsonValue value) {
        BsonDocument doc = metadata == null ? new BsonDocument() : metadata.clone();
        doc.put(key, value);
        return new ItemStack(itemId, quantity, durability, maxDurability, doc);
    }

    public <T> ItemStack withMetadata(KeyedCodec<T> codec, T value) { return withMetadata(codec.getKey(), codec.encode(value)); }

    /** Same item, durability and metadata, so the two may share a slot. */
    public boolean isStackableWith(ItemStack other) {
        return other != null && itemId.equals(other.itemId) && durability == other.durability
                && maxDurability == other.maxDurability && Objects.equals(metadata, other.metadata);
    }
}
