// Stand-in for the Bukkit server API: a player's scoreboard and its objectives by name.
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    void remove(String name) {
        objectives.remove(name);
    }
}
