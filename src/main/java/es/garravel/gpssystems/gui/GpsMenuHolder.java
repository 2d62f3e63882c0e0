/*
 * Tags an inventory with a page number and a menu type ("main" by default) so GPS menus can be
 * recognised; getInventory returns null, so the holder carries only these tags.
 */
package es.garravel.gpssystems.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class GpsMenuHolder implements InventoryHolder {
    private final int page;
    private final String type;

    public GpsMenuHolder(int page) {
        this(page, "main");
    }

    public GpsMenuHolder(int page, String type) {
        this.page = page;
        this.type = type;
    }

    public int page() { return page; }
    public String type() { return type; }

    @Override
    public Inventory getInventory() { return null; }
}
