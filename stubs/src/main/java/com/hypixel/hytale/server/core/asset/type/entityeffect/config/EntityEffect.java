// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.server.core.asset.AssetModule;

/** An effect that can be put on an entity. */
public class EntityEffect {
    private final String id;

    public EntityEffect(String id) { this.id = id; }

    public static IndexedLookupTableAssetMap<String, EntityEffect> getAssetMap() { return AssetModule.get().effects; }

    public String getId() { return id; }
}
