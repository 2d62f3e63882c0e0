// Stand-in for the Bukkit server API: an item. getItemMeta hands out a copy and setItemMeta stores
// one; a stack of air has no meta. toString is the form the server prints:
// MATERIAL "DISPLAY NAME" key=value ...
package org.bukkit.inventory;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        if (type == Material.AIR) {
            return null;
        }
        return type == Material.FILLED_MAP ? new MapMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.name());
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
        }
        if (meta != null) {
            meta.getPersistentDataContainer().forEach((key, value) -> text.append(' ').append(key.key()).append('=').append(value));
        }
        return text.toString();
    }
}
