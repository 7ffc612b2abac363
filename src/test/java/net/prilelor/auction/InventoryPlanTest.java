/*
 * Tests InventoryPlan.fit, which returns a new array showing where a stack would be placed and
 * throws when the stack cannot be placed whole.
 */
package net.prilelor.auction;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class InventoryPlanTest {
    static ItemStack named(Material type, int amount, String name) {
        ItemStack item = new ItemStack(type, amount);
        var meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void topsUpSimilarStacksBeforeEmptySlotsAndLeavesTheInputAlone() {
        ItemStack[] contents = {named(Material.STONE, 60, "Rock"), new ItemStack(Material.STONE, 60), null,
                new ItemStack(Material.AIR), null};
        // 70 stone: slot 0 is named "Rock" and does not match, so it stays at 60. Slot 1 takes 4
        // to reach 64, slot 2 takes 64, and the AIR slot takes the last 2.
        ItemStack[] plan = InventoryPlan.fit(contents, new ItemStack(Material.STONE, 70), 64);
        assertEquals(60, contents[1].getAmount());
        assertEquals(60, plan[0].getAmount());
        assertEquals(64, plan[1].getAmount());
        assertEquals(64, plan[2].getAmount());
        assertEquals(2, plan[3].getAmount());
        assertNull(plan[4]);
        // Ender pearls stack to 16, so 20 pearls split into 16 and 4 even though 64 is passed.
        ItemStack[] pearls = InventoryPlan.fit(new ItemStack[2], new ItemStack(Material.ENDER_PEARL, 20), 64);
        assertEquals(16, pearls[0].getAmount());
        assertEquals(4, pearls[1].getAmount());
    }

    @Test
    void refusesWhatDoesNotFitWhole() {
        ItemStack[] contents = {new ItemStack(Material.STONE, 63), new ItemStack(Material.DIAMOND, 1)};
        var full = assertThrows(IllegalArgumentException.class,
                () -> InventoryPlan.fit(contents, new ItemStack(Material.STONE, 2), 64));
        assertTrue(full.getMessage().contains("inventory is full"));
    }
}
