/*
 * Checks that data files in an older layout are upgraded when the plugin starts. prepare writes
 * old-format files into the data folder. The test then reads the files back and runs commands to
 * see which user values survived, which template values were added or replaced, and which keys
 * were dropped. A file that cannot be parsed goes down a separate error path.
 */
package es.garravel.gpssystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class DataFileUpgradeTest extends ServerTest {

    @Override
    void prepare() throws IOException {
        // A version 1 config with a user-chosen language and a map.icons section. The test expects
        // the language kept, the first-join map setting added and map.icons removed.
        write("config.yml", "file-version: 1\nsettings:\n  default-language: fr_FR\nmap:\n  icons:\n    shop: CHEST\n");
        // A version 2 file: color-labels and the fire_station colour are expected to take the
        // template values. The custom transport colour must stay, and a parking rule must be
        // added.
        write("destinations.yml", "file-version: 2\ncategory-styles:\n  color-labels: true\n  rules:\n"
                + "    fire_station:\n      color: '#ff7a1a'\n    transport:\n      color: '#123456'\n"
                + "destinations:\n  gate:\n    display-name: Gate\n    world: world\n    x: 5.0\n    y: 65.0\n    z: 5.0\n");
        // A partial language file: its list-header text must still be shown to ana, and the
        // missing instructions section must be filled in.
        write("lang/en_US.yml", "messages:\n  list-header: '&bPlaces:'\n");
        write("network.yml", "points: [unclosed\n");
    }

    @Test
    void areUpgradedFromTheTemplatesKeepingTheUsersValues() throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml").toFile());
        assertEquals(2, config.getInt("file-version", 0));
        assertEquals("fr_FR", config.getString("settings.default-language"));
        assertTrue(config.getBoolean("settings.give-gps-map-on-first-join", false));
        assertFalse(config.contains("map.icons"));

        YamlConfiguration destinations = YamlConfiguration.loadConfiguration(dataFile("destinations.yml").toFile());
        assertEquals(3, destinations.getInt("file-version", 0));
        assertFalse(destinations.getBoolean("category-styles.color-labels", true));
        assertEquals("#EF4444", destinations.getString("category-styles.rules.fire_station.color"));
        assertEquals("#123456", destinations.getString("category-styles.rules.transport.color"));
        assertEquals("#64748B", destinations.getString("category-styles.rules.parking.color"));
        // output holds everything printed so far, including the startup summary that counts the
        // one destination kept from the old file.
        assertTrue(String.join("\n", output).contains("Destinations 1 | Nodes 0"));

        String out = run("join ana en_us", "cmd ana gps list", "cmd ana gps stop");
        assertTrue(out.contains("ana chat: [GPS] Places:"), out);
        assertTrue(out.contains("ana chat: - gate (Gate)"), out);
        assertTrue(out.contains("ana chat: [GPS] Navigation stopped."), out);
        assertTrue(read("lang/en_US.yml").contains("instructions:"));

        // A file that cannot be parsed is reported and left as it is for the user to mend.
        assertTrue(String.join("\n", output).contains("console: [GPSSystems] Invalid YAML in network.yml"));
        assertEquals("points: [unclosed\n", read("network.yml"));
    }
}
