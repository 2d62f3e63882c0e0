// Stand-in for the Bukkit server API: a player's 36 slots, the held hotbar slot (0-8) and the off
// hand. Each added item is printed as "NAME receives ...".
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public class PlayerInventory {
    private final Player owner;
    private final Server server;
    private final ItemStack[] contents = new ItemStack[36];
    private ItemStack offHand;
    private int heldSlot;

    public PlayerInventory(Player owner, Server server) {
        this.owner = owner;
        this.server = server;
    }

    public void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            for (int slot = 0; slot < contents.length; slot++) {
                if (contents[slot] == null) {
                    contents[slot] = item;
                    server.print(owner.getName() + " receives " + item);
                    break;
                }
            }
        }
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
    }

    /**
     * An empty hand holds air, never null.
     */
    public ItemStack getItemInMainHand() {
        return contents[heldSlot] == null ? new ItemStack(Material.AIR) : contents[heldSlot];
    }

    public ItemStack getItemInOffHand() {
        return offHand == null ? new ItemStack(Material.AIR) : offHand;
    }

    public void swapHands() {
        ItemStack main = contents[heldSlot];
        contents[heldSlot] = offHand;
        offHand = main;
    }
}
