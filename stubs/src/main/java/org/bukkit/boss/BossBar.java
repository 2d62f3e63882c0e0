// Stand-in for the Bukkit server API: a boss bar. Each player sees its title and progress once per
// tick when they changed, and "removed" when taken off it.
package org.bukkit.boss;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public class BossBar {
    private final Server server;
    private final Map<Player, String> shown = new LinkedHashMap<>();
    private String title;
    private double progress = 1.0D;

    public BossBar(Server server, String title) {
        this.server = server;
        this.title = title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setProgress(double progress) {
        if (progress < 0.0D || progress > 1.0D) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    public void addPlayer(Player player) {
        shown.putIfAbsent(player, null);
        server.track(this);
    }

    public void removePlayer(Player player) {
        // Only a player who has been shown the bar sees it go.
        if (shown.remove(player) != null) {
            server.print(player.getName() + " bossbar: removed");
        }
    }

    public void removeAll() {
        for (Player player : shown.keySet().toArray(new Player[0])) {
            removePlayer(player);
        }
    }

    /**
     * Prints the bar to each player who has not yet seen its current state; false once nobody is
     * on it.
     */
    public boolean show() {
        String state = ChatColor.stripColor(title) + String.format(Locale.ROOT, " (%.2f)", progress);
        for (Map.Entry<Player, String> entry : shown.entrySet()) {
            if (!state.equals(entry.getValue())) {
                entry.setValue(state);
                server.print(entry.getKey().getName() + " bossbar: " + state);
            }
        }
        return !shown.isEmpty();
    }
}
