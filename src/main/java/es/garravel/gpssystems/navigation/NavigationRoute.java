/*
 * Holds the ordered route points, the final target location and a flag for whether the route ends
 * with a walking segment. An empty point list means there is no network path. The list is stored
 * as passed, not copied.
 */
package es.garravel.gpssystems.navigation;

import java.util.List;

import org.bukkit.Location;

public class NavigationRoute {
    private final List<RoutePoint> points;
    private final Location finalTarget;
    private final boolean finalWalkingSegment;

    public NavigationRoute(List<RoutePoint> points, Location finalTarget) {
        this(points, finalTarget, false);
    }

    public NavigationRoute(List<RoutePoint> points, Location finalTarget, boolean finalWalkingSegment) {
        this.points = points;
        this.finalTarget = finalTarget;
        this.finalWalkingSegment = finalWalkingSegment;
    }

    public List<RoutePoint> points() {
        return points;
    }

    public Location finalTarget() {
        return finalTarget;
    }

    public boolean finalWalkingSegment() {
        return finalWalkingSegment;
    }

    public boolean hasNetworkPath() {
        return !points.isEmpty();
    }
}
