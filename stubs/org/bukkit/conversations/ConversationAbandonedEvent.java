// Stand-in for the Paper API: how a conversation ended.
package org.bukkit.conversations;

public class ConversationAbandonedEvent {
    private final boolean graceful;

    public ConversationAbandonedEvent(boolean graceful) {
        this.graceful = graceful;
    }

    /** True when the last prompt ended it; false for the escape sequence, a time-out or abandon(). */
    public boolean gracefulExit() {
        return graceful;
    }
}
