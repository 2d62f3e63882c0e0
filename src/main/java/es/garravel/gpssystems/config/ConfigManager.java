/*
 * Manages the plugin's three YAML files: main settings, destinations and network. Each is wrapped
 * in a YamlFile that is created here but read from disk only by reload(), so reload must run
 * before any accessor, because until then the wrapped configuration is null. Accessors hand out
 * the live in-memory configuration, and edits made through them reach disk only through the
 * matching save method. networkSnapshot and restoreNetwork capture the network file as text and
 * write it back.
 */
package es.garravel.gpssystems.config;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {

    private final YamlFile configFile;
    private final YamlFile destinationsFile;
    private final YamlFile networkFile;

    public ConfigManager(JavaPlugin plugin) {
        this.configFile = new YamlFile(plugin, "config.yml");
        this.destinationsFile = new YamlFile(plugin, "destinations.yml");
        this.networkFile = new YamlFile(plugin, "network.yml");
    }

    public void reload() {
        configFile.loadAndUpdate();
        destinationsFile.loadAndUpdate();
        networkFile.loadAndUpdate();
    }

    public FileConfiguration config() {
        return configFile.get();
    }

    public FileConfiguration destinations() {
        return destinationsFile.get();
    }

    public FileConfiguration network() {
        return networkFile.get();
    }

    public void saveDestinations() {
        destinationsFile.save();
    }

    public void saveConfig() {
        configFile.save();
    }

    public void saveNetwork() {
        networkFile.save();
    }

    /**
     * Serialises the in-memory network state, including edits not yet saved, so a later
     * restoreNetwork returns exactly to this point.
     */
    public String networkSnapshot() {
        return networkFile.get().saveToString();
    }

    /**
     * Text that fails to parse is rethrown as an unchecked exception, and save is then skipped.
     */
    public void restoreNetwork(String snapshot) {
        try {
            networkFile.get().loadFromString(snapshot);
            networkFile.save();
        } catch (InvalidConfigurationException exception) {
            throw new IllegalStateException("Could not restore GPS network snapshot", exception);
        }
    }
}
