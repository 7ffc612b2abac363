/*
 * End-to-end checks of the /ahadmin commands, run through Play, which feeds scripted console lines
 * to a server in the per-test folder and returns what they printed. The sql helper writes straight
 * into the plugin's SQLite file to put listings, deliveries and payments into held or in-flight
 * states, and the test then checks how the admin commands report and settle them. Each sql call
 * opens its own connection, so its changes are visible to the running plugin. The last test closes
 * one Play and opens a second on the same folder to check what a restart does with the stored
 * rows.
 */
package net.prilelor.auction;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminJobsTest {
    @TempDir
    Path dir;

    /**
     * Opens a fresh connection to the plugin's database file for each statement and runs it as an
     * update, so it suits UPDATE and INSERT but returns no rows.
     */
    void sql(String sql, Object... args) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/NiosAuction/auction.db"));
             PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters count from 1, so args[0] binds the first "?".
                statement.setObject(i + 1, args[i]);
            }
            statement.executeUpdate();
        }
    }

    /** alice lists 64 STONE for 5 (listing #1), then 2 BREAD (listing #2). */
    static void sellStoneAndBread(Play p, int breadPrice) {
        // Each give puts the stack in slot 0, the slot the following sell lists as the held item.
        p.run("give alice 0 STONE 64", "alice /ah sell 5", "give alice 0 BREAD 2", "alice /ah sell " + breadPrice);
    }

    static String uuid(Play p, String name) {
        // Rows keep players by this UUID string, so raw SQL that names a buyer or owner needs it
        // rather than the player name.
        return p.console.server().player(name).getUniqueId().toString();
    }

    @Test
    void theAdminMenuListsOpenListingsAndReturnsOne() throws Exception {
        try (Play p = new Play(dir)) {
            // root joins as an operator, since the listings menu opens only for an in-game admin.
            p.run("join alice", "join root op");
            sellStoneAndBread(p, 5);
            // Removing listing 2 first leaves STONE as the only open listing, which the menu check
            // below relies on.
            p.run("console /ahadmin remove 2");
            p.expect("console /ahadmin listings", "Open this menu in game.");
            String menu = p.expect("root /ahadmin listings\nshow root", "ADMIN LISTINGS", "[show] 9 STONE x64",
                    "Listing: #1 | ACTIVE | ▶ Click to remove");
            assertFalse(menu.contains("BREAD"));
            // Slot 11 confirms the removal. BREAD went to the collection box first when listing 2
            // was removed, so the returned STONE shows in slot 10 rather than 9.
            p.expect("click root 9\nclick root 11\nalice /ah collect\nshow alice",
                    "The item was returned to its owner's collection box.", "[show] 10 STONE x64");
        }
    }

    @Test
    void inspectLogsAndRemove() throws Exception {
        try (Play p = new Play(dir)) {
            p.run("join alice", "join bob", "bob /ah info");
            sellStoneAndBread(p, 5);
            p.expect("console /ahadmin inspect", "No transactions are awaiting review.");
            // Forcing listing 2 into WITHDRAWING with a buyer creates an entry that inspect must
            // list as awaiting review.
            sql("UPDATE listings SET state='WITHDRAWING', buyer='b' WHERE id=2");
            p.expect("console /ahadmin inspect", "Listing #2 alice WITHDRAWING buyer=b");
            // The first removal succeeds. The second fails because listing 1 is no longer active,
            // and the third fails because listing 2 is held.
            String removed = p.expect("console /ahadmin remove 1\nconsole /ahadmin remove 1\nconsole /ahadmin remove 2",
                    "The item was returned to its owner's collection box.");
            // Two occurrences of the refusal message split the output into three parts.
            assertEquals(3, removed.split("Only active listings can be removed.").length);
            p.expect("console /ahadmin logs alice\nconsole /ahadmin logs", "YONETICI_KALDIRDI listing=1",
                    "LIST_PREPARED listing=2");
            // bob has a player record but no listings, unlike "nobody", who has no record at all.
            assertFalse(p.run("console /ahadmin logs bob").contains("listing="));
            p.expect("console /ahadmin logs nobody", "Player record not found.");
        }
    }

    @Test
    void reloadReadsTheFileAndKeepsTheOldSettingsOnABadValue() throws Exception {
        try (Play p = new Play(dir)) {
            Path config = dir.resolve("plugins/NiosAuction/config.yml");
            p.run("join alice", "alice /ah");
            Files.writeString(config, "default-limit: 7");
            // After the reload, show prints the plain inventory, so the auction menu alice had
            // open is no longer open.
            p.expect("console /ahadmin reload\nshow alice\nalice /ah info", "Configuration reloaded.",
                    "[show] Inventory", "Listing limit: 7");
            // A tax above 100 percent makes the reload fail as a whole, so the valid limit of 9 on
            // the same reload is not applied either.
            Files.writeString(config, "default-limit: 9\nsales-tax-percent: 101");
            p.expect("console /ahadmin reload\nalice /ah info", "Invalid price, duration, tax or limit setting.",
                    "Listing limit: 7");
        }
    }

    @Test
    void resolveSettlesHeldRecordsForRecoveryAdminsOnly() throws Exception {
        try (Play p = new Play(dir)) {
            p.run("join alice", "join root op", "join bob");
            sellStoneAndBread(p, 5);
            // Listing 1 becomes a purchase held mid-withdrawal, with bob as its buyer.
            sql("UPDATE listings SET state='WITHDRAWING', buyer=? WHERE id=1", uuid(p, "bob"));
            // root is still an operator but loses the recovery permission. The console call
            // without a decision prints the usage line.
            p.expect("perm root niosauction.recovery false\nroot /ahadmin resolve purchase 1 paid\nconsole /ahadmin"
                    + " resolve purchase 1", "requires niosauction.recovery", "/ahadmin resolve <listing|purchase");
            // The balance of 5.00 is listing 1's price reaching alice once the purchase is settled
            // as paid.
            p.expect("console /ahadmin resolve purchase 1 maybe\nconsole /ahadmin resolve purchase 1 paid\nconsole"
                    + " /ahadmin resolve purchase 1 paid\ninv alice", "paid | unpaid", "Administrator decision recorded.",
                    "This purchase is not awaiting review.", "balance 5.00 $");
            // These rows were finished by the settled sale and are pushed back into in-flight
            // states here, so that each kind of record needs its own resolve.
            sql("UPDATE deliveries SET state='DELIVERING'");
            sql("UPDATE payments SET state='PAYING'");
            sql("UPDATE listings SET state='FEE_WITHDRAWING' WHERE id=2");
            // alice's balance stays at 5.00, so settling the payment as paid records it without
            // depositing again. Activating listing 2 puts BREAD first in bob's menu, since STONE
            // is sold.
            p.expect("console /ahadmin resolve delivery 1 delivered\nconsole /ahadmin resolve payment 1 paid\n"
                    + "console /ahadmin resolve fee 2 paid\nconsole /ahadmin resolve listing 2 activate\n"
                    + "console /ahadmin inspect\nbob /ah\nshow bob\ninv alice", "No transactions are awaiting review.",
                    "[show] 9 BREAD x2", "balance 5.00 $");
            p.expect("console /ahadmin resolve delivery 1 delivered", "This delivery is not awaiting review.");
        }
    }

    @Test
    void commandsNeedTheirPermissions() throws Exception {
        try (Play p = new Play(dir)) {
            p.expect("join alice\nalice /ahadmin reload\nperm alice niosauction.use false\nalice /ah",
                    "You do not have administrator permission.", "You do not have permission to use the auction house.");
        }
    }

    @Test
    void maintenanceExpiresPaysAndNotifiesAndTheStartFinishesChargedSales() throws Exception {
        try (Play p = new Play(dir)) {
            p.run("join alice", "join bob");
            sellStoneAndBread(p, 7);
            p.run("tick 40");
            // An expiry of 1 ms after the epoch lies long in the past, so the next maintenance run
            // returns listing 1.
            sql("UPDATE listings SET expires=1 WHERE id=1");
            // 250 cents, which later shows as 2.50 in alice's balance.
            sql("INSERT INTO payments(owner,amount,state,reference) VALUES(?,250,'PENDING','test')", uuid(p, "alice"));
            sql("INSERT INTO notifications(owner,text) VALUES(?,'hello')", uuid(p, "alice"));
            // The notice does not print on the first 100 ticks and shows only after a second run
            // of 100.
            assertFalse(p.run("tick 100").contains("hello"));
            p.expect("tick 100\ninv alice", "[alice] Auction » hello", "balance 2.50 $");
            assertEquals("RETURNED", p.plugin().store().get(1).state());
            // Left as CHARGED when this server stops, so the next start must finish the sale.
            sql("UPDATE listings SET state='CHARGED', buyer=? WHERE id=2", uuid(p, "bob"));
        }
        try (Play p = new Play(dir)) {
            // bob receives the bread, and alice's balance equals the bread price of 7 passed to
            // sellStoneAndBread.
            p.expect("join bob\nbob /ah collect\nshow bob\ninv alice", "[show] 9 BREAD x2", "balance 7.00 $");
        }
    }
}
