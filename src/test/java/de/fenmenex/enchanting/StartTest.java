/*
 * Checks what start-up produces and how config.json is read. It covers the default values written,
 * the generated shop pack with its barter shop and particle files, and the registered glow
 * effects. It also checks how out-of-range values are corrected, that an unreadable file is left
 * as it is, and which commands need op.
 */
package de.fenmenex.enchanting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startWritesConfigShopAndGlowEffects() throws Exception {
        Host host = Host.fresh();
        // The first run returns everything printed during start.
        assertTrue(host.run().contains("[host] loaded de.fenmenex:FenmenexEnchanting"));
        JsonObject cfg = Host.config();
        assertEquals(0.10, cfg.get("weaponPowerPerLevel").getAsDouble());
        assertEquals(2000, cfg.get("handGlowAlternateMs").getAsLong());
        assertEquals("[4,8,16,32,64]", cfg.get("bookPrices").toString());

        Path pack = Path.of("mods/FenmenexEnchantingShop");
        assertTrue(Files.readString(pack.resolve("manifest.json")).contains("\"Name\":\"FenmenexEnchantingShop\""));
        JsonObject shop = JsonParser.parseString(Files.readString(pack.resolve("Server/BarterShops/FenmenexEnchanter.json"))).getAsJsonObject();
        // 30 slots are 3 categories × 2 types × 5 levels.
        assertEquals(30, shop.getAsJsonArray("TradeSlots").size());
        // Slots 0–4 are Weapon Power and 5–9 Weapon Durability, so slot 7 is Durability III,
        // priced bookPrices[2] = 16.
        JsonObject trade = shop.getAsJsonArray("TradeSlots").get(7).getAsJsonObject().getAsJsonObject("Trade");
        assertEquals("FenmenexEnchantBook_Weapon_Durability_3", trade.getAsJsonObject("Output").get("ItemId").getAsString());
        assertEquals(16, trade.getAsJsonArray("Input").get(0).getAsJsonObject().get("Quantity").getAsInt());
        assertTrue(Files.exists(pack.resolve("Server/Particles/Fenmenex/FenmenexFlameDura5.particlesystem")));
        for (int level = 1; level <= 5; level++) {
            // getIndexOrDefault returns −1 for an unregistered key, so every Power and Dura glow
            // from 1 to 5 must be registered.
            assertTrue(EntityEffect.getAssetMap().getIndexOrDefault("FenmenexGlowPower" + level, -1) >= 0);
            assertTrue(EntityEffect.getAssetMap().getIndexOrDefault("FenmenexGlowDura" + level, -1) >= 0);
        }
    }

    @Test
    void loadConfigNormalisesValuesAndKeepsBrokenFiles() throws Exception {
        // Starting fresh writes the default config that the edits below change.
        Host.fresh();
        Host.setConfig("handGlowAlternateMs", "100");
        Host.setConfig("handGlowRefreshMs", "250");
        Host.setConfig("auraIntervalMs", "10");
        Host.setConfig("bookPrices", "[1, 2]");
        Host.setConfig("tokenDropTierMaxHealth", "[]");
        // The restart reads the edited file and writes back corrected values.
        new Host();
        JsonObject cfg = Host.config();
        // 100 is raised to 500, 250 to 1000 and 10 to 80.
        assertEquals(500, cfg.get("handGlowAlternateMs").getAsLong());
        assertEquals(1000, cfg.get("handGlowRefreshMs").getAsLong());
        assertEquals(80, cfg.get("auraIntervalMs").getAsLong());
        // A list of two prices is replaced by the five defaults, while an empty threshold list is
        // kept.
        assertEquals("[4,8,16,32,64]", cfg.get("bookPrices").toString());
        assertEquals("[]", cfg.get("tokenDropTierMaxHealth").toString());

        Files.writeString(Host.CONFIG, "{ broken");
        Host host = new Host();
        assertTrue(host.run().contains("[log] WARN [GEnch] config.json could not be read or written back; settings not read from it are defaults: "));
        // The unreadable file is not overwritten.
        assertEquals("{ broken", Files.readString(Host.CONFIG));
        // Commands still work on the default settings.
        assertTrue(host.run("/gench").contains("[chat] /gench spawn | tokens <n> |"));
    }

    @Test
    void rootUsageIsForAnyoneAndReloadIsForOpsOnly() throws Exception {
        Host host = Host.fresh();
        host.run();
        // The usage line answers anyone; reload refuses non-ops.
        assertTrue(host.run("/gench").contains("[chat] /gench spawn | tokens <n> | book"));
        assertEquals("[chat] This command is admin-only (OP).\n", host.run("/gench reload"));

        Host.setConfig("debugLog", "true");
        // debugLog is only in the file until the reload, so nothing is logged yet.
        assertFalse(host.run("op", "spawn Trork_Grunt", "hit 2 1").contains("[GEnch]"));
        assertTrue(host.run("/gench reload").contains("[chat] Config reloaded."));
        // After the reload, each damage event is logged.
        assertTrue(host.run("hit 2 1").contains("[log] INFO [GEnch] Damage event: amount=1.0"));
    }
}
