// Stand-in for the Bukkit server API: boss bar Flag values the plugin names.
package org.bukkit.boss;

public enum BarFlag {
    
}
