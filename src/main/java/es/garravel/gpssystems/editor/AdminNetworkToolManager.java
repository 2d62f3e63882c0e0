/*
 * Builds the editor tool items and recognises them by a byte marker in their persistent data. It
 * finds what a player aims at by measuring how far candidate points and segments lie from the ray
 * out of the player's eyes. Each target method scans destinations or the route network and keeps
 * the closest candidate inside a configured radius; the delete and link methods then act on that
 * result through the route network manager. Per-player sessions remember the chosen destination
 * and the last chain node added. reload must run to start the repeating overlay task that draws
 * targets as particles, and shutdown stops it.
 */
package es.garravel.gpssystems.editor;

import es.garravel.gpssystems.destination.Destination;
import es.garravel.gpssystems.destination.DestinationManager;
import es.garravel.gpssystems.lang.LanguageManager;
import es.garravel.gpssystems.navigation.RouteNetworkManager;
import es.garravel.gpssystems.navigation.RoutePoint;
import es.garravel.gpssystems.util.Text;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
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
import org.bukkit.util.Vector;

public class AdminNetworkToolManager {

    private final JavaPlugin plugin;
    private final DestinationManager destinations;
    private final RouteNetworkManager routes;
    private final LanguageManager languages;
    private final NamespacedKey undoKey;
    private final NamespacedKey unlinkKey;
    private final NamespacedKey destinationLinkKey;
    /**
     * Keyed by player UUID. An entry lasts from selection until a link to the network completes or
     * clearDestinationLink runs, and a new selection replaces it.
     */
    private final Map<UUID, DestinationLinkSession> pendingDestinationLinks = new HashMap<>();
    /**
     * Stays null until reload first runs.
     */
    private BukkitTask task;

    public AdminNetworkToolManager(JavaPlugin plugin, DestinationManager destinations, RouteNetworkManager routes, LanguageManager languages) {
        this.plugin = plugin;
        this.destinations = destinations;
        this.routes = routes;
        this.languages = languages;
        this.undoKey = new NamespacedKey(plugin, "gps_undo_tool");
        this.unlinkKey = new NamespacedKey(plugin, "gps_unlink_tool");
        this.destinationLinkKey = new NamespacedKey(plugin, "gps_destination_link_tool");
    }

    public void reload() {
        // Cancelling the old timer keeps repeated reloads from stacking overlay tasks.
        if (task != null) task.cancel();
        // The interval is at least 5 ticks and defaults to 10; a configured 2 becomes 5.
        long interval = Math.max(5L, plugin.getConfig().getLong("editor.tool-overlay-interval-ticks", 10L));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::visualizeTargets, interval, interval);
    }

    public void shutdown() {
        if (task != null) task.cancel();
    }

    /**
     * Each give builds a fresh item carrying its own marker key, which keeps the three tools
     * distinct from one another.
     */
    public void giveUndoTool(Player player) {
        player.getInventory().addItem(tool(Material.CLOCK, "undo-tool-name", "undo-tool-lore", undoKey));
    }

    public void giveUnlinkTool(Player player) {
        player.getInventory().addItem(tool(Material.SHEARS, "unlink-tool-name", "unlink-tool-lore", unlinkKey));
    }

    public void giveDestinationLinkTool(Player player) {
        player.getInventory().addItem(tool(Material.LEAD, "destination-link-tool-name", "destination-link-tool-lore", destinationLinkKey));
    }

    public boolean isUndoTool(ItemStack item) {
        return hasMarker(item, undoKey);
    }

    public boolean isUnlinkTool(ItemStack item) {
        return hasMarker(item, unlinkKey);
    }

    public boolean isDestinationLinkTool(ItemStack item) {
        return hasMarker(item, destinationLinkKey);
    }

    public boolean isTool(ItemStack item) {
        return isUndoTool(item) || isUnlinkTool(item) || isDestinationLinkTool(item);
    }

    public void selectDestinationLink(Player player, String destinationId) {
        // Selecting resets lastNodeId, so a chain begun for an earlier destination is not
        // continued.
        pendingDestinationLinks.put(player.getUniqueId(), new DestinationLinkSession(destinationId, null));
    }

    public String selectedDestinationLink(Player player) {
        DestinationLinkSession session = pendingDestinationLinks.get(player.getUniqueId());
        return session == null ? null : session.destinationId();
    }

    public void clearDestinationLink(Player player) {
        pendingDestinationLinks.remove(player.getUniqueId());
    }

    public DestinationLinkResult linkSelectedDestinationToTarget(Player player) {
        return linkSelectedDestinationToTarget(player, null);
    }

    /**
     * Tries the aimed network edge first, then the aimed network point, then the fallback
     * location. Only the last of these keeps the session open.
     */
    public DestinationLinkResult linkSelectedDestinationToTarget(Player player, Location fallbackFinalNodeLocation) {
        DestinationLinkSession session = pendingDestinationLinks.get(player.getUniqueId());
        String destinationId = session == null ? null : session.destinationId();
        // Without a session, or with a blank id, nothing is linked.
        if (destinationId == null || destinationId.isBlank()) return DestinationLinkResult.NONE;
        Destination destination = destinations.getFor(player, destinationId);
        if (destination == null || destination.location() == null) return DestinationLinkResult.NONE;

        // Edges or points that belong to the destination's own generated nodes are dropped, so a
        // destination's chain cannot be attached to itself.
        LinkTarget link = targetLink(player);
        if (link != null && (isGeneratedDestinationPoint(destination.id(), link.fromId())
                || isGeneratedDestinationPoint(destination.id(), link.toId()))) {
            link = null;
        }
        if (link != null) {
            // With no chain yet, the access starts from the destination's location. Otherwise the
            // chain's last node is joined to the edge at fraction t along it.
            if (session.lastNodeId() == null) {
                routes.createDestinationAccessToEdge(destination.id(), destination.displayName(),
                        destination.location(), link.fromId(), link.toId(), link.t());
            } else {
                routes.connectDestinationChainToEdge(destination.id(), destination.displayName(),
                        session.lastNodeId(), link.fromId(), link.toId(), link.t());
            }
            // A completed link ends the session, so the next left click reports that no
            // destination is selected.
            clearDestinationLink(player);
            return DestinationLinkResult.LINKED_TO_NETWORK;
        }

        PointTarget point = targetPoint(player);
        if (point != null && isGeneratedDestinationPoint(destination.id(), point.id())) {
            point = null;
        }
        if (point != null) {
            if (session.lastNodeId() == null) {
                routes.createDestinationAccessToPoint(destination.id(), destination.displayName(),
                        destination.location(), point.id());
            } else {
                routes.connectDestinationChainToPoint(destination.id(), session.lastNodeId(), point.id());
            }
            clearDestinationLink(player);
            return DestinationLinkResult.LINKED_TO_NETWORK;
        }

        // No network link or point targeted: extend the destination chain with a node at the fallback location.
        if (fallbackFinalNodeLocation != null) {
            // The returned id becomes the new chain end, so the next click links on from it. The
            // first node is added with a null previous node.
            String nodeId = routes.addDestinationChainNode(destination.id(), destination.displayName(),
                    fallbackFinalNodeLocation, session.lastNodeId());
            pendingDestinationLinks.put(player.getUniqueId(), new DestinationLinkSession(destination.id(), nodeId));
            return DestinationLinkResult.NODE_ADDED;
        }

        return DestinationLinkResult.NONE;
    }

    /**
     * Returns null and leaves the session unchanged when nothing is aimed at.
     */
    public DestinationTarget selectTargetDestination(Player player) {
        DestinationTarget target = targetDestination(player);
        if (target == null) return null;
        selectDestinationLink(player, target.id());
        return target;
    }

    public DestinationTarget targetDestination(Player player) {
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection().normalize();
        // Every targeting method uses the unlink tool range as the maximum distance along the ray.
        double maxDistance = plugin.getConfig().getDouble("editor.unlink-tool-range", 18.0);
        double maxOffset = plugin.getConfig().getDouble("editor.destination-link-tool-destination-aim-radius", 2.2);
        DestinationTarget best = null;
        double bestScore = Double.MAX_VALUE;
        for (Destination destination : destinations.allFor(player)) {
            Location location = destination.location();
            // This coarse filter measures from the player's feet and allows 4 blocks beyond the
            // ray range.
            if (!visible(player, location, maxDistance + 4.0)) continue;
            // Aims at a spot one block above the destination. For example, with the marker 10
            // blocks ahead and 1.5 blocks off the ray, the score 1.5 is within the default radius
            // 2.2 and beats any candidate farther off.
            double score = aimScore(eye, look, location.clone().add(0, 1, 0), maxDistance);
            if (score < bestScore && score <= maxOffset) {
                best = new DestinationTarget(destination.id(), destination.displayName(), location);
                bestScore = score;
            }
        }
        return best;
    }

    public boolean deleteTargetDestinationLink(Player player) {
        DestinationTarget target = targetDestination(player);
        // A destination aimed at directly wins. If there is none, or it had no link to remove, the
        // aimed link marker is tried.
        if (target != null && routes.unlinkDestination(target.id())) return true;
        DestinationLinkTarget link = targetDestinationLink(player);
        return link != null && routes.unlinkDestination(link.destinationId());
    }

    public DestinationLinkTarget targetDestinationLink(Player player) {
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection().normalize();
        double maxDistance = plugin.getConfig().getDouble("editor.unlink-tool-range", 18.0);
        double maxOffset = plugin.getConfig().getDouble("editor.destination-link-tool-link-aim-radius", 1.8);
        DestinationLinkTarget best = null;
        double bestScore = Double.MAX_VALUE;
        for (RouteNetworkManager.DestinationLinkInfo link : routes.destinationLinks()) {
            Location location = link.location();
            if (!visible(player, location, maxDistance + 4.0)) continue;
            double score = aimScore(eye, look, location.clone().add(0, 1, 0), maxDistance);
            if (score < bestScore && score <= maxOffset) {
                best = new DestinationLinkTarget(link.destinationId(), location);
                bestScore = score;
            }
        }
        return best;
    }

    public LinkTarget targetLink(Player player) {
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection().normalize();
        double maxDistance = plugin.getConfig().getDouble("editor.unlink-tool-range", 18.0);
        double maxOffset = plugin.getConfig().getDouble("editor.unlink-tool-aim-radius", 1.8);
        LinkTarget best = null;
        double bestScore = Double.MAX_VALUE;
        for (RoutePoint point : routes.points()) {
            Location from = point.location();
            if (!visible(player, from, maxDistance + 8.0)) continue;
            for (String connectionId : point.connections()) {
                // Each connected pair is scored only from the side whose id is smaller in string
                // order, so an edge listed at both ends is scored once.
                if (point.id().compareTo(connectionId) > 0) continue;
                RoutePoint connected = routes.getPoint(connectionId);
                Location to = connected == null ? null : connected.location();
                // The margin of 8 is wider than the one for points, because an edge's ends may lie
                // farther away than its nearest part.
                if (!visible(player, to, maxDistance + 8.0)) continue;
                // The match's t records where along from→to the aim came closest; linking uses it
                // as the attach position.
                AimMatch match = aimMatch(eye, look, from.clone().add(0, 1, 0), to.clone().add(0, 1, 0), maxDistance);
                if (match.score() < bestScore && match.score() <= maxOffset) {
                    best = new LinkTarget(point.id(), connected.id(), from, to, match.t());
                    bestScore = match.score();
                }
            }
        }
        return best;
    }

    public boolean deleteTargetLink(Player player) {
        LinkTarget target = targetLink(player);
        if (target == null) return false;
        // Returns true as soon as a target exists, whatever disconnect does.
        routes.disconnect(target.fromId(), target.toId());
        return true;
    }

    public PointTarget targetPoint(Player player) {
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection().normalize();
        double maxDistance = plugin.getConfig().getDouble("editor.unlink-tool-range", 18.0);
        double maxOffset = plugin.getConfig().getDouble("editor.unlink-tool-node-aim-radius", 1.6);
        PointTarget best = null;
        double bestScore = Double.MAX_VALUE;
        for (RoutePoint point : routes.points()) {
            Location location = point.location();
            if (!visible(player, location, maxDistance + 4.0)) continue;
            double score = aimScore(eye, look, location.clone().add(0, 1, 0), maxDistance);
            if (score < bestScore && score <= maxOffset) {
                best = new PointTarget(point.id(), location);
                bestScore = score;
            }
        }
        return best;
    }

    public boolean deleteTargetPoint(Player player) {
        PointTarget target = targetPoint(player);
        if (target == null) return false;
        routes.deletePoint(target.id());
        return true;
    }

    private void visualizeTargets() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            boolean unlinkTool = isUnlinkTool(player.getInventory().getItemInMainHand());
            boolean destinationLinkTool = isDestinationLinkTool(player.getInventory().getItemInMainHand());
            // Players without the permission, or not holding the unlink or destination link tool
            // in the main hand, get no overlay.
            if (!player.hasPermission("gpssystems.admin") || (!unlinkTool && !destinationLinkTool)) continue;

            // The priority matches the tools: link markers (unlink tool only), then an edge, a
            // destination, and a point. Only the first one found is drawn each tick.
            DestinationLinkTarget destinationLink = unlinkTool ? targetDestinationLink(player) : null;
            if (destinationLink != null) {
                drawPoint(player, destinationLink.location().clone().add(0, 1, 0));
                continue;
            }
            LinkTarget target = targetLink(player);
            if (target != null) {
                drawLine(player, target.from().clone().add(0, 1, 0), target.to().clone().add(0, 1, 0));
                if (destinationLinkTool) {
                    // Marks where on the edge a destination would attach.
                    drawPoint(player, interpolate(target.from(), target.to(), target.t()).add(0, 1, 0));
                }
                continue;
            }
            DestinationTarget destination = targetDestination(player);
            if (destination != null) {
                drawPoint(player, destination.location().clone().add(0, 1, 0));
                continue;
            }
            PointTarget point = targetPoint(player);
            if (point != null) drawPoint(player, point.location().clone().add(0, 1, 0));
        }
    }

    private ItemStack tool(Material material, String nameKey, String loreKey, NamespacedKey key) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // An item without meta is returned with no marker and never counts as a tool.
        if (meta != null) {
            // Name and lore come from language entries looked up with no player. Lore lines go
            // through colour translation; the name does not.
            meta.setDisplayName(languages.gui(null, nameKey));
            meta.setLore(languages.guiList(null, loreKey).stream().map(Text::color).toList());
            meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    private boolean hasMarker(ItemStack item, NamespacedKey key) {
        if (item == null || !item.hasItemMeta()) return false;
        Byte marker = item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.BYTE);
        // Only a byte of exactly 1 marks a tool.
        return marker != null && marker == 1;
    }

    private boolean visible(Player player, Location location, double maxDistance) {
        // Requires the same world, and measures distance from the player's feet, not the eyes.
        return location != null && location.getWorld() != null && location.getWorld().equals(player.getWorld())
                && location.distance(player.getLocation()) <= maxDistance;
    }

    private double aimScore(Location eye, Vector look, Location from, Location to, double maxDistance) {
        return aimMatch(eye, look, from, to, maxDistance).score();
    }

    private AimMatch aimMatch(Location eye, Vector look, Location from, Location to, double maxDistance) {
        double best = Double.MAX_VALUE;
        double bestT = 0.0D;
        Vector segment = to.toVector().subtract(from.toVector());
        double length = segment.length();
        // Segments shorter than 0.1 score MAX_VALUE, so they are never picked.
        if (length < 0.1) return new AimMatch(best, bestT);
        Vector step = segment.normalize().multiply(0.8);
        // Samples every 0.8 blocks starting at from, so the far end is not always sampled. For
        // example, a segment 3.0 long is sampled at 0, 0.8, 1.6 and 2.4; a best sample at 2.4
        // gives t = 2.4 / 3.0 = 0.8.
        for (double distance = 0.0; distance <= length; distance += 0.8) {
            // step is 0.8 long, so multiplying it by distance/0.8 moves exactly distance blocks
            // along the segment.
            Location point = from.clone().add(step.clone().multiply(distance / 0.8));
            Vector toPoint = point.toVector().subtract(eye.toVector());
            double alongRay = toPoint.dot(look);
            // Samples behind the eye, or beyond the range along the ray, are skipped.
            if (alongRay < 0 || alongRay > maxDistance) continue;
            Location projected = eye.clone().add(look.clone().multiply(alongRay));
            double score = projected.distance(point);
            if (score < best) {
                best = score;
                bestT = Math.max(0.0D, Math.min(1.0D, distance / length));
            }
        }
        return new AimMatch(best, bestT);
    }

    private double aimScore(Location eye, Vector look, Location target, double maxDistance) {
        Vector toTarget = target.toVector().subtract(eye.toVector());
        double alongRay = toTarget.dot(look);
        // MAX_VALUE fails every radius check, so the target is ignored.
        if (alongRay < 0 || alongRay > maxDistance) return Double.MAX_VALUE;
        Location projected = eye.clone().add(look.clone().multiply(alongRay));
        // The result is the target's distance from its projection onto the ray, which is its
        // perpendicular offset from the line of sight.
        return projected.distance(target);
    }

    private Location interpolate(Location from, Location to, double t) {
        // A t of 0 gives from, 1 gives to, and 0.5 gives the midpoint; the world is taken from
        // from.
        return new Location(from.getWorld(),
                from.getX() + (to.getX() - from.getX()) * t,
                from.getY() + (to.getY() - from.getY()) * t,
                from.getZ() + (to.getZ() - from.getZ()) * t);
    }

    /**
     * Example: destination "Spawn Hub" gives the base "dest_spawnhub", which matches
     * "dest_spawnhub", "dest_spawnhub_anchor" and "dest_spawnhub_2", as the route network decides.
     * pointId itself is compared unnormalized.
     */
    private boolean isGeneratedDestinationPoint(String destinationId, String pointId) {
        // A null pointId never counts as generated.
        return pointId != null && routes.isGeneratedDestinationPoint(destinationId, pointId);
    }

    private void drawLine(Player player, Location from, Location to) {
        Vector vector = to.toVector().subtract(from.toVector());
        double length = vector.length();
        // Lines shorter than 0.5 blocks draw nothing.
        if (length < 0.5) return;
        Vector direction = vector.normalize();
        Particle.DustOptions red = new Particle.DustOptions(Color.RED, 1.4f);
        for (double distance = 0.0; distance <= length; distance += 0.6) {
            // Particles are spaced 0.6 blocks apart and spawned through the player, so only that
            // player sees them.
            player.spawnParticle(Particle.REDSTONE, from.clone().add(direction.clone().multiply(distance)), 1, red);
        }
    }

    private void drawPoint(Player player, Location location) {
        Particle.DustOptions red = new Particle.DustOptions(Color.RED, 1.7f);
        // A column of dust about two blocks tall, starting just below the location.
        for (double y = -0.2; y <= 1.8; y += 0.3) {
            player.spawnParticle(Particle.REDSTONE, location.clone().add(0, y, 0), 3, 0.04, 0.04, 0.04, 0.0, red);
        }
        // 14 particles spaced evenly on a ring of radius 0.6, at height 0.85.
        for (int i = 0; i < 14; i++) {
            double angle = Math.PI * 2 * i / 14.0;
            Location ring = location.clone().add(Math.cos(angle) * 0.6, 0.85, Math.sin(angle) * 0.6);
            player.spawnParticle(Particle.REDSTONE, ring, 1, 0, 0, 0, 0, red);
        }
        player.spawnParticle(Particle.FLAME, location.clone().add(0, 1.9, 0), 3, 0.2, 0.2, 0.2, 0.01);
    }

    /**
     * t is the fraction from from to to where the aim came closest, clamped to 0..1.
     */
    public record LinkTarget(String fromId, String toId, Location from, Location to, double t) {}

    public record PointTarget(String id, Location location) {}

    public record DestinationTarget(String id, String displayName, Location location) {}

    public record DestinationLinkTarget(String destinationId, Location location) {}

    public enum DestinationLinkResult {
        NONE,
        NODE_ADDED,
        LINKED_TO_NETWORK
    }

    /**
     * lastNodeId stays null until a chain node has been added.
     */
    private record DestinationLinkSession(String destinationId, String lastNodeId) {}

    /**
     * A score of MAX_VALUE means no sample qualified.
     */
    private record AimMatch(double score, double t) {}
}
