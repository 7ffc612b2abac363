/*
 * Direct tests of AuctionStore's listing state machine on a temporary SQLite file. Each transition
 * names the state it expects, so a repeated or stale call returns false, throws or does nothing
 * instead of acting twice. The active helper creates a listing in LIST_PREPARED and moves it to
 * ACTIVE. now is read once per test instance, so the times in one test are consistent.
 */
package net.prilelor.auction;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuctionStoreTest {
    static final long DAY = 86_400_000L;
    @TempDir
    Path dir;
    AuctionStore store;
    long now = System.currentTimeMillis();

    @BeforeEach
    void open() throws Exception {
        store = new AuctionStore(dir.resolve("auction.db"));
    }

    @AfterEach
    void close() throws Exception {
        store.close();
    }

    long active(String seller, String label, String category, long price, long expires) throws SQLException {
        // A limit of 100 keeps the seller limit from interfering with tests that are not about it.
        long id = store.create(seller, seller, new byte[] {1}, "STONE", label, category, price, now, expires, 100, 0, 1000);
        assertTrue(store.transition(id, "LIST_PREPARED", "ACTIVE", seller));
        return id;
    }

    @Test
    void createCountsEveryListingThatIsNotClosed() throws Exception {
        long first = active("s", "a", "blocks", 100, now + DAY);
        // This listing stays in LIST_PREPARED but still counts toward the limit of 2 together with
        // the active one.
        store.create("s", "s", new byte[] {1}, "STONE", "b", "blocks", 100, now, now + DAY, 2, 0, 0);
        var full = assertThrows(IllegalArgumentException.class,
                () -> store.create("s", "s", new byte[] {1}, "STONE", "c", "blocks", 100, now, now + DAY, 2, 0, 0));
        assertTrue(full.getMessage().contains("limit is reached (2)"));
        // Returning the first listing closes it, which frees a slot for the next create.
        assertTrue(store.returnItem(first, "s", "IPTAL", now, false));
        store.create("s", "s", new byte[] {1}, "STONE", "c", "blocks", 100, now, now + DAY, 2, 0, 0);
        assertEquals(2, store.count("s"));
    }

    @Test
    void reserveNeedsAnActiveUnexpiredListingOfAnotherPlayerAtTheSeenPrice() throws Exception {
        long id = active("s", "a", "blocks", 500, now + DAY);
        long expired = active("s", "b", "blocks", 500, now + 10);
        // Refused because the price seen is 400, while the listing costs 500.
        assertFalse(store.reserve(id, "b", now, 400));
        // Refused because the seller cannot reserve their own listing.
        assertFalse(store.reserve(id, "s", now, 500));
        // Refused because the listing expired at now+10, before the reservation time now+20.
        assertFalse(store.reserve(expired, "b", now + 20, 500));
        assertTrue(store.reserve(id, "b", now, 500));
        assertEquals("WITHDRAWING", store.get(id).state());
    }

    @Test
    void editChangesOnlyWhenTheSeenValuesStillHold() throws Exception {
        long id = active("s", "a", "blocks", 500, now + DAY);
        // The seen price of 400 no longer matches, so nothing changes.
        assertFalse(store.edit(id, "s", 400, now + DAY, 700, now + DAY, now));
        assertFalse(store.edit(id, "x", 500, now + DAY, 700, now + DAY, now));
        assertTrue(store.edit(id, "s", 500, now + DAY, 700, now + DAY, now));
        assertEquals(700, store.get(id).price());
        // A new expiry of 32 days from now is rejected by an exception rather than by returning
        // false.
        assertThrows(IllegalArgumentException.class, () -> store.edit(id, "s", 700, now + DAY, 700, now + 32 * DAY, now));
    }

    @Test
    void finishSaleDeliversAndPaysOnceLessTax() throws Exception {
        long id = active("s", "a", "blocks", 1000, now + DAY);
        assertTrue(store.reserve(id, "b", now, 1000));
        // The listing is still WITHDRAWING, not CHARGED, so finishSale leaves it as it is.
        store.finishSale(id);
        assertEquals("WITHDRAWING", store.get(id).state());
        assertTrue(store.transition(id, "WITHDRAWING", "CHARGED", "b"));
        store.finishSale(id);
        // The repeated call adds no second delivery or payment. The seller's one payment is 900 of
        // the 1000 price.
        store.finishSale(id);
        assertEquals("SOLD", store.get(id).state());
        assertEquals(1, store.deliveries("b", 0).size());
        List<AuctionStore.Payment> payments = store.payments("PENDING", 10);
        assertEquals(1, payments.size());
        assertEquals(900, payments.get(0).amount());
        assertEquals(1, store.notices("s").size());
        // notices returns the stored notices once, and a second read is empty.
        assertEquals(List.of(), store.notices("s"));
    }

    @Test
    void returnItemChecksTheOwnerUnlessForced() throws Exception {
        long id = active("s", "a", "blocks", 100, now + DAY);
        assertFalse(store.returnItem(id, "x", "IPTAL", now, false));
        assertTrue(store.returnItem(id, "admin", "YONETICI_KALDIRDI", now, true));
        // The forced return is refused the second time, since the listing is no longer active.
        assertFalse(store.returnItem(id, "admin", "YONETICI_KALDIRDI", now, true));
        // The delivery goes to the seller even though "admin" performed the removal.
        assertEquals("s", store.deliveries("s", 0).get(0).owner());
    }

    @Test
    void expireReturnsDueListingsToTheCollectionBox() throws Exception {
        long due = active("s", "a", "blocks", 100, now + 5);
        long later = active("s", "b", "blocks", 100, now + DAY);
        // An expiry equal to the given time counts as due, so now+5 expires at now+5.
        store.expire(now + 5);
        assertEquals("RETURNED", store.get(due).state());
        assertEquals("ACTIVE", store.get(later).state());
        assertEquals("SURE_DOLDU", store.deliveries("s", 0).get(0).reason());
    }

    @Test
    void browseFiltersSortsSearchesAndPages() throws Exception {
        long cheap = active("s", "Işık Kılıç", "equipment", 100, now + 3 * DAY);
        long dear = active("t", "Elma_50%", "food", 900, now + DAY);
        long middle = active("s", "Taş", "blocks", 500, now + 2 * DAY);
        // Newest lists the last created first. The listings were created in the order cheap, dear,
        // middle.
        assertEquals(List.of(middle, dear, cheap), ids(store.browse(null, "all", "", "newest", 0)));
        assertEquals(List.of(cheap, middle, dear), ids(store.browse(null, "all", "", "cheapest", 0)));
        assertEquals(List.of(dear, middle, cheap), ids(store.browse(null, "all", "", "expiring", 0)));
        assertEquals(List.of(middle, cheap), ids(store.browse("s", "all", "", "newest", 0)));
        assertEquals(List.of(dear), ids(store.browse(null, "food", "", "newest", 0)));
        // The search matches "Işık Kılıç" without the Turkish dotless and dotted letters or case.
        assertEquals(List.of(cheap), ids(store.browse(null, "all", "isik kilic", "newest", 0)));
        assertEquals(List.of(dear), ids(store.browse(null, "all", "_50%", "newest", 0)));
        // "%" and "_" are matched as literal characters, not wildcards, so "a%" finds nothing even
        // though "Taş" and "Elma_50%" contain an "a".
        assertEquals(List.of(), ids(store.browse(null, "all", "a%", "newest", 0)));
        // With pages of one listing, page 1 skips middle and returns dear, the second newest.
        assertEquals(List.of(dear), ids(store.browse(null, "all", "", "newest", 1, 1)));
        assertThrows(IllegalArgumentException.class, () -> store.browse(null, "all", "", "newest", 0, 46));
    }

    static List<Long> ids(List<AuctionStore.Listing> listings) {
        return listings.stream().map(AuctionStore.Listing::id).toList();
    }

    @Test
    void resolvePreparedRefundsOnlyAPaidFee() throws Exception {
        long paid = store.create("s", "s", new byte[] {1}, "STONE", "a", "blocks", 100, now, now + DAY, 9, 250, 0);
        store.transition(paid, "LIST_PREPARED", "FEE_PAID", "s");
        long unpaid = store.create("s", "s", new byte[] {1}, "STONE", "b", "blocks", 100, now, now + DAY, 9, 250, 0);
        long kept = store.create("s", "s", new byte[] {1}, "STONE", "c", "blocks", 100, now, now + DAY, 9, 250, 0);
        store.transition(kept, "LIST_PREPARED", "FEE_PAID", "s");
        // "keep" is not a valid decision, and the listing stays FEE_PAID.
        assertThrows(IllegalArgumentException.class, () -> store.resolvePrepared(paid, "keep", "admin"));
        assertEquals("FEE_PAID", store.get(paid).state());
        store.resolvePrepared(paid, "return", "admin");
        store.resolvePrepared(unpaid, "void", "admin");
        store.resolvePrepared(kept, "activate", "admin");
        assertEquals(List.of("RETURNED", "VOID", "ACTIVE"),
                List.of(store.get(paid).state(), store.get(unpaid).state(), store.get(kept).state()));
        // Only the returned listing gets a fee refund. The voided one never paid its fee, and the
        // activated one keeps its fee.
        assertEquals(List.of("fee-refund:" + paid),
                store.payments("PENDING", 10).stream().map(AuctionStore.Payment::reference).toList());
        assertEquals("YONETICI_IADE", store.deliveries("s", 0).get(0).reason());
        // After activation the listing is no longer prepared, so resolvePrepared refuses it.
        assertThrows(IllegalArgumentException.class, () -> store.resolvePrepared(kept, "void", "admin"));
    }

    @Test
    void refusesADatabaseOfANewerVersion() throws Exception {
        Path newer = dir.resolve("newer.db");
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + newer);
             Statement statement = db.createStatement()) {
            // Marks the file with schema version 2, which the store must refuse to open.
            statement.execute("PRAGMA user_version=2");
        }
        var error = assertThrows(SQLException.class, () -> new AuctionStore(newer));
        assertTrue(error.getMessage().contains("newer than this plugin"));
    }
}
