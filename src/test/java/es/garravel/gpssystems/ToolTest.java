/*
 * Checks the admin tools and commands that edit the GPS network by sending input lines to the test
 * server. Results are read from its printed lines, from network.yml and from the plugin's route
 * and destination state. Tools are taken from the admin menu by slot or from their own commands,
 * held in slot 0, and then used by clicks, sneaking and chat. network() loads network.yml from
 * disk on each call, so its asserts see what the plugin last saved.
 */
package es.garravel.gpssystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import es.garravel.gpssystems.navigation.RoutePoint;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ToolTest extends ServerTest {

    YamlConfiguration network() {
        return YamlConfiguration.loadConfiguration(dataFile("network.yml").toFile());
    }

    @Test
    void destinationCommandAndToolCreateDestinationsLinkedToTheNearestPoint() {
        layRoad();
        // At (3, 3) the nearest point is a, so town_hall links to a. The first naming prompt is
        // cancelled in chat. The second takes "Café Central!" as the display name, and its id
        // drops the accent and the "!" and joins the words with an underscore. That chat line is
        // swallowed, while the later "hello" is normal chat. The clicked block (40, 64, 10) gives
        // a spot at x 40.5, y 65, which is 9.5 blocks from b and farther from the other points.
        String out = run("move ana 3 65 3", "cmd ana gps destination Town Hall", "cmd ana gps admin", "click ana 11", "hold ana 0",
                "use ana right 40 64 10", "chat ana cancel", "use ana left 40 64 10", "use ana right 40 64 10", "chat ana Café Central!",
                "chat ana hello");
        assertTrue(out.contains("ana chat: [GPS] Destination town_hall created."), out);
        assertTrue(out.contains("ana chat: [GPS] Destination setup cancelled."), out);
        assertEquals(2, count(out, "Type the name of the new destination"), out);
        assertTrue(out.contains("ana chat: [GPS] Destination cafe_central created."), out);
        assertFalse(out.contains("<ana> Café"), out);
        assertTrue(out.contains("ana chat: <ana> hello"), out);
        assertEquals("a", network().getString("destination-points.town_hall"));
        assertEquals("b", network().getString("destination-points.cafe_central"));
        assertEquals(40.5, plugin().destinations().get("cafe_central").x());
        assertEquals(65.0, plugin().destinations().get("cafe_central").y());
    }

    @Test
    void builderToolAddsPointsOnClickedBlocksUntilSneaking() {
        // Points land on the centre of the block above each clicked one (x 10.5 and 30.5, y 65).
        // After sneaking ends building, the click at x 50 adds nothing. A second builder command
        // turns the tool off again.
        String out = run("join ana op", "cmd ana gps builder", "hold ana 0", "use ana right 10 64 0", "use ana right 30 64 0",
                "use ana left", "sneak ana on", "use ana right 50 64 0", "sneak ana off");
        assertEquals(2, count(out, "Route point route_"), out);
        assertTrue(out.endsWith("ana chat: [GPS] Route building finished."), out);
        List<RoutePoint> points = plugin().routes().points();
        assertEquals(List.of(10.5, 30.5), points.stream().map(RoutePoint::x).toList());
        assertEquals(65.0, points.get(0).y());
        assertFalse(plugin().builder().isBuilding(server.player("ana")));
        assertTrue(run("cmd ana gps builder", "cmd ana gps builder").endsWith("ana chat: [GPS] Route builder disabled."));
    }

    @Test
    void editorToolSelectsAndConnectsPointsAndDrawsTheNetwork() {
        // Right-click near a selects it. A plain left-click near b connects a to b one way, and a
        // sneaking left-click near c connects b to c both ways. The selection follows to the newly
        // joined point, so the action bar shows c. Sneaking with a right-click ends the editor,
        // which lets the command enable it again.
        String out = run("join ana op", "cmd ana gps point a Alpha", "move ana 20.5 65 0.5", "cmd ana gps point b Bravo",
                "move ana 20.5 65 20.5", "cmd ana gps point c Charlie", "cmd ana gps editor", "hold ana 0",
                "move ana 1 65 1", "use ana right", "move ana 20 65 1", "use ana left", "sneak ana on", "move ana 20 65 20",
                "use ana left", "tick 20", "use ana right", "sneak ana off");
        assertTrue(out.contains("ana chat: [GPS] Network editor enabled."), out);
        assertTrue(out.contains("ana chat: [GPS] Selected route point a."), out);
        assertTrue(out.contains("ana chat: [GPS] Connected a to b (oneway)."), out);
        assertTrue(out.contains("ana chat: [GPS] Connected b to c (both)."), out);
        assertTrue(out.contains("ana actionbar: GPS Network | Selected: c | Nearest: c"), out);
        assertTrue(out.contains("ana particles: REDSTONE x"), out);
        assertTrue(out.contains("ana chat: [GPS] Network editing finished."), out);
        assertEquals("FORWARD", plugin().routes().edgeDirection("a", "b").name());
        assertEquals("BOTH", plugin().routes().edgeDirection("b", "c").name());
        assertTrue(run("cmd ana gps editor").endsWith("ana chat: [GPS] Network editor enabled."));
    }

    @Test
    void trafficToolSetsRulesThatRoutingObeys() {
        layRoad();
        // Slot 24 of the admin menu gives the traffic tool. Sneaking left-clicks cycle the mode to
        // REVERSE and then BLOCKED, and a left-click near b applies it from the selected a. From
        // (-50, -50) the straight distance to d at (0.5, 40.5) is about 103.6, printed as 104m.
        String out = run("move ana 0.5 65 40.5", "cmd ana gps point d Delta", "cmd ana gps connect a d", "cmd ana gps connect d c",
                "move ana 42 65 42", "cmd ana gps set shop Shop", "cmd ana gps link shop c",
                "cmd ana gps admin", "click ana 24", "hold ana 0", "move ana 1 65 1", "use ana right",
                "sneak ana on", "use ana left", "use ana left", "sneak ana off", "move ana 40 65 1", "use ana left",
                "move ana -50 65 -50", "cmd ana gps start shop");
        assertTrue(out.contains("ana chat: [GPS] Selected route point a."), out);
        assertTrue(out.contains("ana chat: [GPS] Traffic mode: REVERSE\nana chat: [GPS] Traffic mode: BLOCKED"), out);
        assertTrue(out.contains("ana chat: [GPS] Rule BLOCKED applied from a to b."), out);
        assertTrue(out.contains("ana bossbar: GPS | 104m | Street 3 / Delta"), out);

        // A one-way rule from d to a keeps the route off a-d; clearing sets the mode back to one way.
        out = run("sneak ana on", "use ana right", "sneak ana off", "move ana 1 65 40", "use ana right", "move ana 1 65 1",
                "use ana left", "cmd ana gps start shop");
        assertTrue(out.contains("ana chat: [GPS] Traffic editing finished."), out);
        assertTrue(out.contains("ana chat: [GPS] Rule ONEWAY applied from d to a."), out);
        assertFalse(out.contains("Delta ("), out);
        // One way from d to a, read in the order a then d, is REVERSE.
        assertEquals("REVERSE", plugin().routes().edgeDirection("a", "d").name());

        run("join bob");
        // Bob receives a copy of ana's traffic tool, but using it without op is refused.
        server.player("bob").getInventory().addItem(server.player("ana").getInventory().getItemInMainHand());
        out = run("hold bob 0", "use bob right");
        assertTrue(out.contains("bob chat: [GPS] You do not have permission to do that."), out);
    }

    @Test
    void unlinkToolDeletesTheAimedLinkEdgeOrPoint() {
        layRoad();
        // Slot 15 gives the unlink tool. Facing +Z from (45, 10) hits the shop's link, facing -Z
        // from (20, 10) hits a-b, and facing +Z along x 40.5 hits b-c. Facing -X from (20, 10)
        // hits nothing and gets the prompt. Afterwards b has no connections left, and the later
        // right-click aimed at it deletes the point itself.
        String out = run("move ana 45 65 20", "cmd ana gps set shop Shop", "cmd ana gps link shop c", "cmd ana gps admin",
                "click ana 15", "hold ana 0",
                "move ana 45 65 10 0 0", "use ana left",
                "move ana 20 65 10 180 0", "use ana left",
                "move ana 40.5 65 15 0 0", "use ana left",
                "move ana 20 65 10 90 0", "use ana left");
        assertTrue(out.contains("ana chat: [GPS] Destination link deleted."), out);
        assertTrue(out.contains("ana chat: [GPS] Connection a - b deleted."), out);
        assertTrue(out.contains("ana chat: [GPS] Connection b - c deleted."), out);
        assertTrue(out.endsWith("ana chat: [GPS] Aim at a destination link, connection or route point."), out);
        assertNull(network().getConfigurationSection("destination-links").get("shop"));
        assertTrue(plugin().routes().getPoint("b").connections().isEmpty());

        out = run("move ana 40.5 65 -10 0 0", "use ana right");
        assertTrue(out.contains("ana chat: [GPS] Route point b deleted."), out);
        assertNull(plugin().routes().getPoint("b"));
    }

    @Test
    void linkToolLinksDestinationsToAnEdgeAPointOrAChainOfNodes() {
        layRoad();
        // Facing -Z from (20.5, 6), ana aims at the a-b road at z 0.5. The left-click adds an
        // anchor on that edge joined to a, b and the new dest_shop point.
        String out = run("move ana 20.5 65 10.5", "cmd ana gps set shop Shop", "move ana 60.5 65 60.5",
                "cmd ana gps set barn Barn", "cmd ana gps linktool shop", "hold ana 0", "move ana 20.5 65 6 180 0", "use ana left");
        assertTrue(out.contains("ana chat: [GPS] Destination Shop selected: left-click a connection, a point or blocks."), out);
        assertTrue(out.endsWith("ana chat: [GPS] shop is now linked to the road network."), out);
        assertEquals(List.of("a", "b", "dest_shop"), plugin().routes().getPoint("dest_shop_anchor").connections());
        assertEquals("dest_shop", network().getString("destination-links.shop.point"));

        // The finished link cleared the selection, so the first left-click is refused.
        // Right-clicking toward the barn selects it. Each of the two block clicks adds an access
        // node, and the left-click facing +X toward c closes the chain, so the second node joins
        // the barn's point and c.
        out = run("use ana left", "move ana 60.5 65 55 0 0", "use ana right", "use ana left 60 64 50", "use ana left 50 64 45",
                "move ana 30 65 40.5 -90 0", "use ana left");
        assertTrue(out.startsWith("ana chat: [GPS] Right-click a destination first."), out);
        assertTrue(out.contains("ana chat: [GPS] Destination Barn selected"), out);
        assertEquals(2, count(out, "Access node added for barn"), out);
        assertTrue(out.endsWith("ana chat: [GPS] barn is now linked to the road network."), out);
        assertEquals(List.of("dest_barn", "c"), plugin().routes().getPoint("dest_barn_2").connections());
        assertEquals("dest_barn", network().getString("destination-points.barn"));

        // Unlinking shop leaves the nodes of shop_2, whose ids start with shop's.
        run("move ana 40.5 65 55.5", "cmd ana gps set shop_2 Shop Two", "cmd ana gps linktool shop_2", "move ana 30 65 40.5 -90 0",
                "use ana left");
        // Only shop's own nodes go; dest_shop_2 keeps its anchor and its entry in network.yml.
        assertTrue(plugin().routes().unlinkDestination("shop"));
        assertNull(plugin().routes().getPoint("dest_shop"));
        assertEquals(List.of("dest_shop_2_anchor"), plugin().routes().getPoint("dest_shop_2").connections());
        assertEquals("dest_shop_2", network().getString("destination-points.shop_2"));
    }

    @Test
    void toolCommandGivesTheToolsAndHoldingOneShowsTheOverlay() {
        layRoad();
        // The four tools arrive in a fixed order. While one is held, the overlay prints a legend
        // on the action bar and draws particles over the network.
        String out = run("move ana 45 65 45", "cmd ana gps set shop Shop", "cmd ana gps link shop c", "cmd ana gps tool", "hold ana 1",
                "tick 10");
        assertTrue(out.contains("ana receives COMPASS \"Destination tool\" gps_destination_tool=1\n"
                + "ana receives EMERALD \"Route builder tool\" gps_builder_tool=1\nana receives REDSTONE_TORCH \"Route tool\" gps_editor_tool=1\n"
                + "ana receives LEAD \"Destination link tool\" gps_destination_link_tool=1\nana chat: [GPS] You received all GPS tools."), out);
        assertTrue(out.contains("ana actionbar: Destination | Point | Access | Link | Both ways One way Blocked"), out);
        assertTrue(out.contains("ana particles: REDSTONE x"), out);
        assertTrue(out.contains("VILLAGER_HAPPY x8, COMPOSTER x12, END_ROD x"), out);
        // The output is measured from here, so only the lines printed after switching to the empty
        // slot 8 are searched.
        int from = output.size();
        run("hold ana 8", "tick 10");
        assertFalse(String.join("\n", output.subList(from, output.size())).contains("actionbar"));
    }
}
