/*
 * Renders the GPS map a player holds to an image and counts pixels of chosen colours. The tests
 * also drive the map's right-click, left-click, sneak and swap controls and its explorer and
 * nearest-destination menus. Pixel checks compare exact RGB values with the palette colour
 * MapPalette picks as nearest, because a rendered map can hold only palette colours. Most tests
 * start with bootMap, since the map shows a boot screen until it is used and given ticks to boot.
 */
package es.garravel.gpssystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.bukkit.map.MapPalette;
import org.junit.jupiter.api.Test;

class MapTest extends ServerTest {

    /**
     * The map in ana's hand, rendered.
     */
    BufferedImage renderImage() throws IOException {
        // The render step writes a PNG to this path in the test folder, and the image is read back
        // from it.
        String file = folder.resolve("map.png").toString();
        run("render ana " + file);
        BufferedImage image = ImageIO.read(new java.io.File(file));
        // The counting loops in render assume a 128 by 128 canvas.
        assertEquals(128, image.getWidth());
        return image;
    }

    /**
     * How many pixels of the rendered map in ana's hand have the palette colour nearest to each
     * given colour.
     */
    Map<Color, Integer> render(Color... colors) throws IOException {
        BufferedImage image = renderImage();
        Map<Color, Integer> counts = new HashMap<>();
        for (Color color : colors) {
            // matchColor gives the index of the nearest palette entry, and getColor turns that
            // index back into the exact colour a map pixel gets, so equal RGB values mean a match.
            int rgb = MapPalette.getColor(MapPalette.matchColor(color)).getRGB();
            int count = 0;
            for (int x = 0; x < 128; x++) {
                for (int y = 0; y < 128; y++) {
                    count += image.getRGB(x, y) == rgb ? 1 : 0;
                }
            }
            counts.put(color, count);
        }
        return counts;
    }

    /**
     * Ana, an admin at 0.5 65 0.5, holds the GPS map given on her first join, booted.
     */
    String bootMap() {
        // tick 20 lets the first-join map be handed out. hold selects slot 0, where that map is
        // expected to be, and using it and then waiting 65 ticks lets the boot screen finish.
        return run("join ana op", "tick 20", "hold ana 0", "use ana right", "tick 65");
    }

    @Test
    void firstJoinGivesAMapThatBootsAndDrawsTerrainDestinationsAndTheRoute() throws IOException {
        // bob joins twice, but the map comes only on the first join, so its receive line, with
        // zoom 0.75, appears once.
        String out = run("join bob", "tick 20", "quit bob", "join bob", "tick 20");
        assertEquals(1, count(out, "bob receives FILLED_MAP \"GPS Map\" gps_map=1 gps_map_zoom=0.75"), out);

        layRoad();
        // Fire Station North is expected in the #EF4444 colour, the same colour the upgrade test
        // expects for the fire_station rule. The shop name carries a section-sign colour code.
        run("move ana -20 65 -20", "cmd ana gps set fire Fire Station North", "move ana 40.5 65 30", "cmd ana gps set shop \u00a7cShop",
                "move ana 0.5 65 0.5", "tick 20", "hold ana 0");
        Color grass = new Color(121, 178, 75);
        Color bootCyan = new Color(56, 213, 232);
        Color fireStation = Color.decode("#EF4444");
        Color route = new Color(40, 170, 255);
        Color arrow = new Color(255, 230, 92);
        // Before the map is used, only the boot screen is drawn: no grass and many cyan pixels.
        Map<Color, Integer> boot = render(grass, bootCyan);
        assertEquals(0, boot.get(grass));
        assertTrue(boot.get(bootCyan) > 100, boot.toString());

        run("use ana right", "tick 65", "cmd ana gps start shop");
        // After booting and starting a route to shop, terrain, the fire marker, the route line and
        // the arrow must all show. The numbers are lower bounds, not exact counts.
        Map<Color, Integer> map = render(grass, fireStation, route, arrow);
        assertTrue(map.get(grass) > 8000, map.toString());
        assertTrue(map.get(fireStation) > 10, map.toString());
        assertTrue(map.get(route) > 50, map.toString());
        assertTrue(map.get(arrow) > 5, map.toString());
    }

    @Test
    void aRouteLeavingTheMapKeepsItsAngleToTheEdge() throws IOException {
        bootMap();
        run("cmd ana gps point a Alpha", "move ana 120.5 65 40.5", "cmd ana gps point b Bravo", "cmd ana gps connect a b",
                "cmd ana gps set far Far", "move ana 0.5 65 0.5", "cmd ana gps start far");
        BufferedImage image = renderImage();
        // Only the last column, x 127, is scanned, for the rows the route line crosses there.
        int route = MapPalette.getColor(MapPalette.matchColor(new Color(40, 170, 255))).getRGB();
        // From a (64, 64) towards b, 120 blocks east and 40 south, the line meets the right edge
        // at about y 85.
        List<Integer> rows = IntStream.range(0, 128).filter(y -> image.getRGB(127, y) == route).boxed().toList();
        assertFalse(rows.isEmpty());
        assertTrue(rows.stream().allMatch(y -> y >= 82 && y <= 88), rows.toString());
    }

    @Test
    void mapControlsRouteToTheMarkerSaveRenameZoomAndStop() {
        bootMap();
        // A plain right-click enters marker mode, and turning ana moves the marker, which the
        // compass line follows. After these steps her yaw is expected to be 0 and the map still in
        // her main hand.
        String out = run("use ana right", "move ana 0.5 65 0.5 30 0", "swap ana", "move ana 0.5 65 0.5 -20 0", "use ana right");
        assertTrue(out.startsWith("ana chat: [GPS] Look around to move the marker, right-click to start the route, left-click to cancel."), out);
        assertTrue(out.contains("ana compass -6.40 65.00 0.50"), out);
        assertEquals(0.0F, server.player("ana").getLocation().getYaw());
        assertEquals(Material.FILLED_MAP, server.player("ana").getInventory().getItemInMainHand().getType());

        // Sneaking with right-click and then left-click zooms in and out. The clicks without
        // sneaking enter save mode and save the marker spot as a private destination, listed as
        // saved_1.
        out = run("sneak ana on", "use ana right", "use ana left", "sneak ana off",
                "use ana left", "use ana right", "use ana left", "use ana right", "cmd ana gps list");
        assertTrue(out.contains("ana chat: [GPS] Map zoomed in.\n"), out);
        assertTrue(out.contains("ana chat: [GPS] Map zoomed out.\n"), out);
        // The zoom is read from the map item and compared with a small tolerance for
        // floating-point error.
        assertEquals(0.759375, plugin().gui().gpsMapZoom(server.player("ana").getInventory().getItemInMainHand()), 1e-9);
        assertTrue(out.contains("ana chat: [GPS] Look around to move the marker, right-click to save the spot, left-click to cancel."), out);
        assertTrue(out.contains("ana chat: [GPS] Saved Saved place 1 as a private destination."), out);
        assertTrue(out.endsWith("ana chat: - saved_1 (Saved place 1)"), out);

        // Further clicks and the chat reply Home rename the saved place, route to it until
        // arrival, and finally stop navigation.
        out = run("use ana left", "use ana left", "sneak ana on", "use ana left", "sneak ana off", "chat ana Home",
                "use ana left", "use ana left", "use ana left", "use ana left", "use ana right", "use ana right", "use ana left");
        assertTrue(out.contains("ana chat: [GPS] Type the new name of Saved place 1 in chat, or cancel."), out);
        assertTrue(out.contains("ana chat: [GPS] Private destination renamed to Home."), out);
        assertTrue(out.contains("ana chat: [GPS] You have arrived at Home."), out);
        assertTrue(out.endsWith("ana chat: [GPS] Navigation stopped."), out);
    }

    @Test
    void mapExplorerPansZoomsRecentersAndRoutesToACell() {
        bootMap();
        // These clicks open the map explorer, a chest menu whose cells each offer a route to a
        // world x and z. Cell 22 sits at ana's own position, 0.50 0.50.
        String out = run("use ana left", "use ana right", "use ana right", "use ana right", "use ana left");
        assertTrue(out.contains("ana opens \"Map explorer\"\n"), out);
        assertTrue(out.contains("  22 YELLOW_CONCRETE \"Map cell\" action=map-route:0.50:0.50"), out);

        // Each of these clicks must reopen the explorer, four times in all, with the view and the
        // cell targets shifting. After the right-click on cell 23, the centre route points at 7.93
        // 0.50.
        out = run("click ana 46", "click ana 50", "click ana 49", "click ana 23 right");
        assertTrue(out.contains("  52 ENDER_EYE \"Route to centre\" action=map-route:0.50:-14.50"), out);
        assertTrue(out.contains("  31 YELLOW_CONCRETE \"Map cell\" action=map-route:0.50:-1.00"), out);
        assertTrue(out.contains("  23 LIGHT_GRAY_STAINED_GLASS_PANE \"Map cell\" action=map-route:7.93:0.50"), out);
        assertTrue(out.endsWith("  53 BARRIER \"Close\" action=map-close"), out);
        assertEquals(4, count(out, "ana opens \"Map explorer\""), out);
        assertTrue(out.contains("  52 ENDER_EYE \"Route to centre\" action=map-route:7.93:0.50"), out);

        // Cell 24 starts a route, as the compass line shows. After stop, the explorer is reopened
        // and slot 53 only closes it.
        out = run("click ana 24", "cmd ana gps stop", "use ana left", "use ana right", "use ana right", "use ana right",
                "use ana left", "click ana 53");
        assertTrue(out.startsWith("ana compass 22.78 65.00 0.50"), out);
        assertTrue(out.contains("ana closes inventory\nana chat: [GPS] Route to the map marker started."), out);
        assertTrue(out.endsWith("ana closes inventory"), out);
    }

    @Test
    void mapDestinationsMenuListsTheNearestFirstOnPages() throws IOException {
        // The x of each place follows 100 - i, so higher-numbered places lie nearer ana and the
        // nearest-first order reverses the numbering. Place 29 fills slot 10, Place 02 fills slot
        // 43, and Place 01 moves to page two.
        addPlaces(i -> 100 - i, 0.5);
        int from = output.size();
        // The menu is opened directly, not by a script step, so its lines are taken from output
        // starting at the saved index, and run then adds the clicks.
        plugin().gui().openMapDestinations(server.player("ana"));
        String out = String.join("\n", output.subList(from, output.size())) + run("click ana 53", "click ana 10");
        assertTrue(out.startsWith("ana opens \"Nearest destinations\""), out);
        assertTrue(out.contains("  10 COMPASS \"Place 29\" destination=place29"), out);
        assertTrue(out.contains("  43 COMPASS \"Place 02\" destination=place02"), out);
        assertTrue(out.contains("  49 BARRIER \"Close\" action=map-close"), out);
        assertTrue(out.contains("  10 COMPASS \"Place 01\" destination=place01\n"), out);
        assertTrue(out.contains("  45 ARROW \"Previous page\" action=page:0"), out);
        assertTrue(out.contains("ana compass 99.50 65.00 0.50"), out);
        assertFalse(out.contains("Place 03\" destination=place03\n  12"), out);
    }
}
