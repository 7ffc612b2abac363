package net.prilelor.auction;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class InventoryPlan {
    private InventoryPlan() {}

    private static boolean empty(ItemStack stack) {
        return stack == null
                || stack.getAmount() <= 0
                || stack.getType() == Material.AIR
                || stack.getType() == Material.CAVE_AIR
                || stack.getType() == Material.VOID_AIR;
    }

    // Plan only. Copies inventory; never modifies the player's live inventory.
    public static ItemStack[] fit(ItemStack[] contents, ItemStack item, int maxStackSize) {
        ItemStack[] plan = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            plan[i] = contents[i] == null ? null : contents[i].clone();
        }

        int remaining = item.getAmount();
        // maxPerSlot is the smaller of the item's stack size and maxStackSize, so a 64-stack
        // item with maxStackSize 16 fills each slot to at most 16. A zero or negative result would
        // leave the empty-slot loop unable to place anything, so it is rejected here.
        int maxPerSlot = Math.min(item.getMaxStackSize(), maxStackSize);
        if (remaining <= 0 || maxPerSlot <= 0) {
            throw new IllegalArgumentException("Invalid item.");
        }

        // Topping up matching stacks before using empty slots keeps the planned layout as compact
        // as a normal pickup would. A slot already above maxPerSlot gets nothing, because the
        // Math.max(0, …) clamp stops a negative space from taking items away.
        for (int i = 0; i < plan.length && remaining > 0; i++) {
            ItemStack slot = plan[i];
            if (empty(slot) || !slot.isSimilar(item)) {
                continue;
            }

            int spaceBySlotLimit = maxPerSlot - slot.getAmount();
            int spaceByItemLimit = slot.getMaxStackSize() - slot.getAmount();
            int added = Math.min(remaining, Math.max(0, Math.min(spaceBySlotLimit, spaceByItemLimit)));
            slot.setAmount(slot.getAmount() + added);
            remaining -= added;
        }

        for (int i = 0; i < plan.length && remaining > 0; i++) {
            if (!empty(plan[i])) {
                continue;
            }
            int amount = Math.min(remaining, maxPerSlot);
            // Cloning the requested item keeps its meta on each new stack while leaving the
            // caller's item unchanged.
            plan[i] = item.clone();
            plan[i].setAmount(amount);
            remaining -= amount;
        }

        // Any leftover amount means the whole plan is rejected, so the caller never gets a partial
        // fit.
        if (remaining > 0) {
            throw new IllegalArgumentException("Your inventory is full. The item remains in your collection box.");
        }
        return plan;
    }
}
