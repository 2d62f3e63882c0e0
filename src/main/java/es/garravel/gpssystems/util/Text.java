/*
 * Helpers that format chat text: colour codes become section-sign codes, and {key} markers become
 * their values.
 */
package es.garravel.gpssystems.util;

import java.util.Map;

import org.bukkit.ChatColor;

public final class Text {

    private Text() {
    }

    /**
     * Turns '&' colour codes into section-sign codes.
     */
    public static String color(String value) {
        return ChatColor.translateAlternateColorCodes('&', value);
    }

    /**
     * Replaces each {key} with its value.
     */
    public static String placeholders(String value, Map<String, String> placeholders) {
        String result = value;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Replacements follow the map's iteration order, so a value that itself contains a
            // {key} may or may not be replaced, depending on that order.
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }
}
