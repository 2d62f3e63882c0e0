// Stand-in for the Bukkit server API: a configuration that is read from and written to text.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

/**
 * Loading and saving go through loadFromString and saveToString in UTF-8. The options carry no
 * settings at all, unlike Bukkit's, which also hold the path separator, header and copyDefaults.
 */
public abstract class FileConfiguration extends ConfigurationSection {
    private final Options options = new Options();

    public Options options() {
        return options;
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
            text.append(buffer, 0, read);
        }
        loadFromString(text.toString());
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /**
     * Comments are kept in memory only, so asking to parse them changes nothing.
     */
    public static class Options {
        public Options parseComments(boolean value) {
            return this;
        }
    }
}
