/*
 * Runs an auction house on a Bukkit server. Startup refuses to run beside other auction plugins,
 * reads the config into an immutable Settings record, hooks the Vault economy, then builds the
 * SQLite store, the service, the menus and the /ah and /ahadmin commands, in that order. Prices
 * are kept as long cents everywhere and only become doubles at the economy boundary. A repeating
 * task calls service.recover and delivers stored notices, and joins deliver notices too. Commands
 * rethrow user mistakes as IllegalArgumentException, which failure turns into a chat message; any
 * other exception is logged as needing review.
 */
package net.prilelor.auction;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class NiosAuction extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    /**
     * min, max and fee are in cents, duration is in milliseconds, and tax is in hundredths of a
     * percent, so "7.5" in the config becomes 750. Group keys are lowercased, and banned holds
     * canonical Material names.
     */
    public record Settings(long min, long max, long duration, long fee, int tax, int limit,
                           Map<String, Integer> groups, Set<String> banned) {}

    private AuctionStore store;
    private AuctionService service;
    private AuctionMenus menus;
    private Economy economy;
    /**
     * Replaced as a whole by /ahadmin reload. Readers therefore see either the old record or the
     * new one, never a mix of the two.
     */
    private Settings settings;

    @Override
    public void onEnable() {
        // Any exception from here to the end of startup disables the plugin instead of leaving it
        // half enabled.
        try {
            for (String name : List.of("NexusAuctionHouse", "PlayerAuctions", "AuctionHouse", "zAuctionHouse")) {
                if (getServer().getPluginManager().getPlugin(name) != null) {
                    throw new IllegalStateException("Remove the conflicting auction plugin: " + name);
                }
            }
            // Looks for the jar file in the plugins directory, the parent of the data folder, so
            // it catches the jar even when that plugin did not load.
            if (new File(getDataFolder().getParentFile(), "NexusAuctionHouse.jar").isFile()) {
                throw new IllegalStateException("plugins/NexusAuctionHouse.jar is still present; move it outside plugins first.");
            }

            saveDefaultConfig();
            // readSettings throws IllegalArgumentException on any bad value, and the outer catch
            // then disables the plugin.
            this.settings = readSettings(getConfig());

            RegisteredServiceProvider<Economy> registration =
                    getServer().getServicesManager().getRegistration(Economy.class);
            if (registration == null) {
                throw new IllegalStateException("No Vault economy provider was found.");
            }
            this.economy = registration.getProvider();
            this.store = new AuctionStore(getDataFolder().toPath().resolve("auction.db"));
            // The service passes amounts in cents and player ids as UUID strings. For example,
            // 150050 cents becomes a withdrawal of 1500.50, and success is taken from the
            // economy's transaction response.
            this.service = new AuctionService(store, new AuctionService.Money() {
                public boolean withdraw(String id, long amount) {
                    return economy.withdrawPlayer(Bukkit.getOfflinePlayer(UUID.fromString(id)), amount / 100.0)
                            .transactionSuccess();
                }
                public boolean deposit(String id, long amount) {
                    return economy.depositPlayer(Bukkit.getOfflinePlayer(UUID.fromString(id)), amount / 100.0)
                            .transactionSuccess();
                }
            });
            // Called once here, before the menus, commands and listeners exist, so no player
            // action can reach the service before this first pass finishes.
            service.recover();

            this.menus = new AuctionMenus(this);
            getServer().getPluginManager().registerEvents(menus, this);
            getServer().getPluginManager().registerEvents(this, this);
            // requireNonNull aborts startup if either command is missing from plugin.yml. That
            // check makes the second, unchecked getCommand safe to call.
            for (String name : List.of("ah", "ahadmin")) {
                Objects.requireNonNull(getCommand(name)).setExecutor(this);
                getCommand(name).setTabCompleter(this);
            }
            // Players already online when the plugin enables never fire a join event, so their
            // names are recorded here instead.
            for (Player player : Bukkit.getOnlinePlayers()) {
                store.name(player.getUniqueId().toString(), player.getName());
            }
            // Runs every 200 ticks, with the first run 200 ticks after startup. Failures are
            // caught inside the task and logged at SEVERE, so one bad run is reported without
            // touching the next.
            getServer().getScheduler().runTaskTimer(this, () -> {
                try {
                    service.recover();
                    notifyOnline();
                } catch (Exception error) {
                    getLogger().log(Level.SEVERE, "Auction maintenance failed", error);
                }
            }, 200L, 200L);

            // Reports the count at startup so that an administrator can look at held records with
            // /ahadmin inspect.
            List<String> holds = store.holds();
            if (!holds.isEmpty()) {
                getLogger().warning(holds.size() + " records await review. /ahadmin inspect");
            }
            getLogger().info("Storage: SQLite; economy: " + economy.getName());
            ConsoleBrand.ready(this);
        } catch (Exception error) {
            getLogger().log(Level.SEVERE, "NiosAuction could not start; data was preserved", error);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // onDisable also runs after a failed startup, through disablePlugin, and these fields may
        // still be null at that point.
        if (menus != null) {
            menus.closeAll();
        }
        if (store != null) {
            try {
                store.close();
            } catch (Exception error) {
                getLogger().warning(error.toString());
            }
        }
    }

    public AuctionStore store() {
        return store;
    }

    public AuctionService service() {
        return service;
    }

    public long duration() {
        return settings.duration;
    }

    /**
     * Same range check as in sell: parses with cents, then rejects values outside settings.min to
     * settings.max and names both bounds, formatted.
     */
    public long checkedPrice(String raw) {
        long price = cents(raw);
        if (price < settings.min || price > settings.max) {
            throw new IllegalArgumentException("Price range: " + format(settings.min) + " – "
                    + format(settings.max));
        }
        return price;
    }

    /**
     * Cents are turned into currency units before the economy formats them, so 1250 is shown as
     * the economy's form of 12.50.
     */
    public String format(long cents) {
        return economy.format(cents / 100.0);
    }

    public void message(CommandSender target, String text) {
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6Auction &8» &r" + text));
    }

    public boolean allowed(Player player) {
        if (player.hasPermission("niosauction.use")) {
            return true;
        }
        message(player, "&cYou do not have permission to use the auction house.");
        return false;
    }

    /**
     * An IllegalArgumentException carries a message meant for the user and is shown as is.
     * Anything else gets a generic reply and a SEVERE log entry with its stack trace.
     */
    public void failure(CommandSender target, Exception error) {
        if (error instanceof IllegalArgumentException) {
            message(target, "&c" + error.getMessage());
            return;
        }
        message(target, "&cThe action could not be completed. Check /ah info and contact an administrator before retrying.");
        getLogger().log(Level.SEVERE, "Auction action may require administrator review", error);
    }

    /**
     * Store errors are thrown to the caller; the maintenance timer catches and logs them.
     */
    public void notifyOnline() throws Exception {
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (String notice : store.notices(player.getUniqueId().toString())) {
                message(player, "&a" + notice);
            }
        }
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        // Waits 40 ticks after the join. The player may leave in that time, hence the isOnline
        // check. Store errors here are only logged as warnings.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!event.getPlayer().isOnline()) {
                return;
            }
            try {
                Player player = event.getPlayer();
                store.name(player.getUniqueId().toString(), player.getName());
                for (String notice : store.notices(player.getUniqueId().toString())) {
                    message(player, "&a" + notice);
                }
            } catch (Exception error) {
                getLogger().warning(error.toString());
            }
        }, 40L);
    }

    /**
     * Returns 10,000 for niosauction.unlimited. Otherwise returns the highest of the default
     * limit, the group limits from the Vault permission provider and any granted
     * niosauction.limit.N permission with N between 0 and 10,000. Example: default 3, a group set
     * to 5 and niosauction.limit.8 give 8.
     */
    public int limit(Player player) {
        if (player.hasPermission("niosauction.unlimited")) {
            return 10_000;
        }
        int result = settings.limit;
        RegisteredServiceProvider<Permission> provider =
                Bukkit.getServicesManager().getRegistration(Permission.class);
        // The Vault permission provider is optional. Without it, group limits are skipped. Groups
        // that are not configured count as 0, so they never lower the result.
        if (provider != null) {
            for (String group : provider.getProvider().getPlayerGroups(player)) {
                result = Math.max(result,
                        settings.groups.getOrDefault(group.toLowerCase(Locale.ROOT), 0));
            }
        }
        for (PermissionAttachmentInfo permission : player.getEffectivePermissions()) {
            // Only permissions set to true count. A suffix that is not a number is skipped
            // silently.
            if (permission.getValue() && permission.getPermission().startsWith("niosauction.limit.")) {
                try {
                    int value = Integer.parseInt(permission.getPermission()
                            .substring("niosauction.limit.".length()));
                    if (value >= 0 && value <= 10_000) {
                        result = Math.max(result, value);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Accepts 1 to 13 digits with an optional dot or comma followed by one or two decimals, so
     * signs and exponents are rejected. "1500" gives 150000, and "12,5" gives 1250.
     */
    public static long cents(String raw) {
        if (raw == null || !raw.matches("[0-9]{1,13}([.,][0-9]{1,2})?")) {
            throw new IllegalArgumentException("Enter a numeric price: /ah sell 1500 (up to two decimal places).");
        }
        try {
            return new BigDecimal(raw.replace(',', '.')).movePointRight(2).longValueExact();
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException("The price is too large.");
        }
    }

    /**
     * Every value is checked before a Settings record is built, so a bad config never replaces the
     * running settings.
     */
    private static Settings readSettings(FileConfiguration config) {
        long min = cents(config.getString("price.minimum", "1"));
        long max = cents(config.getString("price.maximum", "10000000"));
        long fee = cents(config.getString("listing-fee", "0"));
        int days = config.getInt("listing-duration-days", 3);
        int tax;
        try {
            // Tax is kept in hundredths of a percent. "7.5" gives 750, while "7.555" gives 755.5,
            // which intValueExact rejects; input that is not a number also fails. Both cases
            // become the same message.
            tax = new BigDecimal(config.getString("sales-tax-percent", "0")).movePointRight(2).intValueExact();
        } catch (Exception error) {
            throw new IllegalArgumentException("Tax must be between 0 and 100, with up to two decimal places.");
        }
        int limit = config.getInt("default-limit", 3);
        // The upper bound of 1,000,000,000,000 cents is 10 billion currency units. Tax may be at
        // most 10,000, which is 100%.
        if (min <= 0 || max < min || max > 1_000_000_000_000L || fee > 1_000_000_000_000L
                || days < 1 || days > 31 || tax < 0 || tax > 10_000 || limit < 0 || limit > 10_000) {
            throw new IllegalArgumentException("Invalid price, duration, tax or limit setting.");
        }

        Map<String, Integer> groups = new HashMap<>();
        ConfigurationSection section = config.getConfigurationSection("group-limits");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                int value = section.getInt(key);
                if (value < 0 || value > 10_000) {
                    throw new IllegalArgumentException("Invalid group limit: " + key);
                }
                // Group keys are lowercased because limit() looks up lowercased group names.
                groups.put(key.toLowerCase(Locale.ROOT), value);
            }
        }

        Set<String> banned = new HashSet<>();
        for (String name : config.getStringList("banned-items")) {
            Material material = Material.matchMaterial(name);
            if (material == null || !material.isItem()) {
                throw new IllegalArgumentException("Invalid banned item: " + name);
            }
            // matchMaterial accepts looser spellings, but the canonical name() is stored, because
            // sell compares against item.getType().name().
            banned.add(material.name());
        }
        // The days are multiplied as a long: 3 days gives 259,200,000 ms.
        return new Settings(min, max, days * 86_400_000L, fee, tax, limit,
                Map.copyOf(groups), Set.copyOf(banned));
    }

    private void sell(Player player, String raw) throws Exception {
        if (!player.hasPermission("niosauction.sell")) {
            throw new IllegalArgumentException("You do not have permission to sell items.");
        }
        long price = cents(raw);
        if (price < settings.min || price > settings.max) {
            throw new IllegalArgumentException("Price range: " + format(settings.min) + " – "
                    + format(settings.max));
        }
        int slot = player.getInventory().getHeldItemSlot();
        ItemStack held = player.getInventory().getItem(slot);
        if (held == null || held.getType().isAir()) {
            throw new IllegalArgumentException("Hold the item you want to sell.");
        }
        // Works on a snapshot of the held stack. The removal callback later compares the live slot
        // with this copy.
        ItemStack item = held.clone();
        if (item.getAmount() < 1 || item.getAmount() > item.getMaxStackSize()) {
            throw new IllegalArgumentException("Invalid item amount.");
        }
        if (settings.banned.contains(item.getType().name())) {
            throw new IllegalArgumentException("This item cannot be sold.");
        }
        // A display name, with color codes stripped, is preferred; otherwise the material name is
        // used.
        String name = item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                ? ChatColor.stripColor(item.getItemMeta().getDisplayName()) : item.getType().name();
        // Expiry is applied for the current moment just before the new listing is handed to
        // service.list.
        store.expire(System.currentTimeMillis());
        long listingId = service.list(player.getUniqueId().toString(), player.getName(),
                item.serializeAsBytes(), item.getType().name(), name, category(item), price,
                settings.duration, limit(player), settings.fee, settings.tax, () -> {
                    // Runs as the service's removal step. If the player has logged off, or the
                    // slot no longer holds an equal stack, it throws IllegalStateException, which
                    // failure reports as needing administrator review rather than as a user error.
                    if (!player.isOnline() || !item.equals(player.getInventory().getItem(slot))) {
                        throw new IllegalStateException("The held item changed; this listing needs review.");
                    }
                    player.getInventory().setItem(slot, null);
                    // Saves the player file right after clearing the slot, so the removal is
                    // stored along with the listing.
                    player.saveData();
                });
        message(player, "&aListing #" + listingId + " created: &f" + item.getAmount() + " × "
                + name + " &8| &a" + format(price));
    }

    /**
     * The checks run in order and the first match wins. A block that is also edible counts as
     * "blocks"; DIAMOND_SWORD is "equipment", APPLE is "food" and DIAMOND is "other".
     */
    public static String category(ItemStack item) {
        String type = item.getType().name();
        if (item.getType().isBlock()) {
            return "blocks";
        }
        if (item.getType().isEdible() || (item.hasItemMeta() && item.getItemMeta().hasFood())) {
            return "food";
        }
        if (type.endsWith("_SWORD") || type.endsWith("_AXE") || type.endsWith("_PICKAXE")
                || type.endsWith("_SHOVEL") || type.endsWith("_HOE") || type.endsWith("_HELMET")
                || type.endsWith("_CHESTPLATE") || type.endsWith("_LEGGINGS") || type.endsWith("_BOOTS")
                || Set.of("BOW", "CROSSBOW", "TRIDENT", "MACE", "SHIELD", "ELYTRA", "FISHING_ROD").contains(type)) {
            return "equipment";
        }
        return "other";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            // /ahadmin is handled for any sender, console included, before the players-only check
            // for /ah.
            if (command.getName().equals("ahadmin")) {
                admin(sender, args);
                return true;
            }
            if (!(sender instanceof Player player)) {
                message(sender, "&ePlayers only. Administration: /ahadmin");
                return true;
            }
            if (!allowed(player)) {
                return true;
            }
            // The stored name is refreshed on every /ah use, so renamed players show up under
            // their current name.
            store.name(player.getUniqueId().toString(), player.getName());
            // With no arguments, /ah opens the main menu. Subcommands are matched
            // case-insensitively, and unknown ones print the help line.
            switch (args.length == 0 ? "menu" : args[0].toLowerCase(Locale.ROOT)) {
                case "menu" -> menus.open(player, "all", "all", "", "newest", 0);
                case "sell" -> {
                    if (args.length != 2) {
                        throw new IllegalArgumentException("/ah sell <total-price>");
                    }
                    sell(player, args[1]);
                }
                case "selling" -> menus.open(player, "mine", "all", "", "newest", 0);
                case "collect", "expired", "return" -> menus.open(player, "box", "all", "", "newest", 0);
                case "search" -> {
                    if (args.length < 2) {
                        throw new IllegalArgumentException("/ah search <query>");
                    }
                    // Joins the remaining arguments, so searches with several words keep their
                    // spaces. The 64-character cap applies to the joined text.
                    String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                    if (query.length() > 64) {
                        throw new IllegalArgumentException("Search is limited to 64 characters.");
                    }
                    menus.open(player, "all", "all", query, "newest", 0);
                }
                case "info" -> {
                    message(player, "&e" + store.summary(player.getUniqueId().toString()));
                    // Duration is shown in whole days, and tax is divided by 100, so 750 is shown
                    // as 7.5.
                    message(player, "&7Listing limit: &f" + limit(player)
                            + " &8| &7Duration: &f" + (settings.duration / 86_400_000L)
                            + " days &8| &7Listing fee: &f" + format(settings.fee)
                            + " &8| &7Tax: &f%" + (settings.tax / 100.0));
                }
                default -> message(player, "&e/ah &8| &e/ah sell <price> &8| &e/ah selling"
                        + " &8| &e/ah collect &8| &e/ah search <query>");
            }
        } catch (Exception error) {
            failure(sender, error);
        }
        // Always returns true, so Bukkit never prints the plugin.yml usage text; errors are
        // already sent through failure.
        return true;
    }

    private void admin(CommandSender sender, String[] args) throws Exception {
        if (!sender.hasPermission("niosauction.admin")) {
            message(sender, "&cYou do not have administrator permission.");
            return;
        }
        String action = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        // Names who acted in admin records: a player's UUID string, or "console".
        String actor = sender instanceof Player value ? value.getUniqueId().toString() : "console";
        switch (action) {
            case "reload" -> {
                // Reads config.yml from disk into a new YamlConfiguration. If readSettings throws,
                // the assignment never happens and the old settings stay in place. Menus are
                // closed after a successful reload, so they reopen with the new settings.
                YamlConfiguration config = new YamlConfiguration();
                config.load(new File(getDataFolder(), "config.yml"));
                this.settings = readSettings(config);
                message(sender, "&aConfiguration reloaded. Reopen any menus.");
                menus.closeAll();
            }
            case "listings" -> {
                // Apart from ahadmin permission, the admin menu also needs niosauction.use,
                // checked through allowed.
                if (sender instanceof Player admin) {
                    if (allowed(admin)) {
                        menus.open(admin, "admin", "all", "", "newest", 0);
                    }
                } else {
                    throw new IllegalArgumentException("Open this menu in game.");
                }
            }
            case "inspect" -> {
                List<String> holds = store.holds();
                message(sender, "&eTransactions awaiting review (up to 15 per type):");
                if (holds.isEmpty()) {
                    message(sender, "&aNo transactions are awaiting review.");
                }
                for (String entry : holds) {
                    message(sender, "&7" + entry);
                }
            }
            case "logs" -> {
                String uuid = null;
                if (args.length > 1) {
                    // A player name given as the argument must resolve to a stored UUID; otherwise
                    // the command stops with an error.
                    uuid = store.uuid(args[1]);
                    if (uuid == null) {
                        throw new IllegalArgumentException("Player record not found.");
                    }
                }
                for (String entry : store.logs(uuid)) {
                    message(sender, "&7" + entry);
                }
            }
            case "remove" -> {
                if (args.length != 2) {
                    throw new IllegalArgumentException("/ahadmin remove <listing-id>");
                }
                // A listing id that is not a number makes Long.parseLong throw
                // NumberFormatException. That is an IllegalArgumentException, so the sender sees
                // its message rather than the generic one.
                if (!store.returnItem(Long.parseLong(args[1]), actor, "YONETICI_KALDIRDI",
                        System.currentTimeMillis(), true)) {
                    throw new IllegalArgumentException("Only active listings can be removed.");
                }
                message(sender, "&aThe item was returned to its owner's collection box.");
            }
            case "resolve" -> {
                // Needs niosauction.recovery on top of niosauction.admin, which was checked at the
                // top of the method.
                if (!sender.hasPermission("niosauction.recovery")) {
                    throw new IllegalArgumentException("Resolving held transactions requires niosauction.recovery.");
                }
                if (args.length != 4) {
                    throw new IllegalArgumentException("/ahadmin resolve <listing|purchase|fee|delivery|payment> <id> <decision>");
                }
                service.resolve(args[1], Long.parseLong(args[2]), args[3], actor);
                message(sender, "&aAdministrator decision recorded.");
            }
            default -> message(sender,
                    "&e/ahadmin listings | inspect | logs [player] | remove <id> | reload"
                            + " | resolve <type> <id> <decision>");
        }
    }

    /**
     * For /ahadmin, suggestions are given only to senders with admin permission. The first
     * argument gets subcommands; a second argument after "resolve" gets record types.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equals("ahadmin") && !sender.hasPermission("niosauction.admin")) {
            return List.of();
        }
        List<String> options = args.length == 1
                ? command.getName().equals("ahadmin")
                        ? List.of("listings", "inspect", "logs", "remove", "reload", "resolve")
                        : List.of("sell", "selling", "collect", "search", "info")
                : args.length == 2 && args[0].equals("resolve")
                        ? List.of("listing", "purchase", "fee", "delivery", "payment")
                        : List.of();
        // Matching is by prefix against the lowercased last argument. With no arguments, the empty
        // prefix keeps every option.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(value -> value.startsWith(typed)).toList();
    }
}
