/*
 * Prints a fixed startup banner to the server console. Each line uses & colour codes, which
 * translateAlternateColorCodes converts before sending, and the version line reads the plugin's
 * declared version.
 */
package net.prilelor.auction;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

final class ConsoleBrand {
    /**
     * Holds no state and cannot be instantiated; only ready is used.
     */
    private ConsoleBrand() {}

    static void ready(final JavaPlugin plugin) {
        final String[] lines = {
                "&8----------------------------------------------",
                "&6#   #  #####   ###    ####",
                "&6##  #    #    #   #  #",
                "&6# # #    #    #   #   ###",
                "&6#  ##    #    #   #      #",
                "&6#   #  #####   ###   ####",
                "&eNIOSAUCTION",
                "&7Edition: &fPublic beta",
                "&7Version: &f" + plugin.getDescription().getVersion(),
                "&7Status: &aLOADED",
                "&8----------------------------------------------"
        };
        for (final String line : lines)
            plugin.getServer().getConsoleSender()
                    .sendMessage(ChatColor.translateAlternateColorCodes('&', line));
    }
}
