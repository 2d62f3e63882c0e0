/*
 * Keeps an in-memory road graph of points, connections, streets, per-edge rules and destination
 * links, rebuilt from the network configuration by reload(), and routes between world locations
 * over it. Routing first picks an entry point from the nearest travelable edge that matches the
 * origin's yaw. It then tries, in order, an explicit destination link, a stop on the current
 * segment, a linked point, nearest-connection mode and the closest point, using a Dijkstra search
 * on horizontal distance times each edge's cost multiplier. The network-editing methods push an
 * undo snapshot, write configuration keys, save and then reload, so the maps only reflect a change
 * after that final reload.
 */
package es.garravel.gpssystems.navigation;

import es.garravel.gpssystems.config.ConfigManager;
import es.garravel.gpssystems.destination.Destination;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The six maps below mirror the network configuration: reload() replaces their contents wholesale,
 * and among the editing methods only assignEdgeToStreet writes one of them (edgeStreets) directly;
 * everything else goes through the configuration.
 */
public class RouteNetworkManager {
    private final ConfigManager configManager;
    /**
     * Normalized point id to point, in configuration order; that order decides which endpoint
     * nearestEdgeMatches reports first and which point closestPoint keeps on a distance tie.
     */
    private final Map<String, RoutePoint> points = new LinkedHashMap<>();
    /**
     * Normalized street id to street, filled last in reload; its size drives the number in
     * nextStreetName.
     */
    private final Map<String, RouteStreet> streets = new LinkedHashMap<>();
    /**
     * Edge key to street id; besides reload, assignEdgeToStreet updates it in memory so later
     * assignments within the same edit find an edge's current street before the reload.
     */
    private final Map<String, String> edgeStreets = new HashMap<>();
    /**
     * Edge key, normalized through normalizeEdge, to its direction and cost rule; an edge with no
     * entry is open both ways at multiplier 1.0.
     */
    private final Map<String, EdgeRule> edgeRules = new HashMap<>();
    /**
     * Destination id to point id from the destination-points section; explicitDestinationPoint
     * falls back to it when no point-type link exists, and isGeneratedDestinationPoint uses its
     * values to spare nodes another destination is linked to.
     */
    private final Map<String, String> destinationPoints = new HashMap<>();
    /**
     * Destination id to a point or edge link; reload keeps only links whose point or both edge
     * endpoints are loaded points.
     */
    private final Map<String, DestinationLink> destinationLinks = new HashMap<>();
    /**
     * Network snapshots, newest first: rememberUndo pushes at the front and trims to 25, undo pops
     * from the front.
     */
    private final Deque<String> undoSnapshots = new ArrayDeque<>();

    /**
     * Nothing is loaded here, so every map stays empty and route() returns an empty path until
     * reload() has run.
     */
    public RouteNetworkManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Clears every map before reading, so a section removed from the configuration leaves no stale
     * entries; the undo stack is left alone. Points load first because the destination-links pass
     * checks points.containsKey for each endpoint.
     */
    public void reload() {
        points.clear();
        streets.clear();
        edgeStreets.clear();
        edgeRules.clear();
        destinationPoints.clear();
        destinationLinks.clear();

        ConfigurationSection pointSection = configManager.network().getConfigurationSection("points");
        if (pointSection != null) {
            for (String id : pointSection.getKeys(false)) {
                ConfigurationSection entry = pointSection.getConfigurationSection(id);
                // Disabled points are skipped entirely; connections to them from other points stay
                // in those lists and are passed over at lookup time, since points.get returns
                // null.
                if (entry == null || !entry.getBoolean("enabled", true)) {
                    continue;
                }
                // Ids and connection targets both go through normalize, so "Main-Gate!" becomes
                // main-gate and keys that differ only in case or punctuation collapse onto one
                // point, the later one winning.
                String normalized = normalize(id);
                points.put(normalized, new RoutePoint(
                        normalized,
                        entry.getString("display-name", id),
                        entry.getString("world", "world"),
                        entry.getDouble("x"),
                        entry.getDouble("y"),
                        entry.getDouble("z"),
                        entry.getString("street-name", ""),
                        entry.getStringList("connections").stream().map(this::normalize).toList()
                ));
            }
        }

        ConfigurationSection destinationSection = configManager.network().getConfigurationSection("destination-points");
        if (destinationSection != null) {
            for (String id : destinationSection.getKeys(false)) {
                destinationPoints.put(normalize(id), normalize(destinationSection.getString(id, "")));
            }
        }

        ConfigurationSection linkSection = configManager.network().getConfigurationSection("destination-links");
        if (linkSection != null) {
            for (String id : linkSection.getKeys(false)) {
                ConfigurationSection entry = linkSection.getConfigurationSection(id);
                if (entry == null || !entry.getBoolean("enabled", true)) {
                    continue;
                }
                String destinationId = normalize(id);
                String type = entry.getString("type", "point").toLowerCase(Locale.ROOT);
                // Any type other than edge, including a misspelt one, is read as a point link.
                if ("edge".equals(type)) {
                    String from = normalize(entry.getString("from", ""));
                    String to = normalize(entry.getString("to", ""));
                    // Edge links are kept only when both endpoints are loaded points; t is clamped
                    // into [0, 1], so 1.4 becomes 1.0, and a missing t defaults to the midpoint
                    // 0.5.
                    if (points.containsKey(from) && points.containsKey(to)) {
                        destinationLinks.put(destinationId, new DestinationLink(
                                destinationId,
                                type,
                                from,
                                to,
                                Math.max(0.0, Math.min(1.0, entry.getDouble("t", 0.5)))
                        ));
                    }
                } else {
                    String point = normalize(entry.getString("point", ""));
                    if (points.containsKey(point)) {
                        // Point links store the point id in from, leave to empty and t at 0.
                        destinationLinks.put(destinationId, new DestinationLink(destinationId, "point", point, "", 0.0));
                    }
                }
            }
        }

        ConfigurationSection edgeSection = configManager.network().getConfigurationSection("edge-streets");
        if (edgeSection != null) {
            for (String edge : edgeSection.getKeys(false)) {
                // Keys are stored as written; the values are normalized street ids.
                edgeStreets.put(edge, normalize(edgeSection.getString(edge, "")));
            }
        }
        ConfigurationSection ruleSection = configManager.network().getConfigurationSection("edge-rules");
        if (ruleSection != null) {
            for (String edge : ruleSection.getKeys(false)) {
                ConfigurationSection entry = ruleSection.getConfigurationSection(edge);
                if (entry == null) {
                    continue;
                }
                // Rule keys pass through normalizeEdge, so "B__a" and "a__b" share the entry a__b,
                // while the rule's own from and to keep the configured order, which defines
                // forward for one-way rules. A negative cost multiplier is raised to 0.
                String normalizedEdge = normalizeEdge(edge);
                edgeRules.put(normalizedEdge, new EdgeRule(
                        entry.getBoolean("enabled", true),
                        entry.getString("direction", "both").toLowerCase(Locale.ROOT),
                        normalize(entry.getString("from", "")),
                        normalize(entry.getString("to", "")),
                        Math.max(0.0, entry.getDouble("cost-multiplier", 1.0))
                ));
            }
        }
        ConfigurationSection streetSection = configManager.network().getConfigurationSection("streets");
        if (streetSection != null) {
            for (String id : streetSection.getKeys(false)) {
                ConfigurationSection entry = streetSection.getConfigurationSection(id);
                if (entry == null || !entry.getBoolean("enabled", true)) {
                    continue;
                }
                String normalized = normalize(id);
                // A street without its own style takes naming.street-style from the main config,
                // defaulting to european; its edge list is read as written.
                streets.put(normalized, new RouteStreet(
                        normalized,
                        entry.getString("display-name", id),
                        entry.getString("style", configManager.config().getString("naming.street-style", "european")),
                        entry.getStringList("edges")
                ));
            }
        }
    }

    /**
     * Passes the player's location, whose yaw is what the entry-edge matching compares headings
     * against.
     */
    public NavigationRoute route(Player player, Destination destination, double maxEntryDistance) {
        return route(player.getLocation(), destination, maxEntryDistance);
    }

    /**
     * Tries strategies in a fixed order and returns the first that yields a network path. A
     * destination without a location gives an empty route with no target, and a missing entry
     * point gives an empty path that still carries the target.
     */
    public NavigationRoute route(Location origin, Destination destination, double maxEntryDistance) {
        Location target = destination.location();
        if (target == null) {
            return new NavigationRoute(List.of(), null);
        }
        RoutePoint start = entryPoint(origin, maxEntryDistance);
        if (start == null) {
            return new NavigationRoute(List.of(), target);
        }
        // With an explicit link the link route is tried and the current-segment stop is skipped;
        // without one, a stop on the segment the origin is travelling along is tried instead.
        DestinationLink explicitLink = destinationLinks.get(normalize(destination.id()));
        if (explicitLink != null) {
            NavigationRoute route = routeToDestinationLink(start, destination, explicitLink);
            if (route.hasNetworkPath()) {
                return route;
            }
        } else {
            NavigationRoute currentSegmentRoute = routeToDestinationAheadOnCurrentSegment(origin, destination);
            if (currentSegmentRoute.hasNetworkPath()) {
                return currentSegmentRoute;
            }
        }
        // Reached when the strategies above gave no network path. An edge-type link only resolves
        // here through a destination-points entry, because explicitDestinationPoint turns links of
        // point type only into a point.
        RoutePoint explicit = explicitDestinationPoint(destination);
        if (explicit != null) {
            List<RoutePoint> path = shortestPath(start.id(), explicit.id());
            // Only destinations without an explicit link get the fallback to the closest reachable
            // point and the cut at the destination's segment; a linked destination keeps the plain
            // shortest path, even an empty one.
            if (explicitLink == null) {
                path = adjustPathToDestinationSegment(path.isEmpty() ? closestReachablePath(start, target) : path, destination);
            }
            return new NavigationRoute(path, target, endsAtDestinationWaypoint(path));
        }
        // Nearest-connection mode is consulted only once no explicit point resolved.
        if (usesNearestConnectionDestinationMode()) {
            NavigationRoute route = routeToNearestDestinationConnection(start, target, maxEntryDistance);
            if (route.hasNetworkPath()) {
                return route;
            }
        }
        // explicitDestinationPoint already returned null, so destinationPoint falls through to the
        // closest point near the target, widening to any distance unless
        // navigation.allow-distant-destination-entry is false.
        RoutePoint end = destinationPoint(destination, maxEntryDistance);
        if (end == null) {
            // No destination point at all: head for the reachable point closest to the target
            // instead.
            List<RoutePoint> adjusted = adjustPathToDestinationSegment(closestReachablePath(start, target), destination);
            return new NavigationRoute(adjusted, target, endsAtDestinationWaypoint(adjusted));
        }
        List<RoutePoint> path = shortestPath(start.id(), end.id());
        // An unreachable end point also falls back to the closest reachable point, and the result
        // is then cut at the first segment passing near the target.
        List<RoutePoint> adjusted = adjustPathToDestinationSegment(path.isEmpty() ? closestReachablePath(start, target) : path, destination);
        return new NavigationRoute(adjusted, target, endsAtDestinationWaypoint(adjusted));
    }

    /**
     * Three tiers: a point reached from the nearest travelable edge, then the closest point within
     * maxEntryDistance, then, unless navigation.allow-distant-network-entry is false, the closest
     * point in the origin's world at any distance. Returns null only when that world has no loaded
     * point with a location or distant entry is off.
     */
    private RoutePoint entryPoint(Location origin, double maxEntryDistance) {
        RoutePoint edgeEntry = entryPointFromNearestConnection(origin, maxEntryDistance);
        if (edgeEntry != null) {
            return edgeEntry;
        }
        RoutePoint closePoint = closestPoint(origin, maxEntryDistance);
        if (closePoint != null) {
            return closePoint;
        }
        if (!configManager.config().getBoolean("navigation.allow-distant-network-entry", true)) {
            return null;
        }
        return closestPoint(origin, Double.MAX_VALUE);
    }

    /**
     * The search radius is navigation.entry-connection-radius, defaulting to the caller's
     * maxEntryDistance. The endpoint returned is the one the origin is heading toward, so a player
     * moving from A toward B enters at B.
     */
    private RoutePoint entryPointFromNearestConnection(Location origin, double maxEntryDistance) {
        double radius = configManager.config().getDouble("navigation.entry-connection-radius", maxEntryDistance);
        RouteEdgeMatch bestMatch = bestTravelMatch(origin, radius);
        if (bestMatch != null) {
            RoutePoint entry = points.get(bestMatch.toId());
            if (entry != null) {
                return entry;
            }
        }

        // Reached when no lane match was found; this pass caps the angle with
        // navigation.route-direction-max-angle, which differs from bestTravelMatch's limit only
        // when navigation.lane-match-max-angle is set, and scores with entryScore, which also
        // weighs the distance to the endpoint.
        double maxAngle = configManager.config().getDouble("navigation.route-direction-max-angle", 125.0);
        double bestScore = Double.MAX_VALUE;
        RoutePoint best = null;

        for (EdgeMatch match : nearestEdgeMatches(origin, radius)) {
            RoutePoint from = points.get(match.fromId());
            RoutePoint to = points.get(match.toId());
            if (from == null || to == null || from.location() == null || to.location() == null) {
                continue;
            }
            // Each edge is tried in both directions its rule allows; the candidate is always the
            // far end in the direction of travel.
            if (canTravel(match.fromId(), match.toId())) {
                double angle = angleDelta(origin.getYaw(), from.location(), to.location());
                if (angle <= maxAngle) {
                    double score = entryScore(match, angle, origin, to.location());
                    if (score < bestScore) {
                        bestScore = score;
                        best = to;
                    }
                }
            }
            if (canTravel(match.toId(), match.fromId())) {
                double angle = angleDelta(origin.getYaw(), to.location(), from.location());
                if (angle <= maxAngle) {
                    double score = entryScore(match, angle, origin, from.location());
                    if (score < bestScore) {
                        bestScore = score;
                        best = from;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Lower is better: one block of lateral offset weighs as much as 120 degrees of heading error
     * or 80 blocks to the endpoint. Example: 2 blocks off the edge, 30 degrees off heading and an
     * endpoint 40 blocks away give 8 + 1 + 2 = 11.
     */
    private double entryScore(EdgeMatch match, double angle, Location origin, Location endpoint) {
        return match.distance() * 4.0 + angle / 30.0 + horizontalDistance(origin, endpoint) * 0.05;
    }

    /**
     * One block of lateral offset weighs as much as 150 degrees of heading error; 2 blocks off and
     * 25 degrees off give 12 + 1 = 13.
     */
    private double travelMatchScore(EdgeMatch match, double angle) {
        return match.distance() * 6.0 + angle / 25.0;
    }

    /**
     * Resolves an explicit point first, then the closest point within maxDistance of the
     * destination's horizontal position, then any point in that world unless
     * navigation.allow-distant-destination-entry is false. Returns null for a destination without
     * a location.
     */
    public RoutePoint destinationPoint(Destination destination, double maxDistance) {
        RoutePoint explicit = explicitDestinationPoint(destination);
        if (explicit != null) {
            return explicit;
        }
        Location target = destination.location();
        if (target == null) {
            return null;
        }
        RoutePoint closePoint = closestPoint(target, maxDistance);
        if (closePoint != null) {
            return closePoint;
        }
        if (!configManager.config().getBoolean("navigation.allow-distant-destination-entry", true)) {
            return null;
        }
        return closestPoint(target, Double.MAX_VALUE);
    }

    /**
     * Walks same-world points from nearest to farthest from the target and returns the first
     * non-empty shortest path from start. A path from start to itself is [start], so the result is
     * non-empty whenever start lies in the target's world; in the worst case one shortest-path
     * search runs per point.
     */
    private List<RoutePoint> closestReachablePath(RoutePoint start, Location target) {
        return points.values().stream()
                .filter(point -> point.location() != null && point.location().getWorld().equals(target.getWorld()))
                .sorted(Comparator.comparingDouble(point -> horizontalDistance(point.location(), target)))
                .map(point -> shortestPath(start.id(), point.id()))
                .filter(path -> !path.isEmpty())
                .findFirst()
                .orElse(List.of());
    }

    /**
     * A point-type link wins; otherwise the destination-points entry is used, and an absent entry
     * yields a null id that points.get maps to null.
     */
    private RoutePoint explicitDestinationPoint(Destination destination) {
        DestinationLink explicitLink = destinationLinks.get(normalize(destination.id()));
        if (explicitLink != null && "point".equals(explicitLink.type())) {
            return points.get(explicitLink.from());
        }
        String destinationPointId = destinationPoints.get(normalize(destination.id()));
        return points.get(destinationPointId);
    }

    /**
     * Point links route straight to the linked point with no extra waypoint. Edge links route to
     * whichever endpoint lets travel continue onto the edge, score each candidate with routeScore
     * against the anchor, and append a synthetic waypoint there.
     */
    private NavigationRoute routeToDestinationLink(RoutePoint start, Destination destination, DestinationLink link) {
        Location target = destination.location();
        if (target == null) {
            return new NavigationRoute(List.of(), null);
        }
        if ("point".equals(link.type())) {
            RoutePoint point = points.get(link.from());
            if (point == null) {
                return new NavigationRoute(List.of(), target);
            }
            List<RoutePoint> path = shortestPath(start.id(), point.id());
            return new NavigationRoute(path, target);
        }

        RoutePoint from = points.get(link.from());
        RoutePoint to = points.get(link.to());
        if (from == null || to == null || from.location() == null || to.location() == null) {
            return new NavigationRoute(List.of(), target);
        }

        // The anchor sits at fraction t along the edge: from (0, 64, 0) to (10, 64, 20) at t = 0.5
        // gives (5, 64, 10).
        Location anchor = interpolate(from.location(), to.location(), link.t());
        List<RoutePoint> bestPath = List.of();
        double bestScore = Double.MAX_VALUE;
        // Arriving at from only counts when the edge may be travelled from from to to, so a
        // one-way edge is approached from its legal end.
        if (canTravel(from.id(), to.id())) {
            List<RoutePoint> path = shortestPath(start.id(), from.id());
            double score = routeScore(path, anchor);
            if (!path.isEmpty() && score < bestScore) {
                bestScore = score;
                bestPath = path;
            }
        }
        if (canTravel(to.id(), from.id())) {
            List<RoutePoint> path = shortestPath(start.id(), to.id());
            double score = routeScore(path, anchor);
            if (!path.isEmpty() && score < bestScore) {
                bestScore = score;
                bestPath = path;
            }
        }
        if (bestPath.isEmpty()) {
            return new NavigationRoute(List.of(), target);
        }
        List<RoutePoint> anchored = new ArrayList<>(bestPath);
        // The waypoint sits on the anchor rather than on the destination's own location; the third
        // argument is true, as endsAtDestinationWaypoint would report for this path.
        anchored.add(destinationWaypoint(destination, anchor));
        return new NavigationRoute(anchored, target, true);
    }

    /**
     * nearest-connection, connection or edge, in any case, select the mode; the default strict and
     * any other value do not.
     */
    private boolean usesNearestConnectionDestinationMode() {
        String mode = configManager.config().getString("navigation.destination-link-mode", "strict");
        return mode != null && (mode.equalsIgnoreCase("nearest-connection")
                || mode.equalsIgnoreCase("connection")
                || mode.equalsIgnoreCase("edge"));
    }

    /**
     * Returns a one-waypoint route straight to the destination when the local-direct check passes
     * or the destination lies just ahead on the edge the origin travels along, else an empty path.
     * Needs navigation.destination-segment-stop, off by default, and origin and target in the same
     * world.
     */
    private NavigationRoute routeToDestinationAheadOnCurrentSegment(Location origin, Destination destination) {
        Location target = destination.location();
        if (!usesDestinationSegmentStop() || origin == null || target == null
                || origin.getWorld() == null || !origin.getWorld().equals(target.getWorld())) {
            return new NavigationRoute(List.of(), target);
        }

        // The radius falls back from entry-connection-radius to max-distance-to-entry and then to
        // 80 blocks.
        double searchRadius = configManager.config().getDouble("navigation.entry-connection-radius",
                configManager.config().getDouble("navigation.max-distance-to-entry", 80.0));
        if (hasLocalDirectConnection(origin, target, searchRadius)) {
            return new NavigationRoute(List.of(destinationWaypoint(destination, target)), target, true);
        }

        RouteEdgeMatch match = bestTravelMatch(origin, searchRadius);
        if (match == null) {
            return new NavigationRoute(List.of(), target);
        }

        RoutePoint from = points.get(match.fromId());
        RoutePoint to = points.get(match.toId());
        if (from == null || to == null || from.location() == null || to.location() == null) {
            return new NavigationRoute(List.of(), target);
        }

        // Both projections use the edge in travel direction, so larger t means further ahead.
        // Example: origin at t 0.20, target at t 0.25 and 5 blocks off, with defaults 8 and 0.03:
        // 5 ≤ 8 and 0.25 > 0.23, so the route stops there.
        SegmentProjection originProjection = segmentProjection2D(origin, from.location(), to.location());
        SegmentProjection targetProjection = segmentProjection2D(target, from.location(), to.location());
        double radius = destinationSegmentStopRadius();
        double minAheadProgress = configManager.config().getDouble("navigation.destination-segment-stop-min-ahead-progress", 0.03);
        // Stop on the current segment only if the destination lies close to it and ahead of the player.
        if (targetProjection.distance() <= radius && targetProjection.t() > originProjection.t() + minAheadProgress) {
            return new NavigationRoute(List.of(destinationWaypoint(destination, target)), target, true);
        }
        return new NavigationRoute(List.of(), target);
    }

    /**
     * Cuts the path at the first segment passing within the stop radius of the target, keeping
     * that segment's start point and appending a waypoint at the target. Example: path A, B, C
     * with the target 5 blocks from B–C and radius 8 gives A, B, destination. Paths under two
     * points, or with the feature off, are returned unchanged.
     */
    private List<RoutePoint> adjustPathToDestinationSegment(List<RoutePoint> path, Destination destination) {
        Location target = destination.location();
        if (!usesDestinationSegmentStop() || target == null || path.size() < 2) {
            return path;
        }
        double radius = destinationSegmentStopRadius();
        for (int i = 0; i < path.size() - 1; i++) {
            RoutePoint from = path.get(i);
            RoutePoint to = path.get(i + 1);
            // Segments with an endpoint in another world cannot be projected against the target
            // and are skipped.
            if (from.location() == null || to.location() == null
                    || !from.location().getWorld().equals(target.getWorld())
                    || !to.location().getWorld().equals(target.getWorld())) {
                continue;
            }
            SegmentProjection projection = segmentProjection2D(target, from.location(), to.location());
            if (projection.distance() <= radius) {
                List<RoutePoint> adjusted = new ArrayList<>(path.subList(0, i + 1));
                adjusted.add(destinationWaypoint(destination, target));
                return adjusted;
            }
        }
        return path;
    }

    private boolean usesDestinationSegmentStop() {
        return configManager.config().getBoolean("navigation.destination-segment-stop", false);
    }

    private double destinationSegmentStopRadius() {
        return configManager.config().getDouble("navigation.destination-segment-stop-radius", 8.0);
    }

    /**
     * Off by default. Passes outright when the origin is within player-radius of the target
     * horizontally, that radius defaulting to the max-distance setting of 45. Otherwise it passes
     * when any travelable direction of a nearby edge gives a finite localDirectScore; the score
     * itself is only compared to MAX_VALUE.
     */
    private boolean hasLocalDirectConnection(Location origin, Location target, double searchRadius) {
        if (!configManager.config().getBoolean("navigation.destination-local-direct", false)) {
            return false;
        }
        if (horizontalDistance(origin, target) <= configManager.config().getDouble(
                "navigation.destination-local-direct-player-radius",
                configManager.config().getDouble("navigation.destination-local-direct-max-distance", 45.0))) {
            return true;
        }
        double bestScore = Double.MAX_VALUE;
        for (EdgeMatch match : nearestEdgeMatches(origin, searchRadius)) {
            RoutePoint from = points.get(match.fromId());
            RoutePoint to = points.get(match.toId());
            if (from == null || to == null || from.location() == null || to.location() == null) {
                continue;
            }
            if (canTravel(match.fromId(), match.toId())) {
                bestScore = Math.min(bestScore, localDirectScore(origin, target, from.location(), to.location()));
            }
            if (canTravel(match.toId(), match.fromId())) {
                bestScore = Math.min(bestScore, localDirectScore(origin, target, to.location(), from.location()));
            }
        }
        return bestScore < Double.MAX_VALUE;
    }

    /**
     * Returns MAX_VALUE to reject, otherwise a finite score. Rejection comes from the target lying
     * more than roadRadius (24) off the edge, more than maxDistance (45) from the origin, or
     * behind the origin by over behindTolerance of the edge while also more than side-radius (10)
     * off it.
     */
    private double localDirectScore(Location origin, Location target, Location from, Location to) {
        SegmentProjection originProjection = segmentProjection2D(origin, from, to);
        SegmentProjection targetProjection = segmentProjection2D(target, from, to);
        double roadRadius = configManager.config().getDouble("navigation.destination-local-direct-road-radius", 24.0);
        double maxDistance = configManager.config().getDouble("navigation.destination-local-direct-max-distance", 45.0);
        double behindTolerance = configManager.config().getDouble("navigation.destination-local-direct-behind-progress", 0.08);
        // && binds tighter than ||, so the behind test rejects only when the target is also beyond
        // the side radius; a target behind but within 10 blocks of the road still passes.
        if (targetProjection.distance() > roadRadius
                || horizontalDistance(origin, target) > maxDistance
                || targetProjection.t() < originProjection.t() - behindTolerance && targetProjection.distance()
                > configManager.config().getDouble("navigation.destination-local-direct-side-radius", 10.0)) {
            return Double.MAX_VALUE;
        }
        // Origin offset from the road counts triple against the target's offset and the
        // straight-line distance.
        return originProjection.distance() * 3.0
                + targetProjection.distance()
                + horizontalDistance(origin, target);
    }

    /**
     * Builds a synthetic point that is never put in the points map; its __destination_ prefix is
     * what endsAtDestinationWaypoint looks for, and its empty connection list keeps it out of any
     * search.
     */
    private RoutePoint destinationWaypoint(Destination destination, Location target) {
        return new RoutePoint(
                "__destination_" + normalize(destination.id()),
                destination.displayName(),
                target.getWorld().getName(),
                target.getX(),
                target.getY(),
                target.getZ(),
                "",
                List.of()
        );
    }

    /**
     * Linear blend per axis; t is not clamped here, so callers clamp it first. The Location
     * constructor used gives zero yaw and pitch.
     */
    private Location interpolate(Location from, Location to, double t) {
        return new Location(
                from.getWorld(),
                from.getX() + (to.getX() - from.getX()) * t,
                from.getY() + (to.getY() - from.getY()) * t,
                from.getZ() + (to.getZ() - from.getZ()) * t
        );
    }

    private boolean endsAtDestinationWaypoint(List<RoutePoint> path) {
        return !path.isEmpty() && path.get(path.size() - 1).id().startsWith("__destination_");
    }

    /**
     * Looks at edges within navigation.destination-connection-radius of the target, defaulting to
     * the caller's maxEntryDistance, and for each endpoint that allows travel along the edge takes
     * the shortest path from start. The smallest routeScore wins; no waypoint is appended, so the
     * route ends at a network point.
     */
    private NavigationRoute routeToNearestDestinationConnection(RoutePoint start, Location target, double maxEntryDistance) {
        double radius = configManager.config().getDouble("navigation.destination-connection-radius", maxEntryDistance);
        List<EdgeMatch> matches = nearestEdgeMatches(target, radius);
        double bestScore = Double.MAX_VALUE;
        List<RoutePoint> bestPath = List.of();
        for (EdgeMatch match : matches) {
            RoutePoint from = points.get(match.fromId());
            RoutePoint to = points.get(match.toId());
            // Ending at from only counts when the edge can be travelled from from toward to,
            // mirroring the direction check for edge links.
            if (from != null && canTravel(match.fromId(), match.toId())) {
                List<RoutePoint> path = shortestPath(start.id(), from.id());
                double score = routeScore(path, target);
                if (!path.isEmpty() && score < bestScore) {
                    bestScore = score;
                    bestPath = path;
                }
            }
            if (to != null && canTravel(match.toId(), match.fromId())) {
                List<RoutePoint> path = shortestPath(start.id(), to.id());
                double score = routeScore(path, target);
                if (!path.isEmpty() && score < bestScore) {
                    bestScore = score;
                    bestPath = path;
                }
            }
        }
        return new NavigationRoute(bestPath, target);
    }

    /**
     * Enumerates each undirected edge once, via edgeKey in seen, even when only one of its points
     * lists the other. Distance and t come from a horizontal projection, the from end being
     * whichever listing point is reached first in configuration order. Results are sorted nearest
     * first.
     */
    private List<EdgeMatch> nearestEdgeMatches(Location location, double maxDistance) {
        List<EdgeMatch> matches = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (RoutePoint from : points.values()) {
            if (from.location() == null || !from.location().getWorld().equals(location.getWorld())) {
                continue;
            }
            for (String toId : from.connections()) {
                RoutePoint to = points.get(toId);
                if (to == null || to.location() == null || !to.location().getWorld().equals(location.getWorld())) {
                    continue;
                }
                String edge = edgeKey(from.id(), to.id());
                if (!seen.add(edge)) {
                    continue;
                }
                SegmentProjection projection = segmentProjection2D(location, from.location(), to.location());
                if (projection.distance() <= maxDistance) {
                    matches.add(new EdgeMatch(from.id(), to.id(), projection.distance(), projection.t()));
                }
            }
        }
        matches.sort(Comparator.comparingDouble(EdgeMatch::distance));
        return matches;
    }

    /**
     * Sums horizontal leg lengths along the path plus the gap from its last point to the target,
     * ignoring cost multipliers. Example: path (0, 0) → (3, 4) with target (3, 10) scores 5 + 6 =
     * 11. An empty path or any point outside the target's world scores MAX_VALUE.
     */
    private double routeScore(List<RoutePoint> path, Location target) {
        if (path.isEmpty()) {
            return Double.MAX_VALUE;
        }
        double score = 0.0;
        Location previous = null;
        for (RoutePoint point : path) {
            Location current = point.location();
            if (current == null || !current.getWorld().equals(target.getWorld())) {
                return Double.MAX_VALUE;
            }
            if (previous != null) {
                score += horizontalDistance(previous, current);
            }
            previous = current;
        }
        return previous == null ? Double.MAX_VALUE : score + horizontalDistance(previous, target);
    }

    /**
     * A null or blank display name takes nextIntersectionName, numbered from the points loaded
     * before this one. Reusing an existing id overwrites its entry, including an empty connections
     * list, while other points that list it keep their entries.
     */
    public void createPoint(String id, String displayName, Location location) {
        rememberUndo();
        String normalized = normalize(id);
        String path = "points." + normalized;
        configManager.network().set(path + ".enabled", true);
        configManager.network().set(path + ".display-name", displayName == null || displayName.isBlank() ? nextIntersectionName() : displayName);
        configManager.network().set(path + ".street-name", "");
        configManager.network().set(path + ".world", location.getWorld().getName());
        configManager.network().set(path + ".x", location.getX());
        configManager.network().set(path + ".y", location.getY());
        configManager.network().set(path + ".z", location.getZ());
        configManager.network().set(path + ".connections", new ArrayList<String>());
        configManager.saveNetwork();
        reload();
    }

    public void connect(String from, String to) {
        connect(from, to, "both");
    }

    /**
     * Adds the connection to both points' lists so the graph stays symmetric, then names the
     * street and writes the edge rule. The rule is rewritten with multiplier 1.0, so reconnecting
     * resets an earlier cost multiplier; a direction text canTravel does not recognise behaves as
     * both ways.
     */
    public void connect(String from, String to, String direction) {
        rememberUndo();
        String a = normalize(from);
        String b = normalize(to);
        addConnection(a, b);
        addConnection(b, a);
        // Street assignment reads the points map as loaded at the last reload, so both points must
        // already exist there, and the connection just written is not yet in their loaded lists.
        autoAssignStreet(a, b);
        writeEdgeRule(a, b, direction, 1.0);
        configManager.saveNetwork();
        reload();
    }

    /**
     * Removes both directions, the edge's rule and street entries, the edge from its street's list
     * and any edge-type destination link on this edge; point links to either end stay.
     */
    public void disconnect(String from, String to) {
        rememberUndo();
        String a = normalize(from);
        String b = normalize(to);
        String edge = edgeKey(a, b);
        removeConnection(a, b);
        removeConnection(b, a);
        configManager.network().set("edge-rules." + edge, null);
        configManager.network().set("edge-streets." + edge, null);
        // Looks up the street in the loaded edgeStreets map, which still holds the edge because
        // reload runs only at the end.
        removeEdgeFromStreet(edgeStreets.get(edge), edge);
        for (Map.Entry<String, DestinationLink> entry : new ArrayList<>(destinationLinks.entrySet())) {
            DestinationLink link = entry.getValue();
            if ("edge".equals(link.type()) && edge.equals(edgeKey(link.from(), link.to()))) {
                configManager.network().set("destination-links." + entry.getKey(), null);
            }
        }
        configManager.saveNetwork();
        reload();
    }

    /**
     * Writes both the destination-points entry and a point-type link, nulling the edge fields so a
     * former edge link leaves nothing behind. The point is not checked: reload drops a link to an
     * unknown point, while the destination-points entry stays.
     */
    public void linkDestination(String destinationId, String pointId) {
        rememberUndo();
        String id = normalize(destinationId);
        String point = normalize(pointId);
        configManager.network().set("destination-points." + id, point);
        configManager.network().set("destination-links." + id + ".enabled", true);
        configManager.network().set("destination-links." + id + ".type", "point");
        configManager.network().set("destination-links." + id + ".point", point);
        configManager.network().set("destination-links." + id + ".from", null);
        configManager.network().set("destination-links." + id + ".to", null);
        configManager.network().set("destination-links." + id + ".t", null);
        configManager.saveNetwork();
        reload();
    }

    /**
     * Nulls the destination-points entry so explicitDestinationPoint cannot fall back to an old
     * point, and clamps t into [0, 1]. Endpoints are not checked; reload drops the link when
     * either is not a loaded point.
     */
    public void linkDestinationToEdge(String destinationId, String from, String to, double t) {
        rememberUndo();
        String id = normalize(destinationId);
        String a = normalize(from);
        String b = normalize(to);
        configManager.network().set("destination-points." + id, null);
        configManager.network().set("destination-links." + id + ".enabled", true);
        configManager.network().set("destination-links." + id + ".type", "edge");
        configManager.network().set("destination-links." + id + ".from", a);
        configManager.network().set("destination-links." + id + ".to", b);
        configManager.network().set("destination-links." + id + ".t", Math.max(0.0, Math.min(1.0, t)));
        configManager.network().set("destination-links." + id + ".point", null);
        configManager.saveNetwork();
        reload();
    }

    /**
     * Replaces any generated nodes for this destination with one final node at its location,
     * joined both ways to the given point, and links the destination to it. Removal runs before
     * the writes because it nulls the destination's link keys and any loaded dest_ node, which
     * would erase a freshly written node and link.
     */
    public void createDestinationAccessToPoint(String destinationId, String displayName, Location destinationLocation, String pointId) {
        rememberUndo();
        String id = normalize(destinationId);
        String target = normalize(pointId);
        String finalNode = generatedDestinationPointId(id);
        removeGeneratedDestinationNodes(id);
        writePoint(finalNode, displayName == null || displayName.isBlank() ? id : displayName, destinationLocation);
        addConnection(finalNode, target);
        addConnection(target, finalNode);
        writeDestinationPointLink(id, finalNode);
        configManager.saveNetwork();
        reload();
    }

    public void createDestinationFinalNode(String destinationId, String displayName, Location nodeLocation) {
        rememberUndo();
        String id = normalize(destinationId);
        String finalNode = generatedDestinationPointId(id);
        removeGeneratedDestinationNodes(id);
        writePoint(finalNode, displayName == null || displayName.isBlank() ? id : displayName, nodeLocation);
        writeDestinationPointLink(id, finalNode);
        configManager.saveNetwork();
        reload();
    }

    /**
     * Builds a chain of nodes leading from a destination. A null or unknown previous id starts a
     * new chain: the destination's generated nodes are removed and the destination is linked to
     * the new node. Otherwise the new node is joined both ways to previous. Returns the new node's
     * id.
     */
    public String addDestinationChainNode(String destinationId, String displayName, Location nodeLocation, String previousNodeId) {
        rememberUndo();
        String id = normalize(destinationId);
        String previous = previousNodeId == null ? null : normalize(previousNodeId);
        if (previous == null || !points.containsKey(previous)) {
            removeGeneratedDestinationNodes(id);
            previous = null;
        }
        // Ids are checked against the configuration, not the loaded map, so nodes removed just
        // above free their ids: a new chain for shop starts at dest_shop, and later nodes become
        // dest_shop_2, dest_shop_3.
        String nodeId = nextGeneratedDestinationPointId(id);
        writePoint(nodeId, displayName == null || displayName.isBlank() ? id : displayName, nodeLocation);
        if (previous != null) {
            addConnection(previous, nodeId);
            addConnection(nodeId, previous);
        } else {
            writeDestinationPointLink(id, nodeId);
        }
        configManager.saveNetwork();
        reload();
        return nodeId;
    }

    /**
     * Checks both ids against loaded points before taking a snapshot, so a rejected call leaves
     * the undo stack unchanged; then joins the chain's last node and the point both ways.
     */
    public void connectDestinationChainToPoint(String destinationId, String lastNodeId, String pointId) {
        String last = normalize(lastNodeId);
        String target = normalize(pointId);
        if (!points.containsKey(last) || !points.containsKey(target)) {
            return;
        }
        rememberUndo();
        addConnection(last, target);
        addConnection(target, last);
        configManager.saveNetwork();
        reload();
    }

    /**
     * Places an access node at fraction t of the edge from a to b, joins it both ways to a, b and
     * the chain's last node, and replaces any earlier anchor for this destination. The direct a–b
     * connection stays in place.
     */
    public void connectDestinationChainToEdge(String destinationId, String displayName, String lastNodeId, String from, String to, double t) {
        String id = normalize(destinationId);
        String last = normalize(lastNodeId);
        String a = normalize(from);
        String b = normalize(to);
        RoutePoint lastPoint = points.get(last);
        RoutePoint fromPoint = points.get(a);
        RoutePoint toPoint = points.get(b);
        if (lastPoint == null || fromPoint == null || toPoint == null || fromPoint.location() == null || toPoint.location() == null) {
            return;
        }
        rememberUndo();
        String anchorNode = generatedDestinationAnchorId(id);
        // Removing the old anchor first also strips it from other points' connection lists, so
        // repeating the call moves the anchor rather than adding a second one.
        removeGeneratedPoint(anchorNode);
        Location anchorLocation = interpolate(fromPoint.location(), toPoint.location(), Math.max(0.0, Math.min(1.0, t)));
        writePoint(anchorNode, (displayName == null || displayName.isBlank() ? id : displayName) + " Access", anchorLocation);
        addConnection(a, anchorNode);
        addConnection(anchorNode, a);
        addConnection(b, anchorNode);
        addConnection(anchorNode, b);
        addConnection(anchorNode, last);
        addConnection(last, anchorNode);
        configManager.saveNetwork();
        reload();
    }

    /**
     * Builds an anchor on the edge and a final node at the destination's location, joined anchor
     * to final and anchor to both edge ends, and links the destination to the final node. Returns
     * without change or snapshot when either edge end is unknown or has no location.
     */
    public void createDestinationAccessToEdge(String destinationId, String displayName, Location destinationLocation, String from, String to, double t) {
        String id = normalize(destinationId);
        String a = normalize(from);
        String b = normalize(to);
        RoutePoint fromPoint = points.get(a);
        RoutePoint toPoint = points.get(b);
        if (fromPoint == null || toPoint == null || fromPoint.location() == null || toPoint.location() == null) {
            return;
        }
        rememberUndo();
        String finalNode = generatedDestinationPointId(id);
        String anchorNode = generatedDestinationAnchorId(id);
        removeGeneratedDestinationNodes(id);
        Location anchorLocation = interpolate(fromPoint.location(), toPoint.location(), Math.max(0.0, Math.min(1.0, t)));
        writePoint(anchorNode, (displayName == null || displayName.isBlank() ? id : displayName) + " Access", anchorLocation);
        writePoint(finalNode, displayName == null || displayName.isBlank() ? id : displayName, destinationLocation);
        addConnection(a, anchorNode);
        addConnection(anchorNode, a);
        addConnection(b, anchorNode);
        addConnection(anchorNode, b);
        addConnection(anchorNode, finalNode);
        addConnection(finalNode, anchorNode);
        writeDestinationPointLink(id, finalNode);
        configManager.saveNetwork();
        reload();
    }

    /**
     * Returns false, taking no snapshot, when the destination has no link, no destination-points
     * entry and no generated nodes; otherwise removes all of them and returns true.
     */
    public boolean unlinkDestination(String destinationId) {
        String id = normalize(destinationId);
        boolean hasGeneratedNodes = hasGeneratedDestinationNodes(id);
        if (!destinationLinks.containsKey(id) && !destinationPoints.containsKey(id) && !hasGeneratedNodes) {
            return false;
        }
        rememberUndo();
        removeGeneratedDestinationNodes(id);
        configManager.saveNetwork();
        reload();
        return true;
    }

    /**
     * Writes the same keys as linkDestination but without snapshot, save or reload; callers do
     * those.
     */
    private void writeDestinationPointLink(String destinationId, String pointId) {
        configManager.network().set("destination-points." + destinationId, pointId);
        configManager.network().set("destination-links." + destinationId + ".enabled", true);
        configManager.network().set("destination-links." + destinationId + ".type", "point");
        configManager.network().set("destination-links." + destinationId + ".point", pointId);
        configManager.network().set("destination-links." + destinationId + ".from", null);
        configManager.network().set("destination-links." + destinationId + ".to", null);
        configManager.network().set("destination-links." + destinationId + ".t", null);
    }

    /**
     * Writes a fresh point entry with an empty connections list; callers add connections
     * afterwards through addConnection, then save and reload.
     */
    private void writePoint(String id, String displayName, Location location) {
        String path = "points." + id;
        configManager.network().set(path + ".enabled", true);
        configManager.network().set(path + ".display-name", displayName);
        configManager.network().set(path + ".street-name", "");
        configManager.network().set(path + ".world", location.getWorld().getName());
        configManager.network().set(path + ".x", location.getX());
        configManager.network().set(path + ".y", location.getY());
        configManager.network().set(path + ".z", location.getZ());
        configManager.network().set(path + ".connections", new ArrayList<String>());
    }

    /**
     * Decides which nodes are generated from the loaded point ids and destinationPoints, i.e. the
     * state of the last reload, then nulls the destination's link and destination-points keys.
     */
    private void removeGeneratedDestinationNodes(String destinationId) {
        for (String pointId : new ArrayList<>(pointIds())) {
            if (isGeneratedDestinationPoint(destinationId, pointId)) {
                removeGeneratedPoint(pointId);
            }
        }
        configManager.network().set("destination-links." + destinationId, null);
        configManager.network().set("destination-points." + destinationId, null);
    }

    /**
     * For each edge in the loaded edgeStreets map that starts or ends with this id, its street
     * entry, its rule and its place in the street's edge list are cleared; the point is then
     * stripped from every loaded point's connection list.
     */
    private void removeGeneratedPoint(String pointId) {
        configManager.network().set("points." + pointId, null);
        for (String edge : new ArrayList<>(edgeStreets.keySet())) {
            if (edge.startsWith(pointId + "__") || edge.endsWith("__" + pointId)) {
                configManager.network().set("edge-streets." + edge, null);
                configManager.network().set("edge-rules." + edge, null);
                removeEdgeFromStreet(edgeStreets.get(edge), edge);
            }
        }
        for (String otherId : new ArrayList<>(pointIds())) {
            // Reads connections from the configuration rather than the loaded point, so earlier
            // writes in the same edit are kept.
            List<String> connections = new ArrayList<>(configManager.network().getStringList("points." + otherId + ".connections"));
            if (connections.remove(pointId)) {
                configManager.network().set("points." + otherId + ".connections", connections);
            }
        }
    }

    /**
     * Destination shop gives dest_shop; its anchor id is dest_shop_anchor.
     */
    private String generatedDestinationPointId(String destinationId) {
        return normalize("dest_" + destinationId);
    }

    private String generatedDestinationAnchorId(String destinationId) {
        return normalize("dest_" + destinationId + "_anchor");
    }

    /**
     * Returns the base id if the configuration lacks it, else the first free base_n counting up
     * from 2.
     */
    private String nextGeneratedDestinationPointId(String destinationId) {
        String base = generatedDestinationPointId(destinationId);
        if (!configManager.network().contains("points." + base)) {
            return base;
        }
        int index = 2;
        while (configManager.network().contains("points." + base + "_" + index)) {
            index++;
        }
        return base + "_" + index;
    }

    private boolean hasGeneratedDestinationNodes(String destinationId) {
        for (String pointId : pointIds()) {
            if (isGeneratedDestinationPoint(destinationId, pointId)) {
                return true;
            }
        }
        return false;
    }

    public boolean isGeneratedDestinationPoint(String destinationId, String pointId) {
        // Chain suffixes must be all digits, since String.matches tests the whole id, so
        // dest_shop_2b is not treated as generated.
        String base = generatedDestinationPointId(destinationId);
        // Matches dest_<id>, its anchor dest_<id>_anchor and its chain nodes dest_<id>_2, _3...,
        // but not a node that another destination is linked to, such as dest_<id>_2 of "<id>_2",
        // nor the nodes of "<id>_north".
        return (pointId.equals(base) || pointId.equals(generatedDestinationAnchorId(destinationId)) || pointId.matches(base + "_\\d+"))
                && (!destinationPoints.containsValue(pointId) || pointId.equals(destinationPoints.get(normalize(destinationId))));
    }

    /**
     * Resets the cost multiplier to 1.0 along with the direction.
     */
    public void setEdgeRule(String from, String to, String direction) {
        setEdgeRule(from, to, direction, 1.0);
    }

    /**
     * The order of from and to is stored and defines forward for oneway and reverse rules; a
     * negative multiplier is stored as 0.
     */
    public void setEdgeRule(String from, String to, String direction, double costMultiplier) {
        rememberUndo();
        String a = normalize(from);
        String b = normalize(to);
        writeEdgeRule(a, b, direction, costMultiplier);
        configManager.saveNetwork();
        reload();
    }

    /**
     * Normalizes again so callers may pass raw ids; the key is the order-independent edgeKey,
     * while from and to keep the caller's order.
     */
    private void writeEdgeRule(String from, String to, String direction, double costMultiplier) {
        String a = normalize(from);
        String b = normalize(to);
        String edge = edgeKey(a, b);
        String path = "edge-rules." + edge;
        configManager.network().set(path + ".enabled", true);
        configManager.network().set(path + ".direction", direction);
        configManager.network().set(path + ".from", a);
        configManager.network().set(path + ".to", b);
        configManager.network().set(path + ".cost-multiplier", Math.max(0.0, costMultiplier));
    }

    /**
     * Changes only display-name; the id and the point's street are untouched.
     */
    public void renamePoint(String id, String displayName) {
        rememberUndo();
        configManager.network().set("points." + normalize(id) + ".display-name", displayName);
        configManager.saveNetwork();
        reload();
    }

    /**
     * Renames the point's street, taken from the first connection whose edge belongs to a loaded
     * street. When none does, a new street with this name is created and all the point's loaded
     * edges are assigned to it.
     */
    public void renameStreet(String id, String streetName) {
        rememberUndo();
        String pointId = normalize(id);
        String streetId = primaryStreetId(pointId);
        if (streetId == null) {
            streetId = createStreetForPoint(pointId, streetName);
        } else {
            configManager.network().set("streets." + streetId + ".display-name", streetName);
        }
        configManager.saveNetwork();
        reload();
    }

    /**
     * Renames by street id directly, looking up no point; unlike renameStreet it never creates a
     * street through createStreet.
     */
    public void renameStreetById(String streetId, String streetName) {
        rememberUndo();
        configManager.network().set("streets." + normalize(streetId) + ".display-name", streetName);
        configManager.saveNetwork();
        reload();
    }

    /**
     * Removes the point and every reference to it: edge streets and street edge lists, edge rules,
     * other points' connection lists, destination-points entries pointing at it and any
     * destination link using it as point or edge end.
     */
    public void deletePoint(String id) {
        rememberUndo();
        String pointId = normalize(id);
        configManager.network().set("points." + pointId, null);
        // Edge keys are matched by the prefix pointId__ or the suffix __pointId, the two halves an
        // edgeKey can hold.
        for (String edge : new ArrayList<>(edgeStreets.keySet())) {
            if (edge.startsWith(pointId + "__") || edge.endsWith("__" + pointId)) {
                configManager.network().set("edge-streets." + edge, null);
                removeEdgeFromStreet(edgeStreets.get(edge), edge);
            }
        }
        for (String edge : new ArrayList<>(edgeRules.keySet())) {
            if (edge.startsWith(pointId + "__") || edge.endsWith("__" + pointId)) {
                configManager.network().set("edge-rules." + edge, null);
            }
        }
        for (String otherId : new ArrayList<>(pointIds())) {
            List<String> connections = new ArrayList<>(configManager.network().getStringList("points." + otherId + ".connections"));
            if (connections.remove(pointId)) {
                configManager.network().set("points." + otherId + ".connections", connections);
            }
        }
        for (String destinationId : new ArrayList<>(destinationPoints.keySet())) {
            if (pointId.equals(destinationPoints.get(destinationId))) {
                configManager.network().set("destination-points." + destinationId, null);
            }
        }
        for (Map.Entry<String, DestinationLink> entry : new ArrayList<>(destinationLinks.entrySet())) {
            DestinationLink link = entry.getValue();
            if (pointId.equals(link.from()) || pointId.equals(link.to())) {
                configManager.network().set("destination-links." + entry.getKey(), null);
            }
        }
        configManager.saveNetwork();
        reload();
    }

    /**
     * Deleting a street also disconnects every edge it lists, in both directions, and clears their
     * edge-streets entries; edge rules on those edges stay. An unknown id still nulls its streets
     * key.
     */
    public void deleteStreet(String id) {
        rememberUndo();
        String streetId = normalize(id);
        RouteStreet street = streets.get(streetId);
        if (street != null) {
            for (String edge : street.edges()) {
                // Edges split at the first __; an entry without it is only cleared from
                // edge-streets.
                String[] parts = edge.split("__", 2);
                if (parts.length == 2) {
                    removeConnection(parts[0], parts[1]);
                    removeConnection(parts[1], parts[0]);
                }
                configManager.network().set("edge-streets." + edge, null);
            }
        }
        configManager.network().set("streets." + streetId, null);
        configManager.saveNetwork();
        reload();
    }

    /**
     * Restores the most recent snapshot and reloads, returning false when the stack is empty; the
     * restored snapshot is discarded.
     */
    public boolean undo() {
        String snapshot = undoSnapshots.pollFirst();
        if (snapshot == null) {
            return false;
        }
        configManager.restoreNetwork(snapshot);
        reload();
        return true;
    }

    /**
     * Returns the live key set of the loaded map, whose contents change at each reload; the
     * removal loops in this class iterate a copy.
     */
    public Set<String> pointIds() {
        return points.keySet();
    }

    /**
     * A copy of the loaded points in configuration order.
     */
    public List<RoutePoint> points() {
        return new ArrayList<>(points.values());
    }

    /**
     * Resolves each link to a world location: the linked point for point links, the interpolated
     * anchor for edge links. Links whose points are missing or lack a location are left out.
     */
    public List<DestinationLinkInfo> destinationLinks() {
        List<DestinationLinkInfo> links = new ArrayList<>();
        for (DestinationLink link : destinationLinks.values()) {
            Location location = null;
            if ("point".equals(link.type())) {
                RoutePoint point = points.get(link.from());
                location = point == null ? null : point.location();
            } else {
                RoutePoint from = points.get(link.from());
                RoutePoint to = points.get(link.to());
                if (from != null && to != null && from.location() != null && to.location() != null) {
                    location = interpolate(from.location(), to.location(), link.t());
                }
            }
            if (location != null) {
                links.add(new DestinationLinkInfo(
                        link.destinationId(),
                        link.type(),
                        link.from(),
                        link.to(),
                        link.t(),
                        location
                ));
            }
        }
        return links;
    }

    public List<RouteStreet> streets() {
        return new ArrayList<>(streets.values());
    }

    public RouteStreet getStreet(String id) {
        return streets.get(normalize(id));
    }

    /**
     * Cycles european → american → spanish → european, any other stored value restarting at
     * european. Writes the main config, not the network, so no undo snapshot is taken; streets
     * created by createStreet keep their stored style.
     */
    public String cycleNamingStyle() {
        String current = configManager.config().getString("naming.street-style", "european").toLowerCase(Locale.ROOT);
        String next = switch (current) {
            case "european" -> "american";
            case "american" -> "spanish";
            default -> "european";
        };
        configManager.config().set("naming.street-style", next);
        configManager.saveConfig();
        return next;
    }

    public String namingStyle() {
        return configManager.config().getString("naming.street-style", "european");
    }

    /**
     * Prefers the display name of the first loaded street found through the point's edges, falling
     * back to the point's own street-name.
     */
    public String streetNameForPoint(RoutePoint point) {
        String streetId = primaryStreetId(point.id());
        RouteStreet street = streetId == null ? null : streets.get(streetId);
        if (street != null) {
            return street.displayName();
        }
        return point.streetName();
    }

    public RoutePoint getPoint(String id) {
        return points.get(normalize(id));
    }

    /**
     * Nearest loaded point in the same world within maxDistance horizontally, or null.
     */
    public RoutePoint closestPublicPoint(Location location, double maxDistance) {
        return closestPoint(location, maxDistance);
    }

    /**
     * Picks the nearby edge direction best aligned with the location's yaw, scored by
     * travelMatchScore, and returns it oriented in travel direction: fromId is the end being left,
     * toId the end approached. Returns null when no nearby edge offers a travelable direction
     * within the angle limit.
     */
    public RouteEdgeMatch bestTravelMatch(Location location, double maxDistance) {
        // The angle limit is lane-match-max-angle, falling back to route-direction-max-angle and
        // then 125 degrees.
        double maxAngle = configManager.config().getDouble(
                "navigation.lane-match-max-angle",
                configManager.config().getDouble("navigation.route-direction-max-angle", 125.0)
        );
        double bestScore = Double.MAX_VALUE;
        RouteEdgeMatch best = null;
        for (EdgeMatch match : nearestEdgeMatches(location, maxDistance)) {
            RoutePoint from = points.get(match.fromId());
            RoutePoint to = points.get(match.toId());
            if (from == null || to == null || from.location() == null || to.location() == null) {
                continue;
            }
            if (canTravel(match.fromId(), match.toId())) {
                double angle = angleDelta(location.getYaw(), from.location(), to.location());
                if (angle <= maxAngle) {
                    double score = travelMatchScore(match, angle);
                    if (score < bestScore) {
                        bestScore = score;
                        best = new RouteEdgeMatch(match.fromId(), match.toId(), match.distance(), angle);
                    }
                }
            }
            if (canTravel(match.toId(), match.fromId())) {
                double angle = angleDelta(location.getYaw(), to.location(), from.location());
                if (angle <= maxAngle) {
                    double score = travelMatchScore(match, angle);
                    if (score < bestScore) {
                        bestScore = score;
                        best = new RouteEdgeMatch(match.toId(), match.fromId(), match.distance(), angle);
                    }
                }
            }
        }
        return best;
    }

    /**
     * Reports the rule relative to the order asked for; a missing or disabled rule reports BOTH.
     * Example: a oneway rule from x to y gives FORWARD for (x, y) and REVERSE for (y, x), and a
     * reverse rule swaps these.
     */
    public EdgeDirection edgeDirection(String from, String to) {
        String a = normalize(from);
        String b = normalize(to);
        EdgeRule rule = edgeRules.get(edgeKey(a, b));
        if (rule == null || !rule.enabled()) {
            return EdgeDirection.BOTH;
        }
        return switch (rule.direction()) {
            case "oneway", "one-way", "forward" -> a.equals(rule.from()) && b.equals(rule.to())
                    ? EdgeDirection.FORWARD
                    : EdgeDirection.REVERSE;
            case "reverse" -> a.equals(rule.from()) && b.equals(rule.to())
                    ? EdgeDirection.REVERSE
                    : EdgeDirection.FORWARD;
            case "blocked", "closed", "none", "forbidden" -> EdgeDirection.BLOCKED;
            default -> EdgeDirection.BOTH;
        };
    }

    /**
     * Same-world points within maxDistance horizontally; on a distance tie the first in
     * configuration order wins. Passing Double.MAX_VALUE drops the distance limit.
     */
    private RoutePoint closestPoint(Location location, double maxDistance) {
        return points.values().stream()
                .filter(point -> point.location() != null && point.location().getWorld().equals(location.getWorld()))
                .filter(point -> horizontalDistance(point.location(), location) <= maxDistance)
                .min(Comparator.comparingDouble(point -> horizontalDistance(point.location(), location)))
                .orElse(null);
    }

    /**
     * Ignores height; every distance in this class is measured in the X–Z plane.
     */
    private double horizontalDistance(Location a, Location b) {
        return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
    }

    /**
     * Returns the absolute heading difference in degrees, from 0 to 180. Example: yaw 170 against
     * a segment pointing to −Z gives segmentAngle −90 − 90 = −180, then −180 − 170 = −350,
     * normalized to 10.
     */
    private double angleDelta(float yaw, Location from, Location to) {
        // Minecraft yaw 0 points towards +Z, so the atan2 angle is shifted by 90 degrees.
        double segmentAngle = Math.toDegrees(Math.atan2(to.getZ() - from.getZ(), to.getX() - from.getX())) - 90.0;
        return Math.abs(normalizeDegrees(segmentAngle - yaw));
    }

    /**
     * Maps any angle into (−180, 180]; Java's % keeps the dividend's sign, so −350 % 360 stays
     * −350 and gets 360 added.
     */
    private double normalizeDegrees(double value) {
        double result = value % 360.0;
        if (result <= -180.0) {
            result += 360.0;
        }
        if (result > 180.0) {
            result -= 360.0;
        }
        return result;
    }

    /**
     * Projects onto segment a–b in the X–Z plane and clamps t to [0, 1], so points past an end
     * measure to that end. Example: a (0, 0), b (10, 0), p (4, 3) gives t 0.4 and distance 3; p
     * (15, 2) gives t 1 and distance about 5.39.
     */
    private SegmentProjection segmentProjection2D(Location point, Location a, Location b) {
        double ax = a.getX();
        double az = a.getZ();
        double bx = b.getX();
        double bz = b.getZ();
        double px = point.getX();
        double pz = point.getZ();
        double dx = bx - ax;
        double dz = bz - az;
        double lengthSquared = dx * dx + dz * dz;
        // Segments shorter than about 0.03 blocks are treated as the point a, with t 0.
        if (lengthSquared < 0.001) {
            return new SegmentProjection(0.0, Math.hypot(px - ax, pz - az));
        }
        double t = Math.max(0.0, Math.min(1.0, ((px - ax) * dx + (pz - az) * dz) / lengthSquared));
        double closestX = ax + t * dx;
        double closestZ = az + t * dz;
        return new SegmentProjection(t, Math.hypot(px - closestX, pz - closestZ));
    }

    /**
     * Dijkstra over the loaded points from startId to endId, returning the points from start to
     * end or an empty list when end is unreachable. Equal ids return just that point, or an empty
     * list if it is not loaded.
     */
    private List<RoutePoint> shortestPath(String startId, String endId) {
        if (startId.equals(endId)) {
            RoutePoint point = points.get(startId);
            return point == null ? List.of() : List.of(point);
        }
        Map<String, Double> distances = new HashMap<>();
        Map<String, String> previous = new HashMap<>();
        Set<String> visited = new HashSet<>();
        // The comparator reads distances at comparison time; a node whose distance improves is
        // queued again and its older entries are skipped by the visited check.
        PriorityQueue<String> queue = new PriorityQueue<>(Comparator.comparingDouble(id -> distances.getOrDefault(id, Double.MAX_VALUE)));
        distances.put(startId, 0.0);
        queue.add(startId);
        while (!queue.isEmpty()) {
            String current = queue.poll();
            if (!visited.add(current)) {
                continue;
            }
            // Stops as soon as the end is settled, leaving the rest of the graph unexplored.
            if (current.equals(endId)) {
                break;
            }
            RoutePoint currentPoint = points.get(current);
            if (currentPoint == null || currentPoint.location() == null) {
                continue;
            }
            for (String next : currentPoint.connections()) {
                RoutePoint nextPoint = points.get(next);
                // Connections to unloaded points, to points in another world or against the edge's
                // rule are skipped.
                if (nextPoint == null || nextPoint.location() == null || !nextPoint.location().getWorld().equals(currentPoint.location().getWorld()) || !canTravel(current, next)) {
                    continue;
                }
                // Edge cost is horizontal length times the rule's multiplier: a 30-block edge at
                // multiplier 2 costs 60, and multiplier 0 makes it free.
                double candidate = distances.get(current) + horizontalDistance(currentPoint.location(), nextPoint.location()) * edgeCostMultiplier(current, next);
                if (candidate < distances.getOrDefault(next, Double.MAX_VALUE)) {
                    distances.put(next, candidate);
                    previous.put(next, current);
                    queue.add(next);
                }
            }
        }
        // End is reachable exactly when it has a predecessor, since start, at distance 0, can
        // never be improved and gets none.
        if (!previous.containsKey(endId)) {
            return List.of();
        }
        ArrayDeque<RoutePoint> path = new ArrayDeque<>();
        String current = endId;
        // Walks predecessors back to start, building the list front to back.
        while (current != null) {
            RoutePoint point = points.get(current);
            if (point != null) {
                path.addFirst(point);
            }
            current = previous.get(current);
        }
        return new ArrayList<>(path);
    }

    /**
     * Reads the list from the configuration rather than the loaded point, so successive calls
     * within one edit see each other; a duplicate target is not added.
     */
    private void addConnection(String from, String to) {
        List<String> connections = new ArrayList<>(configManager.network().getStringList("points." + from + ".connections"));
        if (!connections.contains(to)) {
            connections.add(to);
            configManager.network().set("points." + from + ".connections", connections);
        }
    }

    /**
     * Removes only the first occurrence.
     */
    private void removeConnection(String from, String to) {
        List<String> connections = new ArrayList<>(configManager.network().getStringList("points." + from + ".connections"));
        if (connections.remove(to)) {
            configManager.network().set("points." + from + ".connections", connections);
        }
    }

    /**
     * Called before an edit's first write, so undo returns to the state before it; at most 25
     * snapshots are kept, the oldest dropped first.
     */
    private void rememberUndo() {
        undoSnapshots.addFirst(configManager.networkSnapshot());
        while (undoSnapshots.size() > 25) {
            undoSnapshots.removeLast();
        }
    }

    /**
     * Skipped when naming.auto-name-streets is false or either point is not loaded. Reuses a
     * street that already has an edge on the same line, else creates one named by nextStreetName,
     * then spreads it along connected collinear edges.
     */
    private void autoAssignStreet(String from, String to) {
        if (!configManager.config().getBoolean("naming.auto-name-streets", true)) {
            return;
        }
        RoutePoint a = points.get(from);
        RoutePoint b = points.get(to);
        if (a == null || b == null) {
            return;
        }
        String streetId = compatibleStreetForLine(from, to);
        if (streetId == null) {
            streetId = createStreet(nextStreetName());
        }
        assignEdgeToStreet(edgeKey(from, to), streetId);
        applyStreetToCollinear(from, to, streetId);
    }

    /**
     * Breadth-first walk from both ends over loaded connections, assigning each edge whose far
     * point lies on the infinite line through the original from and to. The line stays fixed to
     * that pair, so a gently curving road stops being assigned where it drifts beyond the
     * tolerance.
     */
    private void applyStreetToCollinear(String from, String to, String streetId) {
        Set<String> visited = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(from);
        queue.add(to);
        while (!queue.isEmpty()) {
            String current = queue.poll();
            if (!visited.add(current)) {
                continue;
            }
            RoutePoint currentPoint = points.get(current);
            if (currentPoint == null || currentPoint.location() == null) {
                continue;
            }
            for (String next : currentPoint.connections()) {
                RoutePoint nextPoint = points.get(next);
                if (nextPoint == null || nextPoint.location() == null) {
                    continue;
                }
                if (!isSameLine(points.get(from), points.get(to), nextPoint)) {
                    continue;
                }
                assignEdgeToStreet(edgeKey(current, next), streetId);
                queue.add(next);
            }
        }
    }

    /**
     * Returns the street of the first edge-streets entry whose two ends both lie on the line
     * through from and to; HashMap order decides which wins when several match. Edges with an
     * unloaded end never match.
     */
    private String compatibleStreetForLine(String from, String to) {
        for (Map.Entry<String, String> entry : edgeStreets.entrySet()) {
            String[] parts = entry.getKey().split("__", 2);
            if (parts.length != 2) {
                continue;
            }
            if (!isSameLine(points.get(from), points.get(to), points.get(parts[0]))) {
                continue;
            }
            if (!isSameLine(points.get(from), points.get(to), points.get(parts[1]))) {
                continue;
            }
            return entry.getValue();
        }
        return null;
    }

    /**
     * Derives the id from the name, "Street 3" giving street3, falls back to a street_ id built
     * from the current time when the name normalizes to nothing, and appends _2, _3 and so on
     * until the key is free. Writes an enabled street with the current naming style and no edges.
     */
    private String createStreet(String displayName) {
        String id = normalize(displayName);
        if (id.isBlank()) {
            id = "street_" + System.currentTimeMillis();
        }
        String base = id;
        int suffix = 2;
        while (configManager.network().contains("streets." + id)) {
            id = base + "_" + suffix++;
        }
        String style = configManager.config().getString("naming.street-style", "european");
        configManager.network().set("streets." + id + ".enabled", true);
        configManager.network().set("streets." + id + ".display-name", displayName);
        configManager.network().set("streets." + id + ".style", style);
        configManager.network().set("streets." + id + ".edges", new ArrayList<String>());
        return id;
    }

    /**
     * Creates the street and assigns every loaded edge of the point to it; an unknown point gets
     * an empty street.
     */
    private String createStreetForPoint(String pointId, String displayName) {
        String streetId = createStreet(displayName);
        RoutePoint point = points.get(pointId);
        if (point == null) {
            return streetId;
        }
        for (String connected : point.connections()) {
            assignEdgeToStreet(edgeKey(pointId, connected), streetId);
        }
        return streetId;
    }

    /**
     * Moves an edge between streets: drops it from its previous street's list, records it in
     * edgeStreets both in memory and in the configuration, and adds it once to the new street's
     * list.
     */
    private void assignEdgeToStreet(String edge, String streetId) {
        String oldStreet = edgeStreets.get(edge);
        if (oldStreet != null && !oldStreet.equals(streetId)) {
            removeEdgeFromStreet(oldStreet, edge);
        }
        edgeStreets.put(edge, streetId);
        configManager.network().set("edge-streets." + edge, streetId);
        List<String> edges = new ArrayList<>(configManager.network().getStringList("streets." + streetId + ".edges"));
        if (!edges.contains(edge)) {
            edges.add(edge);
            configManager.network().set("streets." + streetId + ".edges", edges);
        }
    }

    private void removeEdgeFromStreet(String streetId, String edge) {
        if (streetId == null || streetId.isBlank()) {
            return;
        }
        List<String> edges = new ArrayList<>(configManager.network().getStringList("streets." + streetId + ".edges"));
        if (edges.remove(edge)) {
            configManager.network().set("streets." + streetId + ".edges", edges);
        }
    }

    /**
     * First connection, in list order, whose edge maps to a loaded street; null when the point is
     * unknown or none does.
     */
    private String primaryStreetId(String pointId) {
        RoutePoint point = points.get(pointId);
        if (point == null) {
            return null;
        }
        for (String connection : point.connections()) {
            String streetId = edgeStreets.get(edgeKey(pointId, connection));
            if (streetId != null && streets.containsKey(streetId)) {
                return streetId;
            }
        }
        return null;
    }

    // Order-independent key for an undirected edge.
    private String edgeKey(String a, String b) {
        // Normalizing both ends lets raw and normalized ids produce the same key.
        String from = normalize(a);
        String to = normalize(b);
        // edgeKey("B", "a") gives a__b.
        return from.compareTo(to) <= 0 ? from + "__" + to : to + "__" + from;
    }

    /**
     * Splits at the first __ and rebuilds through edgeKey, so "B__a" becomes a__b; a key without
     * __ is only normalized.
     */
    private String normalizeEdge(String edge) {
        String[] parts = edge.split("__", 2);
        if (parts.length != 2) {
            return normalize(edge);
        }
        return edgeKey(parts[0], parts[1]);
    }

    /**
     * No rule allows travel and a disabled rule blocks both directions. oneway permits only
     * rule.from → rule.to, reverse only rule.to → rule.from, the blocked words neither, and any
     * other direction text both.
     */
    private boolean canTravel(String from, String to) {
        EdgeRule rule = edgeRules.get(edgeKey(from, to));
        if (rule == null) {
            return true;
        }
        if (!rule.enabled()) {
            return false;
        }
        return switch (rule.direction()) {
            case "oneway", "one-way", "forward" -> normalize(from).equals(rule.from()) && normalize(to).equals(rule.to());
            case "reverse" -> normalize(from).equals(rule.to()) && normalize(to).equals(rule.from());
            case "blocked", "closed", "none", "forbidden" -> false;
            default -> true;
        };
    }

    /**
     * Reads the multiplier whatever the enabled flag; shortestPath asks only after canTravel has
     * passed.
     */
    private double edgeCostMultiplier(String from, String to) {
        EdgeRule rule = edgeRules.get(edgeKey(from, to));
        return rule == null ? 1.0 : Math.max(0.0, rule.costMultiplier());
    }

    /**
     * Perpendicular distance of candidate from the infinite line through a and b, as the 2D cross
     * product over the a–b length (at least 1 to avoid dividing by near zero), compared with
     * naming.same-line-tolerance-blocks. Example: a (0, 0), b (10, 0), candidate (20, 1.5) gives
     * 15 / 10 = 1.5 ≤ 2, so it counts even beyond b.
     */
    private boolean isSameLine(RoutePoint a, RoutePoint b, RoutePoint candidate) {
        if (a == null || b == null || candidate == null
                || a.location() == null || b.location() == null || candidate.location() == null) {
            return false;
        }
        double ax = b.location().getX() - a.location().getX();
        double az = b.location().getZ() - a.location().getZ();
        double bx = candidate.location().getX() - a.location().getX();
        double bz = candidate.location().getZ() - a.location().getZ();
        double cross = Math.abs(ax * bz - az * bx);
        double base = Math.max(1.0, Math.sqrt(ax * ax + az * az));
        return cross / base <= configManager.config().getDouble("naming.same-line-tolerance-blocks", 2.0);
    }

    /**
     * Numbers by loaded point count plus one; {name} comes from the naming.intersection-names
     * list, or Name n when that list is empty.
     */
    public String nextIntersectionName() {
        int number = points.size() + 1;
        String name = configuredName("naming.intersection-names", number);
        String template = configManager.config().getString("naming.intersection-template", "{name}");
        return template.replace("{name}", name).replace("{number}", String.valueOf(number));
    }

    /**
     * Example: american style with two loaded streets gives number 3 and, with the default
     * template {ordinal} Ave, the name 3rd Ave.
     */
    private String nextStreetName() {
        String style = configManager.config().getString("naming.street-style", "european").toLowerCase(Locale.ROOT);
        int number = uniqueStreetCount() + 1;
        String template = switch (style) {
            case "american" -> configManager.config().getString("naming.styles.american.street-template", "{ordinal} Ave");
            case "spanish" -> configManager.config().getString("naming.styles.spanish.street-template", "Calle {number}");
            default -> configManager.config().getString("naming.styles.european.street-template", "Street {number}");
        };
        String name = configuredName("naming.styles." + style + ".names", number);
        return template
                .replace("{name}", name)
                .replace("{number}", String.valueOf(number))
                .replace("{ordinal}", ordinal(number));
    }

    /**
     * Cycles through the list: three names and number 5 pick index (5 − 1) % 3 = 1, the second
     * name.
     */
    private String configuredName(String path, int number) {
        List<String> names = configManager.config().getStringList(path);
        if (!names.isEmpty()) {
            return names.get((number - 1) % names.size());
        }
        return "Name " + number;
    }

    private int uniqueStreetCount() {
        return streets.size();
    }

    /**
     * 11, 12 and 13, and likewise 111 or 112, take th; otherwise the last digit picks st, nd or
     * rd, giving 21st, 102nd and 23rd.
     */
    private String ordinal(int number) {
        if (number % 100 >= 11 && number % 100 <= 13) {
            return number + "th";
        }
        return switch (number % 10) {
            case 1 -> number + "st";
            case 2 -> number + "nd";
            case 3 -> number + "rd";
            default -> number + "th";
        };
    }

    /**
     * Lower-cases and drops everything outside a–z, 0–9, _ and -, so "Main St." becomes mainst;
     * null becomes an empty string.
     */
    private String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
    }

    /**
     * direction is lower-cased text; from and to keep the configured order that defines forward.
     */
    private record EdgeRule(boolean enabled, String direction, String from, String to, double costMultiplier) {}
    /**
     * type is edge or point; for point links from holds the point id.
     */
    private record DestinationLink(String destinationId, String type, String from, String to, double t) {}
    /**
     * fromId is the endpoint reached first in the scan, and t runs from fromId to toId.
     */
    private record EdgeMatch(String fromId, String toId, double distance, double t) {}
    /**
     * t lies in [0, 1] along the segment; distance is horizontal, to the segment's closest point.
     */
    private record SegmentProjection(double t, double distance) {}
    /**
     * Oriented in travel direction, with angle the heading difference in degrees.
     */
    public record RouteEdgeMatch(String fromId, String toId, double distance, double angle) {}
    /**
     * location is the resolved point or edge anchor.
     */
    public record DestinationLinkInfo(String destinationId, String type, String from, String to, double t, Location location) {}
    /**
     * FORWARD and REVERSE are relative to the order passed to edgeDirection.
     */
    public enum EdgeDirection {BOTH, FORWARD, REVERSE, BLOCKED}
}
