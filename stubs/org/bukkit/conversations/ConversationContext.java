// Stand-in for the Paper API: what a conversation hands to its prompts; the plugin reads none of it.
package org.bukkit.conversations;

public class ConversationContext {
}
