// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

/** A kind of stat; the host knows Health from the start. */
public class EntityStatType {
    private static final IndexedLookupTableAssetMap<String, EntityStatType> TYPES = new IndexedLookupTableAssetMap<>();

    static {
        TYPES.put("Health", new EntityStatType());
    }

    private EntityStatType() { }

    public static IndexedLookupTableAssetMap<String, EntityStatType> getAssetMap() { return TYPES; }
}
