// Stand-in for the Bukkit server API: the materials the plugin names, and those of the flat world.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    ARROW,
    BARRIER,
    BLUE_CONCRETE,
    CHEST,
    CLOCK,
    COMPASS,
    CYAN_CONCRETE,
    CYAN_STAINED_GLASS_PANE,
    EMERALD,
    ENDER_EYE,
    ENDER_PEARL,
    FILLED_MAP,
    GRASS_BLOCK,
    GRAY_CONCRETE,
    GRAY_STAINED_GLASS_PANE,
    LEAD,
    LIGHT_GRAY_STAINED_GLASS_PANE,
    LIME_DYE,
    MAP,
    NAME_TAG,
    OAK_SIGN,
    REDSTONE,
    REDSTONE_BLOCK,
    REDSTONE_TORCH,
    RED_CONCRETE,
    RED_DYE,
    REPEATER,
    SHEARS,
    WRITABLE_BOOK,
    YELLOW_CONCRETE;

    /**
     * Every material here but air can be held as an item.
     */
    public boolean isItem() {
        return this != AIR;
    }

    /**
     * Accepts "minecraft:oak_sign", "oak sign" or "OAK_SIGN"; null when nothing matches.
     */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String normalized = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ -]+", "_");
        for (Material material : values()) {
            if (material.name().equals(normalized)) {
                return material;
            }
        }
        return null;
    }
}
