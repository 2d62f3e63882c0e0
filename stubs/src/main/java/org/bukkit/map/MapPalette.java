// Stand-in for the Bukkit server API: the stand-in's own palette of 216 colours (six levels of red,
// green and blue); a byte stands for one of them.
package org.bukkit.map;

import java.awt.Color;

public final class MapPalette {
    private static final int LEVELS = 6;
    private static final int STEP = 51;

    private MapPalette() {
    }

    /**
     * The byte of the palette colour nearest to the given one.
     */
    public static byte matchColor(Color color) {
        int red = Math.round(color.getRed() / (float) STEP);
        int green = Math.round(color.getGreen() / (float) STEP);
        int blue = Math.round(color.getBlue() / (float) STEP);
        return (byte) ((red * LEVELS + green) * LEVELS + blue);
    }

    public static Color getColor(byte index) {
        int value = index & 0xFF;
        return new Color(value / (LEVELS * LEVELS) % LEVELS * STEP, value / LEVELS % LEVELS * STEP, value % LEVELS * STEP);
    }
}
