package es.garravel.gpssystems.navigation;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * One node of the route network, with the ids of the nodes it connects to.
 */
public record RoutePoint(String id, String displayName, String world, double x, double y, double z, String streetName,
        List<String> connections) {

    /**
     * Null when no world of that name is loaded.
     */
    public Location location() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? null : new Location(loaded, x, y, z);
    }
}
