/*
 * Loads one YAML language file per supported locale and resolves text keys for a player.
 * Resolution first picks the player's locale (when per-player language is on) or the configured
 * default, then falls back to en_US, then to the key itself. reload must run for the settings and
 * files to take effect; until then the default is en_US with per-player language on. Messages and
 * gui strings are colour-translated, and message adds the language prefix.
 */
package es.garravel.gpssystems.lang;

import es.garravel.gpssystems.config.YamlFile;
import es.garravel.gpssystems.util.Text;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class LanguageManager {
    /**
     * Each entry gets a file under lang/ in the constructor; fallback() depends on en_US being in
     * this list.
     */
    private static final List<String> SUPPORTED = List.of("en_US", "es_ES", "fr_FR", "de_DE");
    private final JavaPlugin plugin;
    private final Map<String, YamlFile> files = new HashMap<>();
    private String defaultLanguage = "en_US";
    private boolean perPlayerLanguage = true;

    public LanguageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        for (String language : SUPPORTED) {
            files.put(language, new YamlFile(plugin, "lang/" + language + ".yml"));
        }
    }

    public void reload(FileConfiguration config) {
        // Normalised, so an unknown value such as "it_IT" becomes en_US rather than a missing
        // file.
        defaultLanguage = normalize(config.getString("settings.default-language", "en_US"));
        perPlayerLanguage = config.getBoolean("settings.per-player-language", true);
        for (YamlFile file : files.values()) {
            file.loadAndUpdate();
        }
    }

    public String message(Player player, String path) {
        return message(player, path, Map.of());
    }

    public String message(Player player, String path, Map<String, String> placeholders) {
        FileConfiguration language = fileFor(player);
        // Lookup chain: the player's file, then the en_US file, then the raw path itself, so a
        // missing key shows its own name.
        String raw = language.getString("messages." + path, fallback().getString("messages." + path, path));
        // Placeholders are filled before colour translation, and the prefix comes from the
        // player's file only, with an empty default.
        return Text.color(language.getString("prefix", "") + Text.placeholders(raw, placeholders));
    }

    /**
     * Same lookup as message but without the prefix.
     */
    public String messageRaw(Player player, String path, Map<String, String> placeholders) {
        FileConfiguration language = fileFor(player);
        String raw = language.getString("messages." + path, fallback().getString("messages." + path, path));
        return Text.color(Text.placeholders(raw, placeholders));
    }

    public String gui(Player player, String path) {
        return Text.color(fileFor(player).getString("gui." + path, fallback().getString("gui." + path, path)));
    }

    public List<String> guiList(Player player, String path) {
        List<String> values = fileFor(player).getStringList("gui." + path);
        // Fallback happens only when the player's list is empty, and the strings are not
        // colour-translated.
        if (values.isEmpty()) values = fallback().getStringList("gui." + path);
        return values;
    }

    public String direction(Player player, String key) {
        // Directions and instructions resolve like gui text but are returned without colour
        // translation.
        return fileFor(player).getString("directions." + key, fallback().getString("directions." + key, key));
    }

    public String instruction(Player player, String key) {
        return fileFor(player).getString("instructions." + key, fallback().getString("instructions." + key, key));
    }

    private FileConfiguration fileFor(Player player) {
        String language = defaultLanguage;
        // A null player, or per-player language being off, selects the default language.
        if (perPlayerLanguage && player != null) {
            language = normalize(player.getLocale());
        }
        // normalize returns only SUPPORTED keys, each loaded in the constructor, so the default
        // and null checks here are further fallbacks.
        YamlFile file = files.getOrDefault(language, files.get(defaultLanguage));
        return file == null ? fallback() : file.get();
    }

    private FileConfiguration fallback() {
        return files.get("en_US").get();
    }

    /**
     * A client locale such as "es_mx" does not match exactly and is caught by its prefix, giving
     * es_ES; "en_gb" and any other unmatched value, as well as null, give en_US regardless of the
     * configured default.
     */
    private String normalize(String value) {
        if (value == null) return "en_US";
        String normalized = value.replace('-', '_');
        if (SUPPORTED.contains(normalized)) return normalized;
        String lower = normalized.toLowerCase(Locale.ROOT);
        if (lower.startsWith("es")) return "es_ES";
        if (lower.startsWith("fr")) return "fr_FR";
        if (lower.startsWith("de")) return "de_DE";
        return "en_US";
    }
}
