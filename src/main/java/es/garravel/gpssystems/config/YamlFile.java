/*
 * Ties one file in the plugin's data folder to the template of the same name bundled in the plugin
 * jar. loadAndUpdate copies the template out if the file is missing and parses both. It applies
 * migrations keyed on "file-version". When the template is newer, or has keys the file lacks, it
 * merges the user's values into the template and writes the result back. get returns whatever that
 * load settled on, and save writes it to disk, logging rather than throwing on I/O failure.
 */
package es.garravel.gpssystems.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class YamlFile {

    private final JavaPlugin plugin;
    private final String resourcePath;
    private final File file;
    /**
     * Null until loadAndUpdate has run; get returns it as is.
     */
    private YamlConfiguration configuration;

    public YamlFile(JavaPlugin plugin, String resourcePath) {
        this.plugin = plugin;
        this.resourcePath = resourcePath;
        this.file = new File(plugin.getDataFolder(), resourcePath);
    }

    public void loadAndUpdate() {
        ensureExists();
        YamlConfiguration current = loadFromFile();
        YamlConfiguration defaults = loadDefaults();
        // A file that cannot be parsed is left on disk as it is, for the user to mend; the
        // template, if any, stands in for it in memory.
        if (current == null) {
            configuration = defaults == null ? new YamlConfiguration() : defaults;
            return;
        }
        if (defaults == null) {
            this.configuration = current;
            return;
        }

        // A file without "file-version" counts as version 0. A template without one takes the
        // file's version, so no migration or version-driven rewrite happens. Example: file 1 and
        // template 3 run the migrations for versions below 2 and below 3, then rewrite.
        int currentVersion = current.getInt("file-version", 0);
        int defaultVersion = defaults.getInt("file-version", currentVersion);
        // Migrations change the user's values before the merge, so the migrated values are what
        // get copied into the template. A key a migration removes is not copied, which leaves the
        // template's version of it in place.
        applyVersionMigrations(current, currentVersion, defaultVersion);
        // A rewrite also happens at equal versions when any template key, at any depth, is absent
        // from the file.
        boolean shouldRewriteFromTemplate = defaultVersion > currentVersion
                || hasMissingDefaults(current, defaults);

        if (shouldRewriteFromTemplate) {
            // Rebuild from the bundled template so new keys and comments appear, keeping the user's values.
            mergeExistingValues(defaults, current);
            // The merge copies the file's own "file-version" over the template's, so it is set
            // back here. Otherwise a file at 1 merged into a template at 3 would keep 1 and
            // migrate again on every load.
            defaults.set("file-version", defaultVersion);
            configuration = defaults;
            save();
            return;
        }
        configuration = current;
    }

    public YamlConfiguration get() {
        return configuration;
    }

    public void save() {
        try {
            configuration.save(file);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save " + resourcePath + ": " + exception.getMessage());
        }
    }

    /**
     * If the directory cannot be made, the template is not copied. The following load then fails
     * to read the file, yields an empty configuration, and is rebuilt from the template and saved
     * when one exists.
     */
    private void ensureExists() {
        if (file.exists()) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            plugin.getLogger().severe("Could not create directory for " + resourcePath);
            return;
        }
        plugin.saveResource(resourcePath, false);
    }

    /**
     * Returns null when the jar has no such resource or it cannot be parsed. Comments are parsed
     * so the template's comments survive a rewrite.
     */
    private YamlConfiguration loadDefaults() {
        try (InputStream stream = plugin.getResource(resourcePath)) {
            if (stream == null) {
                return null;
            }
            YamlConfiguration defaults = new YamlConfiguration();
            defaults.options().parseComments(true);
            defaults.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            return defaults;
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().warning("Could not load default " + resourcePath + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the file cannot be parsed. A read failure yields an empty configuration.
     * With a template present, that empty result lacks every template key and is rebuilt from the
     * template.
     */
    private YamlConfiguration loadFromFile() {
        YamlConfiguration loaded = new YamlConfiguration();
        // Comment parsing lets the user's own comments be carried into the merged result.
        loaded.options().parseComments(true);
        try {
            loaded.load(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not load " + resourcePath + ": " + exception.getMessage());
        } catch (InvalidConfigurationException exception) {
            plugin.getLogger().severe("Invalid YAML in " + resourcePath + ": " + exception.getMessage());
            return null;
        }
        return loaded;
    }

    /**
     * Runs only when the file is older than the template, and each block is gated on the version
     * that introduced it. For config.yml below 2, "map.icons" and "map.categories" are dropped, so
     * the template's versions of those sections are used after the merge.
     */
    private void applyVersionMigrations(YamlConfiguration current, int currentVersion, int defaultVersion) {
        if (currentVersion >= defaultVersion) {
            return;
        }
        if ("config.yml".equals(resourcePath) && currentVersion < 2) {
            current.set("map.icons", null);
            current.set("map.categories", null);
        }
        if ("destinations.yml".equals(resourcePath) && currentVersion < 3) {
            if (current.getBoolean("category-styles.color-labels", false)) {
                current.set("category-styles.color-labels", false);
            }
            // Only replace colours still at their old defaults; user-customised colours are kept.
            replaceIfEquals(current, "category-styles.rules.fire_station.color", "#FF7A1A", "#EF4444");
            replaceIfEquals(current, "category-styles.rules.transport.color", "#38D5E8", "#2563EB");
            replaceIfEquals(current, "category-styles.rules.parking.color", "#93C5FD", "#64748B");
            replaceIfEquals(current, "category-styles.rules.fuel.color", "#FB7185", "#F97316");
            replaceIfEquals(current, "category-styles.rules.private.color", "#F5F5F5", "#6B7280");
        }
    }

    private void replaceIfEquals(YamlConfiguration current, String path, String oldValue, String newValue) {
        // The empty default never equals an old colour, so a missing path stays unset. The
        // comparison ignores case, so "#ff7a1a" is also replaced.
        if (oldValue.equalsIgnoreCase(current.getString(path, ""))) {
            current.set(path, newValue);
        }
    }

    /**
     * Checks only presence, not type. A key that is a section in the template but a plain value in
     * the file counts as present, and its children are not checked.
     */
    private boolean hasMissingDefaults(ConfigurationSection current, ConfigurationSection defaults) {
        for (String key : defaults.getKeys(false)) {
            if (!current.contains(key)) {
                return true;
            }
            if (defaults.isConfigurationSection(key)
                    && current.isConfigurationSection(key)
                    && hasMissingDefaults(current.getConfigurationSection(key), defaults.getConfigurationSection(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the user's keys, not the template's, so keys found only in the file are kept too. A
     * user section replaces a plain template value of the same name with a new section. Leaf
     * values always overwrite the template, and their comments come from the file unless empty, in
     * which case the template's stay. Section headers keep the template's comments.
     */
    private void mergeExistingValues(ConfigurationSection targetTemplate, ConfigurationSection currentValues) {
        for (String key : currentValues.getKeys(false)) {
            if (currentValues.isConfigurationSection(key)) {
                ConfigurationSection targetSection = targetTemplate.isConfigurationSection(key)
                        ? targetTemplate.getConfigurationSection(key)
                        : targetTemplate.createSection(key);
                mergeExistingValues(targetSection, currentValues.getConfigurationSection(key));
                continue;
            }

            targetTemplate.set(key, currentValues.get(key));
            targetTemplate.setComments(key, currentValues.getComments(key).isEmpty()
                    ? targetTemplate.getComments(key)
                    : currentValues.getComments(key));
            targetTemplate.setInlineComments(key, currentValues.getInlineComments(key).isEmpty()
                    ? targetTemplate.getInlineComments(key)
                    : currentValues.getInlineComments(key));
        }
    }
}
