// Stand-in for the Paper API: one server in a folder, with the host's part that loads a plugin, lets players
// join, quit, chat, click and drag, runs their commands and advances the ticks.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(scheduler);
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console;
    private final Map<String, Player> players = new LinkedHashMap<>();

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.console = new ConsoleCommandSender(out);
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (Player player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new OfflinePlayer(id, null);
    }

    /** Host's part: a line of output. */
    public void print(String line) {
        out.println(line);
    }

    /** Host's part: the player of that name, made (offline) on first use. */
    public Player player(String name) {
        return players.computeIfAbsent(name, key -> new Player(this, key));
    }

    /** Host's part: loads the plugin that a plugin.yml describes, its data folder under plugins/, and enables it. */
    public Plugin load(InputStream pluginYml) throws ReflectiveOperationException {
        PluginDescriptionFile description = new PluginDescriptionFile(pluginYml);
        JavaPlugin plugin = Class.forName(description.getMain()).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        pluginManager.addPlugin(plugin);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Host's part: the default that a loaded plugin declares for a permission, or null. */
    public String permissionDefault(String permission) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            String value = plugin.getDescription().getPermissionDefault(permission);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** Host's part. */
    public void join(String name, boolean op) {
        Player player = player(name);
        if (!player.isOnline()) {
            player.setOp(op);
            player.setOnline(true);
            pluginManager.callEvent(new PlayerJoinEvent(player));
        }
    }

    /** Host's part: the quit event comes first, then the player goes offline. */
    public void quit(Player player) {
        if (player.isOnline()) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            player.closeInventory();
            player.setOnline(false);
        }
    }

    /** Host's part: a command line such as "/ah sell 10" from a player or the console. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = command(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: /" + words[0]);
            return;
        }
        // The result and the command's permission are ignored; Bukkit checks any permission set on
        // the command first and sends the usage message when onCommand returns false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Host's part: completions for a command line being typed; "/ah" alone is taken as "/ah ". */
    public List<String> complete(CommandSender sender, String line) {
        String[] parts = line.stripLeading().replaceFirst("^/", "").split(" ", 2);
        PluginCommand command = command(parts[0]);
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        String[] args = (parts.length > 1 ? parts[1] : "").split(" ", -1);
        return command.getTabCompleter().onTabComplete(sender, command, parts[0], args);
    }

    private PluginCommand command(String label) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin.isEnabled() && plugin instanceof JavaPlugin java
                    ? java.getCommand(label.toLowerCase(Locale.ROOT)) : null;
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    /** Host's part: a chat line goes to the conversation in progress, else it is only shown. */
    public void chat(Player player, String text) {
        if (player.isConversing()) {
            player.acceptConversationInput(text);
        } else {
            print("<" + player.getName() + "> " + text);
        }
    }

    /**
     * Host's part: a click on a raw slot of what the player has open. Unless a listener cancels it, a click on a
     * filled slot of a menu takes that item into the player's first empty storage slot.
     */
    public void click(Player player, int rawSlot, ClickType click) {
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), rawSlot, click);
        pluginManager.callEvent(event);
        Inventory top = event.getView().getTopInventory();
        if (event.isCancelled() || top == player.getInventory() || rawSlot < 0 || rawSlot >= top.getSize()
                || top.getItem(rawSlot) == null) {
            return;
        }
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            if (player.getInventory().getItem(slot) == null) {
                player.getInventory().setItem(slot, top.getItem(rawSlot));
                top.setItem(rawSlot, null);
                return;
            }
        }
    }

    /**
     * Host's part: the stack in one of the player's storage slots dragged over raw slots of the open view (those
     * of the top inventory first, then the player's own). Unless a listener cancels it, the stack moves into the
     * first of those slots when that slot is empty.
     */
    public void drag(Player player, int storageSlot, int... rawSlots) {
        ItemStack stack = player.getInventory().getItem(storageSlot);
        if (stack == null || rawSlots.length == 0) {
            throw new IllegalArgumentException("A drag needs a stack in slot " + storageSlot
                    + " and a slot to drag to.");
        }
        InventoryDragEvent event = new InventoryDragEvent(player.getOpenInventory());
        pluginManager.callEvent(event);
        Inventory top = event.getView().getTopInventory();
        boolean inTop = rawSlots[0] < top.getSize();
        Inventory target = inTop ? top : player.getInventory();
        int slot = inTop ? rawSlots[0] : rawSlots[0] - top.getSize();
        if (!event.isCancelled() && target.getItem(slot) == null) {
            player.getInventory().setItem(storageSlot, null);
            target.setItem(slot, stack);
        }
    }

    /** Host's part. */
    public void tick() {
        scheduler.tick();
    }

    /** Host's part: disables every plugin. */
    public void shutdown() {
        // Disables in load order, whereas Bukkit disables plugins in reverse order.
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
    }
}
