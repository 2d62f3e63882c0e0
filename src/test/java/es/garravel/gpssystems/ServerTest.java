package es.garravel.gpssystems;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntUnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server on a temporary folder with the plugin from the test classpath, and
 * acts as players through its input lines.
 */
abstract class ServerTest {
    @TempDir
    Path folder;
    StandInServer server;
    final List<String> output = new ArrayList<>();

    @BeforeEach
    void start() throws IOException {
        prepare();
        server = new StandInServer(folder.toFile(), output::add);
        server.load(getClass().getClassLoader());
    }

    /**
     * Runs before the plugin is enabled, for tests that lay out data files first.
     */
    void prepare() throws IOException {
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Runs the input lines and returns what they printed, one line each.
     */
    String run(String... lines) {
        int from = output.size();
        for (String line : lines) {
            server.act(line);
        }
        return String.join("\n", output.subList(from, output.size()));
    }

    static int count(String text, String part) {
        int count = 0;
        for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + part.length())) {
            count++;
        }
        return count;
    }

    GPSSystemsPlugin plugin() {
        return (GPSSystemsPlugin) server.plugin();
    }

    Path dataFile(String name) {
        return folder.resolve("plugins/GPSSystems/" + name);
    }

    String read(String name) throws IOException {
        return Files.readString(dataFile(name), StandardCharsets.UTF_8);
    }

    void write(String name, String text) throws IOException {
        Files.createDirectories(dataFile(name).getParent());
        Files.writeString(dataFile(name), text, StandardCharsets.UTF_8);
    }

    /**
     * Ana, an admin, writes the destinations place01 to place29 ("Place 01" ...) into
     * destinations.yml at x = x(i) + 0.5 and the given z, and reloads.
     */
    void addPlaces(IntUnaryOperator x, double z) throws IOException {
        StringBuilder places = new StringBuilder("destinations:\n");
        for (int i = 1; i <= 29; i++) {
            places.append(String.format(Locale.ROOT, "  place%02d:\n    display-name: Place %02d\n    world: world\n    x: %d.5\n    y: 65.0\n    z: %.1f\n",
                    i, i, x.applyAsInt(i), z));
        }
        run("join ana op");
        write("destinations.yml", read("destinations.yml").replace("destinations: {}\n", places.toString()));
        run("cmd ana gps reload");
    }

    /**
     * Route points a (0,0), b (40,0) and c (40,40), joined a-b-c, as an admin named ana lays them
     * out; ana ends standing at a.
     */
    String layRoad() {
        return run("join ana op",
                "cmd ana gps point a Alpha",
                "move ana 40.5 65 0.5",
                "cmd ana gps point b Bravo",
                "move ana 40.5 65 40.5",
                "cmd ana gps point c Charlie",
                "cmd ana gps connect a b",
                "cmd ana gps connect b c",
                "move ana 0.5 65 0.5");
    }
}
