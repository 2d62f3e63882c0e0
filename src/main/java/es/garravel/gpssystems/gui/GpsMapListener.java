/*
 * Reacts to player events on GPS map items, routing each through the plugin's gui component, which
 * holds the per-player map state this listener only queries and changes. On join it resets the
 * player's maps one second later and may hand out a first map. Main-hand swap recentres the map or
 * the active selection. While a selection is active, look movement steers it and the view stays
 * locked. Right and left clicks walk a fixed priority ladder of checks (boot, menu, destination
 * picker, sneak zoom, selection), so each click triggers only the first state that matches.
 */
package es.garravel.gpssystems.gui;

import es.garravel.gpssystems.GPSSystemsPlugin;
import es.garravel.gpssystems.destination.Destination;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;

public class GpsMapListener implements Listener {
    private final GPSSystemsPlugin plugin;

    public GpsMapListener(GPSSystemsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Read when the event fires, so the delayed task uses the join-time answer rather than one
        // taken a second later.
        boolean firstJoin = !event.getPlayer().hasPlayedBefore();
        // Delay of 20 ticks, one second at the normal server rate of 20 ticks per second.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            plugin.gui().resetGpsMaps(event.getPlayer());
            // The config key defaults to true when missing, and a player who already holds a GPS
            // map is not given a second one.
            if (firstJoin && plugin.getConfig().getBoolean("settings.give-gps-map-on-first-join", true)
                    && !plugin.gui().hasGpsMap(event.getPlayer())) {
                plugin.gui().giveGpsMap(event.getPlayer());
            }
        }, 20L);
    }

    @EventHandler
    public void onSwapHand(PlayerSwapHandItemsEvent event) {
        // Only the main-hand item is tested, so swapping while the map is in the off hand is left
        // alone.
        ItemStack item = event.getPlayer().getInventory().getItemInMainHand();
        if (!plugin.gui().isGpsMap(item)) return;
        // Cancelling keeps the map in the main hand instead of moving it to the off hand.
        event.setCancelled(true);
        if (plugin.gui().isGpsMapSelecting(event.getPlayer())) {
            plugin.gui().recenterGpsMapSelection(event.getPlayer());
            return;
        }
        plugin.gui().recenterGpsMap(item, event.getPlayer());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // Movement is ignored unless a map selection is in progress.
        if (!plugin.gui().isGpsMapSelecting(event.getPlayer())) return;
        if (event.getTo() == null) return;
        ItemStack item = event.getPlayer().getInventory().getItemInMainHand();
        // Switching away from the map while selecting ends the selection.
        if (!plugin.gui().isGpsMap(item)) {
            plugin.gui().cancelGpsMapSelection(event.getPlayer());
            return;
        }
        // Yaw wraps at 360, so a turn from 350 to 10 gives a raw -340, which normalizeYaw folds to
        // +20. Pitch is not wrapped because it never crosses a boundary.
        double yawDelta = normalizeYaw(event.getTo().getYaw() - event.getFrom().getYaw());
        double pitchDelta = event.getTo().getPitch() - event.getFrom().getPitch();
        plugin.gui().updateGpsMapSelectionView(event.getPlayer(), yawDelta, pitchDelta);
        // The look change is fed to the selection first, then the player's destination is replaced
        // with a view built from the previous location, so turning moves the cursor rather than
        // the player.
        event.setTo(plugin.gui().gpsMapSelectionLockedView(event.getPlayer(), event.getFrom()));
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        ItemStack item = event.getItem();
        // Called before the GPS map check, so it runs for every interaction, including a null item
        // when the hand is empty.
        plugin.gui().ensureGpsMapRenderer(item, event.getPlayer().getWorld());
        if (!plugin.gui().isGpsMap(item)) return;
        // Cancelled before any branch so vanilla use of the map never happens, even when a branch
        // below returns early.
        event.setCancelled(true);
        // A GPS map without map meta or without a map view is dropped here, still cancelled.
        if (!(item.getItemMeta() instanceof MapMeta meta) || meta.getMapView() == null) return;

        if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // The first right click on an unbooted map only boots it; nothing else in the ladder
            // runs.
            if (!plugin.gui().isGpsMapBooted(event.getPlayer(), item)) {
                plugin.gui().bootGpsMap(event.getPlayer(), item);
                return;
            }
            if (plugin.gui().isGpsMapMenuOpen(event.getPlayer())) {
                // Sneaking reverses the cycle direction: -1 steps back, 1 steps forward.
                plugin.gui().cycleGpsMapMenu(event.getPlayer(), event.getPlayer().isSneaking() ? -1 : 1);
                return;
            }
            if (plugin.gui().isGpsMapDestinationPickerOpen(event.getPlayer())) {
                plugin.gui().cycleGpsMapDestination(event.getPlayer(), event.getPlayer().isSneaking() ? -1 : 1);
                return;
            }
            if (event.getPlayer().isSneaking()) {
                // The zoom value is multiplied by 0.75, so 100 becomes 75; a smaller value is
                // reported as zooming in. Because this is checked before the selection branch, a
                // sneaking right click during a selection zooms instead of confirming.
                plugin.gui().setGpsMapZoom(event.getPlayer(), item, plugin.gui().gpsMapZoom(item) * 0.75D);
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "gps-map-zoom-in"));
                return;
            }
            if (plugin.gui().isGpsMapSelecting(event.getPlayer())) {
                // In saving mode the selection is stored as a destination; a null result sends no
                // message.
                if (plugin.gui().isGpsMapSelectionSaving(event.getPlayer())) {
                    Destination destination = plugin.gui().saveGpsMapSelectionDestination(event.getPlayer());
                    if (destination != null) {
                        event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "gps-map-private-saved", Map.of("destination", destination.displayName())));
                    }
                    return;
                }
                // The target is read before the selection is cancelled; the selection ends either
                // way, and navigation starts only when a target exists.
                Location target = plugin.gui().gpsMapSelectionTarget(event.getPlayer());
                plugin.gui().cancelGpsMapSelection(event.getPlayer());
                if (target != null) {
                    plugin.navigation().startTemporary(event.getPlayer(), target, plugin.languages().gui(event.getPlayer(), "gps-map-marker-name"));
                }
                return;
            }
            // With no other state active, a plain right click starts a new selection.
            plugin.gui().beginGpsMapSelection(event.getPlayer(), item);
            event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "gps-map-selection-started"));
            return;
        }

        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            // Left clicks do nothing on an unbooted map, though the event is still cancelled.
            if (!plugin.gui().isGpsMapBooted(event.getPlayer(), item)) return;
            if (plugin.gui().isGpsMapMenuOpen(event.getPlayer())) {
                if (event.getPlayer().isSneaking()) {
                    plugin.gui().closeGpsMapMenu(event.getPlayer());
                    return;
                }
                plugin.gui().selectGpsMapMenu(event.getPlayer(), item);
                return;
            }
            if (plugin.gui().isGpsMapDestinationPickerOpen(event.getPlayer())) {
                if (event.getPlayer().isSneaking()) {
                    plugin.gui().promptSelectedGpsMapDestinationRename(event.getPlayer());
                    return;
                }
                plugin.gui().startGpsMapSelectedDestination(event.getPlayer());
                return;
            }
            if (plugin.gui().isGpsMapSelecting(event.getPlayer())) {
                plugin.gui().cancelGpsMapSelection(event.getPlayer());
                return;
            }
            if (event.getPlayer().isSneaking()) {
                // Multiplied by 1.35, so 100 becomes 135. Zooming in and then out gives 0.75 ×
                // 1.35 = 1.0125, not exactly the starting value.
                plugin.gui().setGpsMapZoom(event.getPlayer(), item, plugin.gui().gpsMapZoom(item) * 1.35D);
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "gps-map-zoom-out"));
                return;
            }
            // A plain left click with nothing open opens the map menu.
            plugin.gui().openGpsMapMenu(event.getPlayer());
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so the remainder lies in (-360, 360) and is then
     * folded into [-180, 180]: 190 becomes -170 and -200 becomes 160.
     */
    private double normalizeYaw(double yaw) {
        double normalized = yaw % 360.0D;
        if (normalized > 180.0D) normalized -= 360.0D;
        if (normalized < -180.0D) normalized += 360.0D;
        return normalized;
    }
}
