// Stand-in for the Bukkit server API: a chest-like inventory with a title, opened for a player.
package org.bukkit.inventory;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }
}
