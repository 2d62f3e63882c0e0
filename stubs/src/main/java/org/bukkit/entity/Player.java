// Stand-in for the Bukkit server API: a player of the stand-in server. What the player sees is
// printed as "NAME chat: ...", "NAME actionbar: ...", "NAME opens ...", "NAME sound ..." and so on.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Bukkit's Player is an interface; here one class records the player's state and prints what the
 * player would see. Its teleport always succeeds and fires no event, where Bukkit can refuse and
 * return false.
 */
public class Player implements HumanEntity, CommandSender {
    private static final double EYE_HEIGHT = 1.62D;
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final String locale;
    private final PlayerInventory inventory;
    private final Scoreboard scoreboard = new Scoreboard();
    private final Map<Particle, Integer> particles = new LinkedHashMap<>();
    private final Spigot spigot = new Spigot();
    private Location location;
    private Location compassTarget;
    private Inventory openInventory;
    private boolean sneaking;
    private boolean online;
    private boolean playedBefore;

    public Player(Server server, String name, boolean op, String locale, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.locale = locale;
        this.location = location;
        this.inventory = new PlayerInventory(this, server);
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : Server.lines(message)) {
            server.print(name + " chat: " + line);
        }
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(op, node);
    }

    public String getLocale() {
        return locale;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    /**
     * Joining marks the player online; leaving also marks that the player has played before.
     */
    public void setOnline(boolean online) {
        this.online = online;
        playedBefore |= !online;
        server.setOnline(this, online);
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    /**
     * Eye height stays a fixed 1.62 even while sneaking, where the game lowers it to 1.27.
     */
    public Location getEyeLocation() {
        return location.clone().add(0.0D, EYE_HEIGHT, 0.0D);
    }

    public void setLocation(Location location) {
        this.location = location.clone();
    }

    public boolean teleport(Location target) {
        setLocation(target);
        server.print(name + " teleports to " + Server.coordinates(target.getX(), target.getY(), target.getZ()));
        return true;
    }

    public void setCompassTarget(Location target) {
        Location previous = compassTarget;
        compassTarget = target.clone();
        if (previous == null || previous.getX() != target.getX() || previous.getY() != target.getY() || previous.getZ() != target.getZ()) {
            server.print(name + " compass " + Server.coordinates(target.getX(), target.getY(), target.getZ()));
        }
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        playSound(at, sound.name(), volume, pitch);
    }

    /**
     * Location, volume and pitch are ignored; only the sound name is printed.
     */
    public void playSound(Location at, String sound, float volume, float pitch) {
        server.print(name + " sound " + sound);
    }

    /**
     * Position, offsets and extra are ignored. Counts add up per particle type until
     * flushParticles, so two calls spawning 5 FLAME each print FLAME x10.
     */
    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        particles.merge(particle, count, Integer::sum);
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, T data) {
        spawnParticle(particle, at, count, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        spawnParticle(particle, at, count, offsetX, offsetY, offsetZ, extra);
    }

    /**
     * Prints the particles spawned for this player during the tick that ends.
     */
    public void flushParticles() {
        if (particles.isEmpty()) {
            return;
        }
        StringJoiner line = new StringJoiner(", ", name + " particles: ", "");
        particles.forEach((particle, count) -> line.add(particle.name() + " x" + count));
        particles.clear();
        server.print(line.toString());
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        server.print(name + " opens \"" + ChatColor.stripColor(inventory.getTitle()) + "\"");
        server.printSlots(inventory.getContents());
    }

    public Inventory getOpenInventory() {
        return openInventory;
    }

    public void closeInventory() {
        if (openInventory != null) {
            openInventory = null;
            server.print(name + " closes inventory");
        }
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public Spigot spigot() {
        return spigot;
    }

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toPlainText(components);
            if (type == ChatMessageType.ACTION_BAR) {
                server.print(name + " actionbar: " + Server.lines(text).get(0));
            } else {
                Player.this.sendMessage(text);
            }
        }
    }
}
