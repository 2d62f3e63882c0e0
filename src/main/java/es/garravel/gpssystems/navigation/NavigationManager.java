/*
 * Drives per-player GPS guidance on a Bukkit server. start builds a route, either through
 * RouteNetworkManager or as a direct line to the destination, and stores a NavigationSession keyed
 * by player UUID. A repeating scheduler task created in reload then calls update for every
 * session. Each update checks for arrival, advances the waypoint index from the player's position
 * along the route segments, and reroutes when the player strays, faces backwards or rides a
 * different lane. It then refreshes the boss bar, action bar, compass, voice prompts and
 * particles. reload must run before start or any tick, because config is read on every path and
 * stays null until then.
 */
package es.garravel.gpssystems.navigation;

import es.garravel.gpssystems.destination.Destination;
import es.garravel.gpssystems.lang.LanguageManager;
import es.garravel.gpssystems.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.Vector;

/**
 * Session state is only touched from the server main thread, because runTaskTimer schedules tick
 * synchronously. The plain HashMap therefore relies on callers of start, stop and mapInfo running
 * on that thread too.
 */
public class NavigationManager {
    private final JavaPlugin plugin;
    private final LanguageManager languageManager;
    private final RouteNetworkManager routeNetworkManager;
    /**
     * Holds at most one session per player UUID. start replaces an existing session through stop,
     * and tick drops entries for players who went offline.
     */
    private final Map<UUID, NavigationSession> sessions = new HashMap<>();
    private BukkitTask task;
    private FileConfiguration config;
    /**
     * Logical clock advanced by the clamped update interval on each tick, not by one. The
     * recalculation interval, waypoint cooldown, voice repeat and pulse checks all compare against
     * it in server ticks. Example: with an interval of 20, successive ticks see 20, 40, 60.
     */
    private long navigationTick;

    public NavigationManager(JavaPlugin plugin, LanguageManager languageManager, RouteNetworkManager routeNetworkManager) {
        this.plugin = plugin;
        this.languageManager = languageManager;
        this.routeNetworkManager = routeNetworkManager;
    }

    /**
     * Must be called before any other method. It cancels the previous timer so a reload never
     * leaves two timers running. The interval is clamped to at least 5 ticks, so a configured 2
     * becomes 5, and the same clamp is repeated in tick to keep navigationTick in step.
     */
    public void reload(FileConfiguration config) {
        this.config = config;
        if (task != null) task.cancel();
        long interval = Math.max(5L, config.getLong("navigation.update-interval-ticks", 20L));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, interval, interval);
        // Removes any leftover gpshud sidebar objective from every online player.
        for (Player player : Bukkit.getOnlinePlayers()) clearSidebar(player);
    }

    /**
     * Cancels the timer and hides every boss bar from all of its viewers before forgetting the
     * sessions. No arrival or stop messages are sent.
     */
    public void shutdown() {
        if (task != null) task.cancel();
        for (NavigationSession session : sessions.values()) session.bossBar().removeAll();
        sessions.clear();
    }

    public boolean hasSession(Player player) {
        return sessions.containsKey(player.getUniqueId());
    }


    /**
     * Builds the polyline for the player's route. With a network path, the list holds the route
     * origin (if it is in the player's world), then each route point in that world, then the final
     * target. activeIndex marks the entry for the current waypoint. Points in other worlds are
     * skipped, so indexes refer to the filtered list, not to route positions. An inactive record
     * with empty lists and -1 is returned when there is no session or when the next target is
     * missing or in another world.
     */
    public MapNavigationInfo mapInfo(Player player) {
        NavigationSession session = sessions.get(player.getUniqueId());
        if (session == null) return new MapNavigationInfo(false, List.of(), 0, null, "", "", 0, false, -1);
        Location target = nextTarget(session);
        if (target == null || !player.getWorld().equals(target.getWorld())) {
            return new MapNavigationInfo(false, List.of(), 0, null, "", "", 0, false, -1);
        }
        RouteInstruction instruction = instruction(player, target);
        List<Location> points = new ArrayList<>();
        // The player's own position leads the list only for direct routes. A network path clears
        // it below and starts from the recorded origin instead.
        if (config.getBoolean("navigation.show-direct-access-segments", false)) {
            points.add(player.getLocation());
        }
        int activeIndex = 0;
        int finalAccessStartIndex = -1;
        if (session.route().hasNetworkPath()) {
            points.clear();
            Location routeOrigin = session.routeOrigin();
            if (routeOrigin != null && player.getWorld().equals(routeOrigin.getWorld())) {
                points.add(routeOrigin);
                activeIndex = 1;
            }
            for (int i = 0; i < session.route().points().size(); i++) {
                RoutePoint routePoint = session.route().points().get(i);
                Location location = routePoint.location();
                if (location == null || !player.getWorld().equals(location.getWorld())) continue;
                // Example: route points A, B, C with waypointIndex 1 and an origin in this world
                // give [origin, A, B, C], and activeIndex becomes 2, which is B.
                if (i == session.waypointIndex()) activeIndex = points.size();
                // Keeps the list index of the first point whose id starts with dest_. It stays -1
                // when no such point is in the list.
                if (finalAccessStartIndex < 0 && routePoint.id().startsWith("dest_")) finalAccessStartIndex = points.size();
                points.add(location);
            }
            // Once every route point is passed, the final target appended below is the active one.
            if (session.waypointIndex() >= session.route().points().size()) activeIndex = points.size();
        }
        // The route's own final target takes precedence over the destination's stored location.
        // isAtFinalDestination, nextTarget and destinationMarker use the same fallback.
        Location finalTarget = session.route().finalTarget() == null ? session.destination().location() : session.route().finalTarget();
        // The final target is appended when direct final segments are enabled or when the route
        // ends with a walking segment.
        if ((config.getBoolean("navigation.final-destination-direct-segment", true) || session.route().finalWalkingSegment())
                && finalTarget != null && player.getWorld().equals(finalTarget.getWorld())) {
            points.add(finalTarget);
        }
        // Distance is measured to the next target, which is the current waypoint while any remain,
        // not to the final destination.
        double distance = horizontalDistance(player.getLocation(), target);
        String instructionText = languageManager.instruction(player, instruction.key());
        return new MapNavigationInfo(true, points, activeIndex, finalTarget, instruction.arrow(), instructionText, distance, session.route().finalWalkingSegment(), finalAccessStartIndex);
    }

    /**
     * Replaces any previous session silently, then aborts with a warning if the destination's
     * world cannot be resolved. Otherwise it creates a boss bar (shown only if enabled) and asks
     * the network for a route, or falls back to a direct route with no points. It drops the entry
     * point if the player has already reached it, stores the session and runs one update at once,
     * so the HUD appears without waiting for the next tick.
     */
    public void start(Player player, Destination destination) {
        stop(player, false);
        Location target = destination.location();
        if (target == null) {
            player.sendMessage(languageManager.message(player, "destination-world-missing"));
            play(player, "audio.warning-sound");
            return;
        }
        BossBar bossBar = Bukkit.createBossBar(Text.color(destination.displayName()), BarColor.GREEN, BarStyle.SEGMENTED_10);
        if (config.getBoolean("navigation.show-bossbar", true)) bossBar.addPlayer(player);
        NavigationRoute route = config.getBoolean("navigation.prefer-network-routes", true)
                ? routeNetworkManager.route(player, destination, config.getDouble("navigation.max-distance-to-entry", 80.0))
                : new NavigationRoute(List.of(), target);
        route = skipReachedEntry(player, route);
        // The session is stored first and then given the route together with the player's current
        // location through setRoute, the same call recalculateIfNeeded uses when it swaps routes.
        sessions.put(player.getUniqueId(), new NavigationSession(destination, bossBar, route));
        sessions.get(player.getUniqueId()).setRoute(route, player.getLocation());
        // Stamping the current clock makes dynamic recalculation wait a full interval before it
        // re-examines the fresh route.
        sessions.get(player.getUniqueId()).setLastRecalculateTick(navigationTick);
        if (config.getBoolean("navigation.update-compass", true) && player.getWorld().equals(target.getWorld())) player.setCompassTarget(target);
        play(player, "audio.start-sound");
        update(player, sessions.get(player.getUniqueId()));
    }

    /**
     * Wraps an arbitrary location in a throwaway Destination whose id is tied to the player's
     * UUID, then hands it to start, which replaces any running session. The location must carry a
     * world, because getWorld().getName() is dereferenced directly.
     */
    public void startTemporary(Player player, Location location, String displayName) {
        Destination destination = new Destination(
                "temporary_" + player.getUniqueId(),
                displayName,
                "Temporary GPS map marker.",
                location.getWorld().getName(),
                location.getX(),
                location.getY(),
                location.getZ(),
                location.getYaw(),
                location.getPitch(),
                Material.MAP,
                "",
                "Temporary"
        );
        start(player, destination);
    }

    /**
     * Also works without a session: the removal then returns null and only the optional message is
     * sent. Only this player is removed from the boss bar; the bar itself is dropped along with
     * the session.
     */
    public void stop(Player player, boolean notify) {
        NavigationSession session = sessions.remove(player.getUniqueId());
        if (session != null) {
            session.bossBar().removePlayer(player);
            clearSidebar(player);
        }
        if (notify) player.sendMessage(languageManager.message(player, "navigation-stopped"));
    }

    /**
     * Advances the clock by the same clamped interval the timer uses, then iterates over a copy of
     * the keys. The copy is needed because update can reach arrive and stop, which remove entries
     * during the loop. Without it the loop would throw ConcurrentModificationException. For
     * offline players the session is removed and its boss bar is cleared for all viewers.
     */
    private void tick() {
        navigationTick += Math.max(5L, config.getLong("navigation.update-interval-ticks", 20L));
        for (Player online : Bukkit.getOnlinePlayers()) clearSidebar(online);
        for (UUID uuid : new HashMap<>(sessions).keySet()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                NavigationSession removed = sessions.remove(uuid);
                if (removed != null) removed.bossBar().removeAll();
                continue;
            }
            update(player, sessions.get(uuid));
        }
    }

    /**
     * Runs the per-tick pipeline for one player, and the order of steps matters. Arrival at the
     * final target is checked first. Waypoint advancement and rerouting may then change the route,
     * so arrival is checked again before the next target is chosen. When the points are used up
     * and no final segment is drawn, reaching the end of the network counts as arriving.
     */
    private void update(Player player, NavigationSession session) {
        if (session == null) return;
        if (isAtFinalDestination(player, session)) {
            arrive(player, session);
            return;
        }
        advanceWaypointIfNeeded(player, session);
        recalculateIfNeeded(player, session);
        if (isAtFinalDestination(player, session)) {
            arrive(player, session);
            return;
        }
        if (session.route().hasNetworkPath() && session.waypointIndex() >= session.route().points().size()
                && !config.getBoolean("navigation.final-destination-direct-segment", true)
                && !session.route().finalWalkingSegment()) {
            arrive(player, session);
            return;
        }
        Location target = nextTarget(session);
        // A null or other-world target turns the boss bar title red and shows the missing-world
        // message, skipping all guidance for this tick.
        if (target == null || !player.getWorld().equals(target.getWorld())) {
            session.bossBar().setTitle(Text.color("&c" + session.destination().displayName()));
            if (config.getBoolean("navigation.show-actionbar", true)) actionbar(player, languageManager.message(player, "destination-world-missing"));
            return;
        }

        double distance = horizontalDistance(player.getLocation(), target);
        // Waypoints use their own radius (4 by default), which is larger than the final arrival
        // radius (3).
        double arrivalDistance = config.getDouble("navigation.arrival-distance", 3.0);
        if (session.route().hasNetworkPath() && session.waypointIndex() < session.route().points().size()) {
            arrivalDistance = config.getDouble("navigation.waypoint-arrival-distance", 4.0);
            // Reaching or passing a waypoint advances it and returns early, so the HUD shows the
            // new waypoint from the next tick on.
            if (distance <= arrivalDistance || hasPassedWaypoint(player, session, arrivalDistance)) {
                session.advanceWaypoint(navigationTick);
                play(player, "audio.progress-sound");
                return;
            }
        } else if (distance <= arrivalDistance) {
            arrive(player, session);
            return;
        }

        RouteInstruction instruction = instruction(player, target);
        String distanceText = String.format(Locale.US, "%.0f", distance);
        String progress = compactBossbar(session, distanceText);
        String liveView = liveView(player, session, instruction, distanceText);
        playVoicePrompt(player, session, instruction, distance);
        if (config.getBoolean("navigation.show-actionbar", true)) actionbar(player, liveView);
        if (config.getBoolean("navigation.show-bossbar", true)) {
            // Progress is 1 - distance/max, clamped to [0.05, 1]. With the defaults and 10 m left,
            // max is max(13, 30) = 30 and progress is about 0.67. At 100 m, max is 103 and the raw
            // value of 0.03 is lifted to the 0.05 floor.
            double max = Math.max(distance + arrivalDistance, config.getDouble("navigation.recalculate-distance", 30.0));
            session.bossBar().setTitle(progress);
            session.bossBar().setProgress(Math.max(0.05, Math.min(1.0, 1.0 - (distance / max))));
        }
        if (config.getBoolean("navigation.update-compass", true)) player.setCompassTarget(target);
        // Five particle effects are drawn together under one switch: the guide line, the route
        // preview, the arrow, the target pulse and the destination beacon.
        if (config.getBoolean("navigation.show-particles", true)) {
            particles(player, target);
            routePreview(player, session);
            arrow(player, target);
            targetPulse(player, target);
            destinationMarker(player, session);
        }
    }

    /**
     * Compares only horizontal distance, so a player within 3 blocks of the target in X/Z counts
     * as arrived at any height.
     */
    private boolean isAtFinalDestination(Player player, NavigationSession session) {
        Location finalTarget = session.route().finalTarget() == null ? session.destination().location() : session.route().finalTarget();
        if (finalTarget == null || !player.getWorld().equals(finalTarget.getWorld())) return false;
        return horizontalDistance(player.getLocation(), finalTarget) <= config.getDouble("navigation.arrival-distance", 3.0);
    }

    /**
     * Tries a voice clip first and plays the plain arrival sound only when no voice was played. It
     * then messages the player and ends the session without a second stop notice.
     */
    private void arrive(Player player, NavigationSession session) {
        if (!playVoice(player, "audio.voice.arrived", "audio.arrival-sound")) {
            play(player, "audio.arrival-sound");
        }
        player.sendMessage(languageManager.message(player, "navigation-arrived",
                Map.of("destination", session.destination().displayName())));
        stop(player, false);
    }

    /**
     * Produces a title of the form GPS | 42m | street / point, with the target name cut to 42
     * characters.
     */
    private String compactBossbar(NavigationSession session, String distanceText) {
        return Text.color("&aGPS &8| &f" + distanceText + "m &8| &7" + compact(targetName(session), 42));
    }

    /**
     * Chooses a prompt phase. On the final leg, only a destination prompt plays, and only within
     * announce-distance. On a network leg, "now" plays within immediate-distance (default 8) and
     * "next" within announce-distance (default 50). Farther away, nothing plays. Example: 30 m
     * from waypoint 2 with instruction left gives path audio.voice.next.left and key next:2:left.
     */
    private void playVoicePrompt(Player player, NavigationSession session, RouteInstruction instruction, double distance) {
        if (!config.getBoolean("audio.voice.enabled", true)) return;
        double announceDistance = config.getDouble("audio.voice.announce-distance", 50.0);
        // immediate-distance falls back to navigation.immediate-instruction-distance, then to 8.
        double immediateDistance = config.getDouble("audio.voice.immediate-distance",
                config.getDouble("navigation.immediate-instruction-distance", 8.0));
        boolean finalLeg = !session.route().hasNetworkPath() || session.waypointIndex() >= session.route().points().size();
        String phase;
        String path;
        String fallbackPath;
        if (finalLeg) {
            if (distance > announceDistance) return;
            phase = "destination";
            path = "audio.voice.destination";
            fallbackPath = "audio.voice.default";
        } else if (distance <= immediateDistance) {
            phase = "now";
            path = "audio.voice.now." + instruction.key();
            fallbackPath = "audio.voice.now.default";
        } else if (distance <= announceDistance) {
            phase = "next";
            path = "audio.voice.next." + instruction.key();
            fallbackPath = "audio.voice.next.default";
        } else {
            return;
        }
        // The key combines phase, waypoint and turn. The same prompt repeats only after the
        // cooldown (at least 20 ticks), while any change of phase, waypoint or turn plays at once.
        // The prompt is recorded only when a sound was actually sent.
        String promptKey = phase + ":" + session.waypointIndex() + ":" + instruction.key();
        long cooldown = Math.max(20L, config.getLong("audio.voice.min-repeat-ticks", 100L));
        if (promptKey.equals(session.lastVoicePrompt()) && navigationTick - session.lastVoicePromptTick() < cooldown) return;
        if (playVoice(player, path, fallbackPath)) session.setLastVoicePrompt(promptKey, navigationTick);
    }

    /**
     * Rechecks the route at most once per interval. It measures the distance to the remaining
     * route and tests whether the player faces against it or rides a different lane. Right after a
     * waypoint advance it waits a cooldown unless a lane mismatch was found. On a direct route the
     * distance is Double.MAX_VALUE, so each interval asks the network for a route and keeps the
     * direct one if none comes back.
     */
    private void recalculateIfNeeded(Player player, NavigationSession session) {
        if (!config.getBoolean("navigation.dynamic-recalculate", true)) return;
        if (!config.getBoolean("navigation.prefer-network-routes", true)) return;
        long now = navigationTick;
        long interval = Math.max(1L, config.getLong("navigation.dynamic-recalculate-interval-ticks", 40L));
        if ((now - session.lastRecalculateTick()) < interval) return;
        double offRouteDistance = distanceToRemainingRoute(player.getLocation(), session);
        boolean wrongDirection = isWrongDirectionOnRoute(player, session);
        boolean laneMismatch = isOnDifferentNetworkLane(player, session, offRouteDistance);
        if (!laneMismatch && (now - session.lastWaypointAdvanceTick()) < Math.max(1L, config.getLong("navigation.recalculate-after-waypoint-cooldown-ticks", 30L))) return;
        // The stamp is set before the on-route test, so a player who is on route is not
        // re-examined until the next interval.
        session.setLastRecalculateTick(now);
        // Staying within off-route-distance (12 by default) while facing along the route on the
        // same lane keeps the current route.
        if (!wrongDirection && !laneMismatch && offRouteDistance <= config.getDouble("navigation.off-route-distance", 12.0)) return;
        double entryDistance = config.getDouble("navigation.max-distance-to-entry", 80.0);
        NavigationRoute recalculated = routeNetworkManager.route(player.getLocation(), session.destination(), entryDistance);
        recalculated = skipReachedEntry(player, recalculated);
        // A result without network points is ignored, so this method never replaces a route with a
        // direct one.
        if (!recalculated.hasNetworkPath()) return;
        Location currentTarget = nextTarget(session);
        Location newTarget = recalculated.points().get(0).location();
        if (currentTarget == null || newTarget == null || !newTarget.getWorld().equals(player.getWorld())) return;
        double currentRouteDistance = remainingRouteDistance(player.getLocation(), session.route(), session.waypointIndex());
        double recalculatedDistance = remainingRouteDistance(player.getLocation(), recalculated, 0);
        double detourTolerance = config.getDouble("navigation.dynamic-recalculate-detour-tolerance", 45.0);
        // A new route is accepted when the player is on another lane or facing backwards, or when
        // it is no longer than the current remaining route plus the detour tolerance (45 by
        // default), or when the current target is beyond recalculate-distance. Example: against
        // 100 m remaining, a 140 m route passes (140 ≤ 145) but a 150 m route needs one of the
        // other conditions.
        boolean acceptableRoute = laneMismatch
                || wrongDirection
                || recalculatedDistance <= currentRouteDistance + detourTolerance
                || horizontalDistance(player.getLocation(), currentTarget) > config.getDouble("navigation.recalculate-distance", 30.0);
        // A route identical to the remaining tail of the current one is not swapped in.
        if (acceptableRoute && !sameRemainingPath(session, recalculated)) {
            session.setRoute(recalculated, player.getLocation());
        }
    }

    /**
     * Finds the nearest network edge within the lane radius, which falls back to
     * entry-connection-radius and then to 10. It counts as another lane only when its directed
     * edge is absent from the nearby segments of the current route and it is closer than the route
     * by more than the advantage. Example: edge 2 m, route 3.5 m, advantage 0.9 gives 2.9 < 3.5,
     * so a mismatch.
     */
    private boolean isOnDifferentNetworkLane(Player player, NavigationSession session, double activeRouteDistance) {
        if (!config.getBoolean("navigation.lane-match-recalculate", true)) return false;
        if (!session.route().hasNetworkPath()) return false;
        double radius = config.getDouble("navigation.lane-match-radius", config.getDouble("navigation.entry-connection-radius", 10.0));
        RouteNetworkManager.RouteEdgeMatch match = routeNetworkManager.bestTravelMatch(player.getLocation(), radius);
        if (match == null) return false;
        if (routeContainsDirectedEdge(session, match)) return false;
        double advantage = config.getDouble("navigation.lane-switch-distance-advantage", 0.9);
        return match.distance() + advantage < activeRouteDistance;
    }

    /**
     * Checks only a window from the segment ending at the current waypoint to the lookahead limit
     * (at least 2 segments). Ids are matched in order, so the reverse edge of a two-way road does
     * not count. Example: waypoint 3, lookahead 6 and 20 points check segments 2→3 through 9→10.
     */
    private boolean routeContainsDirectedEdge(NavigationSession session, RouteNetworkManager.RouteEdgeMatch match) {
        int size = session.route().points().size();
        if (size < 2) return false;
        int current = session.waypointIndex();
        int start = Math.max(0, current - 1);
        int end = Math.min(size - 2, current + Math.max(2, config.getInt("navigation.route-progress-lookahead-segments", 6)));
        for (int i = start; i <= end; i++) {
            String from = session.route().points().get(i).id();
            String to = session.route().points().get(i + 1).id();
            if (from.equals(match.fromId()) && to.equals(match.toId())) return true;
        }
        return false;
    }

    /**
     * Drops the first point when the player is within entry-skip-distance (0.6) of it. It also
     * drops that point when the player is more than 8% along the first segment and within
     * off-route-distance of it, so guidance does not send the player back to the entry. At most
     * one point is dropped, and a single-point route is never emptied.
     */
    private NavigationRoute skipReachedEntry(Player player, NavigationRoute route) {
        if (!route.hasNetworkPath() || route.points().size() <= 1) return route;
        Location first = route.points().get(0).location();
        if (first == null || !first.getWorld().equals(player.getWorld())) return route;
        double skipDistance = config.getDouble("navigation.entry-skip-distance", 0.6);
        if (horizontalDistance(player.getLocation(), first) <= skipDistance) {
            return new NavigationRoute(new ArrayList<>(route.points().subList(1, route.points().size())), route.finalTarget(), route.finalWalkingSegment());
        }
        Location second = route.points().get(1).location();
        if (second != null && second.getWorld().equals(player.getWorld())) {
            SegmentProgress progress = segmentProgress2D(player.getLocation(), first, second);
            if (progress.t() > 0.08 && progress.distance() <= config.getDouble("navigation.off-route-distance", 12.0)) {
                return new NavigationRoute(new ArrayList<>(route.points().subList(1, route.points().size())), route.finalTarget(), route.finalWalkingSegment());
            }
        }
        return route;
    }


    /**
     * Compares ids from the current waypoint onward with the whole new route, after first
     * requiring equal lengths. Example: current A, B, C, D at index 2 matches a new route C, D.
     */
    private boolean sameRemainingPath(NavigationSession session, NavigationRoute recalculated) {
        if (!session.route().hasNetworkPath() || !recalculated.hasNetworkPath()) return false;
        // Capping at the size makes an exhausted route compare as an empty tail instead of
        // indexing past the end.
        int currentIndex = Math.min(session.waypointIndex(), session.route().points().size());
        if (session.route().points().size() - currentIndex != recalculated.points().size()) return false;
        for (int i = 0; i < recalculated.points().size(); i++) {
            if (!session.route().points().get(currentIndex + i).id().equals(recalculated.points().get(i).id())) return false;
        }
        return true;
    }

    /**
     * Sums horizontal lengths from the origin through each remaining point and, when direct final
     * segments are enabled, on to the final target. Example: 10 m to P1, 20 m to P2 and 5 m to the
     * target total 35. A missing or other-world point yields Double.MAX_VALUE, and a current route
     * valued that way accepts any new route on the detour test.
     */
    private double remainingRouteDistance(Location origin, NavigationRoute route, int waypointIndex) {
        if (!route.hasNetworkPath()) {
            Location target = route.finalTarget();
            return target == null || !target.getWorld().equals(origin.getWorld()) ? Double.MAX_VALUE : horizontalDistance(origin, target);
        }
        double distance = 0.0;
        Location previous = origin;
        for (int i = waypointIndex; i < route.points().size(); i++) {
            Location current = route.points().get(i).location();
            if (current == null || !current.getWorld().equals(origin.getWorld())) return Double.MAX_VALUE;
            distance += horizontalDistance(previous, current);
            previous = current;
        }
        Location finalTarget = route.finalTarget();
        if (config.getBoolean("navigation.final-destination-direct-segment", true) && finalTarget != null && finalTarget.getWorld().equals(origin.getWorld())) {
            distance += horizontalDistance(previous, finalTarget);
        }
        return distance;
    }

    /**
     * Gives the shortest horizontal distance to the route still ahead. It starts with the segment
     * from the previous waypoint to the current one, then covers each following segment. A point
     * with no usable predecessor contributes its own point distance. The result is
     * Double.MAX_VALUE for direct routes or when no point is in this world.
     */
    private double distanceToRemainingRoute(Location location, NavigationSession session) {
        if (!session.route().hasNetworkPath()) return Double.MAX_VALUE;
        double best = Double.MAX_VALUE;
        Location previous = session.waypointIndex() > 0 ? session.route().points().get(session.waypointIndex() - 1).location() : null;
        for (int i = session.waypointIndex(); i < session.route().points().size(); i++) {
            Location current = session.route().points().get(i).location();
            if (current == null || !current.getWorld().equals(location.getWorld())) continue;
            if (previous != null && previous.getWorld().equals(location.getWorld())) best = Math.min(best, distanceToSegment2D(location, previous, current));
            else best = Math.min(best, horizontalDistance(location, current));
            previous = current;
        }
        return best;
    }

    /**
     * Works in two steps. First it jumps forward to the waypoint implied by the player's position
     * along the next few segments, possibly several at once with one progress sound. Then it
     * advances one more when the current waypoint is within waypoint-arrival-distance or has been
     * passed. The index only grows here.
     */
    private void advanceWaypointIfNeeded(Player player, NavigationSession session) {
        if (!session.route().hasNetworkPath() || session.waypointIndex() >= session.route().points().size()) return;

        // Skip ahead to the waypoint that matches the player's position along the route.
        int alignedWaypoint = waypointFromRoutePosition(player, session);
        if (alignedWaypoint > session.waypointIndex()) {
            boolean advanced = false;
            while (session.waypointIndex() < alignedWaypoint && session.waypointIndex() < session.route().points().size()) {
                session.advanceWaypoint(navigationTick);
                advanced = true;
            }
            if (advanced) play(player, "audio.progress-sound");
        }

        if (session.waypointIndex() >= session.route().points().size()) return;
        Location target = session.route().points().get(session.waypointIndex()).location();
        if (target == null || !target.getWorld().equals(player.getWorld())) return;
        double arrivalDistance = config.getDouble("navigation.waypoint-arrival-distance", 4.0);
        if (horizontalDistance(player.getLocation(), target) <= arrivalDistance || hasPassedWaypoint(player, session, arrivalDistance)) {
            session.advanceWaypoint(navigationTick);
            play(player, "audio.progress-sound");
        }
    }

    /**
     * Scores each segment in the lookahead window the player is within route-follow-corridor of,
     * if the player is at least 4% along it and, when enabled, facing along it. The score is the
     * side distance plus how far t lies from 0.55, and the end of the best segment becomes the
     * waypoint. Example: 1 m off 4→5 at t 0.6 scores 1.05 and beats 2 m off 3→4 at t 0.9 (2.35),
     * giving 5.
     */
    private int waypointFromRoutePosition(Player player, NavigationSession session) {
        int current = session.waypointIndex();
        int size = session.route().points().size();
        if (size < 2) return current;

        double corridor = config.getDouble("navigation.route-follow-corridor", 4.0);
        int start = Math.max(0, current - 1);
        int end = Math.min(size - 2, current + Math.max(2, config.getInt("navigation.route-progress-lookahead-segments", 6)));
        int bestWaypoint = current;
        double bestScore = Double.MAX_VALUE;

        for (int i = start; i <= end; i++) {
            Location from = session.route().points().get(i).location();
            Location to = session.route().points().get(i + 1).location();
            if (from == null || to == null || !from.getWorld().equals(player.getWorld()) || !to.getWorld().equals(player.getWorld())) continue;
            SegmentProgress progress = segmentProgress2D(player.getLocation(), from, to);
            if (progress.distance() > corridor) continue;
            if (progress.t() < 0.04) continue;
            if (config.getBoolean("navigation.route-direction-match", true) && !isFacingSegment(player, from, to)) continue;
            double score = progress.distance() + (Math.abs(0.55 - progress.t()));
            if (score < bestScore) {
                bestScore = score;
                bestWaypoint = i + 1;
            }
        }
        // The result never falls below the current index, so the player's position cannot move
        // guidance backwards.
        return Math.max(current, bestWaypoint);
    }

    /**
     * Returns true only when the player is inside the corridor of at least one segment in the
     * window, ignoring the first and last 2% where segments meet, and faces along none of them.
     * Far from the route it returns false, leaving that case to the off-route distance.
     */
    private boolean isWrongDirectionOnRoute(Player player, NavigationSession session) {
        if (!config.getBoolean("navigation.route-direction-match", true)) return false;
        if (!session.route().hasNetworkPath()) return false;
        int current = session.waypointIndex();
        int size = session.route().points().size();
        if (size < 2) return false;
        double corridor = config.getDouble("navigation.route-follow-corridor", 4.0);
        int start = Math.max(0, current - 1);
        int end = Math.min(size - 2, current + Math.max(2, config.getInt("navigation.route-progress-lookahead-segments", 6)));
        boolean closeToRoute = false;
        for (int i = start; i <= end; i++) {
            Location from = session.route().points().get(i).location();
            Location to = session.route().points().get(i + 1).location();
            if (from == null || to == null || !from.getWorld().equals(player.getWorld()) || !to.getWorld().equals(player.getWorld())) continue;
            SegmentProgress progress = segmentProgress2D(player.getLocation(), from, to);
            if (progress.distance() > corridor) continue;
            if (progress.t() < 0.02 || progress.t() > 0.98) continue;
            closeToRoute = true;
            if (isFacingSegment(player, from, to)) return false;
        }
        return closeToRoute;
    }

    /**
     * Turns the segment heading into yaw terms: atan2 gives 0° for +X, and subtracting 90 matches
     * yaw, where 0 faces +Z and -90 faces +X. Example: a segment toward +Z gives 0, so a player at
     * yaw 10 is 10° off. The default 125° rejects only roughly opposite headings.
     */
    private boolean isFacingSegment(Player player, Location from, Location to) {
        double segmentAngle = Math.toDegrees(Math.atan2(to.getZ() - from.getZ(), to.getX() - from.getX())) - 90.0;
        double delta = Math.abs(normalizeDegrees(segmentAngle - player.getLocation().getYaw()));
        return delta <= config.getDouble("navigation.route-direction-max-angle", 125.0);
    }

    /**
     * The current waypoint counts as passed when the player projects at least 96% along the
     * segment from the previous waypoint and lies within the larger of the arrival radius and the
     * corridor. This is never true for the first waypoint, which has no previous segment.
     */
    private boolean hasPassedWaypoint(Player player, NavigationSession session, double arrivalDistance) {
        int index = session.waypointIndex();
        if (!session.route().hasNetworkPath() || index <= 0 || index >= session.route().points().size()) return false;
        Location previous = session.route().points().get(index - 1).location();
        Location target = session.route().points().get(index).location();
        if (previous == null || target == null || !previous.getWorld().equals(player.getWorld()) || !target.getWorld().equals(player.getWorld())) return false;
        SegmentProgress progress = segmentProgress2D(player.getLocation(), previous, target);
        double passDistance = Math.max(arrivalDistance, config.getDouble("navigation.route-follow-corridor", 4.0));
        return progress.t() >= 0.96 && progress.distance() <= passDistance;
    }

    private double distanceToSegment2D(Location point, Location a, Location b) {
        return segmentProgress2D(point, a, b).distance();
    }

    /**
     * Projects the point onto AB in the X/Z plane. t is the fraction along AB clamped to [0, 1],
     * and distance is measured to the closest point. Example: A(0,0), B(10,0), P(4,3) give t 0.4
     * and distance 3, while P(-2,0) clamps to t 0 and distance 2. Segments shorter than about 0.03
     * blocks return t 0 and the distance to A instead of dividing by nearly zero.
     */
    private SegmentProgress segmentProgress2D(Location point, Location a, Location b) {
        double ax = a.getX();
        double az = a.getZ();
        double bx = b.getX();
        double bz = b.getZ();
        double px = point.getX();
        double pz = point.getZ();
        double dx = bx - ax;
        double dz = bz - az;
        double lengthSquared = (dx * dx) + (dz * dz);
        if (lengthSquared < 0.001) return new SegmentProgress(0.0, Math.hypot(px - ax, pz - az));
        double t = Math.max(0.0, Math.min(1.0, (((px - ax) * dx) + ((pz - az) * dz)) / lengthSquared));
        double closestX = ax + (t * dx);
        double closestZ = az + (t * dz);
        return new SegmentProgress(t, Math.hypot(px - closestX, pz - closestZ));
    }

    /**
     * Ignores Y and does not compare worlds, so callers check worlds before calling it.
     */
    private double horizontalDistance(Location a, Location b) {
        return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
    }

    /**
     * Returns the current waypoint while any remain. After the last one it returns the final
     * target, unless direct final segments are disabled and the route has no walking segment. In
     * that case it returns null, which mapInfo reports as inactive.
     */
    private Location nextTarget(NavigationSession session) {
        if (session.route().hasNetworkPath() && session.waypointIndex() < session.route().points().size()) {
            return session.route().points().get(session.waypointIndex()).location();
        }
        if (session.route().hasNetworkPath()
                && !config.getBoolean("navigation.final-destination-direct-segment", true)
                && !session.route().finalWalkingSegment()) {
            return null;
        }
        return session.route().finalTarget() == null ? session.destination().location() : session.route().finalTarget();
    }

    private void actionbar(Player player, String message) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    /**
     * Builds the action bar line; the location HUD switch only decides whether the current street
     * name leads it.
     */
    private String liveView(Player player, NavigationSession session, RouteInstruction instruction, String distanceText) {
        String location = currentLocationName(player);
        String target = targetName(session);
        if (!config.getBoolean("navigation.show-location-hud", true)) {
            return Text.color("&b" + instruction.arrow() + " &f" + languageManager.instruction(player, instruction.key()) + " &8| &a" + distanceText + "m &8| &7" + target);
        }
        return Text.color("&6" + location + " &8|| &b" + instruction.arrow() + " &f" + languageManager.instruction(player, instruction.key()) + " &8| &a" + distanceText + "m &8| &7" + target);
    }

    /**
     * Prefers the street name of the nearest public point within current-location-radius (10),
     * then that point's display name. With no point in range it returns a localized
     * outside-network text.
     */
    private String currentLocationName(Player player) {
        RoutePoint nearest = routeNetworkManager.closestPublicPoint(player.getLocation(), config.getDouble("navigation.current-location-radius", 10.0));
        if (nearest == null) return languageManager.gui(player, "location-outside-network");
        String street = routeNetworkManager.streetNameForPoint(nearest);
        if (!street.isBlank()) return street;
        return nearest.displayName();
    }

    /**
     * Unregisters the gpshud objective from whatever scoreboard the player currently has, if
     * present.
     */
    private void clearSidebar(Player player) {
        Scoreboard scoreboard = player.getScoreboard();
        Objective objective = scoreboard.getObjective("gpshud");
        if (objective != null) objective.unregister();
    }

    /**
     * Null becomes an empty string. Longer strings are cut to max - 2 characters plus "..", so max
     * 42 keeps 40 characters and the result is exactly 42 long.
     */
    private String compact(String value, int max) {
        if (value == null || value.length() <= max) return value == null ? "" : value;
        return value.substring(0, Math.max(0, max - 2)) + "..";
    }

    /**
     * Draws up to particle-points dots every particle-step-blocks (at least 0.5) from just above
     * the player's feet toward the target, stopping before it. The line follows the 3D direction,
     * so it slopes toward higher or lower targets. Example: 12 points at 2 blocks and a target 7
     * blocks away give dots at 2, 4 and 6.
     */
    private void particles(Player player, Location target) {
        Location start = player.getLocation().add(0.0, 0.15, 0.0);
        Vector vector = target.toVector().subtract(start.toVector());
        double length = vector.length();
        if (length < 1.0) return;
        Vector direction = vector.normalize();
        int points = Math.max(1, config.getInt("navigation.particle-points", 12));
        double step = Math.max(0.5, config.getDouble("navigation.particle-step-blocks", 2.0));
        for (int i = 1; i <= points; i++) {
            double distance = i * step;
            if (distance >= length) break;
            Location point = start.clone().add(direction.clone().multiply(distance)).add(0.0, 0.65, 0.0);
            player.spawnParticle(Particle.VILLAGER_HAPPY, point, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Draws lines between consecutive remaining waypoints, sharing one budget of
     * route-preview-points particles across all segments. Without direct access segments, the
     * first line starts at the current waypoint rather than at the player.
     */
    private void routePreview(Player player, NavigationSession session) {
        if (!session.route().hasNetworkPath()) return;
        int maxPoints = Math.max(0, config.getInt("navigation.route-preview-points", 30));
        int shown = 0;
        Location previous = config.getBoolean("navigation.show-direct-access-segments", false) ? player.getLocation() : null;
        for (int i = session.waypointIndex(); i < session.route().points().size() && shown < maxPoints; i++) {
            Location current = session.route().points().get(i).location();
            if (current == null || !current.getWorld().equals(player.getWorld())) continue;
            if (previous != null) shown += previewSegment(player, previous, current, maxPoints - shown);
            previous = current;
        }
    }

    /**
     * Fires only when the logical clock is a multiple of pulse-every-ticks. With an update
     * interval of 20 and every set to 30, the clock runs 20, 40, 60, so the pulse appears at 60,
     * 120 and so on.
     */
    private void targetPulse(Player player, Location target) {
        if (!config.getBoolean("navigation.cinematic.enabled", true)) return;
        long every = Math.max(5L, config.getLong("navigation.cinematic.pulse-every-ticks", 20L));
        if (navigationTick % every != 0L) return;
        Particle particle = particle(config.getString("navigation.cinematic.next-target-particle", "VILLAGER_HAPPY"), Particle.VILLAGER_HAPPY);
        spawnTargetDownArrow(player, target, particle);
    }

    /**
     * Marks the final target rather than the current waypoint. A max-distance of zero or less
     * removes the range limit.
     */
    private void destinationMarker(Player player, NavigationSession session) {
        if (!config.getBoolean("navigation.destination-marker.enabled", true)) return;
        Location destination = session.route().finalTarget() == null ? session.destination().location() : session.route().finalTarget();
        if (destination == null || !player.getWorld().equals(destination.getWorld())) return;
        double maxDistance = config.getDouble("navigation.destination-marker.max-distance", 256.0);
        if (maxDistance > 0 && horizontalDistance(player.getLocation(), destination) > maxDistance) return;
        Particle particle = particle(config.getString("navigation.destination-marker.particle", "END_ROD"), Particle.END_ROD);
        spawnDestinationBeacon(player, destination, particle);
    }

    /**
     * Draws a column every 0.35 blocks up to the height, a 24-point ring at the base and a
     * 12-point ring of radius 0.35 at the top. Player.spawnParticle sends each particle only to
     * this player.
     */
    private void spawnDestinationBeacon(Player player, Location destination, Particle particle) {
        Location base = destination.clone().add(0.0, 0.35, 0.0);
        double height = Math.max(1.0, config.getDouble("navigation.destination-marker.height", 4.2));
        double ringRadius = Math.max(0.25, config.getDouble("navigation.destination-marker.ring-radius", 0.85));
        for (double y = 0.0; y <= height; y += 0.35) {
            player.spawnParticle(particle, base.clone().add(0.0, y, 0.0), 1, 0.0, 0.0, 0.0, 0.0);
        }
        for (int i = 0; i < 24; i++) {
            double angle = (Math.PI * 2.0 * i) / 24.0;
            Location point = base.clone().add(Math.cos(angle) * ringRadius, 0.15, Math.sin(angle) * ringRadius);
            player.spawnParticle(particle, point, 1, 0.0, 0.0, 0.0, 0.0);
        }
        for (int i = 0; i < 12; i++) {
            double angle = (Math.PI * 2.0 * i) / 12.0;
            Location point = base.clone().add(Math.cos(angle) * 0.35, height, Math.sin(angle) * 0.35);
            player.spawnParticle(particle, point, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Draws a shaft from 3.6 down to 1.1 blocks above the target and eight spokes that rise
     * outward from a tip at 0.65, forming a downward arrowhead. A 16-point ring surrounds the tip.
     */
    private void spawnTargetDownArrow(Player player, Location target, Particle particle) {
        Location tip = target.clone().add(0.0, 0.65, 0.0);
        for (double y = 3.6; y >= 1.1; y -= 0.28) {
            player.spawnParticle(particle, target.clone().add(0.0, y, 0.0), 1, 0.0, 0.0, 0.0, 0.0);
        }
        for (int i = 0; i < 8; i++) {
            double angle = (Math.PI * 2.0 * i) / 8.0;
            Vector outward = new Vector(Math.cos(angle), 0.0, Math.sin(angle));
            for (double step = 0.0; step <= 1.0; step += 0.25) {
                Location point = tip.clone().add(outward.clone().multiply(0.75 * step)).add(0.0, 0.9 * step, 0.0);
                player.spawnParticle(particle, point, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        for (int i = 0; i < 16; i++) {
            double angle = (Math.PI * 2.0 * i) / 16.0;
            Location point = tip.clone().add(Math.cos(angle) * 0.35, 0.0, Math.sin(angle) * 0.35);
            player.spawnParticle(particle, point, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Returns the number of particles spawned so routePreview can shrink the remaining budget.
     * Segments under 1 block draw none. The step is at least 1 block here, unlike the 0.5 minimum
     * in particles, and points sit 1 block above the line.
     */
    private int previewSegment(Player player, Location from, Location to, int limit) {
        Vector vector = to.toVector().subtract(from.toVector());
        double length = vector.length();
        if (length < 1.0) return 0;
        Vector direction = vector.normalize();
        double step = Math.max(1.0, config.getDouble("navigation.particle-step-blocks", 2.0));
        int shown = 0;
        for (double distance = step; distance < length && shown < limit; distance += step, shown++) {
            Location point = from.clone().add(direction.clone().multiply(distance)).add(0.0, 1.0, 0.0);
            player.spawnParticle(particle(config.getString("navigation.cinematic.route-line-particle", "END_ROD"), Particle.END_ROD), point, 1, 0.0, 0.0, 0.0, 0.0);
        }
        return shown;
    }

    /**
     * Builds a flat arrow distance blocks ahead of the player toward the target. It has a tip, two
     * barbs 0.55 back and 0.35 to each side, and shaft points 1.05 and 1.55 back. Y is flattened,
     * so a target almost straight above or below draws nothing. side is forward turned 90° in the
     * horizontal plane.
     */
    private void arrow(Player player, Location target) {
        if (!config.getBoolean("navigation.arrow.enabled", true)) return;
        Location eye = player.getEyeLocation();
        Vector forward = target.toVector().subtract(eye.toVector());
        forward.setY(0);
        if (forward.lengthSquared() < 0.01) return;
        forward.normalize();
        Vector side = new Vector(-forward.getZ(), 0.0, forward.getX()).normalize();
        double distance = config.getDouble("navigation.arrow.distance-from-player", 3.0);
        double height = config.getDouble("navigation.arrow.height-offset", 1.35);
        Location center = player.getLocation().add(forward.clone().multiply(distance)).add(0.0, height, 0.0);
        spawnArrowParticle(player, center);
        spawnArrowParticle(player, center.clone().subtract(forward.clone().multiply(0.55)).add(side.clone().multiply(0.35)));
        spawnArrowParticle(player, center.clone().subtract(forward.clone().multiply(0.55)).subtract(side.clone().multiply(0.35)));
        spawnArrowParticle(player, center.clone().subtract(forward.clone().multiply(1.05)));
        spawnArrowParticle(player, center.clone().subtract(forward.clone().multiply(1.55)));
    }

    private void spawnArrowParticle(Player player, Location location) {
        Particle particle = particle(config.getString("navigation.arrow.particle", "END_ROD"), Particle.END_ROD);
        player.spawnParticle(particle, location, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Joins the street and the waypoint name with " / " when the waypoint has a street, otherwise
     * uses the waypoint name alone. After the last waypoint it uses the destination name.
     */
    private String targetName(NavigationSession session) {
        if (session.route().hasNetworkPath() && session.waypointIndex() < session.route().points().size()) {
            RoutePoint point = session.route().points().get(session.waypointIndex());
            String street = routeNetworkManager.streetNameForPoint(point);
            return street.isBlank() ? point.displayName() : street + " / " + point.displayName();
        }
        return session.destination().displayName();
    }

    private String targetStreetName(NavigationSession session) {
        if (session.route().hasNetworkPath() && session.waypointIndex() < session.route().points().size()) {
            RoutePoint point = session.route().points().get(session.waypointIndex());
            String street = routeNetworkManager.streetNameForPoint(point);
            return street.isBlank() ? point.displayName() : street;
        }
        return session.destination().displayName();
    }

    /**
     * Resolves an enum name exactly as Enum.valueOf does, case-sensitively. A null or unknown name
     * yields the fallback instead of throwing.
     */
    private Particle particle(String name, Particle fallback) {
        try {
            return Particle.valueOf(name == null ? fallback.name() : name);
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    /**
     * Computes the bearing to the target in yaw terms and buckets the signed difference. Under
     * 22.5° is straight, under 67.5° is slight, under 135° is a normal turn, and anything larger
     * is sharp. Negative differences mean left. Example: yaw 0 (facing +Z) with the target toward
     * +X gives bearing -90 and delta -90, so "left".
     */
    private RouteInstruction instruction(Player player, Location target) {
        Location location = player.getLocation();
        double targetAngle = Math.toDegrees(Math.atan2(target.getZ() - location.getZ(), target.getX() - location.getX())) - 90.0;
        double delta = normalizeDegrees(targetAngle - location.getYaw());
        double absolute = Math.abs(delta);
        if (absolute < 22.5) return new RouteInstruction("straight", "^");
        if (delta < 0.0 && absolute < 67.5) return new RouteInstruction("slight-left", "<");
        if (delta < 0.0 && absolute < 135.0) return new RouteInstruction("left", "<-");
        if (delta < 0.0) return new RouteInstruction("sharp-left", "<<");
        if (absolute < 67.5) return new RouteInstruction("slight-right", ">");
        if (absolute < 135.0) return new RouteInstruction("right", "->");
        return new RouteInstruction("sharp-right", ">>");
    }

    /**
     * Maps any angle into (-180, 180]; 350 becomes -10 and -190 becomes 170, because Java's %
     * keeps the sign of the dividend.
     */
    private double normalizeDegrees(double value) {
        double result = value % 360.0;
        if (result <= -180.0) result += 360.0;
        if (result > 180.0) result -= 360.0;
        return result;
    }

    private String direction(Player player, Location target) {
        Location location = player.getLocation();
        double angle = Math.toDegrees(Math.atan2(target.getZ() - location.getZ(), target.getX() - location.getX()));
        angle = (angle + 360.0) % 360.0;
        String key;
        if (angle >= 337.5 || angle < 22.5) key = "east";
        else if (angle < 67.5) key = "south-east";
        else if (angle < 112.5) key = "south";
        else if (angle < 157.5) key = "south-west";
        else if (angle < 202.5) key = "west";
        else if (angle < 247.5) key = "north-west";
        else if (angle < 292.5) key = "north";
        else key = "north-east";
        return languageManager.direction(player, key);
    }

    /**
     * The sound name defaults to UI_BUTTON_CLICK when the path is unset.
     */
    private void play(Player player, String path) {
        if (!config.getBoolean("audio.enabled", true)) return;
        if ("audio.progress-sound".equals(path)) return;
        String configured = config.getString(path, "UI_BUTTON_CLICK");
        playConfiguredSound(player, configured);
    }

    /**
     * Returns false when audio or voice is off, or when both the path and the fallback are unset,
     * blank or none. This lets arrive play a plain sound instead.
     */
    private boolean playVoice(Player player, String path, String fallbackPath) {
        if (!config.getBoolean("audio.enabled", true) || !config.getBoolean("audio.voice.enabled", true)) return false;
        String configured = config.getString(path);
        if (configured == null || configured.isBlank()) configured = config.getString(fallbackPath, "none");
        return playConfiguredSound(player, configured);
    }

    /**
     * First tries the value as a Bukkit Sound enum name. If that fails, it plays the value as a
     * raw sound key, which allows namespaced resource-pack sounds. It returns true whenever a
     * sound was sent, even one the client does not know.
     */
    private boolean playConfiguredSound(Player player, String configured) {
        if (configured == null || configured.equalsIgnoreCase("none") || configured.isBlank()) return false;
        try {
            Sound sound = Sound.valueOf(configured);
            player.playSound(player.getLocation(), sound, (float) config.getDouble("audio.volume", 0.7), (float) config.getDouble("audio.pitch", 1.1));
        } catch (IllegalArgumentException exception) {
            player.playSound(player.getLocation(), configured, (float) config.getDouble("audio.volume", 0.7), (float) config.getDouble("audio.pitch", 1.1));
        }
        return true;
    }

    private record RouteInstruction(String key, String arrow) {
    }

    /**
     * t is the clamped fraction along the segment, and distance is the horizontal gap to the
     * closest point on it.
     */
    private record SegmentProgress(double t, double distance) {
    }

    /**
     * Holds the snapshot returned by mapInfo. activeIndex and finalAccessStartIndex index into
     * points, and finalAccessStartIndex is -1 when no dest_ point is listed.
     */
    public record MapNavigationInfo(boolean active, List<Location> points, int activeIndex, Location destination, String arrow, String instruction, double distance, boolean finalWalkingSegment, int finalAccessStartIndex) {
    }
}
