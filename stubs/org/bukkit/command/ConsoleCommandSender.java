// Stand-in for the Paper API: the server console as a command sender; it holds every permission.
package org.bukkit.command;

import java.io.PrintStream;

import org.bukkit.ChatColor;

public class ConsoleCommandSender implements CommandSender {
    private final PrintStream out;

    public ConsoleCommandSender(PrintStream out) {
        this.out = out;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + getName() + "] " + ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String name) {
        // Bukkit's console lacks permissions whose default is false.
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
