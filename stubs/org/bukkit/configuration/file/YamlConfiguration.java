// Stand-in for the Paper API: settings parsed from a YAML file with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(reader);
            // Bukkit reports a non-map root with InvalidConfigurationException; this stub throws
            // IOException.
            if (root != null && !(root instanceof Map)) {
                throw new IOException(file + " does not hold a map of settings.");
            }
            values = root == null ? Map.of() : (Map<?, ?>) root;
        }
    }
}
