/*
 * Handles clicks with the route builder tool through plugin.builder(). An admin who sneaks while
 * clicking ends the building session. Right-clicking a block without sneaking adds a route point
 * on top of that block.
 */
package es.garravel.gpssystems.editor;

import es.garravel.gpssystems.GPSSystemsPlugin;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class RouteBuilderListener implements Listener {

    private final GPSSystemsPlugin plugin;

    public RouteBuilderListener(GPSSystemsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!plugin.builder().isTool(event.getItem())) {
            return;
        }

        // The event is cancelled before the permission check, so the tool's normal item use never
        // happens, even for players without permission.
        event.setCancelled(true);
        if (!event.getPlayer().hasPermission("gpssystems.admin")) {
            event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "no-permission"));
            return;
        }

        // Sneaking ends the session on any click with the tool, including clicks in the air and
        // left clicks.
        if (event.getPlayer().isSneaking()) {
            plugin.builder().stop(event.getPlayer());
            event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "builder-finished"));
            return;
        }

        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }

        // Points go at the centre of the block's top face: a block at (10, 64, -3) gives (10.5,
        // 65, -2.5).
        Location location = event.getClickedBlock().getLocation().add(0.5D, 1.0D, 0.5D);
        String id = plugin.builder().addPoint(event.getPlayer(), location);
        event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "builder-point-added", Map.of("id", id)));
    }
}
