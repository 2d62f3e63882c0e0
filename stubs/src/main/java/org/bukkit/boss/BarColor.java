// Stand-in for the Bukkit server API: boss bar Color values the plugin names.
package org.bukkit.boss;

public enum BarColor {
    GREEN
}
