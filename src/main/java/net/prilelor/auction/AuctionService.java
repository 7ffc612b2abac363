/*
 * Runs an auction house as a chain of guarded state changes on listings, deliveries and payments
 * kept in AuctionStore, with balances moved through the Money callback between those changes.
 * Listing, buying and claiming each move a record one state at a time, and stop with an exception
 * when a step reports false, so the record waits in an in-between state. resolve lets an
 * administrator settle such records, and recover finishes charged sales, expires listings and
 * retries payments. Every public method besides the constructor is synchronized on the service,
 * and buy, recover and resolve end by calling payPending.
 */
package net.prilelor.auction;

import java.sql.SQLException;

public final class AuctionService {
    public final AuctionStore store;
    private final Money money;

    public AuctionService(AuctionStore store, Money money) {
        this.store = store;
        this.money = money;
    }

    /**
     * Creates the record in LIST_PREPARED, takes any fee through FEE_WITHDRAWING to FEE_PAID, runs
     * the effect, then moves the listing to ACTIVE and returns the id that store.create produced.
     * If the effect throws, the listing stays in LIST_PREPARED or FEE_PAID and never becomes
     * ACTIVE.
     */
    public synchronized long list(String seller, String name, byte[] item, String material, String label, String category, long price, long duration, int limit, long fee, int tax, Effect effect) throws Exception {
        // Duration is capped at 31 days in milliseconds (31 × 86,400,000 = 2,678,400,000), and a
        // tax of zero is allowed.
        if (price <= 0 || price > 1_000_000_000_000L || fee < 0 || tax < 0 || tax > 10_000 || duration <= 0 || duration > 31L * 86_400_000L) {
            throw new IllegalArgumentException("Invalid listing settings.");
        }
        // Expiry is stored as an absolute time, so a one-day listing ends at now + 86,400,000.
        long now = System.currentTimeMillis();
        long id = store.create(seller, name, item, material, label, category, price, now, now + duration, limit, fee, tax);
        // Holds the state that activation must start from: LIST_PREPARED with no fee, FEE_PAID
        // once the fee is taken.
        String state = "LIST_PREPARED";
        if (fee > 0) {
            // FEE_WITHDRAWING is recorded before money moves, so an exception inside withdraw
            // leaves a record that resolve("fee") can settle as paid or unpaid.
            store.transition(id, "LIST_PREPARED", "FEE_WITHDRAWING", seller);
            if (!money.withdraw(seller, fee)) {
                store.transition(id, "FEE_WITHDRAWING", "VOID", seller);
                throw new IllegalArgumentException("You cannot afford the listing fee.");
            }
            store.transition(id, "FEE_WITHDRAWING", "FEE_PAID", seller);
            state = "FEE_PAID";
        }
        // The effect runs only after the fee is secured, so a seller who cannot pay never triggers
        // it.
        effect.run();
        if (!store.transition(id, state, "ACTIVE", seller)) {
            throw new IllegalStateException("Listing activation needs administrator review.");
        }
        return id;
    }

    /**
     * Uses the stored price as the expected price, so this overload only fails the price check if
     * the price changes between the two reads.
     */
    public synchronized void buy(long id, String buyer) throws Exception {
        AuctionStore.Listing current = store.get(id);
        if (current == null) {
            throw new IllegalArgumentException("Listing not found.");
        }
        buy(id, buyer, current.price());
    }

    public synchronized void buy(long id, String buyer, long expectedPrice) throws Exception {
        // A false result covers both an unavailable listing and a price that no longer matches
        // expectedPrice; the steps below expect the reserved listing in WITHDRAWING.
        if (!store.reserve(id, buyer, System.currentTimeMillis(), expectedPrice)) {
            throw new IllegalArgumentException("The price changed or this listing is unavailable. Refresh the menu.");
        }
        AuctionStore.Listing locked = store.get(id);
        // The price is reread from the locked record, and a failed withdrawal releases the
        // reservation.
        if (!money.withdraw(buyer, locked.price())) {
            store.release(id);
            throw new IllegalArgumentException("You cannot afford this item.");
        }
        // Reaching this failure means money was taken, so the listing is left in WITHDRAWING for
        // resolve("purchase").
        if (!store.transition(id, "WITHDRAWING", "CHARGED", buyer)) {
            throw new IllegalStateException("The charge record requires administrator review.");
        }
        store.finishSale(id);
        payPending();
    }

    /**
     * The state check and the PENDING to DELIVERING swap stop a second claim of the same delivery;
     * if release throws, the delivery stays DELIVERING until resolved by an administrator.
     */
    public synchronized void claim(long id, String buyer, Effect release) throws Exception {
        AuctionStore.Delivery delivery = store.delivery(id);
        if (delivery == null || !delivery.owner().equals(buyer) || !delivery.state().equals("PENDING")) {
            throw new IllegalArgumentException("This delivery is no longer available.");
        }
        if (!store.deliveryState(id, buyer, "PENDING", "DELIVERING")) {
            throw new IllegalArgumentException("This delivery is already being processed.");
        }
        release.run();
        if (!store.deliveryState(id, buyer, "DELIVERING", "DONE")) {
            throw new IllegalStateException("The delivery record requires administrator review.");
        }
    }

    /**
     * Handles up to 100 pending payments per call, each first moved PENDING to PAYING so it is
     * skipped if another step already changed it.
     */
    public synchronized void payPending() throws SQLException {
        for (AuctionStore.Payment payment : store.payments("PENDING", 100)) {
            if (!store.paymentState(payment.id(), "PENDING", "PAYING")) {
                continue;
            }
            try {
                // Zero amounts are marked PAID without a deposit; a refused deposit goes back to
                // PENDING for a later run.
                if (payment.amount() == 0 || money.deposit(payment.owner(), payment.amount())) {
                    store.paymentState(payment.id(), "PAYING", "PAID");
                } else {
                    store.paymentState(payment.id(), "PAYING", "PENDING");
                }
            } catch (RuntimeException e) {
                // A runtime failure leaves the payment in PAYING, since the deposit may or may not
                // have happened, and only records an audit entry.
                store.audit("system", null, "PAYMENT_UNKNOWN", "payment=" + payment.id() + "; " + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Completes sales stuck in CHARGED, expires listings against the current time, then retries
     * payments.
     */
    public synchronized void recover() throws SQLException {
        for (AuctionStore.Listing listing : store.query("SELECT * FROM listings WHERE state='CHARGED'")) {
            store.finishSale(listing.id());
        }
        store.expire(System.currentTimeMillis());
        payPending();
    }

    /**
     * Each kind first checks the record is in its in-between state, then applies the
     * administrator's result; the audit entry is written only when no exception was thrown.
     */
    public synchronized void resolve(String kind, long id, String result, String admin) throws Exception {
        switch (kind) {
            case "listing" -> store.resolvePrepared(id, result, admin);
            case "purchase" -> {
                AuctionStore.Listing item = store.get(id);
                if (item == null || !item.state().equals("WITHDRAWING")) {
                    throw new IllegalArgumentException("This purchase is not awaiting review.");
                }
                if (result.equals("paid")) {
                    store.transition(id, "WITHDRAWING", "CHARGED", admin);
                    store.finishSale(id);
                } else if (result.equals("unpaid")) {
                    store.release(id);
                } else {
                    throw new IllegalArgumentException("paid | unpaid");
                }
            }
            case "fee" -> {
                AuctionStore.Listing item = store.get(id);
                if (item == null || !item.state().equals("FEE_WITHDRAWING")) {
                    throw new IllegalArgumentException("This listing fee is not awaiting review.");
                }
                if (result.equals("paid")) {
                    store.transition(id, "FEE_WITHDRAWING", "FEE_PAID", admin);
                } else if (result.equals("unpaid")) {
                    store.transition(id, "FEE_WITHDRAWING", "VOID", admin);
                } else {
                    throw new IllegalArgumentException("paid | unpaid");
                }
            }
            case "delivery" -> {
                AuctionStore.Delivery item = store.delivery(id);
                if (item == null || !item.state().equals("DELIVERING")) {
                    throw new IllegalArgumentException("This delivery is not awaiting review.");
                }
                String state = switch (result) {
                    case "delivered" -> "DONE";
                    // Returning the delivery to PENDING lets the owner claim it again.
                    case "not-delivered" -> "PENDING";
                    default -> throw new IllegalArgumentException("delivered | not-delivered");
                };
                store.deliveryState(id, item.owner(), "DELIVERING", state);
            }
            case "payment" -> {
                AuctionStore.Payment item = store.payment(id);
                if (item == null || !item.state().equals("PAYING")) {
                    throw new IllegalArgumentException("This payment is not awaiting review.");
                }
                String state = switch (result) {
                    case "paid" -> "PAID";
                    case "unpaid" -> "PENDING";
                    default -> throw new IllegalArgumentException("paid | unpaid");
                };
                store.paymentState(id, "PAYING", state);
            }
            default -> throw new IllegalArgumentException("listing | purchase | fee | delivery | payment");
        }
        store.audit(admin, null, "ADMIN_RESOLUTION", kind + " #" + id + " " + result);
        payPending();
    }

    /**
     * A false return means the balance change did not happen.
     */
    public interface Money {
        boolean withdraw(String id, long amount);
        boolean deposit(String id, long amount);
    }

    /**
     * A side effect run between state changes, allowed to throw checked exceptions.
     */
    @FunctionalInterface
    public interface Effect {
        void run() throws Exception;
    }
}
