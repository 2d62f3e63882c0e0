// Stand-in for the Bukkit server API: whoever clicks in an inventory.
package org.bukkit.entity;

public interface HumanEntity {
    String getName();
}
