// Stand-in for the Bukkit server API: what plugin.yml says about a plugin: name, version, main
// class, commands with their aliases and permission defaults.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PluginDescriptionFile {
    private final Map<String, Object> values;

    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        this.values = loaded == null ? Map.of() : loaded;
    }

    public String getName() {
        return String.valueOf(values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    /**
     * Command name to its aliases.
     */
    public Map<String, List<String>> getCommands() {
        Map<String, List<String>> commands = new LinkedHashMap<>();
        section("commands").forEach((name, entry) -> {
            List<String> aliases = new ArrayList<>();
            if (entry instanceof Map<?, ?> map && map.get("aliases") instanceof List<?> list) {
                list.forEach(alias -> aliases.add(String.valueOf(alias)));
            } else if (entry instanceof Map<?, ?> map && map.get("aliases") != null) {
                aliases.add(String.valueOf(map.get("aliases")));
            }
            commands.put(String.valueOf(name), aliases);
        });
        return commands;
    }

    /**
     * Permission node to its default: true, false, op or not op (op when not given).
     */
    public Map<String, String> getPermissionDefaults() {
        Map<String, String> defaults = new LinkedHashMap<>();
        section("permissions").forEach((node, entry) -> defaults.put(String.valueOf(node),
                entry instanceof Map<?, ?> map && map.get("default") != null ? String.valueOf(map.get("default")) : "op"));
        return defaults;
    }

    private Map<?, ?> section(String key) {
        return values.get(key) instanceof Map<?, ?> map ? map : Map.of();
    }
}
