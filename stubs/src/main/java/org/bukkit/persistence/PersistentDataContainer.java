// Stand-in for the Bukkit server API: typed values kept on an item under namespaced keys. A value
// read as another type than it was stored as reads as absent.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, type.getComplexType().cast(value));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public void forEach(BiConsumer<NamespacedKey, Object> action) {
        values.forEach(action);
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }
}
