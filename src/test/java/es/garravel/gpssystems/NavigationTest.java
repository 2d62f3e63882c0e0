/*
 * Checks GPS navigation by sending input lines to the test server: the printed guidance and
 * arrival on a trip, the refusal of unknown or permission-restricted destinations, and the
 * waypoints the route planner picks under edge rules. Each test first lays the square from
 * laySquare. The nested Routing tests then call the planner directly from one far point, so only
 * the rules they set change the result.
 */
package es.garravel.gpssystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import es.garravel.gpssystems.navigation.NavigationRoute;
import es.garravel.gpssystems.navigation.RoutePoint;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class NavigationTest extends ServerTest {

    /**
     * The square a (0,0), b (40,0), c (40,40), d (0,40) with a shop beside c, linked to it.
     */
    void laySquare() {
        layRoad();
        // Point d goes where ana stands at (0.5, 40.5). The shop is set at her spot (42, 42),
        // which is why a route's final target has x 42, and is then linked to c.
        run("move ana 0.5 65 40.5", "cmd ana gps point d Delta", "cmd ana gps connect a d", "cmd ana gps connect d c",
                "move ana 42 65 42", "cmd ana gps set shop Shop", "cmd ana gps link shop c");
    }

    @Test
    void guidesAlongTheNetworkRecalculatesOffRouteAndArrives() {
        laySquare();
        // Ana starts near a at x 2.5 facing yaw -90, which is +X toward b. Since b lies at x 40.5,
        // the first leg reads 40.5 - 2.5 = 38 m, and the compass turns from the shop to b.
        String out = run("move ana 2.5 65 0.5 -90 0", "cmd ana gps start shop");
        assertTrue(out.contains("ana compass 42.00 65.00 42.00\nana sound UI_BUTTON_CLICK\n"
                + "ana actionbar: Street 1 || ^ Continue straight | 38m | Street 1 / Bravo\nana compass 40.50 65.00 0.50\n"
                + "ana bossbar: GPS | 38m | Street 1 / Bravo (0.10)\nana particles: VILLAGER_HAPPY"), out);

        // Walking south on the a-d road instead: the route is worked out again through d.
        out = run("move ana 0.5 65 20 0 0", "tick 60");
        // Point d is at z 40.5, so from z 20 it is 20.5 blocks off, printed as 21m. The ticks let
        // the plugin's repeating checks see the detour.
        assertTrue(out.contains("ana bossbar: GPS | 21m | Street 3 / Delta"), out);

        // Reaching d moves on to the next waypoint.
        out = run("move ana 0.5 65 41 -90 0", "tick 20");
        // At (0.5, 41) d is reached, and c at x 40.5 is 40 blocks along the next road.
        assertTrue(out.contains("ana actionbar: Street 3 || ^ Continue straight | 40m | Street 2 / Charlie"), out);

        // About 1.4 blocks from the shop at (42, 42) the trip ends: the bar goes and no session
        // remains.
        out = run("move ana 41 65 41 -90 0", "tick 20");
        assertTrue(out.contains("ana chat: [GPS] You have arrived at Shop.\nana bossbar: removed"), out);
        assertFalse(plugin().navigation().hasSession(server.player("ana")));
    }

    @Test
    void refusesUnknownAndRestrictedDestinations() throws IOException {
        laySquare();
        // Bob joins without op, so he lacks gps.vip. The test server gives non-ops only nodes
        // whose default is true, so he is refused as if the shop did not exist.
        write("destinations.yml", read("destinations.yml").replace("permission: ''", "permission: gps.vip"));
        String out = run("cmd ana gps reload", "join bob", "cmd bob gps start shop", "cmd bob gps start nowhere",
                "cmd bob gps list", "cmd ana gps start shop");
        assertEquals(2, count(out, "bob chat: [GPS] Destination not found."), out);
        assertTrue(out.contains("bob chat: [GPS] There are no destinations yet."), out);
        assertTrue(out.contains("ana chat: [GPS] You have arrived at Shop."), out);
    }

    @Nested
    class Routing {
        @BeforeEach
        void network() {
            laySquare();
        }

        List<String> route() {
            return routeFrom().points().stream().map(RoutePoint::id).toList();
        }

        /**
         * From far north-west of the network, so the entry is the nearest point, a.
         */
        NavigationRoute routeFrom() {
            return plugin().routes().route(new Location(Bukkit.getWorld("world"), -100, 65, -100),
                    plugin().destinations().get("shop"), 80.0);
        }

        @Test
        void takesTheShortestOpenWay() {
            // Both ways round the square are 80 blocks, and with no rules the tie goes to a-b-c. A
            // blocked a-b, or a-b weighted 3.0, moves the route through d, while 1.0 brings it
            // back.
            assertEquals(List.of("a", "b", "c"), route());
            plugin().routes().setEdgeRule("a", "b", "blocked");
            assertEquals(List.of("a", "d", "c"), route());
            plugin().routes().setEdgeRule("a", "b", "both", 3.0);
            assertEquals(List.of("a", "d", "c"), route());
            plugin().routes().setEdgeRule("a", "b", "both", 1.0);
            assertEquals(List.of("a", "b", "c"), route());
        }

        @Test
        void drivesOneWayAndReverseEdgesOnlyTheirWay() {
            // A one-way edge set from b to a cannot be driven from a. Reverse is the opposite: "a
            // b reverse" opens only b to a, and "b a reverse" only a to b.
            plugin().routes().setEdgeRule("b", "a", "oneway");
            assertEquals(List.of("a", "d", "c"), route());
            plugin().routes().setEdgeRule("a", "b", "oneway");
            assertEquals(List.of("a", "b", "c"), route());
            plugin().routes().setEdgeRule("a", "b", "reverse");
            assertEquals(List.of("a", "d", "c"), route());
            plugin().routes().setEdgeRule("b", "a", "reverse");
            assertEquals(List.of("a", "b", "c"), route());
        }

        @Test
        void givesNoNetworkPathWhenTheLinkedPointIsCutOff() {
            plugin().routes().setEdgeRule("a", "b", "blocked");
            plugin().routes().setEdgeRule("a", "d", "closed");
            NavigationRoute route = routeFrom();
            assertFalse(route.hasNetworkPath());
            assertEquals(42.0, route.finalTarget().getX());
        }

        @Test
        void endsMidEdgeForADestinationLinkedToAnEdge() {
            // The route ends at a made-up point halfway along b-c. Once the later one-way rule
            // leaves the edge open only from c, that point is reached through d and c.
            plugin().routes().linkDestinationToEdge("shop", "b", "c", 0.5);
            NavigationRoute route = routeFrom();
            assertEquals(List.of("a", "b", "__destination_shop"), route.points().stream().map(RoutePoint::id).toList());
            assertTrue(route.finalWalkingSegment());
            plugin().routes().setEdgeRule("b", "c", "oneway");
            plugin().routes().setEdgeRule("c", "b", "oneway");
            assertEquals(List.of("a", "d", "c", "__destination_shop"), route().stream().toList());
        }
    }
}
