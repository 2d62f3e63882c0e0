/*
 * Draws a particle overlay of the route network for admins who hold one of the plugin's GPS tools.
 * reload cancels any earlier repeating task and starts a new one that runs tick. tick keeps only
 * online players with the admin permission and a tool in either hand. For each of them,
 * showOverlay draws destinations, route points, connections between points and destination links
 * within a configured radius, then sends an action-bar legend. Every drawing goes through
 * player.spawnParticle, so only that player sees it, and isVisible filters each element by world
 * and distance.
 */
package es.garravel.gpssystems.editor;

import es.garravel.gpssystems.GPSSystemsPlugin;
import es.garravel.gpssystems.destination.Destination;
import es.garravel.gpssystems.navigation.RouteNetworkManager;
import es.garravel.gpssystems.navigation.RoutePoint;
import es.garravel.gpssystems.util.Text;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class GpsToolOverlayManager {

    private final GPSSystemsPlugin plugin;
    /**
     * Handle of the repeating overlay task; it stays null until the first reload, and shutdown
     * cancels it without clearing it.
     */
    private BukkitTask task;

    public GpsToolOverlayManager(GPSSystemsPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // The old timer is cancelled first so that calling reload more than once never leaves two
        // overlay timers running.
        if (task != null) {
            task.cancel();
        }
        // The interval in ticks has a floor of 5: a configured 2 becomes 5, and an unset value
        // gives 10.
        long interval = Math.max(5L, plugin.getConfig().getLong("editor.tool-overlay-interval-ticks", 10L));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, interval, interval);
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
        }
    }

    private void tick() {
        // The flag is read on every run, so turning the overlay off takes effect at the next tick
        // without a reload; only the interval needs a reload to change.
        if (!plugin.getConfig().getBoolean("editor.show-tool-overlay", true)) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            // A player needs both the admin permission and a GPS tool in the main or off hand.
            if (!player.hasPermission("gpssystems.admin") || !isHoldingGpsTool(player)) {
                continue;
            }

            showOverlay(player);
        }
    }

    private boolean isHoldingGpsTool(Player player) {
        return isGpsTool(player.getInventory().getItemInMainHand())
                || isGpsTool(player.getInventory().getItemInOffHand());
    }

    private boolean isGpsTool(ItemStack item) {
        // The item counts if any of the five tool managers claims it, so every editor tool brings
        // up the same overlay.
        return plugin.destinationSetup().isTool(item)
                || plugin.builder().isTool(item)
                || plugin.editor().isTool(item)
                || plugin.traffic().isTool(item)
                || plugin.adminTools().isTool(item);
    }

    private void showOverlay(Player player) {
        // The radius is read once per player per tick and shared by all four layers; the default
        // is 80 blocks.
        double radius = plugin.getConfig().getDouble("editor.tool-overlay-radius", 80.0D);
        showDestinations(player, radius);
        showIntersections(player, radius);
        showConnections(player, radius);
        showDestinationLinks(player, radius);
        // The legend is sent after drawing and again on each tick, so it stays on the action bar
        // while the tool is held.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(Text.color(
                plugin.languages().gui(player, "tool-overlay-legend")
        )));
    }

    private void showDestinations(Player player, double radius) {
        // Only destinations returned by allFor for this player are considered; isVisible then
        // keeps those in range.
        for (Destination destination : plugin.destinations().allFor(player)) {
            Location location = destination.location();
            if (isVisible(player, location, radius)) {
                drawDestinationMarker(player, location);
            }
        }
    }

    private void drawDestinationMarker(Player player, Location location) {
        // Every part of the marker is measured from a base 0.35 above the destination.
        Location base = location.clone().add(0, 0.35, 0);
        Particle.DustOptions green = new Particle.DustOptions(Color.fromRGB(30, 255, 120), 2.0F);
        Particle.DustOptions gold = new Particle.DustOptions(Color.fromRGB(255, 210, 45), 1.8F);
        Particle.DustOptions white = new Particle.DustOptions(Color.WHITE, 1.4F);

        // Builds a column at 15 heights from 0 to 3.08, because the next step, 3.30, passes 3.2.
        // Each height gets two green dust particles.
        for (double y = 0; y <= 3.2D; y += 0.22D) {
            player.spawnParticle(Particle.REDSTONE, base.clone().add(0, y, 0), 2, 0.025D, 0.025D, 0.025D, 0.0D, green);
        }

        // Three rings narrow going up: green with radius 0.85 at 0.25, gold with radius 0.65 at
        // 1.55, and white with radius 0.42 at 2.8 above the base.
        drawDestinationRing(player, base.clone().add(0, 0.25D, 0), 0.85D, green, 20);
        drawDestinationRing(player, base.clone().add(0, 1.55D, 0), 0.65D, gold, 18);
        drawDestinationRing(player, base.clone().add(0, 2.8D, 0), 0.42D, white, 14);

        // Villager particles sit just above the top of the column, and composter particles spread
        // around its middle.
        player.spawnParticle(Particle.VILLAGER_HAPPY, base.clone().add(0, 3.25D, 0), 8, 0.28D, 0.18D, 0.28D, 0.01D);
        player.spawnParticle(Particle.COMPOSTER, base.clone().add(0, 1.45D, 0), 12, 0.45D, 0.75D, 0.45D, 0.01D);
    }

    private void drawDestinationRing(Player player, Location center, double radius, Particle.DustOptions dust, int points) {
        for (int i = 0; i < points; i++) {
            // The points are spaced evenly around a full turn; with 20 points, each step is 2π/20,
            // which is 18 degrees. The y offset is 0, so the ring is flat.
            double angle = Math.PI * 2.0D * i / points;
            Location point = center.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            player.spawnParticle(Particle.REDSTONE, point, 2, 0.015D, 0.015D, 0.015D, 0.0D, dust);
        }
    }

    private void showIntersections(Player player, double radius) {
        // Points whose id starts with "dest_" get the purple destination marker, and all other
        // points get the cyan intersection marker.
        for (RoutePoint point : plugin.routes().points()) {
            Location location = point.location();
            if (!isVisible(player, location, radius)) {
                continue;
            }

            if (isDestinationRoutePoint(point)) {
                drawDestinationRoutePointMarker(player, location);
            } else {
                drawIntersectionMarker(player, location);
            }
        }
    }

    private void drawIntersectionMarker(Player player, Location location) {
        Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(60, 220, 255), 1.25F);
        Location base = location.clone().add(0, 0.35, 0);

        // The column has 5 heights: 0, 0.35, 0.7, 1.05 and 1.4.
        for (double y = 0; y <= 1.65D; y += 0.35D) {
            player.spawnParticle(Particle.REDSTONE, base.clone().add(0, y, 0), 2, 0.03D, 0.03D, 0.03D, 0.0D, dust);
        }

        // A ten-point ring with radius 0.42 sits 1.0 above the base, with one particle at each
        // point.
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI * 2.0D * i / 10.0D;
            Location ring = base.clone().add(Math.cos(angle) * 0.42D, 1.0D, Math.sin(angle) * 0.42D);
            player.spawnParticle(Particle.REDSTONE, ring, 1, 0.0D, 0.0D, 0.0D, 0.0D, dust);
        }
    }

    private void drawDestinationRoutePointMarker(Player player, Location location) {
        Particle.DustOptions purple = new Particle.DustOptions(Color.fromRGB(180, 70, 255), 1.7F);
        Particle.DustOptions magenta = new Particle.DustOptions(Color.fromRGB(255, 75, 235), 1.25F);
        Location base = location.clone().add(0, 0.35, 0);

        // The column has 7 heights, from 0 to 1.68, with three purple particles at each.
        for (double y = 0; y <= 1.9D; y += 0.28D) {
            player.spawnParticle(Particle.REDSTONE, base.clone().add(0, y, 0), 3, 0.035D, 0.035D, 0.035D, 0.0D, purple);
        }

        // A fourteen-point magenta ring with radius 0.52 sits 1.05 above the base.
        for (int i = 0; i < 14; i++) {
            double angle = Math.PI * 2.0D * i / 14.0D;
            Location ring = base.clone().add(Math.cos(angle) * 0.52D, 1.05D, Math.sin(angle) * 0.52D);
            player.spawnParticle(Particle.REDSTONE, ring, 2, 0.0D, 0.0D, 0.0D, 0.0D, magenta);
        }
    }

    private void showConnections(Player player, double radius) {
        for (RoutePoint point : plugin.routes().points()) {
            Location from = point.location();
            // Only edges whose source point is in range are drawn.
            if (!isVisible(player, from, radius)) {
                continue;
            }

            for (String connectionId : point.connections()) {
                // Draw each connection only once, from the point with the smaller id
                if (point.id().compareTo(connectionId) > 0) {
                    continue;
                }

                // An unknown id gives a null target, which isVisible rejects, so connected is
                // never null after that check.
                RoutePoint connected = plugin.routes().getPoint(connectionId);
                Location to = connected == null ? null : connected.location();
                if (!isVisible(player, to, radius)) {
                    continue;
                }

                // An edge between two destination route points is drawn as a gold destination link
                // with no arrows. Every other edge gets a dotted line with direction marks.
                if (isDestinationRoutePoint(point) && isDestinationRoutePoint(connected)) {
                    // Both ends are raised one block so the line floats above the ground.
                    drawDestinationLink(player, from.clone().add(0, 1.0D, 0), to.clone().add(0, 1.0D, 0));
                } else {
                    // The ids are passed in the same order as from and to, because
                    // drawDirectionMarks reads FORWARD as pointing from the first point toward the
                    // second.
                    RouteNetworkManager.EdgeDirection direction = plugin.routes().edgeDirection(point.id(), connected.id());
                    drawLine(player, from.clone().add(0, 1.0D, 0), to.clone().add(0, 1.0D, 0), direction);
                }
            }
        }
    }

    private void showDestinationLinks(Player player, double radius) {
        for (RouteNetworkManager.DestinationLinkInfo link : plugin.routes().destinationLinks()) {
            // A link whose destination id no longer resolves is skipped.
            Destination destination = plugin.destinations().get(link.destinationId());
            if (destination == null) {
                continue;
            }

            Location destinationLocation = destination.location();
            Location anchor = link.location();
            // A link is shown when either end is in range, so it stays visible while the player
            // stands near only one end.
            if (!isVisible(player, destinationLocation, radius) && !isVisible(player, anchor, radius)) {
                continue;
            }
            // One end may have passed the range check while the other is null or in another world,
            // so both are checked here before cloning.
            if (destinationLocation == null || anchor == null || !destinationLocation.getWorld().equals(anchor.getWorld())) {
                continue;
            }

            // The link line is drawn at 1.05 and the anchor marker at 1.0 above the anchor.
            drawDestinationLink(player, anchor.clone().add(0, 1.05D, 0), destinationLocation.clone().add(0, 1.05D, 0));
            drawDestinationAnchor(player, anchor.clone().add(0, 1.0D, 0));
        }
    }

    private void drawDestinationLink(Player player, Location from, Location to) {
        // Nothing is drawn unless both ends are in the viewer's world.
        if (!from.getWorld().equals(player.getWorld()) || !to.getWorld().equals(player.getWorld())) {
            return;
        }

        Vector vector = to.toVector().subtract(from.toVector());
        double length = vector.length();
        // Under half a block nothing is drawn, which also means a zero-length vector is never
        // normalized.
        if (length < 0.5D) {
            return;
        }

        Vector direction = vector.clone().normalize();
        Particle.DustOptions gold = new Particle.DustOptions(Color.fromRGB(255, 190, 40), 1.45F);
        // Dot spacing has a floor of 0.55 and a default of 1.0. With length 3 and step 1, dots
        // fall at 0, 1, 2 and 3, so both ends are included.
        double step = Math.max(0.55D, plugin.getConfig().getDouble("editor.destination-link-step-blocks", 1.0D));

        for (double distance = 0; distance <= length; distance += step) {
            Location point = from.clone().add(direction.clone().multiply(distance));
            player.spawnParticle(Particle.REDSTONE, point, 1, 0.0D, 0.0D, 0.0D, 0.0D, gold);
        }
    }

    private void drawDestinationAnchor(Player player, Location location) {
        Particle.DustOptions orange = new Particle.DustOptions(Color.ORANGE, 2.2F);
        Particle.DustOptions red = new Particle.DustOptions(Color.fromRGB(255, 80, 25), 1.6F);

        // Ten heights run from 0.25 below the anchor up to 1.73, since the next step, 1.95, passes
        // 1.8.
        for (double y = -0.25D; y <= 1.8D; y += 0.22D) {
            player.spawnParticle(Particle.REDSTONE, location.clone().add(0, y, 0), 3, 0.035D, 0.035D, 0.035D, 0.0D, orange);
        }

        drawDestinationRing(player, location.clone().add(0, 0.55D, 0), 0.72D, orange, 18);
        drawDestinationRing(player, location.clone().add(0, 1.35D, 0), 0.48D, red, 14);
        // Flame particles top the column, just above its last dust particle.
        player.spawnParticle(Particle.FLAME, location.clone().add(0, 1.95D, 0), 4, 0.2D, 0.15D, 0.2D, 0.01D);
    }

    private void drawLine(Player player, Location from, Location to, RouteNetworkManager.EdgeDirection edgeDirection) {
        Vector vector = to.toVector().subtract(from.toVector());
        double length = vector.length();
        if (length < 0.5D) {
            return;
        }

        Vector direction = vector.clone().normalize();
        // Spacing has a floor of 0.75 and a default of 2.0. Distances start one step in and stay
        // below the length, so the end markers get no rod: length 7 with step 2 gives rods at 2, 4
        // and 6.
        double step = Math.max(0.75D, plugin.getConfig().getDouble("editor.tool-overlay-connection-step-blocks", 2.0D));
        for (double distance = step; distance < length; distance += step) {
            player.spawnParticle(Particle.END_ROD, from.clone().add(direction.clone().multiply(distance)), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        // The arrows reuse the normalized direction and length already computed for the line.
        drawDirectionMarks(player, from, to, direction, length, edgeDirection);
    }

    private void drawDirectionMarks(Player player,
                                    Location from,
                                    Location to,
                                    Vector direction,
                                    double length,
                                    RouteNetworkManager.EdgeDirection edgeDirection) {
        // For BOTH, one lime arrow sits 35% from the start pointing forward and another sits 35%
        // from the end pointing back, so they face opposite ways at 35% and 65% along the edge.
        if (edgeDirection == RouteNetworkManager.EdgeDirection.BOTH) {
            drawMark(player, from, direction, length * 0.35D, Color.LIME);
            drawMark(player, to, direction.clone().multiply(-1.0D), length * 0.35D, Color.LIME);
            return;
        }

        if (edgeDirection == RouteNetworkManager.EdgeDirection.BLOCKED) {
            // A BLOCKED edge gets a single red mark at the midpoint.
            drawMark(player, from, direction, length * 0.5D, Color.RED);
            return;
        }

        // Any other value is drawn as one-way: FORWARD arrows start at from and point toward to,
        // and any other value reverses the direction and measures from to.
        Vector allowed = edgeDirection == RouteNetworkManager.EdgeDirection.FORWARD
                ? direction
                : direction.clone().multiply(-1.0D);
        Location origin = edgeDirection == RouteNetworkManager.EdgeDirection.FORWARD ? from : to;
        // Three orange arrows sit at 45%, 60% and 75% from the origin; on a 10-block FORWARD edge
        // they are 4.5, 6 and 7.5 blocks from the start.
        drawMark(player, origin, allowed, length * 0.45D, Color.ORANGE);
        drawMark(player, origin, allowed, length * 0.60D, Color.ORANGE);
        drawMark(player, origin, allowed, length * 0.75D, Color.ORANGE);
    }

    private void drawMark(Player player, Location origin, Vector direction, double distance, Color color) {
        // This is a horizontal vector at right angles to the direction, 0.45 long; a direction of
        // (1,0,0) gives (0,0,0.45).
        Vector sideways = new Vector(-direction.getZ(), 0.0D, direction.getX()).normalize().multiply(0.45D);
        // The tip sits at the given distance, and the body and tail trail 0.35 and 0.70 behind it,
        // forming a shaft that points along the direction.
        Location tip = origin.clone().add(direction.clone().multiply(distance));
        Location body = tip.clone().subtract(direction.clone().multiply(0.35D));
        Location tail = tip.clone().subtract(direction.clone().multiply(0.70D));

        Particle.DustOptions dust = new Particle.DustOptions(color, 1.8F);
        player.spawnParticle(Particle.REDSTONE, tip, 3, 0.03D, 0.03D, 0.03D, 0.0D, dust);
        player.spawnParticle(Particle.REDSTONE, body, 2, 0.03D, 0.03D, 0.03D, 0.0D, dust);
        player.spawnParticle(Particle.REDSTONE, tail, 1, 0.02D, 0.02D, 0.02D, 0.0D, dust);
        // Two barbs sit 0.60 behind the tip, 0.45 to either side, completing the arrowhead.
        player.spawnParticle(Particle.REDSTONE, body.clone().subtract(direction.clone().multiply(0.25D)).add(sideways), 2, 0.02D, 0.02D, 0.02D, 0.0D, dust);
        player.spawnParticle(Particle.REDSTONE, body.clone().subtract(direction.clone().multiply(0.25D)).subtract(sideways), 2, 0.02D, 0.02D, 0.02D, 0.0D, dust);
    }

    private boolean isVisible(Player player, Location location, double radius) {
        // A null location or a null world counts as not visible. The worlds are compared before
        // the distance because Location.distance throws when the worlds differ.
        return location != null
                && location.getWorld() != null
                && location.getWorld().equals(player.getWorld())
                && location.distance(player.getLocation()) <= radius;
    }

    private boolean isDestinationRoutePoint(RoutePoint point) {
        // A null point is never a destination route point.
        return point != null && point.id().startsWith("dest_");
    }
}
