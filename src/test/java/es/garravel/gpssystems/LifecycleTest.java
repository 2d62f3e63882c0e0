/*
 * Covers start-up, choosing a language for each player, reload and shutdown, as seen in the data
 * folder and in the lines the scripted server prints. The shutdown check notes the size of output
 * before server.close and reads only the lines added after that. The reload test edits the default
 * files as plain text and then checks that the plugin uses the new destinations and language
 * settings.
 */
package es.garravel.gpssystems;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTest {

    @Test
    void enableCreatesTheDataFilesAndRegistersCommandsAndDisableClosesSessions() {
        // Each default file must exist right after enable, including one language file for each
        // supported locale.
        for (String name : List.of("config.yml", "destinations.yml", "network.yml",
                "lang/en_US.yml", "lang/es_ES.yml", "lang/fr_FR.yml", "lang/de_DE.yml")) {
            assertTrue(Files.exists(dataFile(name)), name);
        }
        assertTrue(String.join("\n", output).contains("Destinations 0 | Nodes 0 | Streets 0"));

        // A route is started, so a session with a boss bar is still open when the server closes.
        String out = layRoad() + run("move ana 40.5 65 42", "cmd ana gps set shop Shop", "move ana 0.5 65 0.5",
                "cmd ana gps start shop", "cmd ana gpstp shop");
        assertFalse(out.contains("Unknown command"), out);
        assertTrue(out.contains("ana bossbar: GPS"), out);
        assertTrue(out.contains("ana teleports to"), out);

        int from = output.size();
        server.close();
        String shutdown = String.join("\n", output.subList(from, output.size()));
        assertTrue(shutdown.contains("ana bossbar: removed"), shutdown);
        assertTrue(shutdown.contains("GPS Systems inactive"), shutdown);
    }

    @Test
    void languageFollowsTheClientLocale() {
        // Lower-case locales still select the Spanish, French and German files. Ana's en_gb has
        // none of its own, and she gets English.
        String out = run("join luis es_es", "join marie fr_fr", "join hans de_de", "join ana en_gb",
                "cmd luis gps list", "cmd marie gps list", "cmd hans gps list", "cmd ana gps list");
        assertTrue(out.contains("luis chat: [GPS] Todavía no hay destinos."), out);
        assertTrue(out.contains("marie chat: [GPS] Il n'y a encore aucune destination."), out);
        assertTrue(out.contains("hans chat: [GPS] Es gibt noch keine Ziele."), out);
        assertTrue(out.contains("ana chat: [GPS] There are no destinations yet."), out);
    }

    @Test
    void reloadReadsEditedFilesAndAppliesTheLanguageSettings() throws IOException {
        run("join ana op", "join luis es_es");
        // These edits are text replacements, so they depend on the exact lines destinations: {},
        // default-language: en_US and per-player-language: true in the default files.
        write("destinations.yml", read("destinations.yml").replace("destinations: {}",
                "destinations:\n  gate:\n    display-name: North Gate\n    world: world\n    x: 5.0\n    y: 65.0\n    z: 5.0"));
        write("config.yml", read("config.yml").replace("default-language: en_US", "default-language: de_DE")
                .replace("per-player-language: true", "per-player-language: false"));

        // luis has no permission and is refused in Spanish before the reload. After it, with
        // per-player language off, both ana and luis get German.
        String out = run("cmd luis gps reload", "cmd ana gps reload", "cmd ana gps list", "cmd luis gps list");
        assertTrue(out.contains("luis chat: [GPS] No tienes permiso para hacer eso."), out);
        assertTrue(out.contains("ana chat: [GPS] GPS Systems neu geladen."), out);
        assertTrue(out.contains("ana chat: - gate (North Gate)"), out);
        assertTrue(out.contains("luis chat: [GPS] Ziele:"), out);

        // Slot 53 of the main menu holds the reload button for an admin, and its label is now
        // German too.
        out = run("cmd ana gps", "click ana 53");
        assertTrue(out.contains("53 REPEATER \"Neu laden\" action=reload"), out);
        assertTrue(out.contains("ana chat: [GPS] GPS Systems neu geladen."), out);
    }
}
