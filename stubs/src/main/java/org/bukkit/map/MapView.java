// Stand-in for the Bukkit server API: a map with an id and the renderers that draw it.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

public class MapView {
    private final int id;
    private final List<MapRenderer> renderers = new ArrayList<>();
    /**
     * This stub only stores center, scale and tracking, with no getters; in Bukkit they shape what
     * the map shows.
     */
    private int centerX;
    private int centerZ;
    private Scale scale = Scale.NORMAL;
    private boolean trackingPosition = true;
    private boolean unlimitedTracking;

    public MapView(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public List<MapRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    public void addRenderer(MapRenderer renderer) {
        renderers.add(renderer);
    }

    public boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer);
    }

    public void setCenterX(int centerX) {
        this.centerX = centerX;
    }

    public void setCenterZ(int centerZ) {
        this.centerZ = centerZ;
    }

    public void setScale(Scale scale) {
        this.scale = scale;
    }

    public void setTrackingPosition(boolean trackingPosition) {
        this.trackingPosition = trackingPosition;
    }

    public void setUnlimitedTracking(boolean unlimitedTracking) {
        this.unlimitedTracking = unlimitedTracking;
    }

    public enum Scale {
        CLOSEST,
        NORMAL
    }
}
