/*
 * Drives the /gps and /gpstp commands through the scripted server and checks the chat lines, the
 * saved YAML files and the route network they leave behind. Each test passes run a script of join,
 * move, cmd and tab steps and gets all printed output back as one string. The assertions match
 * exact lines in it, so changing a message text or the order of messages breaks them. layRoad
 * builds the points a, b and c that several tests rely on.
 */
package es.garravel.gpssystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CommandTest extends ServerTest {

    @Test
    void listShowsVisibleDestinationsOrSaysThereAreNone() {
        // list runs once before set and once after it, so the same output must hold the empty
        // message and, as its last lines, the header and the one entry.
        String out = run("join ana op", "cmd ana gps list", "cmd ana gps set shop Corner Shop", "cmd ana gps list");
        assertTrue(out.contains("ana chat: [GPS] There are no destinations yet."), out);
        assertTrue(out.endsWith("ana chat: [GPS] Destinations:\nana chat: - shop (Corner Shop)"), out);
    }

    @Test
    void setCreatesAPublicDestinationAtThePlayerWithANormalisedId() throws IOException {
        // The move puts ana at x 12.5, y 70, z -3.5 with yaw 45 and pitch 10. The id Main-Gate! is
        // stored as main-gate, in lower case with the '!' dropped, and the remaining words become
        // the display name.
        String out = run("join ana op", "move ana 12.5 70 -3.5 45 10", "cmd ana gps set Main-Gate! The Main Gate");
        assertTrue(out.contains("ana chat: [GPS] Destination main-gate created at your position."), out);
        YamlConfiguration file = YamlConfiguration.loadConfiguration(dataFile("destinations.yml").toFile());
        assertEquals("The Main Gate", file.getString("destinations.main-gate.display-name"));
        assertEquals(12.5, file.getDouble("destinations.main-gate.x"));
        assertEquals(-3.5, file.getDouble("destinations.main-gate.z"));
        assertEquals(45.0, file.getDouble("destinations.main-gate.yaw"));
    }

    @Test
    void pointAndConnectBuildTheNetworkAndNameStreets() {
        String out = layRoad();
        assertTrue(out.contains("ana chat: [GPS] Route points a and b connected."), out);
        // Connections are stored both ways: b lists a and c because it was joined to each of them.
        assertEquals(List.of("a", "b", "c"), plugin().routes().points().stream().map(point -> point.id()).toList());
        assertEquals(List.of("b"), plugin().routes().getPoint("a").connections());
        assertEquals(List.of("a", "c"), plugin().routes().getPoint("b").connections());
        assertEquals("Street 1", plugin().routes().streetNameForPoint(plugin().routes().getPoint("a")));
        assertEquals("Street 2", plugin().routes().streetNameForPoint(plugin().routes().getPoint("c")));

        // A connection on the same straight line joins the street of the line.
        run("move ana 80.5 65 0.5", "cmd ana gps point e Echo", "cmd ana gps connect b e");
        assertEquals("Street 1", plugin().routes().streetNameForPoint(plugin().routes().getPoint("e")));
    }

    @Test
    void linkTiesADestinationToARoutePoint() throws IOException {
        layRoad();
        // The link is checked in network.yml, not destinations.yml, as a destination-links entry
        // of type point naming c. Its chat line has no [GPS] prefix.
        String out = run("move ana 45 65 45", "cmd ana gps set shop Shop", "cmd ana gps link shop c");
        assertTrue(out.contains("ana chat: Destination shop linked to route point c."), out);
        YamlConfiguration network = YamlConfiguration.loadConfiguration(dataFile("network.yml").toFile());
        assertEquals("point", network.getString("destination-links.shop.type"));
        assertEquals("c", network.getString("destination-links.shop.point"));
    }

    @Test
    void stopEndsNavigation() {
        layRoad();
        // Ana is moved away from shop before start. stop must first remove the boss bar and then
        // send its message, and these must be the last two lines.
        String out = run("move ana 45 65 45", "cmd ana gps set shop Shop", "move ana 0.5 65 0.5",
                "cmd ana gps start shop", "cmd ana gps stop");
        assertTrue(out.endsWith("ana bossbar: removed\nana chat: [GPS] Navigation stopped."), out);
        assertFalse(plugin().navigation().hasSession(server.player("ana")));
    }

    @Test
    void teleportFindsADestinationByIdOrDisplayName() {
        // plaza is reached once by id with /gps tp and once through words of its display name with
        // /gpstp, which gives two teleports to 30.00 65.00 30.00. The moves back to 0 65 0 before
        // each one make both teleports visible. An unknown name gives the not-found line, and a
        // bare /gpstp gives the usage line.
        String out = run("join ana op", "move ana 30 65 30", "cmd ana gps set plaza Old Spawn Plaza", "move ana 0 65 0",
                "cmd ana gps tp plaza", "move ana 0 65 0", "cmd ana gpstp spawn plaza", "cmd ana gpstp nowhere", "cmd ana gpstp");
        assertTrue(out.contains("ana teleports to 30.00 65.00 30.00\nana chat: [GPS] Teleported to Old Spawn Plaza."), out);
        assertEquals(2, count(out, "teleports to 30.00 65.00 30.00"), out);
        assertTrue(out.contains("ana chat: [GPS] Destination not found."), out);
        assertTrue(out.endsWith("ana chat: [GPS] Usage: /gpstp <destination>"), out);
    }

    @Test
    void tabCompletionOffersSubcommandsDestinationsAndPoints() {
        layRoad();
        // Ana sees the full subcommand list, while bob, who has no permissions, sees only menu
        // start stop list. The argument completions come in script order: shop for 'start s', all
        // points for 'connect a ', the one point starting with b, shop for ana's gpstp, and
        // nothing for bob's.
        String out = run("cmd ana gps set shop Shop", "join bob", "tab ana gps ", "tab bob gps ", "tab ana gps start s",
                "tab ana gps connect a ", "tab ana gps link shop b", "tab ana gpstp ", "tab bob gpstp ");
        assertTrue(out.contains("tab: menu start stop list reload set point connect link linktool admin builder destination editor tool map tp"), out);
        assertTrue(out.contains("tab: menu start stop list\n"), out);
        assertTrue(out.contains("tab: shop\ntab: a b c\ntab: b\ntab: shop\ntab:"), out);
    }

    @Test
    void adminSubcommandsRefusePlayersWithoutThePermissionAndTheConsole() {
        // Every one of bob's 13 commands, gpstp included, must get the permission line. The
        // console step checks that even gps list refuses a non-player.
        String out = run("join bob", "cmd bob gps set shop Shop", "cmd bob gps point a A", "cmd bob gps connect a b",
                "cmd bob gps link shop a", "cmd bob gps linktool", "cmd bob gps admin", "cmd bob gps builder",
                "cmd bob gps destination", "cmd bob gps editor", "cmd bob gps tool", "cmd bob gps map", "cmd bob gps tp shop",
                "cmd bob gpstp shop", "console gps list");
        assertEquals(13, count(out, "bob chat: [GPS] You do not have permission to do that."), out);
        assertTrue(out.endsWith("console: [GPS] Only players can use this command."), out);
    }

    @Test
    void commandsCheckTheirArguments() {
        // Each subcommand gets too few arguments, and fly, an unknown subcommand, gets the general
        // usage line. linktool and start with the unknown name nowhere give the two not-found
        // lines. No tool may be handed out, so 'receives' must not appear.
        String out = run("join ana op", "cmd ana gps start", "cmd ana gps set shop", "cmd ana gps point a",
                "cmd ana gps connect a", "cmd ana gps link shop", "cmd ana gps tp", "cmd ana gps fly",
                "cmd ana gps linktool nowhere", "cmd ana gps start nowhere");
        for (String usage : List.of("/gps start <destination>", "/gps set <id> <display name>", "/gps point <id> <display name>",
                "/gps connect <pointA> <pointB>", "/gps link <destination> <point>", "/gps tp <destination>",
                "/gps [menu|admin|start|stop|list]")) {
            assertTrue(out.contains("ana chat: [GPS] Usage: " + usage), usage + "\n" + out);
        }
        assertEquals(2, count(out, "Destination not found"), out);
        assertFalse(out.contains("receives"), out);
    }

    @Test
    void idsAreNormalisedAndPrivateIdsKeptUnique() {
        // Ids given to connect are normalised as well, so NODE-A and B2 reach node-a and b2.
        String out = run("join ana op", "cmd ana gps point Node-A! First", "move ana 10 65 0", "cmd ana gps point B2 Second",
                "cmd ana gps connect NODE-A b2");
        assertTrue(out.contains("ana chat: [GPS] Route point node-a created."), out);
        assertEquals(List.of("b2"), plugin().routes().getPoint("node-a").connections());

        Player ana = server.player("ana");
        // 'My Home!' normalises to myhome, and the second call gets myhome_2 because that id is
        // taken. An id with no letter or digit left, such as '!!', becomes saved.
        for (String expected : List.of("myhome", "myhome_2")) {
            assertEquals(expected, plugin().destinations().createPrivate(ana, "My Home!", "Home", "", ana.getLocation(), "Private", "COMPASS").id());
        }
        assertEquals("saved", plugin().destinations().createPrivate(ana, "!!", "Spot", "", ana.getLocation(), "Private", "COMPASS").id());
        assertTrue(run("cmd ana gps list").contains("ana chat: - myhome_2 (Home)"));
    }
}
