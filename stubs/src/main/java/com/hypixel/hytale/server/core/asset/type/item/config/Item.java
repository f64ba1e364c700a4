// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetModule;

/** An item asset, read from its JSON file. */
public class Item {
    private final String id;
    private final String nameKey;
    private final int maxStack;
    private final double maxDurability;
    private final JsonObject weapon;
    private final JsonObject tool;
    private final ItemArmor armor;

    public Item(String id, JsonObject json) {
        this.id = id;
        JsonObject tp = json.has("TranslationProperties") ? json.getAsJsonObject("TranslationProperties") : new JsonObject();
        this.nameKey = tp.has("Name") ? tp.get("Name").getAsString() : id;
        this.maxStack = json.has("MaxStack") ? json.get("MaxStack").getAsInt() : 100;
        this.maxDurability = json.has("MaxDurability") ? json.get("MaxDurability").getAsDouble() : 0;
        this.weapon = json.has("Weapon") ? json.getAsJsonObject("Weapon") : null;
        this.tool = json.has("Tool") ? json.getAsJsonObject("Tool") : null;
        this.armor = json.has("Armor") ? new ItemArmor(json.getAsJsonObject("Armor")) : null;
    }

    public static IndexedLookupTableAssetMap<String, Item> getAssetMap() { return AssetModule.get().items; }

    public Message getTranslationMessage() { return Message.translation(nameKey); }
    public int getMaxStack() { return maxStack; }
    public double getMaxDurability() { return maxDurability; }
    public JsonObject getWeapon() { return weapon; }
    public JsonObject getTool() { return tool; }
    public ItemArmor getArmor() { return armor; }
}
