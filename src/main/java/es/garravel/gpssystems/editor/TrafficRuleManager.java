/*
 * Hands out a marked redstone tool and lets a player set traffic rules on the edge between two
 * nearby route points. selectNearest stores the closest public point within the configured radius
 * as the player's anchor. applyToNearest then writes a rule from that anchor to the point now
 * nearest, using the player's mode, and moves the anchor forward, so repeated calls chain along a
 * road. Anchor and mode are held per player UUID in memory until clear removes them.
 */
package es.garravel.gpssystems.editor;

import es.garravel.gpssystems.lang.LanguageManager;
import es.garravel.gpssystems.navigation.RouteNetworkManager;
import es.garravel.gpssystems.navigation.RoutePoint;
import es.garravel.gpssystems.util.Text;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class TrafficRuleManager {
    private final JavaPlugin plugin;
    private final RouteNetworkManager routes;
    private final LanguageManager languages;
    /**
     * Marks an item as the traffic tool in its persistent data; isTool checks only this byte, so
     * display name and lore play no part in recognising the tool.
     */
    private final NamespacedKey toolKey;
    /**
     * Per player, the id of the anchor point; set by selectNearest and moved forward by each
     * successful applyToNearest.
     */
    private final Map<UUID, String> selected = new HashMap<>();
    /**
     * Per player, the chosen mode; a missing entry reads as ONEWAY through mode().
     */
    private final Map<UUID, TrafficMode> modes = new HashMap<>();

    public TrafficRuleManager(JavaPlugin plugin, RouteNetworkManager routes, LanguageManager languages) {
        this.plugin = plugin;
        this.routes = routes;
        this.languages = languages;
        this.toolKey = new NamespacedKey(plugin, "gps_traffic_tool");
    }

    public void giveTool(Player player) {
        ItemStack item = new ItemStack(Material.REDSTONE);
        ItemMeta meta = item.getItemMeta();
        // With no meta the plain redstone is still given, but it carries no marker, so isTool will
        // not recognise it.
        if (meta != null) {
            meta.setDisplayName(languages.gui(player, "traffic-tool-name"));
            meta.setLore(languages.guiList(player, "traffic-tool-lore").stream().map(Text::color).toList());
            meta.getPersistentDataContainer().set(toolKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        player.getInventory().addItem(item);
    }

    public boolean isTool(ItemStack item) {
        // An item without meta cannot hold the marker, so it is rejected before the container is
        // read.
        if (item == null || !item.hasItemMeta()) return false;
        Byte marker = item.getItemMeta().getPersistentDataContainer().get(toolKey, PersistentDataType.BYTE);
        return marker != null && marker == 1;
    }

    public RoutePoint selectNearest(Player player) {
        RoutePoint point = routes.closestPublicPoint(player.getLocation(), selectionDistance());
        // When no public point is in range, the earlier anchor is kept unchanged and null is
        // returned.
        if (point != null) {
            selected.put(player.getUniqueId(), point.id());
        }
        return point;
    }

    public AppliedRule applyToNearest(Player player) {
        String from = selected.get(player.getUniqueId());
        if (from == null) {
            return null;
        }
        RoutePoint nearest = routes.closestPublicPoint(player.getLocation(), selectionDistance());
        // Nothing changes when there is no anchor, no point in range, or the nearest point is the
        // anchor itself.
        if (nearest == null || nearest.id().equals(from)) {
            return null;
        }
        TrafficMode mode = mode(player);
        // AVOID writes "both" with an extra 3.0 argument, and ROUNDABOUT writes the same "oneway"
        // rule as ONEWAY.
        switch (mode) {
            case BOTH -> routes.setEdgeRule(from, nearest.id(), "both");
            case ONEWAY -> routes.setEdgeRule(from, nearest.id(), "oneway");
            case REVERSE -> routes.setEdgeRule(from, nearest.id(), "reverse");
            case BLOCKED -> routes.setEdgeRule(from, nearest.id(), "blocked");
            case AVOID -> routes.setEdgeRule(from, nearest.id(), "both", 3.0);
            case ROUNDABOUT -> routes.setEdgeRule(from, nearest.id(), "oneway");
        }
        // The anchor moves to the new point: with A selected, applying near B sets A to B and the
        // anchor becomes B, so applying near C then sets B to C.
        selected.put(player.getUniqueId(), nearest.id());
        return new AppliedRule(from, nearest.id(), mode);
    }

    public TrafficMode cycleMode(Player player) {
        TrafficMode next = mode(player).next();
        modes.put(player.getUniqueId(), next);
        return next;
    }

    public TrafficMode mode(Player player) {
        return modes.getOrDefault(player.getUniqueId(), TrafficMode.ONEWAY);
    }

    public void clear(Player player) {
        selected.remove(player.getUniqueId());
        modes.remove(player.getUniqueId());
    }

    private double selectionDistance() {
        // Read on every call, so a changed config value applies to the next selection; 6.0 is used
        // when the key is absent.
        return plugin.getConfig().getDouble("editor.selection-distance", 6.0);
    }

    public enum TrafficMode {
        ONEWAY,
        REVERSE,
        BLOCKED,
        AVOID,
        ROUNDABOUT,
        BOTH;

        TrafficMode next() {
            TrafficMode[] values = values();
            // Wraps in declaration order: ROUNDABOUT (ordinal 4) becomes BOTH (5), and BOTH gives
            // (5 + 1) % 6 = 0, which is ONEWAY.
            return values[(ordinal() + 1) % values.length];
        }
    }

    public record AppliedRule(String from, String to, TrafficMode mode) {
    }
}
