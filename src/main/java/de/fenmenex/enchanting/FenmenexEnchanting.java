/*
 * Boots the enchanting plugin: it loads and normalizes config.json, writes a generated asset pack
 * holding the Enchanter barter shop and ten hand-glow effects, registers the entity systems, and
 * sets up the /gench command tree. setup must load the config first, because the shop prices,
 * stock and glow settings are read from it while the pack is generated. Later reloads swap the
 * config object but never regenerate the pack. The config object reaches the systems through
 * config(), and the damage-meter set in CombatHooks is mirrored into the config's
 * damageMeterPlayers list on load and on every toggle. Most subcommands gate themselves with
 * requireOp and hand out items through give.
 */
package de.fenmenex.enchanting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Plugin: config + mod pack generation + systems + /gench commands.
 */
public class FenmenexEnchanting extends JavaPlugin {

    /**
     * One pretty-printing Gson instance serves config reads, config writes and the generated asset
     * JSON, so every file this class writes is indented and readable by hand.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Volatile so that a reload, which builds a fresh EnchantConfig and then assigns it in one
     * write, becomes visible to any thread that reads config(). Readers still holding the old
     * object keep a consistent snapshot.
     */
    private volatile EnchantConfig config = new EnchantConfig();

    /**
     * Gson maps JSON keys to these fields by name. Because the class has an implicit no-arg
     * constructor, keys absent from the file keep the initializer values below, while an explicit
     * JSON null overwrites them; that is why loadConfig null-checks the collections and strings.
     */
    public static class EnchantConfig {
        /**
         * Package-private but still serialized, so this text is written into config.json on every
         * save; loadConfig reads it back like any other setting and never checks it.
         */
        String _info = "FenmenexEnchanting - all effect strengths and prices. Power books: +weaponPowerPerLevel*level weapon damage, +armorPowerPerLevel*level on the armor PIECE's own protection values (a level-V piece protects like a 1.5x piece), +toolPowerPerLevel*level mining speed. Durability books: +durabilityPerLevel*level max durability, level 5 = unbreakable. bookPrices = tokens for level 1..5 at the Enchanter. tokenDropTierMaxHealth/Chances: mob max-HP tiers -> drop chance (player kills only). Lang texts (book names/descriptions) are static English defaults - if you change percentages drastically, adjust the lang file too. /gench reload applies changes (shop prices and handGlow colors/particle need a restart - the glow effects are baked into assets at boot).";
        public double weaponPowerPerLevel = 0.10;
        public double armorPowerPerLevel = 0.10;
        public double toolPowerPerLevel = 0.10;
        public double durabilityPerLevel = 0.25;
        /** Token prices for the 5 books at the Enchanter NPC. */
        public List<Integer> bookPrices = new ArrayList<>(List.of(4, 8, 16, 32, 64));
        /**
         * Read only in generateShopPack at boot, where it becomes the Stock of each of the thirty
         * trades.
         */
        public int shopStockPerTrade = 99;
        /** Enchant token drops from mobs killed by players, by mob max-HP tier. */
        public boolean tokenDropsEnabled = true;
        public List<Double> tokenDropTierMaxHealth = new ArrayList<>(List.of(25.0, 80.0, 200.0)); // <=25 / <=80 / <=200, above: last chance
        public List<Double> tokenDropTierChances = new ArrayList<>(List.of(0.005, 0.015, 0.030, 0.05));
        public int tokensPerDropMax = 1;
        public boolean auraEnabled = false;
        public long auraIntervalMs = 100;
        public String auraParticleId = "Dust_Sparkles";
        public double auraScale = 1.0;
        public double auraDurationSec = 0.4;
        /** Particle glow on the held item. */
        public boolean handGlowEnabled = true;
        /** Own erosion-animated particle system. */
        public boolean handGlowCustom = true;
        /** Only relevant when handGlowCustom=false (e.g. FireSword). */
        public String handGlowParticleId = "FireSword";
        /**
         * Written as the Scale of each generated glow particle entry, so like the colors it only
         * changes at the next boot.
         */
        public double handGlowScale = 1.0;
        /** Y offset of the glow particles on the held item. */
        public double handGlowOffsetY = 0.4;
        /** Alternation interval in milliseconds (min 500). */
        public long handGlowAlternateMs = 2000;
        /** Refresh interval in milliseconds (min 1000 when positive). */
        public long handGlowRefreshMs = 4000;
        /** Hex colors of the power glow, levels 1..5. Needs a restart. */
        public List<String> handGlowPowerColors = new ArrayList<>(List.of("#ffe040", "#ff9020", "#ff3020", "#ff30c0", "#fff0a0"));
        /** Hex colors of the durability glow, levels 1..5. Needs a restart. */
        public List<String> handGlowDuraColors = new ArrayList<>(List.of("#a0ff80", "#30d040", "#20e0c0", "#3070ff", "#9040ff"));
        /** Particle on the melee hit spot. */
        public boolean hitParticlesEnabled = true;
        /** Particle at the hit spot. */
        public String hitParticleId = "Magic_Sparks_GS";
        /** Burst at the enchanting table. */
        public String tableParticleId = "Magic_Sparks_Heavy_GS";
        /** Suffix for enchanted item names. */
        public String nameSuffix = "\u2726";
        /** Display name mode (default "full"). */
        public String displayNameMode = "full";
        /** Extra item IDs, e.g. for modded items the category check doesn't recognize. */
        public List<String> extraWeaponIds = new ArrayList<>();
        public List<String> extraArmorIds = new ArrayList<>();
        public List<String> extraToolIds = new ArrayList<>();
        /** UUIDs with damage meter on (/gench damage toggles; persisted so it survives restarts). */
        public List<String> damageMeterPlayers = new ArrayList<>();
        /** Diagnostic log lines ([GEnch] ...) on info level — for testing/debugging. */
        public boolean debugLog = false;
    }

    public FenmenexEnchanting(@Nonnull JavaPluginInit init) {
        super(init);
    }

    /**
     * Returns whichever config object is current. A caller reading several settings can keep the
     * returned reference so that a concurrent reload cannot mix old and new values.
     */
    public EnchantConfig config() { return config; }

    /** Diagnostic line ([GEnch] prefix); only printed when config "debugLog" is true. */
    void debug(String msg) { if (config.debugLog) getLogger().atInfo().log("[GEnch] " + msg); }

    @Override
    protected void setup() {
        // Must run before generateShopPack, which reads bookPrices, shopStockPerTrade and the glow
        // settings from the loaded config.
        loadConfig();
        generateShopPack();

        // TableUseSystem is an inner class, so it is created from an EnchantTableModule instance
        // bound to this plugin.
        getEntityStoreRegistry().registerSystem(new EnchantTableModule(this).new TableUseSystem());
        getEntityStoreRegistry().registerSystem(new CombatHooks(this));
        getEntityStoreRegistry().registerSystem(new MiningHook(this));
        getEntityStoreRegistry().registerSystem(new TokenDrops(this));
        getEntityStoreRegistry().registerSystem(new AuraSweep(this));
        getEntityStoreRegistry().registerSystem(new HandGlow(this));
        // Takes no plugin; its static LOADED set and ROLE name are what the spawn and clear
        // subcommands use.
        getEntityStoreRegistry().registerSystem(new EnchanterTracker());

        getCommandRegistry().registerCommand(new EnchantCommand(this));
    }

    @Override
    protected void start() {}

    @Override
    protected void shutdown() {}

    /** Reads config.json, fills in missing values and writes the result back. */
    private void loadConfig() {
        Path path = getDataDirectory().resolve("config.json");
        // Starts from defaults, so a missing file, or a parse that throws before cfg is
        // reassigned, still ends with a complete default config.
        EnchantConfig cfg = new EnchantConfig();
        try {
            if (Files.exists(path)) {
                // Gson returns null for an empty file, hence the fallback on the next line.
                cfg = gson.fromJson(new String(Files.readAllBytes(path), StandardCharsets.UTF_8), EnchantConfig.class);
                if (cfg == null) cfg = new EnchantConfig();
            }
            // A price list shorter than five is replaced whole with the defaults, not padded,
            // because the shop reads index lvl-1 for levels 1 to 5. Longer lists are kept, and
            // generateShopPack uses only their first five entries.
            if (cfg.bookPrices == null || cfg.bookPrices.size() < 5) {
                cfg.bookPrices = new ArrayList<>(List.of(4, 8, 16, 32, 64));
            }
            // Only null is repaired here, so an empty threshold list is kept; the chance list
            // checked next must have at least one entry.
            if (cfg.tokenDropTierMaxHealth == null) {
                cfg.tokenDropTierMaxHealth = new ArrayList<>(List.of(25.0, 80.0, 200.0));
            }
            if (cfg.tokenDropTierChances == null || cfg.tokenDropTierChances.isEmpty()) {
                cfg.tokenDropTierChances = new ArrayList<>(List.of(0.005, 0.015, 0.030, 0.05));
            }
            if (cfg.extraWeaponIds == null) cfg.extraWeaponIds = new ArrayList<>();
            if (cfg.extraArmorIds == null) cfg.extraArmorIds = new ArrayList<>();
            if (cfg.extraToolIds == null) cfg.extraToolIds = new ArrayList<>();
            if (cfg.damageMeterPlayers == null) cfg.damageMeterPlayers = new ArrayList<>();
            // Same five-entry rule as the prices, since generateGlowEffects reads index lvl-1 for
            // levels 1 to 5 from both color lists.
            if (cfg.handGlowPowerColors == null || cfg.handGlowPowerColors.size() < 5) {
                cfg.handGlowPowerColors = new ArrayList<>(List.of("#ffe040", "#ff9020", "#ff3020", "#ff30c0", "#fff0a0"));
            }
            if (cfg.handGlowDuraColors == null || cfg.handGlowDuraColors.size() < 5) {
                cfg.handGlowDuraColors = new ArrayList<>(List.of("#a0ff80", "#30d040", "#20e0c0", "#3070ff", "#9040ff"));
            }
            if (cfg.handGlowParticleId == null) cfg.handGlowParticleId = "FireSword";
            // Enforces the documented minimums: an alternate interval of 200 becomes 500, and a
            // refresh of 300 becomes 1000. A refresh of zero or below is left untouched.
            cfg.handGlowAlternateMs = Math.max(500, cfg.handGlowAlternateMs);
            if (cfg.handGlowRefreshMs > 0) cfg.handGlowRefreshMs = Math.max(1000, cfg.handGlowRefreshMs);
            // The static meter set is cleared and refilled from the file, so after a reload it
            // matches config.json exactly. That includes players toggled since boot, because each
            // toggle rewrites the file.
            CombatHooks.DAMAGE_METER.clear();
            for (String s : cfg.damageMeterPlayers) {
                // Malformed UUID strings are left out of the set but remain in cfg's list and are
                // written back; the next persistDamageMeter rebuilds the list from the set and
                // drops them.
                try { CombatHooks.DAMAGE_METER.add(UUID.fromString(s)); } catch (Exception ignored) {}
            }
            if (cfg.nameSuffix == null) cfg.nameSuffix = "\u2726";
            // Intervals below 80 ms are raised, e.g. 50 becomes 80.
            cfg.auraIntervalMs = Math.max(80, cfg.auraIntervalMs);

            // The data directory may not exist on first start, and the temp file below is written
            // into it.
            Files.createDirectories(getDataDirectory());
            Path tmp = path.resolveSibling("config.json.tmp");
            // Writes the patched config, including every default filled in above, so after a
            // successful load the file lists every field.
            Files.write(tmp, gson.toJson(cfg).getBytes(StandardCharsets.UTF_8));
            // Writing to a sibling temp file and then moving it over config.json with ATOMIC_MOVE
            // replaces the real file in one step, so it never holds half-written JSON. If the file
            // system cannot move atomically, Files.move throws and the catch below logs it.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            getLogger().atWarning().log("[GEnch] config.json could not be read or written back; settings not read from it are defaults: " + e);
        }
        // Assigned after the try, so even when reading or writing failed, the patched or default
        // values still take effect.
        config = cfg;
    }

    /** /gench reload — re-reads the config (shop prices need a server restart). */
    void reloadConfig() {
        // Only re-reads and normalizes config.json and refills the damage-meter set; the shop file
        // and glow assets written at boot are not regenerated.
        loadConfig();
    }

    /** Persists the damage-meter list after a toggle (so it survives restarts). */
    void persistDamageMeter() {
        try {
            // Changes the live config object rather than a copy, so readers of config() see the
            // new list at once; every other field is written back unchanged along with it.
            EnchantConfig cfg = config;
            cfg.damageMeterPlayers = new ArrayList<>();
            // The list is rebuilt entirely from the in-memory set, so its order and contents
            // mirror the meter at this moment.
            for (UUID u : CombatHooks.DAMAGE_METER) cfg.damageMeterPlayers.add(u.toString());
            Path path = getDataDirectory().resolve("config.json");
            Path tmp = path.resolveSibling("config.json.tmp");
            Files.write(tmp, gson.toJson(cfg).getBytes(StandardCharsets.UTF_8));
            // Same temp-file and atomic-move pattern as loadConfig. Failures are ignored here, so
            // the toggle then stays in effect in memory only.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {}
    }

    /**
     * Writes the Enchanter barter shop and the hand-glow assets into
     * mods/FenmenexEnchantingShop and registers it as an asset pack.
     */
    private void generateShopPack() {
        try {
            // A relative path, resolved against the server's working directory rather than the
            // plugin's data directory.
            File packRoot = new File("mods/FenmenexEnchantingShop");
            packRoot.mkdirs();
            // Rewritten on every boot, like every other file in the pack.
            Files.writeString(new File(packRoot, "manifest.json").toPath(),
                    "{\"Group\":\"de.fenmenex\",\"Name\":\"FenmenexEnchantingShop\",\"Version\":\"1.0.0\",\"ServerVersion\":\"*\"}");

            JsonObject shop = new JsonObject();
            shop.addProperty("DisplayNameKey", "server.barter.fenmenex_enchanter.title");
            JsonObject refresh = new JsonObject();
            refresh.addProperty("Days", 1);
            shop.add("RefreshInterval", refresh);
            shop.addProperty("RestockHour", 6);

            JsonArray trades = new JsonArray();
            String[] cats = {"Weapon", "Armor", "Tool"};
            String[] types = {"Power", "Durability"};
            // Thirty trade slots: 3 categories x 2 types x 5 levels, in that nesting order. Item
            // IDs follow FenmenexEnchantBook_<Category>_<Type>_<level>, the same pattern BookSub
            // builds, so both must change together.
            for (String cat : cats) {
                for (String type : types) {
                    // Slot order follows the loops, so a slot's index is category*10 + type*5 +
                    // (level-1). For example, Armor Durability level 2 lands at 1*10 + 1*5 + 1 =
                    // 16.
                    for (int lvl = 1; lvl <= 5; lvl++) {
                        JsonObject slot = new JsonObject();
                        slot.addProperty("Type", "Fixed");
                        JsonObject trade = new JsonObject();
                        JsonObject output = new JsonObject();
                        output.addProperty("ItemId", "FenmenexEnchantBook_" + cat + "_" + type + "_" + lvl);
                        output.addProperty("Quantity", 1);
                        trade.add("Output", output);
                        JsonArray inputs = new JsonArray();
                        JsonObject in = new JsonObject();
                        in.addProperty("ItemId", "FenmenexEnchantToken");
                        // The price comes from the config loaded at boot; with the defaults, a
                        // level-3 book costs bookPrices[2] = 16 tokens. A later reload changes
                        // config but never rewrites this file.
                        in.addProperty("Quantity", config.bookPrices.get(lvl - 1));
                        inputs.add(in);
                        trade.add("Input", inputs);
                        trade.addProperty("Stock", config.shopStockPerTrade);
                        slot.add("Trade", trade);
                        trades.add(slot);
                    }
                }
            }
            shop.add("TradeSlots", trades);

            File shopFile = new File(packRoot, "Server/BarterShops/FenmenexEnchanter.json");
            shopFile.getParentFile().mkdirs();
            Files.writeString(shopFile.toPath(), gson.toJson(shop));

            // Runs inside the same try, so a failure while writing the shop also skips the glow
            // assets and the registration.
            generateGlowEffects(packRoot);

            // Files are rewritten on every call, but the pack is registered only when no pack with
            // this id is present yet. Registration uses the plugin's own manifest and marks the
            // source as MODS.
            if (AssetModule.get().getAssetPack("de.fenmenex:FenmenexEnchantingShop") == null) {
                AssetModule.get().registerPack("de.fenmenex:FenmenexEnchantingShop", packRoot.toPath(),
                        getManifest(), AssetPack.PackSource.MODS);
            }
        } catch (Exception e) {
            getLogger().atWarning().log("[GEnch] shop pack generation failed: " + e);
        }
    }

    /**
     * Writes the ten hand-glow effects (power 1-5 + durability 1-5), each with
     * particles on the PrimaryItem (= held item).
     */
    private void generateGlowEffects(File packRoot) throws Exception {
        File effDir = new File(packRoot, "Server/Entity/Effects/Fenmenex");
        File pfxDir = new File(packRoot, "Server/Particles/Fenmenex");
        File sprDir = new File(packRoot, "Server/Particles/Fenmenex/Spawners");
        effDir.mkdirs();
        // pfxDir is never created directly; creating its Spawners subfolder creates it too.
        sprDir.mkdirs();
        for (int lvl = 1; lvl <= 5; lvl++) {
            // Two effects per level, so ten in all, with ids built from HandGlow's POWER_PREFIX
            // and DURA_PREFIX. For example, power level 3 uses handGlowPowerColors[2] and the
            // system FenmenexFlamePower3.
            writeGlowSet(effDir, pfxDir, sprDir, HandGlow.POWER_PREFIX + lvl, "FenmenexFlamePower" + lvl, config.handGlowPowerColors.get(lvl - 1));
            writeGlowSet(effDir, pfxDir, sprDir, HandGlow.DURA_PREFIX + lvl, "FenmenexFlameDura" + lvl, config.handGlowDuraColors.get(lvl - 1));
        }
    }

    /** One spark variant: particlesystem+spawner (only custom), effect file. */
    private void writeGlowSet(File effDir, File pfxDir, File sprDir, String effId, String sysId, String color) throws Exception {
        String system;
        // With custom glow, three files are written per variant (spawner, particle system,
        // effect); otherwise only the effect file is written, and it names a built-in particle.
        if (config.handGlowCustom) {
            system = sysId;
            // erosion-animated flame sparks (Spark2 texture); @COLOR@ = variant color
            String spawner = "{\"RenderMode\":\"Erosion\",\"ParticleRotationInfluence\":\"Billboard\",\n"
                    + " \"LinearFiltering\":true,\"ParticleRotateWithSpawner\":false,\n"
                    + " \"TrailSpawnerPositionMultiplier\":1.0,\"TrailSpawnerRotationMultiplier\":1.0,\n"
                    + " \"MaxConcurrentParticles\":8,\n"
                    + " \"ParticleLifeSpan\":{\"Min\":0.5,\"Max\":1.5},\n"
                    + " \"SpawnRate\":{\"Min\":8.0,\"Max\":12.0},\"TotalParticles\":{\"Min\":-1,\"Max\":-1},\n"
                    + " \"InitialVelocity\":{\"Yaw\":{\"Min\":-90.0,\"Max\":-90.0},\"Pitch\":{\"Min\":0,\"Max\":0},\"Speed\":{\"Min\":0.1,\"Max\":0.5}},\n"
                    + " \"Attractors\":[{\"RadialAcceleration\":-2.0,\"RadialTangentAcceleration\":0.3,\n"
                    + "   \"RadialAxis\":{\"X\":90.0},\n"
                    + "   \"DampingMultiplier\":{\"X\":0.9,\"Z\":0.9,\"Y\":0.8},\n"
                    + "   \"LinearAcceleration\":{\"Y\":1.5},\n"
                    + "   \"RadialTangentImpulse\":0.2,\"RadialImpulse\":0.1}],\n"
                    + " \"Particle\":{\n"
                    + "   \"Texture\":\"Particles/Textures/Basic/Spark2.png\",\n"
                    + "   \"FrameSize\":{\"Width\":32,\"Height\":32},\"ScaleRatioConstraint\":\"OneToOne\",\n"
                    + "   \"Animation\":{\n"
                    + "     \"0\":{\"Color\":\"@COLOR@\",\"Scale\":{\"X\":{\"Min\":0.0,\"Max\":0.0}},\n"
                    + "          \"Rotation\":{\"X\":{\"Min\":0.0,\"Max\":0.0},\"Y\":{\"Min\":-180.0,\"Max\":180.0},\"Z\":{\"Min\":0.0,\"Max\":0.0}},\n"
                    + "          \"Opacity\":0.5},\n"
                    + "     \"20\":{\"Scale\":{\"X\":{\"Min\":0.7,\"Max\":0.8}},\"Opacity\":0.8},\n"
                    + "     \"50\":{\"Color\":\"@COLOR@\"},\n"
                    + "     \"90\":{\"Opacity\":0.5,\"Scale\":{\"X\":{\"Min\":1.0,\"Max\":1.0}},\"Color\":\"@COLOR@\"},\n"
                    + "     \"100\":{\"Color\":\"@COLOR@\",\"Opacity\":0,\"Scale\":{\"X\":{\"Min\":0.0,\"Max\":0.0}}}},\n"
                    + "   \"InitialAnimationFrame\":{\n"
                    + "     \"Rotation\":{\"X\":{\"Min\":0,\"Max\":360},\"Y\":{\"Min\":0,\"Max\":360},\"Z\":{\"Min\":0,\"Max\":360}},\n"
                    + "     \"Scale\":{\"X\":{\"Min\":0.1,\"Max\":0.12}},\n"
                    + "     \"Opacity\":1,\"Color\":\"@COLOR@\",\"FrameIndex\":{\"Min\":0,\"Max\":0}},\n"
                    + "   \"UVOption\":\"FlipU\"},\n"
                    + " \"EmitOffset\":{\"X\":{\"Min\":0.0,\"Max\":0.7},\"Z\":{\"Max\":0.2,\"Min\":0.0},\"Y\":{\"Max\":0.2,\"Min\":0}},\n"
                    + " \"UseEmitDirection\":false}\n";
            // Every @COLOR@ placeholder gets the variant's hex color, so the ten spawners differ
            // only in color.
            spawner = spawner.replace("@COLOR@", color);
            // The spawner file name sysId + "Sparks" must equal the SpawnerId that the particle
            // system written next names, so both strings change together.
            Files.writeString(new File(sprDir, sysId + "Sparks.particlespawner").toPath(), spawner);
            Files.writeString(new File(pfxDir, sysId + ".particlesystem").toPath(),
                    "{\"Spawners\":[{\"SpawnerId\":\"" + sysId + "Sparks\",\"PositionOffset\":{\"X\":-0.1},\"FixedRotation\":false}]}");
        } else {
            system = config.handGlowParticleId;  // built-in particle id
        }
        JsonObject effect = new JsonObject();
        JsonObject apps = new JsonObject();
        // glowParticleArray is called twice so that each key gets its own JsonArray instead of one
        // element shared by two parents.
        apps.add("Particles", glowParticleArray(system, color));
        // same particles for the first-person view
        apps.add("FirstPersonParticles", glowParticleArray(system, color));
        effect.add("ApplicationEffects", apps);
        effect.addProperty("OverlapBehavior", "Overwrite");
        effect.addProperty("Infinite", true);
        Files.writeString(new File(effDir, effId + ".json").toPath(), gson.toJson(effect));
    }

    /**
     * Builds a single-entry array describing one particle attachment; scale and offset are read
     * from the config at call time, which is boot.
     */
    private JsonArray glowParticleArray(String system, String color) {
        JsonObject p = new JsonObject();
        p.addProperty("SystemId", system);
        p.addProperty("TargetEntityPart", "PrimaryItem");
        p.addProperty("Color", color);
        // Color is set on the entry as well, so in non-custom mode the built-in particle still
        // receives the variant color.
        p.addProperty("Scale", config.handGlowScale);
        // shift the sparks along Y on the held item
        if (config.handGlowOffsetY != 0) {
            // A zero offset leaves out PositionOffset entirely; the default 0.4 yields X 0, Y 0.4,
            // Z 0.
            JsonObject off = new JsonObject();
            off.addProperty("X", 0);
            off.addProperty("Y", config.handGlowOffsetY);
            off.addProperty("Z", 0);
            p.add("PositionOffset", off);
        }
        JsonArray arr = new JsonArray();
        arr.add(p);
        return arr;
    }

    /** Gate for admin commands. */
    static boolean requireOp(PlayerRef playerRef) {
        try {
            // Holding the wildcard permission "*" counts as OP. Any exception from the permission
            // lookup is treated as not permitted, and every denial sends the admin-only message.
            if (PermissionsModule.get().hasPermission(playerRef.getUuid(), "*")) return true;
        } catch (Exception ignored) {
        }
        playerRef.sendMessage(Message.raw("This command is admin-only (OP)."));
        return false;
    }

    /**
     * Adds to the combined backpack/hotbar container. "given" means the whole stack fit; a missing
     * container, an exception or a remainder that did not fit sends the failure message.
     */
    static boolean give(Player player, PlayerRef playerRef, ItemStack stack) {
        boolean given = false;
        try {
            ItemContainer bag = player.getInventory().getCombinedBackpackStorageHotbar();
            if (bag != null) {
                // The null test is the only success signal; any non-null result from addItemStack
                // is reported as failure.
                given = bag.addItemStack(stack) == null;
            }
        } catch (Exception ignored) {
        }
        if (!given) playerRef.sendMessage(Message.raw("Could not add the item (inventory full?)."));
        return given;
    }

    /**
     * Root of the /gench tree; each subcommand is a separate AbstractPlayerCommand that receives
     * the plugin so it can reach the config and persistence.
     */
    public static class EnchantCommand extends AbstractPlayerCommand {
        public EnchantCommand(FenmenexEnchanting plugin) {
            super("gench", "(OP) FenmenexEnchanting admin: spawn Enchanter, tokens, books, inspect");
            // Declared with requireNoPermission, so the OP gate for these commands is requireOp
            // inside each execute; the bare /gench and the inspect subcommand never call it.
            requireNoPermission();
            addSubCommand(new SpawnSub(plugin));
            addSubCommand(new TokensSub(plugin));
            addSubCommand(new BookSub(plugin));
            addSubCommand(new InspectSub(plugin));
            addSubCommand(new DamageMeterSub(plugin));
            addSubCommand(new ClearSub(plugin));
            addSubCommand(new ReloadSub(plugin));
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The root command only prints usage; it performs no action and needs no OP.
            playerRef.sendMessage(Message.raw("/gench spawn | tokens <n> | book <weapon|armor|tool> <power|durability> <1-5> | inspect | reload"));
        }
    }

    /**
     * Spawns one Enchanter NPC two blocks in front of the caller, turned to face them.
     */
    public static class SpawnSub extends AbstractPlayerCommand {
        private final FenmenexEnchanting plugin;

        public SpawnSub(FenmenexEnchanting plugin) {
            super("spawn", "Spawn the Enchanter NPC");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!requireOp(playerRef)) return;
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) return;
            // Falls back to the body yaw; a head rotation, when present, takes precedence.
            float yaw = tc.getRotation().y;
            try {
                HeadRotation hr = store.getComponent(ref, HeadRotation.getComponentType());
                if (hr != null && hr.getRotation() != null) yaw = hr.getRotation().y;
            } catch (Exception ignored) {
            }
            // Places the NPC two blocks along (-sin yaw, -cos yaw) at the player's height; for yaw
            // 0, x is unchanged and z drops by 2.
            Vector3d pos = new Vector3d(tc.getPosition().x() - Math.sin(yaw) * 2.0,
                    tc.getPosition().y(), tc.getPosition().z() - Math.cos(yaw) * 2.0);
            // Turns the NPC toward the player. The offset from NPC to player is (2 sin yaw, 2 cos
            // yaw), so atan2 of its negation gives yaw plus or minus pi. For yaw 0 it is
            // atan2(-0.0, -2) = -pi, half a turn from the player.
            float npcYaw = (float) Math.atan2(-(tc.getPosition().x() - pos.x()), -(tc.getPosition().z() - pos.z()));
            // The role lookup and the spawn are handed to world.execute; position and yaw are
            // computed beforehand from the player's current transform.
            world.execute(() -> {
                try {
                    NPCPlugin npc = NPCPlugin.get();
                    // A negative index means the FenmenexEnchanter NPC role is not loaded.
                    int roleIndex = npc.getIndex(EnchanterTracker.ROLE);
                    if (roleIndex < 0) {
                        playerRef.sendMessage(Message.raw("Role FenmenexEnchanter missing!"));
                        return;
                    }
                    // A null result is the only failure signal besides exceptions, and both end in
                    // a chat message rather than an error.
                    var pair = npc.spawnEntity(store, roleIndex, pos, new Rotation3f(0, npcYaw, 0), null, null);
                    playerRef.sendMessage(Message.raw(pair != null
                            ? "Enchanter spawned. He trades books for Enchant Tokens." : "Spawn failed."));
                } catch (Exception e) {
                    playerRef.sendMessage(Message.raw("Spawn error: " + e.getMessage()));
                }
            });
        }
    }

    public static class TokensSub extends AbstractPlayerCommand {
        private final FenmenexEnchanting plugin;
        private final RequiredArg<Integer> amountArg;

        public TokensSub(FenmenexEnchanting plugin) {
            super("tokens", "Give yourself Enchant Tokens");
            requireNoPermission();
            this.plugin = plugin;
            this.amountArg = withRequiredArg("amount", "how many tokens", ArgTypes.INTEGER);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!requireOp(playerRef)) return;
            // Clamped to 1..1000 before use: 0 or -3 become 1, and 5000 becomes 1000.
            int amount = Math.max(1, Math.min(1000, amountArg.get(context)));
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;
            // The success message is sent only when give reports the full stack stored; give sends
            // its own failure text.
            if (give(player, playerRef, new ItemStack("FenmenexEnchantToken", amount)))
                playerRef.sendMessage(Message.raw(amount + " Enchant Token(s) added."));
        }
    }

    public static class BookSub extends AbstractPlayerCommand {
        private final FenmenexEnchanting plugin;
        private final RequiredArg<String> catArg;
        private final RequiredArg<String> typeArg;
        private final RequiredArg<Integer> levelArg;

        public BookSub(FenmenexEnchanting plugin) {
            super("book", "Give yourself an enchant book");
            requireNoPermission();
            this.plugin = plugin;
            this.catArg = withRequiredArg("category", "weapon|armor|tool", ArgTypes.STRING);
            this.typeArg = withRequiredArg("type", "power|durability", ArgTypes.STRING);
            this.levelArg = withRequiredArg("level", "1-5", ArgTypes.INTEGER);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!requireOp(playerRef)) return;
            // normalize returns the canonical capitalized option, so " ARMOR " becomes Armor and
            // the built item id follows the FenmenexEnchantBook_<Category>_<Type>_<level> pattern
            // used by the shop.
            String cat = normalize(catArg.get(context), "Weapon", "Armor", "Tool");
            String type = normalize(typeArg.get(context), "Power", "Durability");
            // The level is clamped without notice, e.g. 9 gives a level V book, and the clamp runs
            // even when the usage message is sent next.
            int level = Math.max(1, Math.min(5, levelArg.get(context)));
            if (cat == null || type == null) {
                playerRef.sendMessage(Message.raw("Usage: /gench book <weapon|armor|tool> <power|durability> <1-5>"));
                return;
            }
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;
            if (give(player, playerRef, new ItemStack("FenmenexEnchantBook_" + cat + "_" + type + "_" + level, 1)))
                playerRef.sendMessage(Message.raw(cat + " " + type + " book " + Enchants.roman(level) + " added."));
        }

        /**
         * Matches the trimmed input case-insensitively against the options in order. Null input or
         * no match returns null, which the caller turns into the usage message.
         */
        private static String normalize(String value, String... options) {
            if (value == null) return null;
            for (String option : options) {
                if (option.equalsIgnoreCase(value.trim())) return option;
            }
            return null;
        }
    }

    public static class InspectSub extends AbstractPlayerCommand {
        private final FenmenexEnchanting plugin;

        public InspectSub(FenmenexEnchanting plugin) {
            super("inspect", "Show enchantments of the held item");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // No OP check here, so any player may inspect their own held item.
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null || player.getInventory() == null) return;
            ItemStack held = player.getInventory().getActiveHotbarItem();
            if (held == null || held.isEmpty()) {
                playerRef.sendMessage(Message.raw("Hold the item you want to inspect."));
                return;
            }
            // A null result is treated as not enchanted; only then is the category consulted, and
            // a null category is reported as not enchantable.
            Enchants.Data data = Enchants.read(held);
            if (data == null) {
                String cat = Enchants.category(held, plugin.config());
                playerRef.sendMessage(Message.raw(cat == null
                        ? "This item is not enchanted and cannot be enchanted."
                        : "This item is not enchanted (category: " + cat + ")."));
                return;
            }
            playerRef.sendMessage(Message.raw("Enchantments: "
                    + Enchants.describe(data, Enchants.category(held, plugin.config()), plugin.config())));
        }
    }

    public static class DamageMeterSub extends AbstractPlayerCommand {
        private final FenmenexEnchanting plugin;

        public DamageMeterSub(FenmenexEnchanting plugin) {
            super("damage", "Toggle damage numbers in chat");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!requireOp(playerRef)) return;
            UUID uuid = playerRef.getUuid();
            // remove returning true means the player was metered, so this call turns the meter
            // off; otherwise the player is added. Either way, the set is written to config.json
            // right after.
            if (CombatHooks.DAMAGE_METER.remove(uuid)) {
                playerRef.sendMessage(Message.raw("Damage meter OFF."));
            } else {
                CombatHooks.DAMAGE_METER.add(uuid);
                playerRef.sendMessage(Message.raw("Damage meter ON - every hit you deal/take prints its value. /gench damage again to stop."));
            }
            plugin.persistDamageMeter();
        }
    }

    /**
     * Removes tracked Enchanter NPCs from EnchanterTracker.LOADED that stand within 8 blocks of
     * the caller.
     */
    public static class ClearSub extends AbstractPlayerCommand {
        private final FenmenexEnchanting plugin;

        public ClearSub(FenmenexEnchanting plugin) {
            super("clear", "Remove nearby Enchanter NPCs");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!requireOp(playerRef)) return;
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) return;
            // Copied before the deferred task so the search uses the player's position at the
            // moment the command ran.
            Vector3d origin = new Vector3d(tc.getPosition());
            world.execute(() -> {
                int removed = 0;
                // Iterates a copy because matches are removed from LOADED inside the loop.
                for (UUID uuid : new ArrayList<>(EnchanterTracker.LOADED)) {
                    try {
                        Ref<EntityStore> er = world.getEntityRef(uuid);
                        // UUIDs that no longer resolve to a valid entity are skipped and stay in
                        // LOADED.
                        if (er == null || !er.isValid()) continue;
                        TransformComponent t = store.getComponent(er, TransformComponent.getComponentType());
                        if (t == null) continue;
                        if (t.getPosition().distance(origin.x, origin.y, origin.z) > 8) continue;
                        // Each entity has its own try, so one failure does not stop the rest;
                        // LOADED is updated only after removeEntity returns.
                        store.removeEntity(er, RemoveReason.REMOVE);
                        EnchanterTracker.LOADED.remove(uuid);
                        removed++;
                    } catch (Exception ignored) {
                    }
                }
                playerRef.sendMessage(Message.raw(removed > 0
                        ? "Removed " + removed + " Enchanter(s)." : "No Enchanter within 8 blocks (stand next to him)."));
            });
        }
    }

    public static class ReloadSub extends AbstractPlayerCommand {
        private final FenmenexEnchanting plugin;

        public ReloadSub(FenmenexEnchanting plugin) {
            super("reload", "Reload the config");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!requireOp(playerRef)) return;
            // Reloads the config and the damage-meter set only; the generated pack keeps its boot
            // values, so prices, stock and glow assets stay as they were.
            plugin.reloadConfig();
            playerRef.sendMessage(Message.raw("Config reloaded. (Shop prices need a server restart.)"));
        }
    }
}
