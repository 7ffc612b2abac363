// Stand-in for the Paper API: one question of a chat conversation.
package org.bukkit.conversations;

public interface Prompt {
    Prompt END_OF_CONVERSATION = null;

    String getPromptText(ConversationContext context);

    /** Returns the next prompt, or END_OF_CONVERSATION. */
    Prompt acceptInput(ConversationContext context, String input);
}
