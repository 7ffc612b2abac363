// Stand-in for the Paper API: a player's chat lines go to the prompts until the conversation ends.
package org.bukkit.conversations;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Conversation {
    private final Plugin plugin;
    private final Player forWhom;
    private final boolean localEcho;
    private final int timeoutSeconds;
    private final String escapeSequence;
    private final ConversationContext context = new ConversationContext();
    private final List<ConversationAbandonedListener> listeners = new ArrayList<>();
    private Prompt prompt;
    private boolean active;

    public Conversation(Plugin plugin, Player forWhom, Prompt firstPrompt, boolean localEcho, int timeoutSeconds,
                        String escapeSequence) {
        this.plugin = plugin;
        this.forWhom = forWhom;
        this.prompt = firstPrompt;
        this.localEcho = localEcho;
        this.timeoutSeconds = timeoutSeconds;
        this.escapeSequence = escapeSequence;
    }

    public void begin() {
        if (active || !forWhom.beginConversation(this)) {
            return;
        }
        active = true;
        forWhom.sendMessage(prompt.getPromptText(context));
        if (timeoutSeconds > 0) {
            // The time-out runs from begin(); Bukkit instead restarts its inactivity timer on each
            // chat line.
            Bukkit.getScheduler().runTaskLater(plugin, this::abandon, timeoutSeconds * 20L);
        }
    }

    /** Host's part: a chat line of the player. */
    public void acceptInput(String input) {
        if (!active) {
            return;
        }
        if (localEcho) {
            forWhom.sendMessage(input);
        }
        if (input.equals(escapeSequence)) {
            end(false);
            return;
        }
        prompt = prompt.acceptInput(context, input);
        if (prompt == Prompt.END_OF_CONVERSATION) {
            end(true);
        } else {
            // Each prompt here waits for input; Bukkit moves on at once past prompts whose
            // blocksForInput is false.
            forWhom.sendMessage(prompt.getPromptText(context));
        }
    }

    public void abandon() {
        end(false);
    }

    public void addConversationAbandonedListener(ConversationAbandonedListener listener) {
        listeners.add(listener);
    }

    private void end(boolean graceful) {
        if (!active) {
            return;
        }
        active = false;
        forWhom.abandonConversation(this);
        for (ConversationAbandonedListener listener : List.copyOf(listeners)) {
            listener.conversationAbandoned(new ConversationAbandonedEvent(graceful));
        }
    }
}
