// Stand-in for the Bukkit server API: an ordered map of keys to values and subsections. A '.'
// splits a path into keys; set(path, null) removes the key. Getters give the default when the key
// is missing or holds another kind of value; numbers are converted.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bukkit splits this into an interface and MemorySection; here one class holds the values in
 * insertion order and keeps comments in two side maps, each keyed by the key under its own
 * section. The path separator is always '.', whereas Bukkit lets it be changed.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inlineComments = new HashMap<>();
    private ConfigurationSection defaults;

    /**
     * Values missing here are looked up in the defaults by the getters that take no default.
     */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    /**
     * The deep flag is ignored, so only this section's own keys come back; Bukkit with true also
     * lists nested paths such as a.b.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public Object get(String path) {
        return get(path, defaults == null ? null : defaults.get(path));
    }

    public Object get(String path, Object def) {
        ConfigurationSection parent = parent(path, false);
        Object value = parent == null ? null : parent.values.get(last(path));
        return value == null ? def : value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public void set(String path, Object value) {
        ConfigurationSection parent = parent(path, value != null);
        if (parent == null) {
            return;
        }
        if (value == null) {
            parent.values.remove(last(path));
        } else if (value instanceof Map<?, ?> map) {
            parent.createSection(last(path)).putAll(map);
        } else {
            parent.values.put(last(path), value);
        }
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        parent(path, true).values.put(last(path), section);
        return section;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return text(get(path), null);
    }

    public String getString(String path, String def) {
        return text(get(path, def), def);
    }

    public int getInt(String path, int def) {
        Number number = number(get(path, def));
        return number == null ? def : number.intValue();
    }

    public long getLong(String path, long def) {
        Number number = number(get(path, def));
        return number == null ? def : number.longValue();
    }

    public double getDouble(String path) {
        Number number = number(get(path));
        return number == null ? 0.0D : number.doubleValue();
    }

    public double getDouble(String path, double def) {
        Number number = number(get(path, def));
        return number == null ? def : number.doubleValue();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> items) {
            for (Object item : items) {
                if (item != null && !(item instanceof Map<?, ?>) && !(item instanceof List<?>)) {
                    list.add(String.valueOf(item));
                }
            }
        }
        return list;
    }

    public List<String> getComments(String path) {
        ConfigurationSection parent = parent(path, false);
        return parent == null ? List.of() : parent.comments.getOrDefault(last(path), List.of());
    }

    public void setComments(String path, List<String> lines) {
        ConfigurationSection parent = parent(path, false);
        if (parent != null) {
            parent.comments.put(last(path), lines == null ? List.of() : List.copyOf(lines));
        }
    }

    public List<String> getInlineComments(String path) {
        ConfigurationSection parent = parent(path, false);
        return parent == null ? List.of() : parent.inlineComments.getOrDefault(last(path), List.of());
    }

    public void setInlineComments(String path, List<String> lines) {
        ConfigurationSection parent = parent(path, false);
        if (parent != null) {
            parent.inlineComments.put(last(path), lines == null ? List.of() : List.copyOf(lines));
        }
    }

    /**
     * Replaces the contents with the given map, nested maps becoming sections.
     */
    protected void putAll(Map<?, ?> map) {
        values.clear();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> child) {
                createSection(String.valueOf(entry.getKey())).putAll(child);
            } else if (entry.getValue() != null) {
                values.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }

    /**
     * The contents as nested ordered maps, for writing.
     */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            map.put(entry.getKey(), entry.getValue() instanceof ConfigurationSection section ? section.toMap() : entry.getValue());
        }
        return map;
    }

    private ConfigurationSection parent(String path, boolean create) {
        ConfigurationSection section = this;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.values.get(keys[i]);
            if (!(child instanceof ConfigurationSection)) {
                if (!create) {
                    return null;
                }
                child = section.createSection(keys[i]);
            }
            section = (ConfigurationSection) child;
        }
        return section;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private static String text(Object value, String def) {
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    /**
     * Strings are parsed as numbers here, so getInt on "7.9" gives 7, where Bukkit returns the
     * default for any value that is not a Number.
     */
    private static Number number(Object value) {
        if (value instanceof Number number) {
            return number;
        }
        if (value instanceof String text) {
            try {
                return Double.parseDouble(text.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }
}
