// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.ResistanceModifier;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The Armor section of an item: base resistance and resistances per damage cause. */
public class ItemArmor {
    private final double baseDamageResistance;
    private final Map<DamageCause, ResistanceModifier[]> damageResistanceValues = new HashMap<>();

    public ItemArmor(JsonObject json) {
        baseDamageResistance = json.has("BaseDamageResistance") ? json.get("BaseDamageResistance").getAsDouble() : 0;
        JsonObject res = json.has("DamageResistance") ? json.getAsJsonObject("DamageResistance") : new JsonObject();
        for (String causeId : res.keySet()) {
            DamageCause cause = DamageCause.getAssetMap().getAsset(causeId);
            if (cause == null) continue;
            JsonArray arr = res.getAsJsonArray(causeId);
            ResistanceModifier[] mods = new ResistanceModifier[arr.size()];
            for (int i = 0; i < mods.length; i++) {
                JsonObject m = arr.get(i).getAsJsonObject();
                mods[i] = new ResistanceModifier(ResistanceModifier.ResistanceCalculationType.valueOf(
                        m.get("CalculationType").getAsString().toUpperCase(Locale.ROOT)), m.get("Amount").getAsFloat());
            }
            damageResistanceValues.put(cause, mods);
        }
    }

    public double getBaseDamageResistance() { return baseDamageResistance; }
    public Map<DamageCause, ResistanceModifier[]> getDamageResistanceValues() { return damageResistanceValues; }
}
