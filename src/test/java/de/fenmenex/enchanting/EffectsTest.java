/*
 * Checks enchantment effects outside combat hits. Tool Power raises mining damage, an aura
 * particle shows at an interval, Durability V repairs wear on a tick, and the held item's
 * enchantments show as glow effects on the player. Each test compares the console output of a
 * fresh host.
 */
package de.fenmenex.enchanting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EffectsTest {

    @Test
    void toolPowerSpeedsMiningOnlyForTools() throws Exception {
        Host host = Host.fresh();
        host.enchant("Tool_Pickaxe_Iron", "FenmenexEnchantBook_Tool_Power_2");
        // Tool Power II: 10 block damage becomes 12.
        assertEquals("[block] damage 12.00\n", host.run("mine 10"));
        // A plain pickaxe in slot 1 mines at the base 10.
        assertEquals("[block] damage 10.00\n", host.run("give Tool_Pickaxe_Iron", "hold 1", "mine 10"));

        host = Host.fresh();
        host.enchant("Weapon_Sword_Iron", "FenmenexEnchantBook_Weapon_Power_2");
        // Weapon Power on a sword gives no mining bonus.
        assertEquals("[block] damage 10.00\n", host.run("mine 10"));
    }

    @Test
    void auraShowsOnEnchantedItemsOncePerInterval() throws Exception {
        Host host = Host.fresh();
        host.enchant("Weapon_Sword_Iron", "FenmenexEnchantBook_Weapon_Power_1");
        Host.setConfig("auraEnabled", "true");
        // Hand glow is off so that ticks print only the aura particle.
        Host.setConfig("handGlowEnabled", "false");
        host.run("op", "/gench reload", "give Ingredient_Stick", "hold 1");
        // Holding the stick gives no aura.
        assertEquals("", host.run("tick"));
        assertEquals("[particle] Dust_Sparkles at 0.00 65.10 0.00 color #ff5040 scale 1.00 0.40\n", host.run("hold 0", "tick 100"));
        // The next tick comes before the interval has passed, so nothing prints.
        assertEquals("", host.run("tick"));
    }

    @Test
    void durabilityFiveIsRepairedBySweepsAndFourIsNot() throws Exception {
        Host host = Host.fresh();
        host.enchant("Weapon_Sword_Iron", "FenmenexEnchantBook_Weapon_Durability_5");
        host.run("spawn Trork_Grunt", "hit 2 1");
        // One hit wears one point: 99/100.
        assertTrue(host.run("inv").contains("durability 99.00/100.00"));
        // On the next tick, Durability V restores the sword to full.
        assertTrue(host.run("tick", "inv").contains("slot 0* Weapon_Sword_Iron x1 durability 100.00/100.00"));

        host = Host.fresh();
        host.enchant("Weapon_Sword_Iron", "FenmenexEnchantBook_Weapon_Durability_4");
        host.run("spawn Trork_Grunt", "hit 2 1");
        // Durability IV has raised the max to 200, but the tick leaves the wear at 199/200.
        assertTrue(host.run("tick", "inv").contains("slot 0* Weapon_Sword_Iron x1 durability 199.00/200.00"));
    }

    @Test
    void handGlowFollowsTheHeldItem() throws Exception {
        Host host = Host.fresh();
        host.enchant("Weapon_Sword_Iron", "FenmenexEnchantBook_Weapon_Power_3");
        assertEquals("[effect] +FenmenexGlowPower3\n", host.run("tick"));
        // Switching to the stick removes the glow.
        assertEquals("[effect] -FenmenexGlowPower3\n", host.run("give Ingredient_Stick", "hold 1", "tick 300"));

        host = Host.fresh();
        host.enchant("Weapon_Sword_Iron", "FenmenexEnchantBook_Weapon_Power_1", "FenmenexEnchantBook_Weapon_Durability_2");
        // Loading raises 100 to the 500 minimum, so each "tick 500" below gives the glow a chance
        // to switch.
        Host.setConfig("handGlowAlternateMs", "100");
        host.run("op", "/gench reload");
        String glow = host.run("tick", "tick 500", "tick 500", "tick 500");
        assertTrue(glow.contains("[effect] +FenmenexGlowPower1") && glow.contains("[effect] +FenmenexGlowDura2"), glow);
        // At least one glow is taken off, so the two alternate instead of staying on together.
        assertTrue(glow.contains("[effect] -FenmenexGlowPower1") || glow.contains("[effect] -FenmenexGlowDura2"), glow);
    }
}
