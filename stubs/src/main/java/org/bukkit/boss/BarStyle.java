// Stand-in for the Bukkit server API: boss bar Style values the plugin names.
package org.bukkit.boss;

public enum BarStyle {
    SEGMENTED_10
}
