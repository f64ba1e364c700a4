// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.server.core.asset.AssetModule;

/** A kind of block; an item with a BlockType section places the block of the same id. */
public class BlockType {
    private final String id;

    public BlockType(String id) { this.id = id; }

    public static IndexedLookupTableAssetMap<String, BlockType> getAssetMap() { return AssetModule.get().blockTypes; }

    public String getId() { return id; }
}
