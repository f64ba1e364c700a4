/*
 * Checks the item commands of /gench. "tokens" is op-only and clamps the amount to 1–1000. "book"
 * picks category, type and level, with the level clamped to 5. "inspect" describes the held item's
 * category or enchantments. The damage meter toggle is stored in config.json, so it survives a
 * restart.
 */
package de.fenmenex.enchanting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ItemsTest {

    @Test
    void tokensAreForOpsAndClamped() throws Exception {
        Host host = Host.fresh();
        host.run();
        // Without op, only the refusal prints; "inv" prints nothing because the inventory is
        // empty.
        assertEquals("[chat] This command is admin-only (OP).\n", host.run("/gench tokens 5", "inv"));
        assertEquals("[chat] 5 Enchant Token(s) added.\n"
                + "slot 0* FenmenexEnchantToken x5 durability 0.00/0.00 {}\n", host.run("op", "/gench tokens 5", "inv"));
        // 0 is raised to 1.
        assertTrue(host.run("/gench tokens 0").contains("1 Enchant Token(s) added."));
        // 5000 is lowered to 1000.
        assertTrue(host.run("/gench tokens 5000").contains("1000 Enchant Token(s) added."));
        // A missing, extra or non-numeric argument is rejected by the host with its usage line.
        assertEquals("[host] usage: /gench tokens <amount>\n[host] usage: /gench tokens <amount>\n"
                + "[host] usage: /gench tokens <amount>\n", host.run("/gench tokens", "/gench tokens 1 2", "/gench tokens many"));
    }

    @Test
    void bookGivesTheBookOfCategoryTypeAndClampedLevel() throws Exception {
        Host host = Host.fresh();
        host.run("op");
        assertEquals("[chat] Weapon Power book III added.\n"
                + "slot 0* FenmenexEnchantBook_Weapon_Power_3 x1 durability 0.00/0.00 {}\n", host.run("/gench book weapon power 3", "inv"));
        // The category matches regardless of case, and level 9 is clamped to V.
        assertTrue(host.run("/gench book ARMOR durability 9").contains("[chat] Armor Durability book V added."));
        // An unknown category reaches the plugin and gets its chat usage line; a missing argument
        // below gets the host's.
        assertEquals("[chat] Usage: /gench book <weapon|armor|tool> <power|durability> <1-5>\n",
                host.run("/gench book sword power 1"));
        assertEquals("[host] usage: /gench book <category> <type> <level>\n", host.run("/gench book tool power"));
    }

    @Test
    void inspectTellsWhatTheHeldItemIs() throws Exception {
        Host host = Host.fresh();
        host.run();
        assertEquals("[chat] Hold the item you want to inspect.\n", host.run("/gench inspect"));
        // The stick goes to slot 0, the held slot.
        assertEquals("[chat] This item is not enchanted and cannot be enchanted.\n", host.run("give Ingredient_Stick", "/gench inspect"));
        // These land in slots 1 to 3, held in turn below.
        host.run("give Weapon_Sword_Iron", "give Armor_Iron_Chest", "give Tool_Pickaxe_Iron");
        assertEquals("[chat] This item is not enchanted (category: Weapon).\n"
                + "[chat] This item is not enchanted (category: Armor).\n"
                + "[chat] This item is not enchanted (category: Tool).\n",
                host.run("hold 1", "/gench inspect", "hold 2", "/gench inspect", "hold 3", "/gench inspect"));
    }

    @Test
    void damageMeterTogglesAndSurvivesRestart() throws Exception {
        Host host = Host.fresh();
        assertTrue(host.run("op", "/gench damage").contains("[chat] Damage meter ON"));
        // The meter is kept as the player's UUID in damageMeterPlayers.
        String uuid = Host.config().getAsJsonArray("damageMeterPlayers").get(0).getAsString();
        assertEquals(host.server.getWorld().getPlayerRefs().get(0).getUuid().toString(), uuid);

        // Restart over the same mods/: the meter is still on, so "hurt 1" reports.
        host = new Host();
        host.run();
        assertTrue(host.run("hurt 1").contains("[chat] Incoming: 1.0"));
        assertEquals("[chat] Damage meter OFF.\n", host.run("op", "/gench damage"));
        // Toggling off removes the UUID from the list.
        assertEquals(0, Host.config().getAsJsonArray("damageMeterPlayers").size());
    }
}
