// Stand-in for the Paper API: a player of an offline-mode server, so the id comes from the name.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.conversations.Conversation;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player extends OfflinePlayer implements HumanEntity, CommandSender {
    private final Server server;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Map<String, Boolean> grants = new LinkedHashMap<>();
    private boolean op;
    private boolean online;
    private Inventory open;
    private Conversation conversation;

    public Player(Server server, String name) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + getName() + "] " + ChatColor.stripColor(message));
    }

    /** An explicit grant wins, then the default that plugin.yml declares, then operator status. */
    @Override
    public boolean hasPermission(String name) {
        Boolean grant = grants.get(name);
        if (grant != null) {
            return grant;
        }
        String fallback = server.permissionDefault(name);
        // Only the exact lower-case words true, false and not op count here; Bukkit ignores case
        // and spacing and also reads always, never, notop and !op, which this stub takes as op.
        return fallback == null ? op : switch (fallback) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /** Host's part: grants or denies one permission. */
    public void setPermission(String name, boolean value) {
        grants.put(name, value);
    }

    /**
     * Only explicit grants appear here; Bukkit also lists permissions that come from defaults and
     * operator status.
     */
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return grants.entrySet().stream()
                .map(grant -> new PermissionAttachmentInfo(grant.getKey(), grant.getValue()))
                .collect(Collectors.toSet());
    }

    public void setOp(boolean value) {
        op = value;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Host's part: joins and quits go through the server. */
    public void setOnline(boolean value) {
        online = value;
    }

    public boolean isConversing() {
        return conversation != null;
    }

    public boolean beginConversation(Conversation value) {
        if (conversation != null) {
            return false;
        }
        conversation = value;
        return true;
    }

    public void abandonConversation(Conversation value) {
        if (conversation == value) {
            conversation = null;
        }
    }

    public void acceptConversationInput(String input) {
        conversation.acceptInput(input);
    }

    public InventoryView openInventory(Inventory inventory) {
        open = inventory;
        return getOpenInventory();
    }

    public void closeInventory() {
        open = null;
    }

    public InventoryView getOpenInventory() {
        return new InventoryView(open == null ? inventory : open, this);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The stand-in keeps players in memory only, so there is nothing to write. */
    public void saveData() {
    }
}
