// Stand-in for Paper's API (not the real server): a configuration tree addressed by dotted paths ("a.b.c").
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {
    protected Map<String, Object> root = new LinkedHashMap<>();

    /**
     * A nested section comes back as the raw Map, whereas Bukkit returns a ConfigurationSection;
     * this stub has no defaults, so a missing path always gives null.
     */
    public Object get(String path) {
        Object cur = root;
        for (String k : path.split("\\.")) {
            if (!(cur instanceof Map<?, ?> m)) return null;
            cur = m.get(k);
        }
        return cur;
    }

    /** A null value removes the path. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> m = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = m.get(keys[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                m.put(keys[i], next);
            }
            m = (Map<String, Object>) next;
        }
        if (value == null) m.remove(keys[keys.length - 1]);
        else m.put(keys[keys.length - 1], value);
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v != null ? v.toString() : def;
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    /** A new mutable list; empty when the path is missing. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(o.toString());
        }
        return out;
    }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
