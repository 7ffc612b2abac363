// Stand-in for the Paper API: a player's 36 storage slots, the first nine being the hotbar.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory(Player player) {
        // This holds the 36 storage slots only, while Paper's player inventory also holds the
        // armor and off-hand slots.
        super(player, 36, "Inventory");
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("The held slot is a hotbar slot, 0 to 8.");
        }
        heldItemSlot = slot;
    }

    public ItemStack[] getStorageContents() {
        return slots.clone();
    }

    public void setStorageContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("At most " + slots.length + " storage slots.");
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }
}
