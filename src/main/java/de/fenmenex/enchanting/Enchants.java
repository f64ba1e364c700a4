/*
 * Enchantment state is kept in item metadata under KEY as a BSON document with power, unbreak and
 * baseMax fields; read and write convert it to and from Data. apply checks the item's category
 * against the book, raises the Power or Durability level, rewrites the metadata, and refreshes the
 * display name and description through withDisplay and describe. Category comes first from the
 * config id lists, then from the item's armor, weapon or tool config. emit builds a particle
 * packet, with its tint parsed from hex text, and sends it to every player in a world.
 */
package de.fenmenex.enchanting;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonValue;

/** Enchantment logic: metadata access, stats, visuals and shared particle helpers. */
public final class Enchants {

    private Enchants() { }

    static final String KEY = "fenmenexEnchant";
    static final String CAT_WEAPON = "Weapon";
    static final String CAT_ARMOR  = "Armor";
    static final String CAT_TOOL   = "Tool";
    /**
     * At this level Durability fills current durability to the existing maximum instead of raising
     * the maximum.
     */
    static final int INFINITE_LEVEL = 5;

    /** Parsed enchantment state of one item. */
    public static final class Data {
        public int power;
        public int unbreak;
        /**
         * Maximum durability before the first Durability enchant, so every later level scales from
         * the item's original value instead of compounding.
         */
        public double baseMax;
    }

    // ------------------------------------------------------------------ metadata

    /** Reads our enchantment state from an item, or null if it has none. */
    public static Data read(ItemStack stack) {
        try {
            if (stack == null || stack.isEmpty()) return null;
            BsonDocument meta = stack.getMetadata();
            if (meta == null) return null;
            BsonValue v = meta.get(KEY);
            if (v == null || !v.isDocument()) return null;
            BsonDocument d = v.asDocument();
            Data data = new Data();
            // Missing fields default to 0; a field of the wrong BSON type throws, and the catch
            // returns null.
            data.power = d.getInt32("power", new BsonInt32(0)).getValue();
            data.unbreak = d.getInt32("unbreak", new BsonInt32(0)).getValue();
            data.baseMax = d.getDouble("baseMax", new BsonDouble(0)).getValue();
            // A document whose power and unbreak are both zero counts as no enchantment.
            return (data.power > 0 || data.unbreak > 0) ? data : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the whole document under KEY; the caller must keep the returned stack.
     */
    static ItemStack write(ItemStack stack, Data d) {
        BsonDocument c = new BsonDocument();
        c.append("power", new BsonInt32(d.power));
        c.append("unbreak", new BsonInt32(d.unbreak));
        c.append("baseMax", new BsonDouble(d.baseMax));
        return stack.withMetadata(KEY, c);
    }

    /** Returns the item category (Weapon/Armor/Tool) or null if not enchantable. */
    public static String category(ItemStack stack, FenmenexEnchanting.EnchantConfig cfg) {
        try {
            if (stack == null || stack.isEmpty()) return null;
            String id = stack.getItemId();
            // Config lists are checked first, in weapon, armor, tool order, and override what the
            // item config says.
            if (cfg != null) {
                if (cfg.extraWeaponIds.contains(id)) return CAT_WEAPON;
                if (cfg.extraArmorIds.contains(id))  return CAT_ARMOR;
                if (cfg.extraToolIds.contains(id))   return CAT_TOOL;
            }
            Item item = stack.getItem();
            if (item == null) return null;
            // An item with both armor and weapon config is treated as armor.
            if (item.getArmor() != null) return CAT_ARMOR;
            if (item.getWeapon() != null) return CAT_WEAPON;
            if (item.getTool() != null) return CAT_TOOL;
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ books

    /** Returns [category, enchantType, level] for a book item id, or null. */
    public static String[] parseBook(String itemId) {
        if (itemId == null || !itemId.startsWith("FenmenexEnchantBook_")) return null;
        String rest = itemId.substring("FenmenexEnchantBook_".length());
        // Example: FenmenexEnchantBook_Weapon_Power_3 gives [Weapon, Power, 3]; any other number of
        // parts is rejected.
        String[] parts = rest.split("_");
        // A category or type containing an underscore therefore cannot form a valid book; the
        // level part is not checked to be numeric here.
        if (parts.length != 3) return null;
        return parts;
    }

    /** Result of applying a book to an item. */
    public static final class Result { public ItemStack stack; public String error; static Result ok(ItemStack s) { Result r = new Result(); r.stack = s; return r; } static Result fail(String e) { Result r = new Result(); r.error = e; return r; } }

    /**
     * The book level must exceed the item's current level of that type; any enchant type other
     * than "Power" is handled as Durability.
     */
    public static Result apply(ItemStack item, String category, String enchantType, int level, FenmenexEnchanting.EnchantConfig cfg) {
        String itemCat = category(item, cfg);
        if (itemCat == null) return Result.fail("This item cannot be enchanted (not a weapon, armor piece or tool).");
        // Example: a sword with an Armor book gives "Wrong book: this is a weapon, the book is for
        // armors."
        if (!itemCat.equals(category)) return Result.fail("Wrong book: this is a " + itemCat.toLowerCase() + ", the book is for " + category.toLowerCase() + "s.");

        Data d = read(item);
        if (d == null) d = new Data();

        if ("Power".equals(enchantType)) {
            if (d.power >= level) return Result.fail("This item already has Power " + roman(d.power) + " - use a higher level book.");
            // Only the level is stored; the stat bonus itself is computed from it and the config
            // rate, as describe does.
            d.power = level;
            ItemStack out = write(item, d);
            out = withDisplay(out, d, cfg);
            return Result.ok(out);
        } else { // Durability
            if (d.unbreak >= level) return Result.fail("This item already has Durability " + roman(d.unbreak) + " - use a higher level book.");
            double curMax = item.getMaxDurability();
            if (curMax <= 0) return Result.fail("This item has no durability to improve.");
            // Recorded once, at the first Durability enchant, and kept through later levels.
            if (d.baseMax <= 0) d.baseMax = curMax;
            ItemStack out;
            d.unbreak = level;
            if (level >= INFINITE_LEVEL) {
                // Practical "unbreakable": max the durability pool.
                out = item.withDurability(item.getMaxDurability());
            } else {
                // Example: baseMax 100, durabilityPerLevel 0.1, level 2 gives newMax 120; coming
                // from level 1 (max 110), add is 10, so durability 95 becomes min(120, 105) = 105.
                double newMax = d.baseMax * (1.0 + cfg.durabilityPerLevel * level);
                // Clamped at zero so a new maximum below the current one never takes durability
                // away.
                double add = Math.max(0, newMax - curMax);
                out = item.withMaxDurability(newMax).withDurability(Math.min(newMax, item.getDurability() + add));
            }
            // Metadata is written after the durability changes, because each with... call returns
            // a new stack.
            out = write(out, d);
            out = withDisplay(out, d, cfg);
            return Result.ok(out);
        }
    }

    static ItemStack withDisplay(ItemStack stack, Data d, FenmenexEnchanting.EnchantConfig cfg) {
        try {
            // "off" keeps the stack as is, "raw" builds the name from the item id, and any other
            // mode uses the item's translated name.
            if ("off".equalsIgnoreCase(cfg.displayNameMode)) return stack;
            Item item = stack.getItem();
            String cat = category(stack, cfg);
            Message name;
            if ("raw".equalsIgnoreCase(cfg.displayNameMode)) {
                name = Message.raw(prettyId(stack.getItemId()) + " " + cfg.nameSuffix);
            } else {
                name = Message.join(item.getTranslationMessage(), Message.raw(" " + cfg.nameSuffix));
            }
            Message desc = Message.raw(describe(d, cat, cfg));
            return stack.withMetadata(ItemDisplayMetadata.KEYED_CODEC, new ItemDisplayMetadata(name, desc));
        } catch (Exception e) {
            // On failure the enchanted stack is still returned, just without the updated name and
            // description.
            return stack;
        }
    }

    /**
     * Example: "iron_sword" gives "Iron Sword"; empty pieces from doubled underscores are skipped,
     * and null gives "Item".
     */
    static String prettyId(String id) {
        if (id == null) return "Item";
        String[] p = id.split("_");
        StringBuilder sb = new StringBuilder();
        for (String s : p) if (!s.isEmpty()) { if (sb.length() > 0) sb.append(' '); sb.append(Character.toUpperCase(s.charAt(0))).append(s.substring(1)); }
        return sb.toString();
    }

    /** Human-readable summary used for the item tooltip / chat messages. */
    public static String describe(Data d, String category, FenmenexEnchanting.EnchantConfig cfg) {
        StringBuilder sb = new StringBuilder();
        if (d.power > 0) {
            // A null or unknown category falls through to the tool rate and the "mining speed"
            // label.
            double rate = CAT_WEAPON.equals(category) ? cfg.weaponPowerPerLevel
                    : CAT_ARMOR.equals(category) ? cfg.armorPowerPerLevel : cfg.toolPowerPerLevel;
            // Example: rate 0.05 and power 3 give 15, shown as "Power III (+15% damage)" for a
            // weapon.
            double pct = rate * d.power * 100.0;
            String stat = CAT_WEAPON.equals(category) ? "damage" : CAT_ARMOR.equals(category) ? "protection" : "mining speed";
            sb.append("Power ").append(roman(d.power)).append(" (+").append(Math.round(pct)).append("% ").append(stat).append(")");
        }
        if (d.unbreak > 0) {
            if (sb.length() > 0) sb.append(", ");
            if (d.unbreak >= INFINITE_LEVEL) {
                sb.append("Durability V (unbreakable)");
            } else {
                double pct = cfg.durabilityPerLevel * d.unbreak * 100.0;
                sb.append("Durability ").append(roman(d.unbreak)).append(" (+").append(Math.round(pct)).append("% durability)");
            }
        }
        return sb.toString();
    }

    /**
     * Only levels 1 to 5 get numerals; anything else is printed as a plain number.
     */
    public static String roman(int l) {
        switch (l) { case 1: return "I"; case 2: return "II"; case 3: return "III"; case 4: return "IV"; case 5: return "V"; default: return String.valueOf(l); }
    }

    // ------------------------------------------------------------------ visuals

    /** Emits a particle system to all players in the world. */
    public static void emit(World world, String particleSystemId, String colorHex, double x, double y, double z, float scaleXZ, float scaleY) {
        try {
            // Without a world or particle id nothing is sent.
            if (world == null || particleSystemId == null || particleSystemId.isEmpty()) return;
            Position pos = new Position(x, y, z);
            Direction dir = new Direction(0f, 0f, 0f);
            Color color = parseColor(colorHex);
            SpawnParticleSystem packet = new SpawnParticleSystem(particleSystemId, pos, dir, scaleXZ, color, scaleY);
            for (PlayerRef p : world.getPlayerRefs()) {
                // Send failures are caught per player, so one failed send does not stop the
                // others.
                try { p.getPacketHandler().writeNoCache(packet); } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }
    }

    /** Parses "#RRGGBB" or "RRGGBB" into a Color, or null. */
    static Color parseColor(String hex) {
        try {
            if (hex == null || hex.isEmpty()) return null;
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            // Any length other than six hex digits gives null, and emit then passes a null color
            // into the packet.
            if (h.length() != 6) return null;
            int r = Integer.parseInt(h.substring(0, 2), 16);
            int g = Integer.parseInt(h.substring(2, 4), 16);
            int b = Integer.parseInt(h.substring(4, 6), 16);
            // Values above 127 wrap to negative signed bytes, but the bit pattern of each channel
            // is kept.
            return new Color((byte) r, (byte) g, (byte) b);
        } catch (Exception e) {
            return null;
        }
    }

    /** Chooses the aura tint by category; durability-only enchants get a neutral tint. */
    public static String auraColor(String category, Data d) {
        int power = d == null ? 0 : d.power;
        // Existing data with no power gives the neutral tint, while null data falls through to the
        // category colors.
        if (d != null && power <= 0) return "#e8e8ff"; // durability only -> soft white
        if (CAT_WEAPON.equals(category)) return "#ff5040"; // warm red
        if (CAT_ARMOR.equals(category))  return "#40a0ff"; // cool blue
        if (CAT_TOOL.equals(category))   return "#50ff70"; // green
        return "#e8e8ff";
    }
}
