/*
 * Keeps in-memory indexes of GPS destinations read from the destinations configuration: public
 * entries under "destinations" and per-player private ones under "player-destinations.<uuid>". Ids
 * are lower-cased on load and on lookup, so lookups ignore case. Each mutating method writes to
 * the configuration, saves it and calls reload, which rebuilds both maps from the configuration.
 * For a player, lookups check that player's private entries before the public ones.
 */
package es.garravel.gpssystems.destination;

import es.garravel.gpssystems.config.ConfigManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class DestinationManager {

    private final ConfigManager configManager;
    /**
     * Public entries keyed by lower-cased id, in the order their keys appear in the file.
     */
    private final Map<String, Destination> destinations = new LinkedHashMap<>();
    /**
     * Private entries for each player UUID, keyed by lower-cased id. A player whose stored entries
     * are all disabled still gets an empty map.
     */
    private final Map<UUID, Map<String, Destination>> playerDestinations = new LinkedHashMap<>();

    public DestinationManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Both maps are cleared first so entries deleted or disabled in the file disappear.
     */
    public void reload() {
        destinations.clear();
        playerDestinations.clear();
        loadPublicDestinations();
        loadPlayerDestinations();
    }

    /**
     * Looks up public entries only.
     */
    public Destination get(String id) {
        if (id == null) {
            return null;
        }
        return destinations.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * A private entry shadows a public one with the same id. A null player sees public entries
     * only.
     */
    public Destination getFor(Player player, String id) {
        if (id == null) {
            return null;
        }
        if (player != null) {
            Destination privateDestination = playerDestinations
                    .getOrDefault(player.getUniqueId(), Map.of())
                    .get(id.toLowerCase(Locale.ROOT));
            if (privateDestination != null) {
                return privateDestination;
            }
        }
        return get(id);
    }

    /**
     * The player must not be null. Public entries with an empty permission are visible to
     * everyone, while private entries are added without any permission check. Sorting uses plain
     * string order on category, then display name, so it is case-sensitive: "Zoo" sorts before
     * "apple".
     */
    public Collection<Destination> allFor(Player player) {
        ArrayList<Destination> visible = new ArrayList<>();
        for (Destination destination : destinations.values()) {
            if (destination.permission().isEmpty() || player.hasPermission(destination.permission())) {
                visible.add(destination);
            }
        }
        visible.addAll(playerDestinations.getOrDefault(player.getUniqueId(), Map.of()).values());
        visible.sort(Comparator.comparing(Destination::category).thenComparing(Destination::displayName));
        return visible;
    }

    /**
     * A live view of the public map's keys, emptied and refilled by every reload.
     */
    public Collection<String> ids() {
        return destinations.keySet();
    }

    /**
     * The shared destinations configuration. Edits made through it are neither saved nor
     * re-indexed until saveDestinations and reload run.
     */
    public FileConfiguration config() {
        return configManager.destinations();
    }

    public Collection<Destination> publicDestinations() {
        ArrayList<Destination> visible = new ArrayList<>(destinations.values());
        visible.sort(Comparator.comparing(Destination::category).thenComparing(Destination::displayName));
        return visible;
    }

    public boolean isPublic(String id) {
        return id != null && destinations.containsKey(id.toLowerCase(Locale.ROOT));
    }

    public int privateCount(Player player) {
        return playerDestinations.getOrDefault(player.getUniqueId(), Map.of()).size();
    }

    public boolean isPrivate(Player player, String id) {
        return id != null && playerDestinations.getOrDefault(player.getUniqueId(), Map.of())
                .containsKey(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Public destination with a fixed description, the "Custom" category and a compass icon.
     */
    public void create(String id, String displayName, Location location) {
        create(id, displayName, "Custom GPS destination.", location, "Custom", "COMPASS");
    }

    /**
     * Writes under the lower-cased id, replacing every listed field of an entry already at that
     * key, and resets its permission to empty. The location's world must be non-null.
     */
    public void create(String id, String displayName, String description, Location location, String category, String icon) {
        String normalized = id.toLowerCase(Locale.ROOT);
        String path = "destinations." + normalized;
        configManager.destinations().set(path + ".enabled", true);
        configManager.destinations().set(path + ".display-name", displayName);
        configManager.destinations().set(path + ".description", description);
        configManager.destinations().set(path + ".world", location.getWorld().getName());
        configManager.destinations().set(path + ".x", location.getX());
        configManager.destinations().set(path + ".y", location.getY());
        configManager.destinations().set(path + ".z", location.getZ());
        configManager.destinations().set(path + ".yaw", location.getYaw());
        configManager.destinations().set(path + ".pitch", location.getPitch());
        configManager.destinations().set(path + ".icon", icon);
        configManager.destinations().set(path + ".permission", "");
        configManager.destinations().set(path + ".category", category);
        configManager.saveDestinations();
        reload();
    }

    /**
     * The id is first made unique among this player's loaded entries, so an existing private
     * destination is not overwritten. After the reload, the new entry is read back under that
     * final id, which can differ from the one passed in.
     */
    public Destination createPrivate(Player player, String id, String displayName, String description,
            Location location, String category, String icon) {
        String normalized = uniquePrivateId(player, id);
        String path = "player-destinations." + player.getUniqueId() + "." + normalized;
        configManager.destinations().set(path + ".enabled", true);
        configManager.destinations().set(path + ".display-name", displayName);
        configManager.destinations().set(path + ".description", description);
        configManager.destinations().set(path + ".world", location.getWorld().getName());
        configManager.destinations().set(path + ".x", location.getX());
        configManager.destinations().set(path + ".y", location.getY());
        configManager.destinations().set(path + ".z", location.getZ());
        configManager.destinations().set(path + ".yaw", location.getYaw());
        configManager.destinations().set(path + ".pitch", location.getPitch());
        configManager.destinations().set(path + ".icon", icon);
        configManager.destinations().set(path + ".permission", "");
        configManager.destinations().set(path + ".category", category);
        configManager.saveDestinations();
        reload();
        return getFor(player, normalized);
    }

    /**
     * The name is trimmed, and blank names are refused. fileKey resolves the key the entry was
     * actually loaded from, so a differently cased key such as "Home" is edited instead of a new
     * "home" being added beside it.
     */
    public boolean renamePrivate(Player player, String id, String displayName) {
        if (id == null || displayName == null || displayName.isBlank() || !isPrivate(player, id)) {
            return false;
        }
        String path = "player-destinations." + player.getUniqueId();
        configManager.destinations().set(path + "." + fileKey(path, id) + ".display-name", displayName.trim());
        configManager.saveDestinations();
        reload();
        return true;
    }

    public boolean renamePublic(String id, String displayName) {
        if (id == null || displayName == null || displayName.isBlank() || !isPublic(id)) {
            return false;
        }
        configManager.destinations().set("destinations." + fileKey("destinations", id) + ".display-name", displayName.trim());
        configManager.saveDestinations();
        reload();
        return true;
    }

    /**
     * Only materials usable as items are accepted, the same rule readDestination applies when
     * falling back to a compass. The enum name is stored.
     */
    public boolean setPublicIcon(String id, Material icon) {
        if (id == null || icon == null || !icon.isItem() || !isPublic(id)) {
            return false;
        }
        configManager.destinations().set("destinations." + fileKey("destinations", id) + ".icon", icon.name());
        configManager.saveDestinations();
        reload();
        return true;
    }

    /**
     * The key in the file under sectionPath that the loaded entry for id was read from: the last
     * enabled one that lower-cases to it, as on load. Example: "Spawn" for the id "spawn".
     */
    private String fileKey(String sectionPath, String id) {
        // Falls back to the lower-cased id when no key matches. The enabled default of true
        // matches readDestination.
        String normalized = id.toLowerCase(Locale.ROOT);
        String key = normalized;
        ConfigurationSection section = configManager.destinations().getConfigurationSection(sectionPath);
        if (section != null) {
            for (String candidate : section.getKeys(false)) {
                if (candidate.toLowerCase(Locale.ROOT).equals(normalized) && section.getBoolean(candidate + ".enabled", true)) {
                    key = candidate;
                }
            }
        }
        return key;
    }

    /**
     * When two keys lower-case to the same id, the later enabled one replaces the earlier. A
     * disabled entry is skipped and never replaces anything.
     */
    private void loadPublicDestinations() {
        ConfigurationSection section = configManager.destinations().getConfigurationSection("destinations");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            Destination destination = readDestination(id, section.getConfigurationSection(id));
            if (destination != null) {
                destinations.put(destination.id(), destination);
            }
        }
    }

    private void loadPlayerDestinations() {
        ConfigurationSection players = configManager.destinations().getConfigurationSection("player-destinations");
        if (players == null) {
            return;
        }
        // Keys that are not valid UUIDs are skipped silently.
        for (String uuidText : players.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidText);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            ConfigurationSection section = players.getConfigurationSection(uuidText);
            if (section == null) {
                continue;
            }
            Map<String, Destination> privateEntries = new LinkedHashMap<>();
            for (String id : section.getKeys(false)) {
                Destination destination = readDestination(id, section.getConfigurationSection(id));
                if (destination != null) {
                    privateEntries.put(destination.id(), destination);
                }
            }
            playerDestinations.put(uuid, privateEntries);
        }
    }

    /**
     * Returns null for a missing or disabled entry, and enabled defaults to true. Missing fields
     * fall back to these defaults: the raw key as the display name, world "world", coordinates 0,
     * and a compass icon when the icon is unknown or not an item.
     */
    private Destination readDestination(String id, ConfigurationSection entry) {
        if (entry == null || !entry.getBoolean("enabled", true)) {
            return null;
        }
        Material icon = Material.matchMaterial(entry.getString("icon", "COMPASS"));
        if (icon == null || !icon.isItem()) {
            icon = Material.COMPASS;
        }
        String normalized = id.toLowerCase(Locale.ROOT);
        return new Destination(
                normalized,
                entry.getString("display-name", id),
                entry.getString("description", ""),
                entry.getString("world", "world"),
                entry.getDouble("x"),
                entry.getDouble("y"),
                entry.getDouble("z"),
                (float) entry.getDouble("yaw"),
                (float) entry.getDouble("pitch"),
                icon,
                entry.getString("permission", ""),
                entry.getString("category", "")
        );
    }

    /**
     * Lower-cases the id and strips everything outside a-z, 0-9, "_" and "-", using "saved" if
     * nothing is left. Suffixes then start at 2 until free. Example: "My Base!" becomes "mybase",
     * and with "mybase" and "mybase_2" taken it becomes "mybase_3". Only this player's loaded
     * entries are checked.
     */
    private String uniquePrivateId(Player player, String id) {
        String base = id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        if (base.isBlank()) {
            base = "saved";
        }
        Map<String, Destination> existing = playerDestinations.getOrDefault(player.getUniqueId(), Map.of());
        String candidate = base;
        int suffix = 2;
        while (existing.containsKey(candidate)) {
            candidate = base + "_" + suffix++;
        }
        return candidate;
    }
}
