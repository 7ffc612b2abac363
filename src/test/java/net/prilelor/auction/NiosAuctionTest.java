/*
 * Tests two static helpers: cents parses a typed money amount into whole cents, and category sorts
 * an item into a menu category.
 */
package net.prilelor.auction;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class NiosAuctionTest {
    @Test
    void centsTakesUpToTwoDecimalsWithADotOrComma() {
        // A comma works as the decimal mark, and one decimal is scaled, so "12,5" gives 1250.
        assertEquals(1250, NiosAuction.cents("12,5"));
        assertEquals(1205, NiosAuction.cents("12.05"));
        // Refused inputs include three decimals, a sign, an exponent, an empty string, a leading
        // space, a trailing dot and null.
        for (String bad : new String[] {"1.234", "-5", "1e3", "", " 5", "12.", null}) {
            assertThrows(IllegalArgumentException.class, () -> NiosAuction.cents(bad), bad);
        }
    }

    @Test
    void categoryPutsBlocksFirstThenFoodThenEquipment() {
        assertEquals("blocks", NiosAuction.category(new ItemStack(Material.HOPPER)));
        assertEquals("food", NiosAuction.category(new ItemStack(Material.BREAD)));
        assertEquals("equipment", NiosAuction.category(new ItemStack(Material.IRON_PICKAXE)));
        assertEquals("other", NiosAuction.category(new ItemStack(Material.ENDER_PEARL)));
    }
}
