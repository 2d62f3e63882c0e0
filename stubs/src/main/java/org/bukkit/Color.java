// Stand-in for the Bukkit server API: an RGB colour for dust particles.
package org.bukkit;

public record Color(int red, int green, int blue) {
    public static final Color WHITE = fromRGB(255, 255, 255);
    public static final Color RED = fromRGB(255, 0, 0);
    public static final Color ORANGE = fromRGB(255, 165, 0);
    public static final Color YELLOW = fromRGB(255, 255, 0);
    public static final Color LIME = fromRGB(0, 255, 0);
    public static final Color AQUA = fromRGB(0, 255, 255);

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(red, green, blue);
    }
}
