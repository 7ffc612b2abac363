// Stand-in for Vault's API and a permission plugin behind it: the groups of each player, kept in memory.
package net.milkbowl.vault.permission;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public class Permission {
    private final Map<UUID, Set<String>> groups = new HashMap<>();

    public String[] getPlayerGroups(Player player) {
        return groups.getOrDefault(player.getUniqueId(), Set.of()).toArray(new String[0]);
    }

    public boolean playerAddGroup(Player player, String group) {
        return groups.computeIfAbsent(player.getUniqueId(), id -> new LinkedHashSet<>()).add(group);
    }
}
