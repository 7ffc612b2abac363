// Stand-in for the Paper API: the item types that the plugin names, and one or more of every category.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR('a', 0), CAVE_AIR('a', 0), VOID_AIR('a', 0),
    STONE('b', 64), GRASS_BLOCK('b', 64), CHEST('b', 64), ENDER_CHEST('b', 64), HOPPER('b', 64),
    OAK_SIGN('b', 16), GRAY_STAINED_GLASS_PANE('b', 64), RED_CONCRETE('b', 64), LIME_CONCRETE('b', 64),
    SUNFLOWER('b', 64), BARRIER('b', 64), BEDROCK('b', 64),
    APPLE('f', 64), BREAD('f', 64),
    DIAMOND_SWORD('i', 1), IRON_PICKAXE('i', 1), BOW('i', 1),
    DIAMOND('i', 64), PAPER('i', 64), ARROW('i', 64), BOOK('i', 64), GOLD_INGOT('i', 64), CLOCK('i', 64),
    ENDER_PEARL('i', 16);

    /** 'a' air, 'b' a placeable block, 'f' food, 'i' any other item. */
    private final char kind;
    private final int maxStackSize;

    Material(char kind, int maxStackSize) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
    }

    public boolean isItem() {
        return kind != 'a';
    }

    public boolean isAir() {
        return kind == 'a';
    }

    public boolean isBlock() {
        return kind == 'a' || kind == 'b';
    }

    public boolean isEdible() {
        return kind == 'f';
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Accepts "minecraft:" ids, any case, and spaces or dashes for underscores. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            // Bukkit drops dashes rather than turning them into underscores.
            return valueOf(key.replaceAll("[\\s-]+", "_"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
