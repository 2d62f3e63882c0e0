/*
 * Drives the plugin's chest menus by opening them with commands, clicking slots and answering chat
 * prompts. It then checks the printed menus, the chat lines and the resulting state of
 * destinations and the route network. A menu prints one line per filled slot with its number,
 * material, name and action or destination, so the slot numbers here are the menu layout and
 * change with it. layRoad supplies the route points a, b, c and the streets that the admin tests
 * work on.
 */
package es.garravel.gpssystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class MenuTest extends ServerTest {

    @Test
    void destinationMenuPagesNavigatesRefreshesAndStops() throws IOException {
        // With x equal to i, Place 01 to Place 28 fill slots 10 to 43 of page one and Place 29
        // starts page two. Its compass target is 29.50 65.00 30.50.
        addPlaces(i -> i, 30.5);
        String out = run("cmd ana gps menu");
        assertTrue(out.contains("ana opens \"GPS Destinations\"\n  0 GRAY_STAINED_GLASS_PANE"), out);
        assertTrue(out.contains("  10 COMPASS \"Place 01\" destination=place01"), out);
        assertTrue(out.contains("  43 COMPASS \"Place 28\" destination=place28"), out);
        assertTrue(out.contains("  53 ARROW \"Next page\" action=page:1"), out);

        // On the last page, slot 53 holds Reload instead of Next page.
        out = run("click ana 53");
        assertTrue(out.contains("  10 COMPASS \"Place 29\" destination=place29"), out);
        assertTrue(out.contains("  45 ARROW \"Previous page\" action=page:0"), out);
        assertTrue(out.contains("  53 REPEATER \"Reload\" action=reload"), out);

        // Clicking Place 29 closes the menu and starts a route. The reopened menu then shows
        // Active route at 47, which refreshes the menu, and 49 stops navigation.
        out = run("click ana 10", "cmd ana gps", "click ana 47", "click ana 49");
        assertTrue(out.startsWith("ana closes inventory\nana compass 29.50 65.00 30.50"), out);
        assertTrue(out.contains("  47 COMPASS \"Active route\" action=refresh"), out);
        assertEquals(2, count(out, "ana opens \"GPS Destinations\""), out);
        assertTrue(out.endsWith("ana closes inventory\nana bossbar: removed\nana chat: [GPS] Navigation stopped."), out);
    }

    @Test
    void adminMenuButtonsEachDoTheirJob() {
        layRoad();
        String menu = run("cmd ana gps admin");
        assertTrue(menu.contains("  24 REDSTONE \"Traffic tool\" action=traffic-tool"), menu);
        // Each row pairs an admin-menu slot with a line its click must print. The menu is reopened
        // before every click, because some buttons close it or open another menu.
        String[][] buttons = {
                {"10", "ana opens \"Public destinations\""},
                {"11", "ana receives COMPASS \"Destination tool\" gps_destination_tool=1"},
                {"12", "ana chat: [GPS] Route builder enabled: right-click blocks to add points."},
                {"13", "ana receives LEAD \"Destination link tool\" gps_destination_link_tool=1"},
                {"14", "ana chat: [GPS] Network editor enabled."},
                {"15", "ana receives SHEARS \"Unlink tool\" gps_unlink_tool=1"},
                {"16", "ana receives CLOCK \"Undo tool\" gps_undo_tool=1"},
                {"22", "ana chat: [GPS] You received all GPS tools."},
                {"24", "ana receives REDSTONE \"Traffic tool\" gps_traffic_tool=1"},
                {"30", "  10 ENDER_PEARL \"Alpha\" action=point:a"},
                {"32", "  10 OAK_SIGN \"Street 1\" action=street:street1"},
                {"34", "ana chat: [GPS] Street naming style is now american."},
                {"40", "ana chat: [GPS] You received a GPS map."},
                {"48", "ana chat: [GPS] Last network edit undone."},
                {"50", "ana chat: [GPS] GPS Systems reloaded."},
        };
        for (String[] button : buttons) {
            String out = run("cmd ana gps admin", "click ana " + button[0]);
            assertTrue(out.contains(button[1]), button[0] + "\n" + out);
        }
        // A click on slot 28 must not print a close line.
        assertFalse(run("click ana 28").contains("closes"));
    }

    @Test
    void adminDestinationListNavigatesRenamesAndSetsTheIcon() throws IOException {
        layRoad();
        // Right-click asks for a new name by chat, and the reply is taken by the plugin, not shown
        // as chat. shift_left takes the icon from the item in hand, the emerald in slot 0. The
        // final click starts navigation to shop, which the boss bar line shows.
        String out = run("move ana 45 65 45", "cmd ana gps set shop Shop", "move ana 0.5 65 0.5", "give ana EMERALD", "hold ana 0",
                "cmd ana gps admin", "click ana 10", "click ana 10 right", "chat ana Big Shop",
                "cmd ana gps admin", "click ana 10", "click ana 10 shift_left", "cmd ana gps admin", "click ana 10", "click ana 10");
        assertTrue(out.contains("ana chat: [GPS] Type the new name of shop in chat, or cancel."), out);
        assertFalse(out.contains("ana chat: <ana> Big Shop"), out);
        assertTrue(out.contains("ana chat: [GPS] Destination shop renamed to Big Shop."), out);
        assertTrue(out.contains("ana chat: [GPS] Icon of shop set to EMERALD."), out);
        assertTrue(out.contains("  10 EMERALD \"Big Shop\" destination=shop"), out);
        assertTrue(out.contains("ana bossbar: GPS | 40m | Street 1 / Bravo (0.09)"), out);
        assertEquals(Material.EMERALD, plugin().destinations().get("shop").icon());

        // An entry whose key in the file has capitals is renamed and given its icon in place.
        write("destinations.yml", read("destinations.yml").replace("\n  shop:\n", "\n  Shop:\n"));
        // The rename and icon must change the entry stored under Shop, and after a reload shop
        // still resolves to it at x 45.
        run("give ana CHEST", "hold ana 2", "cmd ana gps reload", "cmd ana gps admin", "click ana 10", "click ana 10 right",
                "chat ana Mall", "cmd ana gps admin", "click ana 10", "click ana 10 shift_left", "cmd ana gps reload");
        assertEquals("Mall", plugin().destinations().get("shop").displayName());
        assertEquals(Material.CHEST, plugin().destinations().get("shop").icon());
        assertEquals(45.0, plugin().destinations().get("shop").x());
        assertFalse(read("destinations.yml").contains("\n  shop:\n"), read("destinations.yml"));
    }

    @Test
    void networkAndStreetListsRenameAndDeleteByChatReply() {
        layRoad();
        // Slot 30 lists route points and slot 32 lists streets. In the point list, a click renames
        // the point and shift_left renames the street through it. A reply of cancel ends the edit.
        String out = run("cmd ana gps admin", "click ana 30", "click ana 10", "chat ana Main Gate",
                "cmd ana gps admin", "click ana 30", "click ana 11 shift_left", "chat ana High Street",
                "cmd ana gps admin", "click ana 32", "click ana 11", "chat ana cancel",
                "cmd ana gps admin", "click ana 32", "click ana 11", "chat ana Low Road");
        assertTrue(out.contains("ana chat: [GPS] Route point a renamed to Main Gate."), out);
        assertTrue(out.contains("ana chat: [GPS] Street at b renamed to High Street."), out);
        assertTrue(out.contains("ana chat: [GPS] Edit cancelled."), out);
        assertTrue(out.contains("ana chat: [GPS] Street at street2 renamed to Low Road."), out);
        assertEquals("Main Gate", plugin().routes().getPoint("a").displayName());
        assertEquals("High Street", plugin().routes().getStreet("street1").displayName());
        assertEquals("Low Road", plugin().routes().getStreet("street2").displayName());

        out = run("cmd ana gps admin", "click ana 32", "click ana 11 right", "cmd ana gps admin", "click ana 30", "click ana 10 right");
        assertTrue(out.contains("ana chat: [GPS] Street street2 and its connections deleted."), out);
        assertTrue(out.contains("ana chat: [GPS] Route point a deleted."), out);
        assertNull(plugin().routes().getPoint("a"));
        // b was joined to a and c. Deleting street2 removed the b–c link and deleting a removed
        // a–b, so none are left.
        assertEquals(0, plugin().routes().getPoint("b").connections().size());
    }

    @Test
    void namingStyleCyclesAndNamesNewStreets() {
        layRoad();
        // Slot 34 steps the naming style to american, then spanish, then european. A street made
        // while a style is active is named in that style, so d, connected under american, is 3rd
        // Ave and e, connected under spanish, is Calle 4.
        String out = run("cmd ana gps admin", "click ana 34", "move ana 80.5 65 40.5", "cmd ana gps point d Delta",
                "cmd ana gps connect c d", "cmd ana gps admin", "click ana 34", "move ana 80.5 65 80.5", "cmd ana gps point e Echo",
                "cmd ana gps connect d e", "cmd ana gps admin", "click ana 34");
        assertTrue(out.contains("ana chat: [GPS] Street naming style is now american."), out);
        assertTrue(out.contains("  34 NAME_TAG \"Naming style: american\" action=naming-style"), out);
        assertTrue(out.contains("ana chat: [GPS] Street naming style is now spanish."), out);
        assertTrue(out.contains("ana chat: [GPS] Street naming style is now european."), out);
        assertEquals("3rd Ave", plugin().routes().streetNameForPoint(plugin().routes().getPoint("d")));
        assertEquals("Calle 4", plugin().routes().streetNameForPoint(plugin().routes().getPoint("e")));
    }

    @Test
    void undoRestoresTheNetworkFromTheMenuAndTheTool() {
        layRoad();
        // The menu undo plus four tool uses undo layRoad's five edits, three points and two
        // connections. The last left-click finds nothing to undo and the network is left empty.
        String out = run("cmd ana gps admin", "click ana 48", "cmd ana gps admin", "click ana 16", "hold ana 0", "use ana right",
                "use ana left", "use ana left", "use ana left", "use ana left");
        assertEquals(5, count(out, "ana chat: [GPS] Last network edit undone."), out);
        assertTrue(out.endsWith("ana chat: [GPS] There is nothing to undo."), out);
        assertEquals(1, count(out, "nothing to undo"), out);
        assertTrue(plugin().routes().points().isEmpty());
    }
}
