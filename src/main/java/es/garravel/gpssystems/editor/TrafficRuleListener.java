/*
 * Maps clicks with the traffic tool onto plugin.traffic() actions for admins. Sneaking with a
 * right click clears, and sneaking with a left click cycles the mode. A plain right click selects
 * the nearest route point, and a plain left click applies the current rule to the nearest one.
 * Each result is reported through a language message with its placeholders filled from the
 * returned values.
 */
package es.garravel.gpssystems.editor;

import es.garravel.gpssystems.GPSSystemsPlugin;
import es.garravel.gpssystems.navigation.RoutePoint;

import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class TrafficRuleListener implements Listener {

    private final GPSSystemsPlugin plugin;

    public TrafficRuleListener(GPSSystemsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!plugin.traffic().isTool(event.getItem())) {
            return;
        }

        // The event is cancelled before the permission check, so the tool never does its normal
        // item use, even for players without permission.
        event.setCancelled(true);
        if (!event.getPlayer().hasPermission("gpssystems.admin")) {
            event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "no-permission"));
            return;
        }

        // The sneak checks come first; otherwise a sneaking right click would fall through to
        // selecting a point.
        if (event.getPlayer().isSneaking() && isRightClick(event.getAction())) {
            plugin.traffic().clear(event.getPlayer());
            event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "traffic-tool-finished"));
            return;
        }

        if (event.getPlayer().isSneaking() && isLeftClick(event.getAction())) {
            // cycleMode returns the new mode, and its enum name fills the mode placeholder.
            TrafficRuleManager.TrafficMode mode = plugin.traffic().cycleMode(event.getPlayer());
            event.getPlayer().sendMessage(plugin.languages().message(
                    event.getPlayer(),
                    "traffic-mode-changed",
                    Map.of("mode", mode.name())
            ));
            return;
        }

        if (isRightClick(event.getAction())) {
            RoutePoint selected = plugin.traffic().selectNearest(event.getPlayer());
            // When selectNearest returns null, no message is sent.
            if (selected != null) {
                event.getPlayer().sendMessage(plugin.languages().message(
                        event.getPlayer(),
                        "traffic-point-selected",
                        Map.of("id", selected.id())
                ));
            }
            return;
        }

        // Actions that are neither right nor left clicks reach no branch but stay cancelled.
        if (isLeftClick(event.getAction())) {
            TrafficRuleManager.AppliedRule rule = plugin.traffic().applyToNearest(event.getPlayer());
            // A null rule sends nothing; otherwise the rule's from, to and mode fill the message.
            if (rule != null) {
                event.getPlayer().sendMessage(plugin.languages().message(
                        event.getPlayer(),
                        "traffic-rule-applied",
                        Map.of("from", rule.from(), "to", rule.to(), "mode", rule.mode().name())
                ));
            }
        }
    }

    private boolean isRightClick(Action action) {
        // Clicks in the air and on a block are treated the same.
        return action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
    }

    private boolean isLeftClick(Action action) {
        return action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
    }
}
