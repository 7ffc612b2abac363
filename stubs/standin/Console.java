// Stand-in host: the console start. Makes a server in a folder, registers the Vault stand-ins, loads and
// enables the plugin from its plugin.yml, then runs one line of input after another, a tick after each.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Console {
    private final Server server;
    private final Economy economy = new Economy();
    private final Permission permission = new Permission();
    private final Map<String, Long> lastClick = new HashMap<>();
    private boolean stopped;

    public Console(File folder, PrintStream out) throws Exception {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLoggerName() + "] " + record.getLevel() + ": " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        server = new Server(folder, out);
        server.getServicesManager().register(Economy.class, economy);
        server.getServicesManager().register(Permission.class, permission);
        try (InputStream pluginYml = Console.class.getResourceAsStream("/plugin.yml")) {
            server.load(pluginYml);
        }
    }

    /** The server folder is the first argument, run/ without one. */
    public static void main(String[] args) throws Exception {
        Console console = new Console(new File(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && console.run(line); line = input.readLine()) {
            System.out.flush();
        }
        console.run("stop");
    }

    public Server server() {
        return server;
    }

    public Economy economy() {
        return economy;
    }

    /** Runs one line, then advances one tick; false once the server has stopped. */
    public boolean run(String line) {
        if (stopped) {
            return false;
        }
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "", "#" -> {
                }
                case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
                case "quit" -> server.quit(online(words[1]));
                case "money" -> {
                    Player player = server.player(words[1]);
                    double change = Double.parseDouble(words[2]) - economy.getBalance(player);
                    if (change > 0) {
                        economy.depositPlayer(player, change);
                    } else {
                        economy.withdrawPlayer(player, -change);
                    }
                }
                case "give" -> {
                    ItemStack item = new ItemStack(Material.valueOf(words[3].toUpperCase(Locale.ROOT)),
                            Integer.parseInt(words[4]));
                    if (words.length > 5) {
                        ItemMeta meta = item.getItemMeta();
                        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', rest(line, 5)));
                        item.setItemMeta(meta);
                    }
                    server.player(words[1]).getInventory().setItem(Integer.parseInt(words[2]), item);
                }
                case "hold" -> server.player(words[1]).getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
                case "perm" -> server.player(words[1]).setPermission(words[2],
                        words.length < 4 || Boolean.parseBoolean(words[3]));
                case "group" -> permission.playerAddGroup(server.player(words[1]), words[2]);
                case "tick" -> {
                    for (int tick = 1; tick < (words.length > 1 ? Integer.parseInt(words[1]) : 1); tick++) {
                        server.tick();
                    }
                }
                case "tab" -> server.print("[tab] " + String.join(", ", server.complete(sender(words[1]), rest(line, 2))));
                case "click" -> click(online(words[1]), Integer.parseInt(words[2]),
                        words.length > 3 ? ClickType.valueOf(words[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
                case "drag" -> server.drag(online(words[1]), Integer.parseInt(words[2]),
                        Arrays.stream(words, 3, words.length).mapToInt(Integer::parseInt).toArray());
                case "chat" -> server.chat(online(words[1]), rest(line, 2));
                case "show" -> show(online(words[1]));
                case "inv" -> inventory(server.player(words[1]));
                case "stop" -> {
                    server.shutdown();
                    stopped = true;
                }
                default -> {
                    if (words.length < 2 || !words[1].startsWith("/")) {
                        throw new IllegalArgumentException("unknown line: " + line.trim());
                    }
                    server.dispatch(sender(words[0]), rest(line, 1));
                }
            }
        } catch (RuntimeException | InterruptedException error) {
            server.print("[error] " + error);
        }
        if (!stopped) {
            server.tick();
        }
        return !stopped;
    }

    private static String rest(String line, int words) {
        return line.stripLeading().split("\\s+", words + 1)[words];
    }

    private Player online(String name) {
        Player player = server.player(name);
        if (!player.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? server.getConsoleSender() : online(name);
    }

    /** A click waits until 350 ms have passed since that player's last click, as a person would. */
    private void click(Player player, int slot, ClickType type) throws InterruptedException {
        long wait = lastClick.getOrDefault(player.getName(), 0L) + 350 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        lastClick.put(player.getName(), System.currentTimeMillis());
        server.click(player, slot, type);
    }

    private void show(Player player) {
        InventoryView view = player.getOpenInventory();
        server.print("[show] " + ChatColor.stripColor(view.getTitle()));
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            if (top.getItem(slot) != null) {
                server.print("[show] " + slot + " " + describe(top.getItem(slot)));
            }
        }
    }

    private void inventory(Player player) {
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null) {
                server.print("[inv] " + slot + " " + describe(item));
            }
        }
        server.print("[inv] held slot " + player.getInventory().getHeldItemSlot() + ", balance "
                + economy.format(economy.getBalance(player)));
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        List<String> parts = new ArrayList<>(List.of(item.getType() + " x" + item.getAmount()));
        if (meta.hasDisplayName()) {
            parts.add(meta.getDisplayName());
        }
        if (meta.hasLore()) {
            parts.addAll(meta.getLore());
        }
        return ChatColor.stripColor(String.join(" | ", parts));
    }
}
