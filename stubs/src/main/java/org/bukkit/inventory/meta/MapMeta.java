// Stand-in for the Bukkit server API: the meta of a filled map, with its map view.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public class MapMeta extends ItemMeta {
    private MapView mapView;

    public MapView getMapView() {
        return mapView;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public MapMeta clone() {
        return (MapMeta) super.clone();
    }
}
