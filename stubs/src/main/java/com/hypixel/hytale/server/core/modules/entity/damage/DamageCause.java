// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

/** A kind of damage; the host has Physical, and OutOfWorld, which bypasses resistances. */
public class DamageCause {
    private static final IndexedLookupTableAssetMap<String, DamageCause> CAUSES = new IndexedLookupTableAssetMap<>();

    static {
        CAUSES.put("Physical", new DamageCause("Physical", false));
        CAUSES.put("OutOfWorld", new DamageCause("OutOfWorld", true));
    }

    private final String id;
    private final boolean bypassResistances;

    private DamageCause(String id, boolean bypassResistances) { this.id = id; this.bypassResistances = bypassResistances; }

    public static IndexedLookupTableAssetMap<String, DamageCause> getAssetMap() { return CAUSES; }

    public String getId() { return id; }
    public boolean doesBypassResistances() { return bypassResistances; }
}
