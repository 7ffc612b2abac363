// Stand-in for the Paper API: builds chat conversations with the same settings.
package org.bukkit.conversations;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Bukkit's factory has more settings, such as modality and a prefix; this stub builds
 * conversations without them.
 */
public class ConversationFactory {
    private final Plugin plugin;
    private boolean localEcho = true;
    private int timeoutSeconds;
    private String escapeSequence;
    private Prompt firstPrompt;

    public ConversationFactory(Plugin plugin) {
        this.plugin = plugin;
    }

    public ConversationFactory withLocalEcho(boolean localEchoEnabled) {
        this.localEcho = localEchoEnabled;
        return this;
    }

    public ConversationFactory withTimeout(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }

    public ConversationFactory withEscapeSequence(String escapeSequence) {
        this.escapeSequence = escapeSequence;
        return this;
    }

    public ConversationFactory withFirstPrompt(Prompt firstPrompt) {
        this.firstPrompt = firstPrompt;
        return this;
    }

    public Conversation buildConversation(Player forWhom) {
        return new Conversation(plugin, forWhom, firstPrompt, localEcho, timeoutSeconds, escapeSequence);
    }
}
