/*
 * Tracks route-building sessions per player and marks the builder tool item. sessions and
 * lastActivity are both keyed by player UUID. toggle and addPoint create entries in both; stop,
 * toggling off, shutdown and the idle sweep remove both together. addPoint creates a route point
 * in the network and records its id in the player's session. The task that reload starts runs
 * visualize, which drops sessions of offline or idle players and, for the rest, shows a point
 * count and particles above each recorded point.
 */
package es.garravel.gpssystems.editor;

import es.garravel.gpssystems.lang.LanguageManager;
import es.garravel.gpssystems.navigation.RouteNetworkManager;
import es.garravel.gpssystems.navigation.RoutePoint;
import es.garravel.gpssystems.util.Text;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class RouteBuilderManager {

    private final JavaPlugin plugin;
    private final RouteNetworkManager routes;
    private final LanguageManager languages;
    /**
     * This key marks the builder tool in the item's persistent data. giveTool writes byte 1 under
     * it, and isTool accepts only that value.
     */
    private final NamespacedKey toolKey;
    private final Map<UUID, RouteBuilderSession> sessions = new HashMap<>();
    /**
     * Holds the time in milliseconds of each player's last toggle or addPoint, which visualize
     * compares with the idle limit.
     */
    private final Map<UUID, Long> lastActivity = new HashMap<>();
    private BukkitTask task;

    public RouteBuilderManager(JavaPlugin plugin, RouteNetworkManager routes, LanguageManager languages) {
        this.plugin = plugin;
        this.routes = routes;
        this.languages = languages;
        this.toolKey = new NamespacedKey(plugin, "gps_builder_tool");
    }

    public boolean toggle(Player player) {
        UUID uuid = player.getUniqueId();
        // Returns false when it ends an existing session and true when it starts a new one;
        // starting also hands out a new tool.
        if (sessions.remove(uuid) != null) {
            lastActivity.remove(uuid);
            return false;
        }

        sessions.put(uuid, new RouteBuilderSession());
        touch(player);
        giveTool(player);
        return true;
    }

    public void reload() {
        if (task != null) {
            task.cancel();
        }
        long interval = Math.max(5L, plugin.getConfig().getLong("editor.visualization-interval-ticks", 20L));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::visualize, interval, interval);
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
        }
        sessions.clear();
        lastActivity.clear();
    }

    public boolean isBuilding(Player player) {
        return sessions.containsKey(player.getUniqueId());
    }

    public boolean isTool(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        // A null item, an item without meta, a missing key or any value other than 1 all mean the
        // item is not the builder tool.
        Byte marker = item.getItemMeta().getPersistentDataContainer().get(toolKey, PersistentDataType.BYTE);
        return marker != null && marker == 1;
    }

    public void giveTool(Player player) {
        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        // If the item has no meta, a plain emerald is given without the marker, and isTool will
        // not recognise it.
        if (meta != null) {
            meta.setDisplayName(languages.gui(player, "builder-tool-name"));
            meta.setLore(languages.guiList(player, "builder-tool-lore").stream().map(Text::color).toList());
            meta.getPersistentDataContainer().set(toolKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        player.getInventory().addItem(item);
    }

    public String addPoint(Player player, Location location) {
        // A point added without an active session starts a new one, but unlike toggle it hands out
        // no tool.
        RouteBuilderSession session = sessions.computeIfAbsent(player.getUniqueId(), ignored -> new RouteBuilderSession());
        // The id is the prefix, an underscore and the current time in milliseconds; with the
        // default prefix it looks like "route_123456789".
        String id = plugin.getConfig().getString("builder.auto-point-prefix", "route") + "_" + System.currentTimeMillis();
        // The point is created in the network first and only then recorded in the session.
        routes.createPoint(id, null, location);
        session.addPoint(id);
        touch(player);
        return id;
    }

    public void stop(Player player) {
        sessions.remove(player.getUniqueId());
        lastActivity.remove(player.getUniqueId());
    }

    private void visualize() {
        long now = System.currentTimeMillis();
        // The idle limit has a floor of 10 seconds: a configured 5 becomes 10000 ms, and the
        // default 90 gives 90000 ms.
        long maxIdleMillis = Math.max(10L, plugin.getConfig().getLong("editor.visualization-active-seconds", 90L)) * 1000L;

        // Sessions of offline or idle players are dropped
        for (UUID uuid : new HashSet<>(sessions.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            // The loop runs over a copy of the keys, so sessions can be removed inside it without
            // a ConcurrentModificationException. A missing timestamp defaults to now, which counts
            // as zero idle time.
            if (player == null || !player.isOnline() || (now - lastActivity.getOrDefault(uuid, now)) > maxIdleMillis) {
                sessions.remove(uuid);
                lastActivity.remove(uuid);
                continue;
            }

            visualizeFor(player);
        }
    }

    private void visualizeFor(Player player) {
        RouteBuilderSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }

        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(Text.color(Text.placeholders(
                languages.gui(player, "builder-overlay-status"),
                Map.of("count", String.valueOf(session.size()))
        ))));

        for (String pointId : session.pointIds()) {
            RoutePoint point = routes.getPoint(pointId);
            // Ids of points that were deleted, have no location or are in another world stay in
            // the session but are skipped here.
            if (point == null || point.location() == null || !point.location().getWorld().equals(player.getWorld())) {
                continue;
            }
            // Particles appear one block above each recorded point.
            player.spawnParticle(
                    Particle.VILLAGER_HAPPY,
                    point.location().clone().add(0, 1.0D, 0),
                    particleCount(),
                    0.25D,
                    0.35D,
                    0.25D,
                    0.0D
            );
        }
    }

    /**
     * Only toggle and addPoint refresh activity, so holding the tool alone does not keep a session
     * alive.
     */
    private void touch(Player player) {
        lastActivity.put(player.getUniqueId(), System.currentTimeMillis());
    }

    private int particleCount() {
        // At least one particle is shown per point; the default is 8.
        return Math.max(1, plugin.getConfig().getInt("editor.point-particle-count", 8));
    }
}
