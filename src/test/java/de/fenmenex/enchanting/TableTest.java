/*
 * Checks the enchanting table. Using the table block opens a two-slot window, one slot for the
 * item and one for the book. A matching pair enchants at once, writing fenmenexEnchant metadata
 * plus a display name and description. Wrong books and non-enchantable items get one chat message
 * and stay in place, and closing returns both slots to the inventory.
 */
package de.fenmenex.enchanting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TableTest {

    /**
     * Power III sword as "inv" prints it. unbreak 0 and baseMax 0.0 show that no durability book
     * has been applied.
     */
    private static final String ENCHANTED_SWORD = "Weapon_Sword_Iron x1 durability 100.00/100.00 "
            + "{\"fenmenexEnchant\": {\"power\": 3, \"unbreak\": 0, \"baseMax\": 0.0}, "
            + "\"Display\": {\"Name\": \"Iron Sword \u2726\", \"Description\": \"Power III (+30% damage)\"}}";

    @Test
    void aBookOnTheTableEnchantsTheItem() throws Exception {
        Host host = Host.fresh();
        host.run("give Weapon_Sword_Iron", "give FenmenexEnchantBook_Weapon_Power_3 2");
        // Using an ordinary block prints nothing.
        assertEquals("", host.run("use Rock_Stone 1 64 1"));
        assertEquals("[window] open 2 slots\n", host.run("use FenmenexEnchantTable 1 64 1"));
        // The book goes into window slot 0, the item slot, without a message.
        assertEquals("", host.run("put 1 0"));
        // Putting the sword into slot 1 still enchants it. The particle appears at the table
        // centre, 1 + 0.5 on x and z.
        assertEquals("[chat] Enchanted! Now: Power III (+30% damage)\n"
                + "[particle] Magic_Sparks_Heavy_GS at 1.50 65.20 1.50 color #ff5040 scale 1.20 1.20\n", host.run("put 0 1"));
        // The window now holds the sword in 0 and the book in 1; one of the two books was used.
        assertEquals("window 0 " + ENCHANTED_SWORD + "\nwindow 1 FenmenexEnchantBook_Weapon_Power_3 x1 durability 0.00/0.00 {}\n",
                host.run("inv"));
        assertEquals("[window] closed\nslot 0* " + ENCHANTED_SWORD + "\n"
                + "slot 1 FenmenexEnchantBook_Weapon_Power_3 x1 durability 0.00/0.00 {}\n", host.run("close", "inv"));
        assertEquals("[chat] Enchantments: Power III (+30% damage)\n", host.run("/gench inspect"));
        // After close there is no window to put into.
        assertEquals("[host] no open window\n", host.run("put 0 0"));
    }

    @Test
    void durabilityScalesFromTheFirstBaseAndLevelFiveFillsIt() throws Exception {
        Host host = Host.fresh();
        // The hit wears the sword to 99/100 before any book is applied.
        host.run("give Weapon_Sword_Iron", "spawn Trork_Grunt", "hit 2 1", "use FenmenexEnchantTable 1 64 1", "put 0 0");
        assertTrue(host.run("give FenmenexEnchantBook_Weapon_Durability_1", "put 0 1", "inv")
                .contains("window 0 Weapon_Sword_Iron x1 durability 124.00/125.00"));
        assertTrue(host.run("give FenmenexEnchantBook_Weapon_Durability_2", "put 0 1", "inv")
                .contains("window 0 Weapon_Sword_Iron x1 durability 149.00/150.00"));
        String both = host.run("give FenmenexEnchantBook_Weapon_Power_1", "put 0 1", "give FenmenexEnchantBook_Weapon_Durability_5", "put 0 1", "inv");
        assertTrue(both.contains("[chat] Enchanted! Now: Power I (+10% damage), Durability V (unbreakable)"));
        // Durability V keeps the max at 150 but fills the sword, and baseMax records the first
        // base of 100.
        assertTrue(both.contains("window 0 Weapon_Sword_Iron x1 durability 150.00/150.00 "
                + "{\"fenmenexEnchant\": {\"power\": 1, \"unbreak\": 5, \"baseMax\": 100.0}"));
    }

    @Test
    void mistakesAreAnsweredOnceAndLeaveTheItems() throws Exception {
        Host host = Host.fresh();
        host.run("give Weapon_Sword_Iron", "give FenmenexEnchantBook_Armor_Power_1", "use FenmenexEnchantTable 1 64 1", "put 0 0");
        // An armor book on a weapon is refused.
        assertEquals("[chat] Wrong book: this is a weapon, the book is for armors.\n", host.run("put 1 1"));
        // Repeating the same put prints no second message, and both items stay in the window.
        assertEquals("window 0 Weapon_Sword_Iron x1 durability 100.00/100.00 {}\n"
                + "window 1 FenmenexEnchantBook_Armor_Power_1 x1 durability 0.00/0.00 {}\n", host.run("put 1 1", "put 1 1", "inv"));

        host.run("close", "give Ingredient_Stick", "give FenmenexEnchantBook_Weapon_Power_1", "use FenmenexEnchantTable 1 64 1");
        // The stick and weapon book sit in slots 2 and 3 after the close. Placing the stick is
        // silent; adding the book gives one refusal.
        assertEquals("[chat] This item cannot be enchanted (not a weapon, armor piece or tool).\n", host.run("put 2 0", "put 3 1"));

        host = Host.fresh();
        host.enchant("Weapon_Sword_Iron", "FenmenexEnchantBook_Weapon_Power_3");
        host.run("use FenmenexEnchantTable 1 64 1");
        // An enchanted item alone in the table shows what it has.
        assertEquals("[chat] This item is enchanted: Power III (+30% damage)\n", host.run("put 0 0"));
        host.run("close", "give FenmenexEnchantBook_Weapon_Power_2", "use FenmenexEnchantTable 1 64 1", "put 1 0");
        // A lower-level book than the current one is refused.
        assertEquals("[chat] This item already has Power III - use a higher level book.\n", host.run("put 0 1"));
    }

    @Test
    void closeGivesBothSlotsBack() throws Exception {
        Host host = Host.fresh();
        host.run("give Weapon_Sword_Iron", "give FenmenexEnchantBook_Armor_Power_1", "use FenmenexEnchantTable 1 64 1", "put 0 0", "put 1 1");
        assertEquals("[window] closed\nslot 0* Weapon_Sword_Iron x1 durability 100.00/100.00 {}\n"
                + "slot 1 FenmenexEnchantBook_Armor_Power_1 x1 durability 0.00/0.00 {}\n", host.run("close", "inv"));
        host.run("use FenmenexEnchantTable 1 64 1");
        // After the close, the reopened window is empty and only slot lines remain.
        assertEquals("", host.run("inv").replaceAll("slot .*\n", ""));

        host = Host.fresh();
        // The book is left on the table while the sticks and books fill the inventory, so the
        // close has no room for it.
        host.run("give FenmenexEnchantBook_Weapon_Power_1 2", "use FenmenexEnchantTable 1 64 1", "put 0 1",
                "give Ingredient_Stick 3500", "give FenmenexEnchantBook_Weapon_Power_1 99");
        assertEquals("[chat] Your inventory is full - the item from the table was lost!\n[window] closed\n", host.run("close"));
    }
}
