/*
 * End-to-end checks of player commands, menus, startup and shutdown, run through Play with
 * optional config lines written before the start. Menu buttons are addressed by slot number: 9 is
 * the first item, 11 confirms, and 45 and 53 change pages. Chat lines answer input prompts, and
 * tick advances server time for delayed work such as join records and notices. Most tests check
 * printed output, and a few check server objects after stopping.
 */
package net.prilelor.auction;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerJobsTest {
    @TempDir
    Path dir;

    /**
     * An empty plugin, loaded only under the name AuctionHouse so that the auction plugin meets a
     * conflicting auction plugin.
     */
    public static class OtherAuctionPlugin extends JavaPlugin {
    }

    @Test
    void startsWithItsSettingsAndStopClosesMenusAndTheDatabase() throws Exception {
        // Not opened in try-with-resources, since the checks after close need the stopped server.
        Play p = new Play(dir);
        p.expect("join alice\nalice /ah", "[NiosAuction] INFO: Storage: SQLite; economy: Stand-in Economy",
                "Version: " + p.plugin().getDescription().getVersion() + "\n", "Status: LOADED");
        assertTrue(Files.isRegularFile(dir.resolve("plugins/NiosAuction/config.yml")));
        p.close();
        Player alice = p.console.server().player("alice");
        // alice's view has her own inventory on top again, so stopping closed the auction menu.
        assertSame(alice, alice.getOpenInventory().getTopInventory().getHolder());
        // The store throws after stopping, so the database connection was closed.
        assertThrows(SQLException.class, () -> p.plugin().store().count("x"));
    }

    @Test
    void refusesToStartWithoutAnEconomyOrBesideAnotherAuctionPlugin() throws Exception {
        List<String> log = new ArrayList<>();
        // Captures each message together with its exception from the NiosAuction logger. It is
        // removed in the finally block so that other tests are not affected.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                log.add(record.getMessage() + " " + record.getThrown());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger("NiosAuction").addHandler(handler);
        try {
            Server server = new Server(dir.toFile(), System.out);
            // The first load fails because no economy is registered, which gives the first log
            // line.
            assertFalse(server.load(getClass().getResourceAsStream("/plugin.yml")).isEnabled());
            server.getServicesManager().register(Economy.class, new Economy());
            server.load(new ByteArrayInputStream(("{name: AuctionHouse, version: 1, main: "
                    + OtherAuctionPlugin.class.getName() + "}").getBytes()));
            // With an economy registered, the second load fails on the AuctionHouse plugin, which
            // gives the second log line.
            assertFalse(server.load(getClass().getResourceAsStream("/plugin.yml")).isEnabled());
        } finally {
            Logger.getLogger("NiosAuction").removeHandler(handler);
        }
        assertTrue(log.get(0).contains("No Vault economy provider was found."), log.get(0));
        assertTrue(log.get(1).contains("Remove the conflicting auction plugin: AuctionHouse"), log.get(1));
    }

    @Test
    void sellListsTheHeldItemWithinPriceBansAndLimits() throws Exception {
        // Sets a price range of 1 to 100, a fee of 2, one listing per player, two for the VIP
        // group, and bans bedrock.
        try (Play p = new Play(dir, "price: {minimum: 1, maximum: 100}", "listing-fee: 2", "default-limit: 1",
                "group-limits: {VIP: 2}", "banned-items: [bedrock]")) {
            p.expect("join alice\nmoney alice 3\ngive alice 0 STONE 64\nalice /ah sell 100.01",
                    "Price range: 1.00 $ – 100.00 $");
            // The fee of 2 leaves 1.00 of alice's 3.
            String sold = p.expect("alice /ah sell 20\ninv alice", "Listing #1 created: 64 × STONE | 20.00 $",
                    "held slot 0, balance 1.00 $");
            assertFalse(sold.contains("[inv] 0 STONE"));
            p.expect("alice /ah sell 20", "Hold the item you want to sell.");
            p.expect("give alice 0 BEDROCK 1\nalice /ah sell 5", "This item cannot be sold.");
            // Listing #1 uses up the default limit of 1.
            p.expect("give alice 0 DIAMOND 1\nalice /ah sell 5", "Your active listing limit is reached (1).");
            // The VIP group raises the limit to 2, but the balance of 1.00 cannot pay the fee of
            // 2, so the diamond stays in slot 0.
            p.expect("group alice vip\nalice /ah sell 5\ninv alice", "You cannot afford the listing fee.",
                    "[inv] 0 DIAMOND x1");
            // The failed fee attempt used id #2, so this listing gets #3.
            p.expect("money alice 10\nalice /ah sell 5", "Listing #3 created");
            p.expect("give alice 0 DIAMOND 1\nalice /ah sell 5", "Your active listing limit is reached (2).");
            // The niosauction.limit.3 permission raises the limit from 2 to 3.
            p.expect("perm alice niosauction.limit.3\nalice /ah sell 5", "Listing #4 created");
            p.expect("give alice 0 DIAMOND 1\nperm alice niosauction.unlimited\nalice /ah sell 5", "Listing #5 created");
        }
    }

    @Test
    void menusBrowseFilterSortPageAndClose() throws Exception {
        try (Play p = new Play(dir)) {
            p.run("join alice", "join bob", "perm alice niosauction.unlimited");
            // 36 stone listings priced 1 to 36 and one bread listing make 37 in total.
            for (int price = 1; price <= 36; price++) {
                p.run("give alice 0 STONE 1", "alice /ah sell " + price);
            }
            p.run("give alice 0 BREAD 5", "alice /ah sell 50");
            p.expect("bob /ah\nshow bob", "AUCTION HOUSE • Sayfa 1", "[show] 9 BREAD x5", "[show] 53 ARROW");
            // Page 2 shows only the oldest stone at 1.00 with nothing in slot 10, so page 1 held
            // 36 listings, newest first.
            String next = p.expect("click bob 53\nshow bob", "Sayfa 2", "[show] 9 STONE x1 |", "Price: 1.00 $");
            assertFalse(next.contains("[show] 10 "));
            p.expect("click bob 45\nshow bob", "Sayfa 1");
            String food = p.expect("click bob 5\nshow bob", "Food | Selected category", "[show] 9 BREAD x5");
            assertFalse(food.contains("[show] 10 "));
            // Slot 2 clears the food filter and slot 50 sorts by price, so the stone at 1.00 comes
            // first.
            p.expect("click bob 2\nclick bob 50\nshow bob", "Sort: Lowest price", "[show] 9 STONE x1 |", "Price: 1.00 $");
            p.expect("alice /ah selling\nshow alice\nclick alice 49 RIGHT\nshow alice", "MY LISTINGS", "AUCTION HOUSE");
            // Slot 51 asks for a held item to sell, and slot 52 closes the menu back to the plain
            // inventory.
            p.expect("click alice 51\nclick alice 52\nshow alice", "Hold the item you want to sell", "[show] Inventory");
            p.expect("alice /ah collect\nshow alice", "COLLECTION BOX", "Your collection box is empty");
            String search = p.expect("alice /ah search BREAD\nshow alice", "[show] 9 BREAD x5");
            assertFalse(search.contains("[show] 10 "));
        }
    }

    @Test
    void buyingPaysTheSellerLessTaxAndFallsBackToTheCollectionBox() throws Exception {
        try (Play p = new Play(dir, "sales-tax-percent: 10")) {
            p.run("join alice", "join bob", "money bob 50", "give alice 0 DIAMOND_SWORD 1 Excalibur", "alice /ah sell 20");
            // With 10 percent tax, the price of 20 leaves alice 18.00 and bob 30.00 of his 50.
            p.expect("bob /ah\nclick bob 9\nshow bob\nclick bob 11\ninv bob\ninv alice", "CONFIRM ACTION",
                    "[bob] Auction » Purchased! The item is in your inventory.",
                    "[alice] Auction » #1 Excalibur sold. Net amount: 18.00 $.", "[inv] 0 DIAMOND_SWORD x1 | Excalibur",
                    "balance 30.00 $", "balance 18.00 $");
            // Fills all 36 slots so that the next purchase cannot reach bob's inventory.
            for (int slot = 0; slot < 36; slot++) {
                p.run("give bob " + slot + " DIAMOND 64");
            }
            p.run("give alice 0 STONE 64", "alice /ah sell 10", "quit alice");
            String full = p.expect("bob /ah\nclick bob 9\nclick bob 11\nshow bob", "Your inventory is full; the item is"
                    + " in your collection box.", "COLLECTION BOX", "[show] 9 STONE x64", "Purchased item");
            // alice has quit, so the sale notice is not printed for her here.
            assertFalse(full.contains("[alice]"));
        }
    }

    @Test
    void manageChangesThePriceRenewsAndRemoves() throws Exception {
        try (Play p = new Play(dir)) {
            p.run("join alice", "give alice 0 STONE 64", "alice /ah sell 10");
            // Shift-right on a listing opens the manage menu. Slot 11 there asks for a new price,
            // and "cancel" ends the input.
            p.expect("alice /ah\nclick alice 9 SHIFT_RIGHT\nshow alice\nclick alice 11\nchat alice cancel",
                    "MANAGE LISTING", "Enter a new total price", "Input cancelled.");
            p.expect("alice /ah selling\nclick alice 9\nclick alice 11\nchat alice 12,5\nshow alice",
                    "Price updated: 12.50 $", "MANAGE LISTING", "Current price: 12.50 $");
            p.expect("click alice 15\nclick alice 11", "Listing renewed.");
            // Slot 22 and then slot 11 remove the listing, and the stack returns through the
            // collection box.
            p.expect("click alice 22\nclick alice 11\nalice /ah collect\nshow alice",
                    "The item was returned to its owner's collection box.", "[show] 9 STONE x64", "Cancelled listing");
            Player alice = p.console.server().player("alice");
            p.run("alice /ah");
            Thread.sleep(400);
            p.console.server().click(alice, 51, ClickType.LEFT);
            p.console.server().click(alice, 51, ClickType.LEFT);
            // Two clicks on the sell button in the same tick print the prompt only once.
            assertEquals(1, p.run("tick").split("Hold the item").length - 1);
        }
    }

    @Test
    void aClickOrDragInAMenuMovesNoItem() throws Exception {
        try (Play p = new Play(dir)) {
            p.run("join alice", "give alice 0 STONE 5", "alice /ah");
            String before = p.run("show alice", "inv alice");
            // The menu and inventory print the same before and after, so neither the click nor the
            // drag moved anything.
            assertEquals(before, p.run("click alice 0", "drag alice 0 10", "show alice", "inv alice"));
        }
    }

    @Test
    void theSearchButtonFiltersByTheTypedTerm() throws Exception {
        try (Play p = new Play(dir)) {
            p.run("join alice", "give alice 0 STONE 1", "alice /ah sell 5", "give alice 0 BREAD 1", "alice /ah sell 5");
            // Slot 48 asks for a search term, and "sto" leaves only the STONE listing.
            String found = p.expect("alice /ah\nclick alice 48\nchat alice sto\nshow alice", "Enter a search term",
                    "[show] 9 STONE x1");
            assertFalse(found.contains("[show] 10 "));
        }
    }

    @Test
    void aClaimMovesTheItemUnlessTheInventoryIsFull() throws Exception {
        try (Play p = new Play(dir)) {
            p.run("join alice", "give alice 0 STONE 64", "alice /ah sell 5", "give alice 0 BREAD 9", "alice /ah sell 5",
                    "console /ahadmin remove 1", "console /ahadmin remove 2");
            // The claim moves STONE into the empty slot 0.
            p.expect("alice /ah collect\nclick alice 9\ninv alice", "The item is in your inventory.", "[inv] 0 STONE x64");
            // With slot 0 holding the claimed STONE, filling slots 1 to 35 leaves no space for the
            // bread.
            for (int slot = 1; slot < 36; slot++) {
                p.run("give alice " + slot + " DIAMOND 64");
            }
            p.expect("alice /ah collect\nclick alice 9\nalice /ah collect\nshow alice",
                    "Your inventory is full. The item remains in your collection box.", "[show] 9 BREAD x9");
        }
    }

    @Test
    void infoHelpAndTabCompletion() throws Exception {
        try (Play p = new Play(dir)) {
            p.expect("join alice\njoin root op\nalice /ah info\nalice /ah what", "Active/held listings: 0 | Collection: 0",
                    "Listing limit: 3 | Duration: 3 days", "/ah sell <price> &8|".replace("&8", ""));
            p.expect("tab alice /ah se\ntab alice /ahadmin re\ntab root /ahadmin re\ntab root /ahadmin resolve p",
                    "[tab] sell, selling, search\n[tab] \n[tab] remove, reload, resolve\n[tab] purchase, payment\n");
        }
    }

    @Test
    void joinStoresTheNameAndDeliversNoticesLaterAndQuitEndsChatInput() throws Exception {
        try (Play p = new Play(dir)) {
            p.run("join alice", "join bob", "tick 40", "money bob 5", "give alice 0 STONE 1", "alice /ah sell 5", "quit alice",
                    "bob /ah", "click bob 9", "click bob 11");
            // Right after joining, carol has no record yet, and alice's sale notice has not
            // arrived after 38 ticks.
            assertFalse(p.expect("join carol\nconsole /ahadmin logs carol\njoin alice\ntick 38",
                    "Player record not found.").contains("sold"));
            // One more tick delivers the notice, and by then carol's record exists.
            p.expect("tick\nconsole /ahadmin logs carol", "[alice] Auction » #1 STONE sold.");
            assertFalse(p.run("console /ahadmin logs carol").contains("not found"));
            p.run("alice /ah", "click alice 48", "quit alice");
            // Quitting during the search prompt ends alice's chat input.
            assertFalse(p.console.server().player("alice").isConversing());
        }
    }
}
