// Stand-in for the Paper API: what a plugin's plugin.yml declares.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<?, ?> values;

    public PluginDescriptionFile(InputStream stream) {
        this.values = new Yaml().load(stream);
    }

    public String getName() {
        // Gives "null" when missing; Paper refuses a plugin.yml lacking name, version or main.
        return String.valueOf(values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    public Map<?, ?> getCommands() {
        return values.get("commands") instanceof Map<?, ?> commands ? commands : Map.of();
    }

    /** Host's part: "true", "false", "op" or "not op", or null when the permission is not declared. */
    public String getPermissionDefault(String permission) {
        if (values.get("permissions") instanceof Map<?, ?> permissions
                && permissions.get(permission) instanceof Map<?, ?> declared) {
            Object value = declared.get("default");
            return value == null ? "op" : String.valueOf(value);
        }
        return null;
    }
}
