// Stand-in for the Paper API: a prompt that takes any typed text.
package org.bukkit.conversations;

public abstract class StringPrompt implements Prompt {
}
