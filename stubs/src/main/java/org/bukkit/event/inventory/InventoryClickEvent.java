// Stand-in for the Bukkit server API: a click on a slot of an open inventory. The cursor is not
// modelled and is always empty.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final HumanEntity who;
    private final Inventory inventory;
    private final int slot;
    private final ClickType click;

    public InventoryClickEvent(HumanEntity who, Inventory inventory, int slot, ClickType click) {
        this.who = who;
        this.inventory = inventory;
        this.slot = slot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getCurrentItem() {
        return slot >= 0 && slot < inventory.getSize() ? inventory.getItem(slot) : null;
    }

    public ClickType getClick() {
        return click;
    }

    public ItemStack getCursor() {
        return null;
    }
}
