// Stand-in for the Paper API: numbered slots of items with a holder and a title.
package org.bukkit.inventory;

public class Inventory {
    private final InventoryHolder holder;
    protected final ItemStack[] slots;
    final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return slots.length;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getMaxStackSize() {
        // Fixed here; Paper's setMaxStackSize can change it.
        return 64;
    }

    /** Null for an empty slot. */
    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }
}
