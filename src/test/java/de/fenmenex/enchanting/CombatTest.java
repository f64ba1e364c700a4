/*
 * Checks through the console host how enchantments change combat. Power on a held weapon raises
 * hit damage, and Power on worn armor lowers incoming damage. Kills drop tokens with a chance
 * picked by the mob's max-health tier. Each test starts a fresh host, enchants an item at the
 * table with Host.enchant, then compares what the console lines printed. Config edits made with
 * setConfig only show up after "/gench reload" or a new host.
 */
package de.fenmenex.enchanting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CombatTest {

    @Test
    void weaponPowerBoostsTheHitAndTheMeterTellsIt() throws Exception {
        Host host = Host.fresh();
        host.enchant("Weapon_Sword_Iron", "FenmenexEnchantBook_Weapon_Power_3");
        // The player is entity #1, so this grunt gets id #2, the target of the hits below.
        host.run("spawn Trork_Grunt");
        // Power III turns the base 10 into 10 × 1.30 = 13, so the grunt's 60 health drops to 47.
        assertEquals("[particle] Magic_Sparks_GS at 0.00 65.00 3.00 color #ff5040 scale 0.80 0.50\n"
                + "[damage] #2 Trork_Grunt took 13.00 health 47.00/60.00\n", host.run("hit 2 10"));
        host.run("op", "/gench damage");
        // With the meter on, the same hit also reports its breakdown in chat.
        assertTrue(host.run("hit 2 10").contains("[chat] Hit: 13.0 (base 10.0, Power III +30%)\n"));
        // A plain sword in slot 1 deals the bare 10 and the meter shows no breakdown; health goes
        // 47 − 13 − 10 = 24.
        assertEquals("[chat] Hit: 10.0\n[damage] #2 Trork_Grunt took 10.00 health 24.00/60.00\n",
                host.run("give Weapon_Sword_Iron", "hold 1", "hit 2 10"));
    }

    @Test
    void powerOnANonWeaponDoesNotBoostHits() throws Exception {
        Host host = Host.fresh();
        host.enchant("Tool_Pickaxe_Iron", "FenmenexEnchantBook_Tool_Power_3");
        // A Tool Power book on a pickaxe leaves the hit at 10. The replaceAll drops the spawn's
        // [npc] line so that only the damage line is compared.
        assertEquals("[damage] #2 Trork_Grunt took 10.00 health 50.00/60.00\n", host.run("spawn Trork_Grunt", "hit 2 10").replaceAll("\\[npc].*\n", ""));
    }

    @Test
    void armorPowerRaisesTheArmorsResistances() throws Exception {
        Host host = Host.fresh();
        host.run("op", "/gench damage", "give Armor_Iron_Chest", "wear 0");
        // An unenchanted iron chest already cuts the 10 incoming to 6.4.
        assertEquals("[chat] Incoming: 6.4\n[damage] #1 Player took 6.40 health 93.60/100.00\n", host.run("hurt 10"));

        // A fresh host wipes mods/, so the meter must be switched on again below.
        host = Host.fresh();
        host.enchant("Armor_Iron_Chest", "FenmenexEnchantBook_Armor_Power_2");
        host.run("op", "/gench damage", "wear 0");
        // Power II on the chest lowers 6.4 to 5.78, which chat rounds to 5.8; health is 100 − 5.78
        // = 94.22.
        assertEquals("[chat] Incoming: 5.8 (was 6.4, enchanted armor)\n"
                + "[damage] #1 Player took 5.78 health 94.22/100.00\n", host.run("hurt 10"));
        // OutOfWorld damage is neither reduced nor reported by the meter: 94.22 − 10 = 84.22.
        assertEquals("[damage] #1 Player took 10.00 health 84.22/100.00\n", host.run("hurt 10 OutOfWorld"));
    }

    @Test
    void playerKillsDropTokensByTheMobsMaxHealthTier() throws Exception {
        Host host = Host.fresh();
        // Two thresholds make three tiers. The grunt's max health of 60 is above 50 but within 80,
        // so it gets the middle chance of 1.0 and always drops.
        Host.setConfig("tokenDropTierMaxHealth", "[50.0, 80.0]");
        Host.setConfig("tokenDropTierChances", "[0.0, 1.0, 0.0]");
        host.run("op", "/gench reload", "spawn Trork_Grunt");
        // The killing hit prints in order: damage, token drop at the mob, death, removal.
        assertEquals("[damage] #2 Trork_Grunt took 70.00 health 0.00/60.00\n"
                + "[drop] FenmenexEnchantToken x1 at 0.00 64.50 3.00\n"
                + "[death] #2 Trork_Grunt\n[remove] #2 Trork_Grunt\n", host.run("hit 2 70"));

        Host.setConfig("tokenDropsEnabled", "false");
        String off = host.run("/gench reload", "spawn Trork_Grunt", "hit 4 70");
        assertTrue(off.contains("[death] #4") && !off.contains("[drop]"), off);
        Host.setConfig("tokenDropsEnabled", "true");
        // With a single zero chance, the grunt in the same tier drops nothing.
        Host.setConfig("tokenDropTierChances", "[0.0]");
        String never = host.run("/gench reload", "spawn Trork_Grunt", "hit 5 70");
        assertTrue(never.contains("[death] #5") && !never.contains("[drop]"), never);
    }

    @Test
    void chanceForTakesTheFirstCoveringTierElseTheLastChance() {
        FenmenexEnchanting.EnchantConfig c = new FenmenexEnchanting.EnchantConfig();
        // Default config: 25 max health falls in the first tier (0.005) and 60 in the second
        // (0.015).
        assertEquals(0.005, TokenDrops.chanceFor(25, c));
        assertEquals(0.015, TokenDrops.chanceFor(60, c));
        assertEquals(0.03, TokenDrops.chanceFor(200, c));
        // 300 lies above every threshold, so the last chance applies.
        assertEquals(0.05, TokenDrops.chanceFor(300, c));
        c.tokenDropTierMaxHealth = List.of();
        // With no thresholds left, the last chance covers every mob.
        assertEquals(0.05, TokenDrops.chanceFor(10, c));
    }
}
