// Stand-in for the Paper API: a loaded plugin as the server sees it.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    /** Host's part: enabling calls onEnable, disabling calls onDisable. */
    void setEnabled(boolean enabled);
}
