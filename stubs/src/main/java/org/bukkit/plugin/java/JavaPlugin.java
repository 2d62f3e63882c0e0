// Stand-in for the Bukkit server API: the base of a plugin's main class, with its data folder,
// bundled resources, config.yml, commands and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;

    /**
     * Called by the server before onEnable.
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        description.getCommands().forEach((name, aliases) -> commands.put(name, new PluginCommand(name, aliases)));
        logger = Logger.getLogger("standin." + description.getName() + "." + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Each record prints as its raw message, without its level and without filling in
                // {0}-style parameters as a Bukkit console does.
                server.print("console: [" + description.getName() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return description.getName();
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Map<String, PluginCommand> commands() {
        return commands;
    }

    public PluginCommand getCommand(String name) {
        // Only the exact name from plugin.yml matches in this stub; Bukkit lower-cases the name
        // and can also find the command by an alias.
        return commands.get(name);
    }

    /**
     * Null when the plugin has no such resource.
     */
    public InputStream getResource(String path) {
        return loader.getResourceAsStream(path);
    }

    /**
     * Copies a bundled resource into the data folder, creating folders; an existing file is only
     * replaced when asked.
     */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream stream = getResource(path)) {
            if (stream == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            // Bukkit logs a warning when the file exists and replace is false; this stub returns
            // without a word.
            if (target.exists() && !replace) {
                return;
            }
            Files.createDirectories(target.getParentFile().toPath());
            Files.write(target.toPath(), stream.readAllBytes());
        } catch (IOException exception) {
            logger.severe("Could not save " + path + ": " + exception.getMessage());
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Reads config.yml from the data folder, with the bundled one as its defaults.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream bundled = getResource("config.yml");
        if (bundled != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(bundled, StandardCharsets.UTF_8)));
        }
    }
}
