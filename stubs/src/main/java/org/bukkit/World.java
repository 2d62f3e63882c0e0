// Stand-in for the Bukkit server API: a flat world whose highest block is GRASS_BLOCK at y 64
// everywhere, with every chunk loaded.
package org.bukkit;

import org.bukkit.block.Block;

public class World {
    private static final int SURFACE = 64;
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    public int getHighestBlockYAt(int x, int z) {
        return SURFACE;
    }

    public Block getHighestBlockAt(int x, int z) {
        return getBlockAt(x, SURFACE, z);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z, y <= SURFACE ? Material.GRASS_BLOCK : Material.AIR);
    }
}
