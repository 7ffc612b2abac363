// Stand-in for the Paper API: a stack of one item type with its meta, and its byte form for storage.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private static final ItemMeta EMPTY = new ItemMeta();
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy: changes reach the item only through setItemMeta. */
    public ItemMeta getItemMeta() {
        // Never null here, even for an air item, while Paper gives null for air.
        return meta == null ? new ItemMeta() : meta.clone();
    }

    /**
     * This always returns true, while Paper returns false when the meta cannot be applied to the
     * item's type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null || itemMeta.equals(EMPTY) ? null : itemMeta.clone();
        return true;
    }

    /** Same type and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && isSimilar(stack) && amount == stack.amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    /**
     * This keeps only the type, amount, display name, lore and glint override, in a layout of this
     * stub's own, while Paper writes the item's full data in its own format.
     */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            ItemMeta data = getItemMeta();
            out.writeUTF(data.hasDisplayName() ? "+" + data.getDisplayName() : "-");
            List<String> lore = data.hasLore() ? data.getLore() : List.of();
            out.writeInt(lore.size());
            for (String line : lore) {
                out.writeUTF(line);
            }
            Boolean glint = data.getEnchantmentGlintOverride();
            out.writeByte(glint == null ? -1 : glint ? 1 : 0);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            ItemMeta data = new ItemMeta();
            String name = in.readUTF();
            data.setDisplayName(name.startsWith("+") ? name.substring(1) : null);
            List<String> lore = new ArrayList<>();
            for (int lines = in.readInt(); lines > 0; lines--) {
                lore.add(in.readUTF());
            }
            data.setLore(lore);
            byte glint = in.readByte();
            data.setEnchantmentGlintOverride(glint < 0 ? null : glint == 1);
            item.setItemMeta(data);
            return item;
        } catch (IOException error) {
            throw new IllegalArgumentException("Not an item in byte form.", error);
        }
    }
}
