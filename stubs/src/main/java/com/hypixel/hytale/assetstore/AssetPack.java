// Stand-in for the game server's API.
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

/** A registered folder of assets. */
public record AssetPack(String id, Path root, PackSource source) {
    public enum PackSource { MODS }
}
