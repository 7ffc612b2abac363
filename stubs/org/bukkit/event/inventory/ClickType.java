// Stand-in for the Paper API: the ways a slot can be clicked.
package org.bukkit.event.inventory;

public enum ClickType {
    /**
     * Paper defines more click types than these.
     */
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, NUMBER_KEY
}
