// Stand-in for the Paper API: a human in the world, who holds an inventory and can click in menus.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface HumanEntity extends InventoryHolder {
}
