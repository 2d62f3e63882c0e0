// Stand-in for the Bukkit server API: a scoreboard objective.
package org.bukkit.scoreboard;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;

    Objective(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public void unregister() {
        scoreboard.remove(name);
    }
}
