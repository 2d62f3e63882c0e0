// Stand-in for the Bukkit server API: draws a map view on a canvas for one player.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    private final boolean contextual;

    protected MapRenderer(boolean contextual) {
        this.contextual = contextual;
    }

    public boolean isContextual() {
        return contextual;
    }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
