// Stand-in for the Bukkit server API: the sounds the plugin names.
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK
}
