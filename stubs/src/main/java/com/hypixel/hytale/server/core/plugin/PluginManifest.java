// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** A plugin's manifest.json. */
public record PluginManifest(String group, String name, String version, String main, boolean includesAssetPack) {
    public static PluginManifest parse(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        return new PluginManifest(o.get("Group").getAsString(), o.get("Name").getAsString(), o.get("Version").getAsString(),
                o.get("Main").getAsString(), o.has("IncludesAssetPack") && o.get("IncludesAssetPack").getAsBoolean());
    }

    /** "Group:Name". */
    public String id() { return group + ":" + name; }
}
