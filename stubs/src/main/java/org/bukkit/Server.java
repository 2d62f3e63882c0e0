// Stand-in for the Bukkit server API: the state of the stand-in server (one flat world, the
// players, the scheduler, the listeners) and the lines it prints.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.boss.BossBar;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's Server is an interface. This stub is a class with one world and players kept in join
 * order, plus test helpers such as tick, print and hasPermission.
 */
public class Server {
    private static final long TICK_MILLIS = 50L;
    private final Consumer<String> out;
    private final World world = new World("world");
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final PluginManager pluginManager = new PluginManager(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private int nextMapId;
    private long lastTick = System.currentTimeMillis();

    public Server(Consumer<String> out) {
        this.out = out;
    }

    public void print(String line) {
        out.accept(line);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * This is a fixed value, not the running server's version.
     */
    public String getBukkitVersion() {
        return "stand-in";
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public World world() {
        return world;
    }

    /**
     * The world argument is ignored, and ids count up from 0, one per call.
     */
    public MapView createMap(World mapWorld) {
        return new MapView(nextMapId++);
    }

    public void setOnline(Player player, boolean isOnline) {
        if (isOnline) {
            online.put(player.getUniqueId(), player);
        } else {
            online.remove(player.getUniqueId());
        }
    }

    public void track(BossBar bar) {
        bossBars.add(bar);
    }

    /**
     * Plugin.yml permission defaults: "true", "false", "op" or "not op".
     */
    public void setPermissionDefault(String node, String value) {
        permissionDefaults.put(node, value.toLowerCase(Locale.ROOT));
    }

    /**
     * An op has every node; anyone else has a node whose default is true.
     */
    public boolean hasPermission(boolean op, String node) {
        return op || "true".equals(permissionDefaults.get(node));
    }

    /**
     * One tick: the due tasks run, then what the players saw during the tick is printed. A tick
     * takes 50 ms of wall time.
     */
    public void tick() {
        // Bukkit runs its ticks itself. Here each call sleeps until 50 ms have passed since the
        // last tick, and only then runs the tasks and prints the boss bars and particles.
        long wait = lastTick + TICK_MILLIS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        lastTick = System.currentTimeMillis();
        scheduler.tick();
        for (BossBar bar : new ArrayList<>(bossBars)) {
            if (!bar.show()) {
                bossBars.remove(bar);
            }
        }
        for (Player player : getOnlinePlayers()) {
            player.flushParticles();
        }
    }

    /**
     * Each filled slot as "  SLOT MATERIAL ...".
     */
    public void printSlots(ItemStack[] items) {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                print("  " + slot + " " + items[slot]);
            }
        }
    }

    public static String coordinates(double x, double y, double z) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", x, y, z);
    }

    public static List<String> lines(String text) {
        return List.of(ChatColor.stripColor(text).split("\n", -1));
    }
}
