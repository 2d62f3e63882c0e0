// Stand-in for the Bukkit server API: draws a map view on a canvas for one player.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    /**
     * The stand-in always renders for the one player who asks, so a contextual renderer needs
     * nothing more.
     */
    protected MapRenderer(boolean contextual) {
    }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
