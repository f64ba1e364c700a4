// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.asset;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.plugin.PluginManifest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The registered asset packs and the asset maps loaded from them. */
public class AssetModule {
    private static AssetModule instance;

    public final IndexedLookupTableAssetMap<String, Item> items = new IndexedLookupTableAssetMap<>();
    public final IndexedLookupTableAssetMap<String, BlockType> blockTypes = new IndexedLookupTableAssetMap<>();
    public final IndexedLookupTableAssetMap<String, EntityEffect> effects = new IndexedLookupTableAssetMap<>();
    public final IndexedLookupTableAssetMap<String, JsonObject> roles = new IndexedLookupTableAssetMap<>();
    public final Map<String, JsonObject> barterShops = new HashMap<>();
    private final Map<String, String> lang = new HashMap<>();
    private final Map<String, AssetPack> packs = new HashMap<>();

    /** The host makes one at start; it is then the current module. */
    public AssetModule() { instance = this; }

    public static AssetModule get() { return instance; }

    public AssetPack getAssetPack(String id) { return packs.get(id); }

    /**
     * Only items, block types named by items, NPC roles, entity effects, barter shops and en-US
     * server lang lines are loaded, and the manifest argument is ignored; the real module loads
     * many more asset types.
     */
    public void registerPack(String id, Path root, PluginManifest manifest, AssetPack.PackSource source) {
        packs.put(id, new AssetPack(id, root, source));
        Path server = root.resolve("Server");
        eachJson(server.resolve("Item/Items"), (name, json) -> {
            items.put(name, new Item(name, json));
            if (json.has("BlockType")) blockTypes.put(name, new BlockType(name));
        });
        eachJson(server.resolve("NPC/Roles"), roles::put);
        // Effects, like block types, keep only their names here, and the rest of their JSON is
        // dropped.
        eachJson(server.resolve("Entity/Effects"), (name, json) -> effects.put(name, new EntityEffect(name)));
        eachJson(server.resolve("BarterShops"), barterShops::put);
        Path langFile = server.resolve("Languages/en-US/server.lang");
        try {
            if (Files.exists(langFile)) {
                for (String line : Files.readAllLines(langFile, StandardCharsets.UTF_8)) {
                    int eq = line.indexOf('=');
                    if (eq > 0) lang.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The lang text of a key, or the key itself. */
    public String translate(String key) { return lang.getOrDefault(key, key); }

    private static void eachJson(Path dir, BiConsumer<String, JsonObject> sink) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            List<Path> files = walk.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList());
            for (Path p : files) {
                String name = p.getFileName().toString();
                sink.accept(name.substring(0, name.length() - 5),
                        JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
