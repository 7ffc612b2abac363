// Stand-in for Vault's API and an economy plugin behind it: one balance per player, kept in memory.
package net.milkbowl.vault.economy;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/**
 * Vault's Economy is an interface answered by an economy plugin; this stub is a class that keeps
 * balances in memory only and loses them with the object.
 */
public class Economy {
    private final Map<UUID, BigDecimal> balances = new HashMap<>();

    public String getName() {
        return "Stand-in Economy";
    }

    public String format(double amount) {
        return String.format(Locale.ROOT, "%,.2f $", amount);
    }

    public double getBalance(OfflinePlayer player) {
        return balance(player).doubleValue();
    }

    /** Fails for a negative amount or one beyond the balance. */
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return change(player, amount, BigDecimal.valueOf(amount).negate());
    }

    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return change(player, amount, BigDecimal.valueOf(amount));
    }

    private BigDecimal balance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), BigDecimal.ZERO);
    }

    private EconomyResponse change(OfflinePlayer player, double amount, BigDecimal delta) {
        BigDecimal next = balance(player).add(delta);
        if (amount < 0 || next.signum() < 0) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE,
                    amount < 0 ? "Cannot change a balance by a negative amount" : "Insufficient funds");
        }
        balances.put(player.getUniqueId(), next);
        return new EconomyResponse(amount, next.doubleValue(), ResponseType.SUCCESS, null);
    }
}
