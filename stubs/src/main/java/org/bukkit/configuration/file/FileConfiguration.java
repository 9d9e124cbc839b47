// Stand-in for the Paper API: a plugin's YAML config, read by dotted path.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FileConfiguration {
    private final Object root;

    public FileConfiguration(Object root) { this.root = root; }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> section ? section.get(key) : null;
        return value;
    }

    public int getInt(String path, int def) { return get(path) instanceof Number number ? number.intValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
    /** Empty when missing. */
    public List<String> getStringList(String path) {
        // Every item becomes text here, while Bukkit keeps only strings and primitive wrappers and
        // skips other items.
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
    /** Null when missing. */
    public String getString(String path) { return Objects.toString(get(path), null); }
}
