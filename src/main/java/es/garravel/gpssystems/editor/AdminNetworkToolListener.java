/*
 * Sends a player's clicks with the editor tool items to the tool manager and the route network,
 * and reports each outcome as a localized message. The undo tool reverts the last route change.
 * The unlink tool deletes, in order of preference, a destination link, a network edge, then a
 * network point. The destination link tool picks a destination on right click. On left click it
 * links that destination to the edge or point the player aims at, or adds a chain node on the
 * clicked block.
 */
package es.garravel.gpssystems.editor;

import es.garravel.gpssystems.GPSSystemsPlugin;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class AdminNetworkToolListener implements Listener {

    private final GPSSystemsPlugin plugin;

    public AdminNetworkToolListener(GPSSystemsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!plugin.adminTools().isTool(event.getItem())) return;
        // The event is cancelled before the permission check, so the tool items never do their
        // vanilla use (shears, lead, clock) for anyone, including players who are denied.
        event.setCancelled(true);
        if (!event.getPlayer().hasPermission("gpssystems.admin")) {
            event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "no-permission"));
            return;
        }
        // Physical actions such as stepping on a pressure plate get this far and end here, already
        // cancelled.
        if (!isClick(event.getAction())) return;

        if (plugin.adminTools().isUndoTool(event.getItem())) {
            boolean undone = plugin.routes().undo();
            event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), undone ? "undo-done" : "undo-empty"));
            return;
        }

        if (plugin.adminTools().isUnlinkTool(event.getItem())) {
            // A destination link under the crosshair takes priority over network edges and points.
            if (plugin.adminTools().deleteTargetDestinationLink(event.getPlayer())) {
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "destination-link-tool-deleted"));
                return;
            }
            // The target is resolved before deletion so its ids are still there for the message;
            // deleteTargetLink aims again on its own.
            AdminNetworkToolManager.LinkTarget target = plugin.adminTools().targetLink(event.getPlayer());
            boolean deleted = plugin.adminTools().deleteTargetLink(event.getPlayer());
            if (deleted && target != null) {
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "unlink-tool-deleted", Map.of(
                        "from", target.fromId(),
                        "to", target.toId()
                )));
                return;
            }
            AdminNetworkToolManager.PointTarget point = plugin.adminTools().targetPoint(event.getPlayer());
            // Points are the last fallback; the null check keeps the message from needing an id
            // when aiming found nothing.
            if (point != null && plugin.adminTools().deleteTargetPoint(event.getPlayer())) {
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "network-point-deleted", Map.of("id", point.id())));
            } else {
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "unlink-tool-no-target"));
            }
            return;
        }

        if (plugin.adminTools().isDestinationLinkTool(event.getItem())) {
            // Right click only chooses the destination; the manager keeps that choice until a link
            // to the network completes.
            if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                AdminNetworkToolManager.DestinationTarget target = plugin.adminTools().selectTargetDestination(event.getPlayer());
                if (target != null) {
                    event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "destination-link-tool-selected", Map.of(
                            "destination", target.displayName()
                    )));
                } else {
                    event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "destination-link-tool-no-destination-target"));
                }
                return;
            }

            String destination = plugin.adminTools().selectedDestinationLink(event.getPlayer());
            if (destination == null) {
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "destination-link-tool-no-destination"));
                return;
            }

            Location fallbackNode = null;
            // Only a left click on a block offers a fallback node, centred on the block's top
            // face: a block at (10, 64, -3) gives (10.5, 65.0, -2.5). A left click in air passes
            // null, so with nothing aimed at the result is NONE.
            if (event.getAction() == Action.LEFT_CLICK_BLOCK && event.getClickedBlock() != null) {
                fallbackNode = event.getClickedBlock().getLocation().add(0.5, 1.0, 0.5);
            }
            AdminNetworkToolManager.DestinationLinkResult result = plugin.adminTools()
                    .linkSelectedDestinationToTarget(event.getPlayer(), fallbackNode);
            if (result == AdminNetworkToolManager.DestinationLinkResult.NODE_ADDED) {
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "destination-link-tool-node-added", Map.of(
                        "destination", destination
                )));
            } else if (result == AdminNetworkToolManager.DestinationLinkResult.LINKED_TO_NETWORK) {
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "destination-link-tool-linked", Map.of(
                        "destination", destination
                )));
            } else {
                // NONE covers both a missing target and a destination that can no longer be
                // resolved for this player.
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "destination-link-tool-no-target"));
            }
        }
    }

    /**
     * PHYSICAL is the only action left out, so pressure-plate style interactions never trigger a
     * tool.
     */
    private boolean isClick(Action action) {
        return action == Action.RIGHT_CLICK_AIR
                || action == Action.RIGHT_CLICK_BLOCK
                || action == Action.LEFT_CLICK_AIR
                || action == Action.LEFT_CLICK_BLOCK;
    }
}
