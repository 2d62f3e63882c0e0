// Stand-in for the Bukkit server API: the particle types the plugin spawns.
package org.bukkit;

public enum Particle {
    COMPOSTER,
    END_ROD,
    FIREWORKS_SPARK,
    FLAME,
    REDSTONE,
    VILLAGER_HAPPY;

    public record DustOptions(Color color, float size) {
    }
}
