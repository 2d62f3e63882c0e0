// Stand-in for the Bukkit server API: a configuration in YAML, parsed and written by SnakeYAML in
// block style.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Unlike Bukkit's, loading never reads comments from the text and the YAML written never carries
 * the comments held in memory.
 */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        Map<String, Object> map = toMap();
        return map.isEmpty() ? "" : yaml(options).dump(map);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml(new DumperOptions()).load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
        if (loaded != null && !(loaded instanceof Map<?, ?>)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        putAll(loaded == null ? Map.of() : (Map<?, ?>) loaded);
    }

    /**
     * A file that cannot be read or parsed gives an empty configuration.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            // A failed load is dropped silently here, whereas Bukkit logs it as a severe error.
            configuration.load(file);
        } catch (IOException | InvalidConfigurationException ignored) {
            // left empty
        }
        return configuration;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(reader);
        } catch (IOException | InvalidConfigurationException ignored) {
            // left empty
        }
        return configuration;
    }

    private static Yaml yaml(DumperOptions options) {
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }
}
