package es.garravel.gpssystems.destination;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * A public, private or temporary destination as read from destinations.yml. The world is kept by
 * name, so the location is resolved on each call.
 */
public record Destination(String id, String displayName, String description, String world, double x, double y, double z,
        float yaw, float pitch, Material icon, String permission, String category) {

    /**
     * Null when no world of that name is loaded.
     */
    public Location location() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? null : new Location(loaded, x, y, z, yaw, pitch);
    }
}
