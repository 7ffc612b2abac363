/*
 * Unit tests of AuctionService over a real AuctionStore in a temporary SQLite file. Money comes
 * from an in-memory map of whole cents per player id, and depositsRefused makes every deposit fail
 * so that a test can leave refunds unpaid. The Effect callback given to list and claim stands for
 * moving the item in game. Tests make it throw, or fail the test if it runs, to check what state a
 * listing or delivery is left in and whether money moved first.
 */
package net.prilelor.auction;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuctionServiceTest {
    static final long DAY = 86_400_000L;
    @TempDir
    Path dir;
    AuctionStore store;
    AuctionService service;
    final Map<String, Long> balances = new HashMap<>();
    /**
     * When true, deposit leaves balances unchanged and returns false.
     */
    boolean depositsRefused;

    @BeforeEach
    void open() throws Exception {
        store = new AuctionStore(dir.resolve("auction.db"));
        service = new AuctionService(store, new AuctionService.Money() {
            public boolean withdraw(String id, long amount) {
                // A player missing from the map counts as 0, so any positive withdrawal by them
                // fails and changes nothing.
                if (balances.getOrDefault(id, 0L) < amount) {
                    return false;
                }
                balances.merge(id, -amount, Long::sum);
                return true;
            }

            public boolean deposit(String id, long amount) {
                if (!depositsRefused) {
                    balances.merge(id, amount, Long::sum);
                }
                return !depositsRefused;
            }
        });
    }

    @AfterEach
    void close() throws Exception {
        store.close();
    }

    long list(long price, long fee, AuctionService.Effect effect) throws Exception {
        // Only the price, fee and effect vary. Seller "s", a duration of one DAY and the other
        // arguments are fixed.
        return service.list("s", "S", new byte[] {1}, "STONE", "Stone", "blocks", price, DAY, 5, fee, 1000, effect);
    }

    @Test
    void listingChargesTheFeeBeforeTheItemLeaves() throws Exception {
        balances.put("s", 300L);
        // A fee of 200 is taken from 300, leaving 100.
        long id = list(500, 200, () -> {});
        assertEquals("ACTIVE", store.get(id).state());
        assertEquals(100L, balances.get("s"));
        // With 100 left, the 200 fee fails before the effect runs, and listing id+1 is left VOID.
        var poor = assertThrows(IllegalArgumentException.class, () -> list(500, 200, () -> fail("item taken")));
        assertEquals("You cannot afford the listing fee.", poor.getMessage());
        assertEquals("VOID", store.get(id + 1).state());
        // With no fee, the throwing effect leaves listing id+2 in LIST_PREPARED, and the exception
        // reaches the caller.
        assertThrows(IllegalStateException.class, () -> list(500, 0, () -> {
            throw new IllegalStateException("held item changed");
        }));
        assertEquals("LIST_PREPARED", store.get(id + 2).state());
        assertThrows(IllegalArgumentException.class, () -> list(0, 0, () -> {}));
    }

    @Test
    void buyChargesTheSeenPriceAndPaysTheSeller() throws Exception {
        long id = list(1000, 0, () -> {});
        balances.put("b", 900L);
        // A seen price of 800 differs from the stored 1000, so the buy is refused before any money
        // is checked.
        assertThrows(IllegalArgumentException.class, () -> service.buy(id, "b", 800));
        var poor = assertThrows(IllegalArgumentException.class, () -> service.buy(id, "b", 1000));
        assertEquals("You cannot afford this item.", poor.getMessage());
        assertEquals("ACTIVE", store.get(id).state());
        balances.put("b", 1500L);
        // bob pays 1000 of 1500, leaving 500. The seller gets 900, so 100 of the price is held
        // back.
        service.buy(id, "b", 1000);
        assertEquals("SOLD", store.get(id).state());
        assertEquals(500L, balances.get("b"));
        assertEquals(900L, balances.get("s"));
        long delivery = store.purchasedDelivery(id, "b").id();
        assertThrows(IllegalArgumentException.class, () -> service.claim(delivery, "s", () -> fail("not the owner")));
        // An effect that throws leaves the delivery in DELIVERING rather than DONE, and no one can
        // claim it until an admin resolves it.
        assertThrows(IllegalStateException.class, () -> service.claim(delivery, "b", () -> {
            throw new IllegalStateException("inventory changed");
        }));
        assertEquals("DELIVERING", store.delivery(delivery).state());
        // Resolving as not-delivered makes the delivery claimable again, and the counter shows the
        // effect runs exactly once.
        service.resolve("delivery", delivery, "not-delivered", "admin");
        int[] given = {0};
        service.claim(delivery, "b", () -> given[0]++);
        assertThrows(IllegalArgumentException.class, () -> service.claim(delivery, "b", () -> given[0]++));
        assertEquals(1, given[0]);
        assertEquals("DONE", store.delivery(delivery).state());
    }

    @Test
    void resolveSettlesEachHeldKindAndRefusesWrongDecisions() throws Exception {
        long purchase = list(1000, 0, () -> {});
        // reserve puts the listing into WITHDRAWING with buyer "b", the held-purchase state that
        // resolve settles.
        assertTrue(store.reserve(purchase, "b", System.currentTimeMillis(), 1000));
        assertThrows(IllegalArgumentException.class, () -> service.resolve("purchase", purchase, "maybe", "admin"));
        service.resolve("purchase", purchase, "paid", "admin");
        assertEquals("SOLD", store.get(purchase).state());
        assertThrows(IllegalArgumentException.class, () -> service.resolve("purchase", purchase, "paid", "admin"));

        long released = list(1000, 0, () -> {});
        assertTrue(store.reserve(released, "b", System.currentTimeMillis(), 1000));
        service.resolve("purchase", released, "unpaid", "admin");
        assertEquals("ACTIVE", store.get(released).state());

        // The creation time of 0 plus DAY × 99,999 gives an expiry far in the future. The row is
        // then moved by hand into a fee withdrawal that never finished.
        long fee = store.create("s", "S", new byte[] {1}, "STONE", "Stone", "blocks", 100, 0, DAY * 99_999, 9, 50, 0);
        store.transition(fee, "LIST_PREPARED", "FEE_WITHDRAWING", "s");
        service.resolve("fee", fee, "paid", "admin");
        assertEquals("FEE_PAID", store.get(fee).state());
        // Refusing deposits means the fee refund made by the void cannot be paid, so it stays as a
        // PENDING payment.
        depositsRefused = true;
        service.resolve("listing", fee, "void", "admin");
        assertEquals("VOID", store.get(fee).state());
        AuctionStore.Payment payment = store.payments("PENDING", 10).get(0);
        // The payment is marked as a deposit in flight, which is the state resolve "payment"
        // settles.
        assertTrue(store.paymentState(payment.id(), "PENDING", "PAYING"));
        assertThrows(IllegalArgumentException.class, () -> service.resolve("payment", payment.id(), "lost", "admin"));
        service.resolve("payment", payment.id(), "paid", "admin");
        assertEquals("PAID", store.payment(payment.id()).state());
        assertEquals("fee-refund:" + fee, payment.reference());
        // "refund" is not one of the kinds resolve accepts.
        assertThrows(IllegalArgumentException.class, () -> service.resolve("refund", 1, "paid", "admin"));
    }
}
