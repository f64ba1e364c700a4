/*
 * Checks the Enchanter NPC through the console host. "/gench spawn" places him two blocks from the
 * player, facing back, and "/gench clear" removes him only when he is within 8 blocks. Trading
 * swaps tokens for books at the configured prices, and both commands need op.
 */
package de.fenmenex.enchanting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.junit.jupiter.api.Test;

class EnchanterTest {

    /** How far from the player (at x 0, z 0) the point 2 blocks ahead of NPC id along its yaw lies. */
    private static double missesPlayerBy(Host host, int id) {
        // Finds the entity in the server's store by id; orElseThrow fails the test if no entity
        // has that id.
        var store = host.server.getWorld().getEntityStore().getStore();
        Ref<EntityStore> ref = store.getRefs().stream().filter(r -> r.getId() == id).findFirst().orElseThrow();
        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        float yaw = t.getRotation().y;
        // Measures the position minus 2·(sin yaw, cos yaw). For #2 at z −2 this is 0 only when cos
        // yaw is −1.
        return Math.hypot(t.getPosition().x - Math.sin(yaw) * 2, t.getPosition().z - Math.cos(yaw) * 2);
    }

    @Test
    void spawnPutsTheEnchanterAheadFacingThePlayer() throws Exception {
        Host host = Host.fresh();
        // The empty run consumes the startup output, so later asserts see only their own lines.
        host.run();
        assertEquals("[chat] This command is admin-only (OP).\n", host.run("/gench spawn"));
        assertEquals("[npc] #2 FenmenexEnchanter at 0.00 64.00 -2.00 health 100.00/100.00\n"
                + "[chat] Enchanter spawned. He trades books for Enchant Tokens.\n", host.run("op", "/gench spawn"));
        assertEquals(0, missesPlayerBy(host, 2), 0.01);
        // At yaw 1.57 the Enchanter sits at x = −2·sin 1.57 ≈ −2 and z = −2·cos 1.57 ≈ −0.0016,
        // which prints as −0.00.
        assertTrue(host.run("tp 0 64 0 1.57", "/gench spawn").startsWith("[npc] #3 FenmenexEnchanter at -2.00 64.00 -0.00"));
        assertEquals(0, missesPlayerBy(host, 3), 0.01);
    }

    @Test
    void clearRemovesTrackedEnchantersNearby() throws Exception {
        Host host = Host.fresh();
        // This first call also returns the startup output, so the repeat below is asserted
        // instead.
        host.run("/gench clear");
        assertEquals("[chat] This command is admin-only (OP).\n", host.run("/gench clear"));
        host.run("op", "/gench spawn", "spawn Trork_Grunt", "tick");
        assertEquals("[remove] #2 FenmenexEnchanter\n[chat] Removed 1 Enchanter(s).\n", host.run("/gench clear"));
        // Only the Enchanter was removed; grunt #3 is left.
        assertEquals("[npc] #3 Trork_Grunt at 0.00 64.00 3.00 health 60.00/60.00\n", host.run("npcs"));
        host.run("/gench spawn", "tick", "tp 50 64 50");
        // The player is teleported 50 blocks away, so the second Enchanter lies outside the
        // 8-block range.
        assertEquals("[chat] No Enchanter within 8 blocks (stand next to him).\n", host.run("/gench clear"));
    }

    @Test
    void theEnchanterTradesBooksForTokens() throws Exception {
        Host host = Host.fresh();
        host.run("op", "/gench tokens 20", "/gench spawn");
        // Trade slot 0 costs 4 tokens: 20 − 4 = 16, and the book lands in slot 1.
        assertEquals("[trade] got FenmenexEnchantBook_Weapon_Power_1 x1 for FenmenexEnchantToken x4\n"
                + "slot 0* FenmenexEnchantToken x16 durability 0.00/0.00 {}\n"
                + "slot 1 FenmenexEnchantBook_Weapon_Power_1 x1 durability 0.00/0.00 {}\n", host.run("trade 2 0", "inv"));
        // Slot 4 costs 64. With 16 held, 48 are missing and the tokens stay. The replaceAll drops
        // the earlier book's line.
        assertEquals("[trade] missing FenmenexEnchantToken x48 (have 16, need 64)\n"
                + "slot 0* FenmenexEnchantToken x16 durability 0.00/0.00 {}\n", host.run("trade 2 4", "inv").replaceAll("slot 1 .*\n", ""));

        Host.setConfig("bookPrices", "[1, 2, 3, 4, 5]");
        // A plain new Host keeps mods/, so the new prices are read at start without a reload.
        host = new Host();
        host.run("op", "/gench tokens 5", "/gench spawn");
        // The fifth book now costs 5, exactly the tokens held.
        assertTrue(host.run("trade 2 4").contains("[trade] got FenmenexEnchantBook_Weapon_Power_5 x1 for FenmenexEnchantToken x5"));
    }
}
