// Stand-in for Paper's API (not the real server): a configuration read and written as YAML with SnakeYAML (UTF-8).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** An empty configuration when the file is missing or unreadable (the error is printed). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (file.exists()) {
            try {
                c.load(file);
            } catch (Exception e) {
                System.out.println("[Server] SEVERE: Cannot load " + file + ": " + e);
            }
        }
        return c;
    }

    public void load(File file) throws IOException { loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }

    public void loadFromString(String yaml) {
        Object o = new Yaml().load(yaml);
        root = o instanceof Map<?, ?> m ? stringKeys(m) : new LinkedHashMap<>();
    }

    private static Map<String, Object> stringKeys(Map<?, ?> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> sub ? stringKeys(sub) : v));
        return out;
    }

    @Override
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setAllowUnicode(true);
        return root.isEmpty() ? "" : new Yaml(o).dump(root);
    }
}
