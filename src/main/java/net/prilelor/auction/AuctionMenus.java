/*
 * Builds the chest menus for the auction house and reacts to clicks on them. open draws the
 * browse, own-listings, collection-box and admin pages, manage and confirm draw the smaller
 * per-listing screens, and input takes a price or search term through chat. Each screen is a View
 * that holds the inventory and maps slots to Actions. click cancels every interaction with such an
 * inventory, throttles it and, on the next tick, hands the action to dispatch, which reopens a
 * page or calls the store and service. manage and confirm record the listing's price and expiry so
 * later edits can detect a changed listing, and fresh rejects screens older than a minute.
 */
package net.prilelor.auction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.conversations.Conversation;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.ConversationFactory;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.StringPrompt;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * One registered listener instance holds the per-player click throttle and pending chat inputs
 * that every menu shares.
 */
public final class AuctionMenus implements Listener {
    private final NiosAuction plugin;

    /**
     * A button's command: type picks the branch in dispatch, and id carries a listing or delivery
     * id, or 0 for navigation buttons.
     */
    public record Action(String type, long id) {
    }

    /**
     * One open menu screen. Because it is the inventory holder, click and drag can recognise these
     * menus through getHolder and recover the filters, page and slot actions of the screen that
     * was clicked.
     */
    public static final class View implements InventoryHolder {
        final UUID owner;
        final String mode, category, search, sort;
        final int page;
        /**
         * Checked by fresh to refuse confirmation and manage actions on screens left open for more
         * than a minute.
         */
        final long created = System.currentTimeMillis();
        /**
         * The listing's price and expiry recorded when a manage or confirm screen is built; later
         * edits and purchases pass them as expected values, so a listing changed in between fails
         * instead of being overwritten.
         */
        long price, expires;
        /**
         * Only slots registered through button are clickable; frame panes and the empty-page
         * placeholder have no entry, so click ignores them.
         */
        final Map<Integer, Action> actions = new HashMap<>();
        Inventory inventory;

        View(UUID owner, String mode, String category, String search, String sort, int page) {
            this.owner = owner;
            this.mode = mode;
            this.category = category;
            this.search = search;
            this.sort = sort;
            // The page is clamped to 0..100000, so "prev" on page 0 asks for -1 and still lands on
            // page 0.
            this.page = Math.max(0, Math.min(100_000, page));
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Time in milliseconds of each player's last accepted click, used for the 300 ms throttle in
     * click.
     */
    private final Map<UUID, Long> lastClick = new HashMap<>();
    /**
     * The chat conversation each player is currently answering. Entries are removed by the abandon
     * listener, on quit and by closeAll.
     */
    private final Map<UUID, Conversation> inputs = new ConcurrentHashMap<>();
    /**
     * 36 items fill rows two to five (slots 9–44) exactly, so open treats reaching slot 45 as a
     * full page.
     */
    private static final int PAGE_SIZE = 36;
    /**
     * The order matters: index i uses categoryIcons[i] and slot 2 + i in open, and the "category"
     * action cycles through the categories in this order.
     */
    private static final List<String> CATEGORIES = List.of("all", "blocks", "equipment", "food", "other");

    public AuctionMenus(NiosAuction plugin) {
        this.plugin = plugin;
    }

    private static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Builds a display item whose title and lore lines have their '&' colour codes translated.
     */
    private static ItemStack icon(Material material, String title, String... lines) {
        var item = new ItemStack(material);
        var meta = item.getItemMeta();
        meta.setDisplayName(color(title));
        meta.setLore(Arrays.stream(lines).map(AuctionMenus::color).toList());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Draws the icon and registers its action in the same slot, so a later call for that slot
     * replaces both.
     */
    private void button(View view, int slot, ItemStack icon, String type, long id) {
        view.inventory.setItem(slot, icon);
        view.actions.put(slot, new Action(type, id));
    }

    /**
     * Fills every slot with a blank-named pane as background; content is drawn over it afterwards,
     * and the panes carry no action.
     */
    private void frame(View view) {
        var pane = icon(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int slot = 0; slot < view.inventory.getSize(); slot++)
            view.inventory.setItem(slot, pane);
    }

    private static String categoryName(String category) {
        return switch (category) {
            case "blocks" -> "Blocks";
            case "equipment" -> "Equipment";
            case "food" -> "Food";
            case "other" -> "Other";
            default -> "All";
        };
    }

    private static String sortName(String sort) {
        return switch (sort) {
            case "cheapest" -> "Lowest price";
            case "most-expensive" -> "Highest price";
            case "expiring" -> "Ending soon";
            default -> "Newest";
        };
    }

    /**
     * Turns a stored delivery reason code into a label for the collection box; any unmatched code
     * shows as "Returned item".
     */
    private static String reasonName(String reason) {
        return switch (reason) {
            case "SATIN_ALMA" -> "Purchased item";
            case "SURE_DOLDU" -> "Expired listing";
            case "IPTAL" -> "Cancelled listing";
            default -> "Returned item";
        };
    }

    /**
     * Deserializes the stored item bytes, keeps any lore the item already has, and appends a
     * separator and the given extra lines beneath it.
     */
    private static ItemStack preview(byte[] bytes, String... more) {
        var item = ItemStack.deserializeBytes(bytes);
        var meta = item.getItemMeta();
        var lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<String>();
        lore.add(color("&8────────────"));
        for (var line : more) lore.add(color(line));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Draws one page. The steps run in order: permission check, background, category buttons in
     * slots 2–6, an expiry pass, content from slot 9 onward, clearing of unused content slots,
     * then the control bar in slots 45–53.
     */
    public void open(Player player, String mode, String category, String search, String sort, int page)
            throws Exception {
        // When the player is not allowed, nothing opens and whatever screen they had stays open.
        if (!plugin.allowed(player)) return;
        var view = new View(player.getUniqueId(), mode, category, search, sort, page);
        String title = switch (mode) {
            case "mine" -> "MY LISTINGS";
            case "box" -> "COLLECTION BOX";
            case "admin" -> "ADMIN LISTINGS";
            default -> "AUCTION HOUSE";
        };
        // Six rows: the first for categories, rows two to five for content, the last for controls.
        view.inventory = Bukkit.createInventory(view, 54, color("&6&l" + title + " &8• &7Sayfa "
                + (view.page + 1)));
        frame(view);

        Material[] categoryIcons = { Material.CHEST, Material.GRASS_BLOCK, Material.DIAMOND_SWORD, Material.APPLE,
                Material.ENDER_PEARL };
        // The selected category gets a gold title and an enchantment glint; the others get a grey
        // title and no glint.
        for (int index = 0; index < CATEGORIES.size(); index++) {
            String value = CATEGORIES.get(index);
            boolean selected = value.equals(category);
            var item = icon(categoryIcons[index], (selected ? "&6&l" : "&7") + categoryName(value),
                    selected ? "&eSelected category" : "&7Click to filter items");
            var meta = item.getItemMeta();
            meta.setEnchantmentGlintOverride(selected);
            item.setItemMeta(meta);
            button(view, 2 + index, item, "category-" + value, 0);
        }

        // The store's expiry pass runs with the current time before anything is queried, so the
        // listings read below come after that pass.
        plugin.store().expire(System.currentTimeMillis());
        // Next free content slot, starting at the second row. After filling, 9 means nothing was
        // placed and 45 means a full page of 36.
        int row = 9;
        if (mode.equals("box")) {
            for (var delivery : plugin.store().deliveries(player.getUniqueId().toString(), view.page, PAGE_SIZE))
                button(view, row++, preview(delivery.item(), "&7" + reasonName(delivery.reason()), "",
                        "&a▶ Click to collect"), "claim", delivery.id());
        } else {
            // Admin mode lists every listing whose state is not SOLD, RETURNED or VOID, highest id
            // first, with offset page × 36 (page 2 skips 72). Other modes use browse, filtered by
            // seller only in "mine".
            var listings = mode.equals("admin")
                    ? plugin.store().query("SELECT * FROM listings WHERE state NOT IN ('SOLD','RETURNED','VOID') "
                            + "ORDER BY id DESC LIMIT " + PAGE_SIZE + " OFFSET ?", view.page * PAGE_SIZE)
                    : plugin.store().browse(mode.equals("mine") ? player.getUniqueId().toString() : null,
                            category, search, sort, view.page, PAGE_SIZE);
            for (var listing : listings) {
                var iconItem = ItemStack.deserializeBytes(listing.item());
                boolean own = listing.seller().equals(player.getUniqueId().toString());
                // A player's own listing still gets "buy" in the browse view; confirm refuses it
                // with a hint, and a shift-right click turns it into "manage".
                String action = mode.equals("admin") ? "admin-cancel" : mode.equals("mine") ? "manage" : "buy";
                var info = new ArrayList<>(List.of(
                        "&7Seller: &f" + listing.name(),
                        "&7Amount: &f" + iconItem.getAmount(),
                        "&7Price: &6" + plugin.format(listing.price()),
                        "&7Time left: &f" + remaining(listing.expires()),
                        ""));
                if (mode.equals("admin")) {
                    info.add("&7Listing: &f#" + listing.id() + " &8| &7" + listing.state());
                    info.add("&c▶ Click to remove");
                } else if (own) {
                    info.add("&eYour listing");
                    info.add("&6▶ Shift + Right Click: Manage");
                    if (mode.equals("mine")) info.add("&7You can also click to manage");
                } else
                    info.add("&a▶ Click to buy");
                button(view, row++, preview(listing.item(), info.toArray(new String[0])), action, listing.id());
            }
        }
        // Clears the background panes that frame put in the unused content slots, so a short page
        // shows empty space.
        for (int slot = row; slot < 45; slot++) view.inventory.setItem(slot, null);
        // Nothing was placed, so a placeholder paper with no action goes in the centre slot.
        if (row == 9)
            view.inventory.setItem(22, icon(Material.PAPER,
                    mode.equals("box") ? "&eYour collection box is empty" : "&eNo items found",
                    mode.equals("box")
                            ? "&7Purchased and returned items appear here"
                            : "&7Sell an item with: &f/ah sell <price>"));

        // The previous-page button appears only after the first page.
        if (view.page > 0) button(view, 45, icon(Material.ARROW, "&e◀ Previous page"), "prev", 0);
        button(view, 46, icon(Material.PAPER, "&6My listings", "&7Active listings: &f"
                + plugin.store().count(player.getUniqueId().toString()) + " / " + plugin.limit(player)), "mine", 0);
        button(view, 47, icon(Material.ENDER_CHEST, "&6Collection box", "&7Collect your items"), "box", 0);
        button(view, 48, icon(Material.OAK_SIGN, "&6Search items", "&7Click and enter a search term"), "search", 0);
        button(view, 49,
                icon(Material.SUNFLOWER, "&6Refresh", "&7Refresh listings", "&7Right click: browse all items"),
                "refresh", 0);
        button(view, 50, icon(Material.HOPPER, "&6Sort: &f" + sortName(sort), "&7Click to change"), "sort", 0);
        button(view, 51, icon(Material.BOOK, "&6Selling guide", "&7Hold an item and type:",
                "&e/ah sell <total-price>", "&7The price applies to the entire stack."), "info", 0);
        button(view, 52, icon(Material.BARRIER, "&cClose"), "close", 0);
        // A next button appears only on a full page. Exactly 36 remaining results still show it,
        // and that next page then comes up empty with the placeholder.
        if (row == 45) button(view, 53, icon(Material.ARROW, "&eNext page ▶"), "next", 0);
        player.openInventory(view.inventory);
    }

    /**
     * Whole minutes left, rounded down and never negative, shown in the largest unit that fits:
     * 3000 minutes gives "2 days", 90 gives "1 hours", and a past time gives "0 min".
     */
    private String remaining(long expiresAt) {
        long minutes = Math.max(0, (expiresAt - System.currentTimeMillis()) / 60_000);
        return minutes >= 1440 ? (minutes / 1440) + " days" : minutes >= 60 ? (minutes / 60) + " hours"
                : minutes + " min";
    }

    /**
     * Loads the listing and requires it to be ACTIVE, not yet expired, and sold by this player.
     * Otherwise it throws IllegalArgumentException, which click's task reports through
     * plugin.failure before closing the menu.
     */
    private AuctionStore.Listing own(Player player, long id) throws Exception {
        var listing = plugin.store().get(id);
        if (listing == null || !listing.state().equals("ACTIVE") || listing.expires() <= System.currentTimeMillis())
            throw new IllegalArgumentException("This listing is no longer available.");
        if (!listing.seller().equals(player.getUniqueId().toString()))
            throw new IllegalArgumentException("You do not own this listing.");
        return listing;
    }

    /**
     * Builds a 27-slot screen: the item preview in the centre, price at 11, renew at 15, remove at
     * 22, back at 18 and close at 26. Its recorded price and expiry become the expected values for
     * a price change made through input.
     */
    private void manage(Player player, View parent, long id) throws Exception {
        var listing = own(player, id);
        var view = new View(player.getUniqueId(), "manage", parent.category, parent.search, parent.sort,
                parent.page);
        view.price = listing.price();
        view.expires = listing.expires();
        view.inventory = Bukkit.createInventory(view, 27, color("&6&lMANAGE LISTING"));
        frame(view);
        view.inventory.setItem(13, preview(listing.item(), "&7Price: &6" + plugin.format(listing.price()),
                "&7Time left: &f" + remaining(listing.expires())));
        button(view, 11, icon(Material.GOLD_INGOT, "&6Change price", "&7Enter the new total price in chat.",
                "&7Current price: &f" + plugin.format(listing.price())), "price", id);
        // duration is in milliseconds and is divided down to whole days, so 7 days shows "7" and
        // any remainder is dropped.
        button(view, 15, icon(Material.CLOCK, "&6Renew listing", "&7Reset remaining time to &f"
                + plugin.duration() / 86_400_000L + " days &7from now.",
                "&7Free. A confirmation screen will open."), "renew", id);
        button(view, 22, icon(Material.RED_CONCRETE, "&cRemove listing", "&7The item goes to your collection box.",
                "&7A confirmation screen will open."), "cancel", id);
        button(view, 18, icon(Material.ARROW, "&e◀ Back to auction house"), "all", 0);
        button(view, 26, icon(Material.BARRIER, "&cClose"), "close", 0);
        player.openInventory(view.inventory);
    }

    /**
     * Closes the menu and asks for chat text, either a search term or a new price for listing id.
     * A player already in a conversation is refused.
     */
    private void input(Player player, View from, long id, boolean search) {
        if (player.isConversing())
            throw new IllegalArgumentException("Finish your current input or type cancel.");
        // Holder so the abandon listener can refer to the conversation it is attached to
        Conversation[] ref = new Conversation[1];
        // The typed text is not echoed, the prompt times out after 60 seconds, and typing "cancel"
        // abandons it.
        ref[0] = new ConversationFactory(plugin).withLocalEcho(false).withTimeout(60).withEscapeSequence("cancel")
                .withFirstPrompt(new StringPrompt() {
                    public String getPromptText(ConversationContext c) {
                        return color(search
                                ? "&6Auction &8» &eEnter a search term. &7To stop: cancel"
                                : "&6Auction &8» &eEnter a new total price (example: 1500). &7To stop: cancel");
                    }

                    // The input is handled in a scheduled task, which runs on the main server
                    // thread. It is skipped when the plugin is disabled, because the scheduler
                    // refuses tasks from disabled plugins.
                    public Prompt acceptInput(ConversationContext c, String text) {
                        if (plugin.isEnabled())
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                if (!player.isOnline()) return;
                                try {
                                    if (!plugin.allowed(player)) return;
                                    if (search) {
                                        // A search must be non-blank and at most 64 characters. It
                                        // opens the browse view on page 0 and keeps the current
                                        // category and sort.
                                        if (text.isBlank() || text.length() > 64)
                                            throw new IllegalArgumentException("Search must be 1–64 characters long.");
                                        open(player, "all", from.category, text, from.sort, 0);
                                    } else {
                                        long price = plugin.checkedPrice(text);
                                        long now = System.currentTimeMillis();
                                        // Passes the recorded old price and expiry as expected
                                        // values and leaves the expiry unchanged; false means the
                                        // listing no longer matches.
                                        if (!plugin.store().edit(id, player.getUniqueId().toString(), from.price,
                                                from.expires, price, from.expires, now))
                                            throw new IllegalArgumentException(
                                                    "The listing changed or is unavailable. Open it again.");
                                        plugin.message(player,
                                                "&aPrice updated: &6" + plugin.format(price));
                                        manage(player, from, id);
                                    }
                                } catch (Exception error) {
                                    plugin.failure(player, error);
                                }
                            });
                        // The conversation ends immediately; the result is reported later by the
                        // scheduled task.
                        return Prompt.END_OF_CONVERSATION;
                    }
                }).buildConversation(player);
        // Runs however the conversation ends. The two-argument remove deletes only this
        // conversation, so one started later is not dropped. Only a non-graceful end, such as a
        // timeout or the cancel escape, prints the message.
        ref[0].addConversationAbandonedListener(event -> {
            inputs.remove(player.getUniqueId(), ref[0]);
            if (!event.gracefulExit() && player.isOnline())
                plugin.message(player, "&7Input cancelled.");
        });
        // Registered before begin so that quit and closeAll can abandon it. The inventory closes
        // first so the chat prompt is not hidden behind a menu.
        inputs.put(player.getUniqueId(), ref[0]);
        player.closeInventory();
        ref[0].begin();
    }

    /**
     * Checks the listing again before drawing the confirmation screen and records its price and
     * expiry for the confirm-* branch in dispatch.
     */
    private void confirm(Player player, View from, Action action) throws Exception {
        var listing = plugin.store().get(action.id());
        if (listing == null || !listing.state().equals("ACTIVE")
                || listing.expires() <= System.currentTimeMillis())
            throw new IllegalArgumentException("This listing is no longer available.");
        // Sellers cannot buy their own listing; the message points them to the manage click.
        if (action.type().equals("buy") && listing.seller().equals(player.getUniqueId().toString()))
            throw new IllegalArgumentException("Shift + Right Click your listing to manage it.");
        // For cancel and renew, own throws unless the player is the seller.
        if (Set.of("cancel", "renew").contains(action.type()))
            own(player, listing.id());
        // An admin removal by someone without the permission ends silently, with no screen opened.
        if (action.type().equals("admin-cancel") && !player.hasPermission("niosauction.admin"))
            return;
        var view = new View(player.getUniqueId(), "confirm", from.category, from.search, from.sort, from.page);
        view.price = listing.price();
        view.expires = listing.expires();
        view.inventory = Bukkit.createInventory(view, 27, color("&6&lCONFIRM ACTION"));
        frame(view);
        var item = ItemStack.deserializeBytes(listing.item());
        view.inventory.setItem(13,
                preview(listing.item(), "&7Seller: &f" + listing.name(), "&7Amount: &f" + item.getAmount(),
                        "&7Total: &6" + plugin.format(listing.price()),
                        action.type().equals("renew")
                                ? "&7New duration: &f" + plugin.duration() / 86_400_000L + " days"
                                : ""));
        String title = switch (action.type()) {
            case "buy" -> "&aBuy now";
            case "renew" -> "&aRenew listing";
            default -> "&cRemove listing";
        };
        // The confirm button's action is the original type with "confirm-" in front, so "buy"
        // becomes "confirm-buy".
        button(view, 11, icon(Material.LIME_CONCRETE, title), "confirm-" + action.type(), listing.id());
        // Cancelling an owner action returns to the manage screen; cancelling anything else
        // returns to browsing.
        button(view, 15, icon(Material.RED_CONCRETE, "&cCancel"),
                Set.of("cancel", "renew").contains(action.type()) ? "manage" : "all", listing.id());
        player.openInventory(view.inventory);
    }

    /**
     * The permission and view-owner checks are repeated here because this runs a tick after the
     * click that queued it.
     */
    public void dispatch(Player player, View view, Action action) throws Exception {
        if (!plugin.allowed(player) || !view.owner.equals(player.getUniqueId())) return;
        if (action.type().startsWith("category-")) {
            // Removes the 9-character "category-" prefix; a name not in CATEGORIES does nothing.
            String category = action.type().substring(9);
            if (CATEGORIES.contains(category))
                open(player, view.mode.equals("mine") ? "mine" : "all", category, view.search, view.sort, 0);
            return;
        }
        switch (action.type()) {
            case "close" -> player.closeInventory();
            case "all" -> open(player, "all", view.category, view.search, view.sort, view.page);
            // Switching to own listings or the box resets category and search but keeps the sort.
            case "mine" -> open(player, "mine", "all", "", view.sort, 0);
            case "box" -> open(player, "box", "all", "", view.sort, 0);
            case "prev" -> open(player, view.mode, view.category, view.search, view.sort, view.page - 1);
            case "next" -> open(player, view.mode, view.category, view.search, view.sort, view.page + 1);
            case "refresh" -> open(player, view.mode, view.category, view.search, view.sort, view.page);
            case "category" -> {
                // An unknown current category has index -1, so the cycle starts at "all"; "other"
                // wraps back to "all".
                String next = CATEGORIES.get((CATEGORIES.indexOf(view.category) + 1) % CATEGORIES.size());
                open(player, view.mode, next, view.search, view.sort, 0);
            }
            case "sort" -> {
                var sorts = List.of("newest", "cheapest", "most-expensive", "expiring");
                // The same cycle logic as categories: an unknown sort moves to "newest", and
                // "expiring" wraps to "newest".
                String next = sorts.get((sorts.indexOf(view.sort) + 1) % sorts.size());
                open(player, view.mode, view.category, view.search, next, 0);
            }
            case "buy", "cancel", "admin-cancel" -> confirm(player, view, action);
            case "manage" -> manage(player, view, action.id());
            case "price" -> {
                // Age and ownership are checked before any chat prompt appears.
                fresh(view);
                own(player, action.id());
                input(player, view, action.id(), false);
            }
            case "search" -> input(player, view, 0, true);
            case "info" ->
                plugin.message(player, "&eHold the item you want to sell: &f/ah sell <total-price>");
            case "renew" -> confirm(player, view, action);
            case "confirm-renew" -> {
                fresh(view);
                long now = System.currentTimeMillis();
                // Renewal never shortens a listing: with 10 days left and a 7-day duration, the
                // expiry stays at 10 days.
                long newExpiry = Math.max(view.expires, now + plugin.duration());
                if (!plugin.store().edit(action.id(), player.getUniqueId().toString(), view.price, view.expires,
                        view.price, newExpiry, now))
                    throw new IllegalArgumentException(
                            "The listing changed or is unavailable. Open it again.");
                plugin.message(player, "&aListing renewed.");
                manage(player, view, action.id());
            }
            case "confirm-buy" -> {
                fresh(view);
                String buyerId = player.getUniqueId().toString();
                // The recorded price is passed so the purchase uses the price the buyer confirmed.
                plugin.service().buy(action.id(), buyerId, view.price);
                var delivery = plugin.store().purchasedDelivery(action.id(), buyerId);
                // Stays null when there is no delivery or when InventoryPlan.fit throws
                // IllegalArgumentException; in both cases the item stays in the collection box.
                ItemStack[] merged = null;
                if (delivery != null) {
                    var item = ItemStack.deserializeBytes(delivery.item());
                    try {
                        merged = InventoryPlan.fit(player.getInventory().getStorageContents(), item,
                                player.getInventory().getMaxStackSize());
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                if (merged != null) {
                    final ItemStack[] finalMerged = merged;
                    // The merged inventory is computed before claim and written only inside its
                    // callback, followed by a save of the player's data.
                    plugin.service().claim(delivery.id(), buyerId, () -> {
                        player.getInventory().setStorageContents(finalMerged);
                        player.saveData();
                    });
                    plugin.message(player, "&aPurchased! The item is in your inventory.");
                } else {
                    plugin.message(player,
                            "&ePurchased! Your inventory is full; the item is in your collection box. " +
                                    "&f/ah collect");
                }
                plugin.notifyOnline();
                // After a purchase the player sees browsing again, or their collection box if the
                // item was not delivered.
                open(player, merged != null ? "all" : "box", view.category, view.search, view.sort, 0);
            }
            case "confirm-cancel", "confirm-admin-cancel" -> {
                fresh(view);
                boolean admin = action.type().equals("confirm-admin-cancel");
                if (admin && !player.hasPermission("niosauction.admin")) return;
                // The reason code and admin flag go to returnItem; false means nothing was
                // removed.
                if (!plugin.store().returnItem(action.id(), player.getUniqueId().toString(),
                        admin ? "YONETICI_KALDIRDI" : "IPTAL", System.currentTimeMillis(), admin))
                    throw new IllegalArgumentException("This listing could not be removed.");
                plugin.message(player, "&aThe item was returned to its owner's collection box.");
                open(player, admin ? "admin" : "all", view.category, view.search, view.sort, 0);
            }
            // The delivery must belong to the clicking player.
            case "claim" -> {
                var delivery = plugin.store().delivery(action.id());
                if (delivery == null || !delivery.owner().equals(player.getUniqueId().toString()))
                    throw new IllegalArgumentException("Delivery not found.");
                // Unlike purchase, an exception from fit here is not caught, so a full inventory
                // reaches failure and the menu closes.
                var merged = InventoryPlan.fit(player.getInventory().getStorageContents(),
                        ItemStack.deserializeBytes(delivery.item()), player.getInventory().getMaxStackSize());
                plugin.service().claim(delivery.id(), player.getUniqueId().toString(), () -> {
                    player.getInventory().setStorageContents(merged);
                    player.saveData();
                });
                plugin.message(player, "&aThe item is in your inventory.");
                // The box reopens on the same page, with filters reset and sort set to "newest".
                open(player, "box", "all", "", "newest", view.page);
            }
            default -> {
            }
        }
    }

    /**
     * Rejects any screen created more than 60 seconds ago; one built at t and used at t + 61 s
     * throws.
     */
    private static void fresh(View view) {
        if (System.currentTimeMillis() - view.created > 60_000)
            throw new IllegalArgumentException("Confirmation expired. Open the menu again.");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent event) {
        // Cancelled before any other check, so items in these menus never move, even when the
        // click is then ignored.
        if (!(event.getView().getTopInventory().getHolder() instanceof View view)) return;
        event.setCancelled(true);
        // Raw slots at or past the menu size belong to the player's own inventory and are ignored.
        if (!(event.getWhoClicked() instanceof Player player)
                || !view.owner.equals(player.getUniqueId())
                || event.getRawSlot() < 0
                || event.getRawSlot() >= view.inventory.getSize())
            return;
        var action = view.actions.get(event.getRawSlot());
        if (action == null) return;
        // A shift-right click on a buy or manage slot opens management, and a right click on
        // refresh browses all. Every other click type is dropped here.
        boolean shiftManage = event.getClick() == ClickType.SHIFT_RIGHT
                && Set.of("buy", "manage").contains(action.type());
        if (!shiftManage && event.getClick() != ClickType.LEFT && event.getClick() != ClickType.RIGHT)
            return;
        var resolved = shiftManage ? new Action("manage", action.id())
                : event.getClick() == ClickType.RIGHT && action.type().equals("refresh") ? new Action("all", 0)
                : action;
        long now = System.currentTimeMillis();
        // Clicks within 300 ms of the last accepted one are dropped and do not reset the timer.
        if (now - lastClick.getOrDefault(player.getUniqueId(), 0L) < 300) return;
        lastClick.put(player.getUniqueId(), now);
        // Runs on the next tick and only if the player still has this exact View open, so a click
        // queued just before the screen changed does nothing.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || player.getOpenInventory().getTopInventory().getHolder() != view) return;
            try {
                dispatch(player, view, resolved);
            } catch (Exception error) {
                plugin.failure(player, error);
                player.closeInventory();
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void drag(InventoryDragEvent event) {
        // Any drag touching one of these menus is cancelled, even one limited to the player's own
        // slots.
        if (event.getView().getTopInventory().getHolder() instanceof View)
            event.setCancelled(true);
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        lastClick.remove(event.getPlayer().getUniqueId());
        var conversation = inputs.remove(event.getPlayer().getUniqueId());
        if (conversation != null) conversation.abandon();
    }

    public void closeAll() {
        // Iterates over a copy because each abandon runs the listener, which removes its entry
        // from inputs.
        for (var conversation : List.copyOf(inputs.values())) conversation.abandon();
        inputs.clear();
        for (var player : Bukkit.getOnlinePlayers())
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof View)
                player.closeInventory();
        lastClick.clear();
    }
}
