/*
 * Mutable per-player navigation state: destination, boss bar, current route and its progress.
 * setRoute swaps routes and restarts progress, advanceWaypoint moves along the points and marks
 * the network as entered, and tick fields record when recalculation, waypoint advances and voice
 * prompts last happened.
 */
package es.garravel.gpssystems.navigation;

import es.garravel.gpssystems.destination.Destination;

import org.bukkit.Location;
import org.bukkit.boss.BossBar;

public class NavigationSession {
    private final Destination destination;
    private final BossBar bossBar;
    private NavigationRoute route;
    private int waypointIndex;
    private long lastRecalculateTick;
    private boolean reachedNetworkEntry;
    private Location routeOrigin;
    private long lastWaypointAdvanceTick;
    private String lastVoicePrompt = "";
    private long lastVoicePromptTick;

    public NavigationSession(Destination destination, BossBar bossBar, NavigationRoute route) {
        this.destination = destination;
        this.bossBar = bossBar;
        this.route = route;
    }

    public Destination destination() {
        return destination;
    }

    public BossBar bossBar() {
        return bossBar;
    }

    public NavigationRoute route() {
        return route;
    }

    public void setRoute(NavigationRoute route) {
        setRoute(route, null);
    }

    /**
     * Resets the waypoint index, network-entry flag and voice prompt state, but not
     * lastRecalculateTick or lastWaypointAdvanceTick. The origin is cloned so later changes to the
     * caller's Location do not affect it.
     */
    public void setRoute(NavigationRoute route, Location recalculationOrigin) {
        this.route = route;
        waypointIndex = 0;
        reachedNetworkEntry = false;
        routeOrigin = recalculationOrigin == null ? null : recalculationOrigin.clone();
        lastVoicePrompt = "";
        lastVoicePromptTick = 0L;
    }

    public int waypointIndex() {
        return waypointIndex;
    }

    /**
     * Any advance counts as reaching the network, even from index 0 to 1.
     */
    public void advanceWaypoint() {
        waypointIndex++;
        reachedNetworkEntry = true;
    }

    /**
     * Same as advanceWaypoint() but also records the tick of the advance.
     */
    public void advanceWaypoint(long tick) {
        advanceWaypoint();
        lastWaypointAdvanceTick = tick;
    }

    public long lastRecalculateTick() {
        return lastRecalculateTick;
    }

    public void setLastRecalculateTick(long lastRecalculateTick) {
        this.lastRecalculateTick = lastRecalculateTick;
    }

    public boolean reachedNetworkEntry() {
        return reachedNetworkEntry;
    }

    /**
     * Returns a clone, so callers cannot change the stored origin.
     */
    public Location routeOrigin() {
        return routeOrigin == null ? null : routeOrigin.clone();
    }

    public void setReachedNetworkEntry(boolean reachedNetworkEntry) {
        this.reachedNetworkEntry = reachedNetworkEntry;
    }

    public long lastWaypointAdvanceTick() {
        return lastWaypointAdvanceTick;
    }

    public String lastVoicePrompt() {
        return lastVoicePrompt;
    }

    public long lastVoicePromptTick() {
        return lastVoicePromptTick;
    }

    /**
     * Prompt text and tick are set together so both refer to the same prompt.
     */
    public void setLastVoicePrompt(String lastVoicePrompt, long tick) {
        this.lastVoicePrompt = lastVoicePrompt;
        this.lastVoicePromptTick = tick;
    }
}
