// Stand-in for the Bukkit server: loads one plugin from its plugin.yml as a server does, enables it,
// reads player actions one a line and prints what the players and the console see. Each input
// line is followed by one tick. See the project README for the actions.
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements AutoCloseable {
    private final File root;
    private final Server server;
    private final Map<String, Player> players = new HashMap<>();
    private JavaPlugin plugin;

    /**
     * The plugin's data folder is plugins/NAME/ under root.
     */
    public StandInServer(File root, Consumer<String> out) {
        this.root = root;
        this.server = new Server(out);
        Bukkit.setServer(server);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java -jar stand-in-server.jar PLUGIN.jar < actions");
            System.exit(2);
        }
        try (StandInServer standIn = new StandInServer(new File("."), System.out::println);
                BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            standIn.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
            for (String line = input.readLine(); line != null && standIn.act(line); line = input.readLine()) {
                System.out.flush();
            }
        }
    }

    /**
     * Reads plugin.yml through the loader, creates the main class and enables it.
     */
    public void load(ClassLoader loader) {
        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            if (stream == null) {
                throw new IllegalArgumentException("No plugin.yml found");
            }
            PluginDescriptionFile description = new PluginDescriptionFile(stream);
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            description.getPermissionDefaults().forEach(server::setPermissionDefault);
            plugin.init(server, description, new File(root, "plugins/" + description.getName()), loader);
            server.print("console: [" + description.getName() + "] Enabling " + description.getName() + " v" + description.getVersion());
            // Bukkit calls onLoad before onEnable; this stub calls only onEnable.
            plugin.onEnable();
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not load the plugin", exception);
        }
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public Player player(String name) {
        return players.get(name);
    }

    /**
     * Runs one input line and then one tick; false after "stop".
     */
    public boolean act(String line) {
        // Trailing spaces are kept: "tab ana gps " completes an empty argument.
        String trimmed = line.stripLeading().replace("\r", "");
        if (trimmed.isBlank() || trimmed.startsWith("#")) {
            return true;
        }
        String[] words = trimmed.split(" ");
        String verb = words[0].toLowerCase(Locale.ROOT);
        if (verb.equals("stop")) {
            return false;
        }
        try {
            if (verb.equals("console")) {
                dispatch(server.getConsoleSender(), rest(trimmed, 1));
            } else if (verb.equals("tick")) {
                for (int i = 1; i < Integer.parseInt(words[1]); i++) {
                    server.tick();
                }
            } else if (verb.equals("join")) {
                join(words);
            } else {
                Player player = players.get(words[1]);
                if (player == null || !player.isOnline()) {
                    server.print("console: [stand-in] no player " + words[1] + " online");
                } else {
                    act(player, verb, words, trimmed);
                }
            }
        } catch (RuntimeException exception) {
            server.print("console: [stand-in] cannot run \"" + trimmed + "\": " + exception);
        }
        server.tick();
        return true;
    }

    private void join(String[] words) {
        List<String> options = Arrays.asList(words).subList(2, words.length);
        String locale = options.stream().filter(word -> !word.equalsIgnoreCase("op")).findFirst().orElse("en_us");
        Player player = players.get(words[1]);
        if (player == null) {
            player = new Player(server, words[1], options.stream().anyMatch(word -> word.equalsIgnoreCase("op")),
                    locale.toLowerCase(Locale.ROOT), new Location(server.world(), 0.5D, 65.0D, 0.5D, 0.0F, 0.0F));
            players.put(words[1], player);
        }
        player.setOnline(true);
        // A real server broadcasts the event's join message after this call; this stub sends and
        // prints none.
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void act(Player player, String verb, String[] words, String line) {
        switch (verb) {
            // No PlayerQuitEvent is called here, unlike on a real server.
            case "quit" -> {
                player.closeInventory();
                player.setOnline(false);
            }
            case "move" -> {
                Location from = player.getLocation();
                Location to = new Location(server.world(), number(words[2]), number(words[3]), number(words[4]),
                        words.length > 6 ? (float) number(words[5]) : from.getYaw(),
                        words.length > 6 ? (float) number(words[6]) : from.getPitch());
                PlayerMoveEvent event = server.getPluginManager().callEvent(new PlayerMoveEvent(player, from, to));
                if (!event.isCancelled()) {
                    player.setLocation(event.getTo());
                }
            }
            case "sneak" -> player.setSneaking(words[2].equalsIgnoreCase("on"));
            case "cmd" -> dispatch(player, rest(line, 2));
            case "tab" -> tab(player, rest(line, 2));
            case "give" -> player.getInventory().addItem(new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT))));
            case "hold" -> player.getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
            case "use" -> use(player, words);
            case "swap" -> {
                // A real server puts the event's main and off hand items in place; this stub swaps
                // the hands and reads nothing from the event.
                if (!server.getPluginManager().callEvent(new PlayerSwapHandItemsEvent(player)).isCancelled()) {
                    player.getInventory().swapHands();
                }
            }
            case "click" -> click(player, words);
            case "chat" -> {
                String message = rest(line, 2);
                if (!server.getPluginManager().callEvent(new AsyncPlayerChatEvent(player, message)).isCancelled()) {
                    // A real server sends the event's possibly changed message, in its format, to
                    // its recipients; this stub sends the original text to every online player.
                    server.getOnlinePlayers().forEach(other -> other.sendMessage("<" + player.getName() + "> " + message));
                }
            }
            case "render" -> render(player, new File(rest(line, 2)));
            case "inventory" -> {
                server.print(player.getName() + " inventory:");
                server.printSlots(player.getInventory().getContents());
            }
            default -> server.print("console: [stand-in] unknown action " + verb);
        }
    }

    private void use(Player player, String[] words) {
        boolean right = words[2].equalsIgnoreCase("right");
        boolean onBlock = words.length >= 6;
        Action action = right ? (onBlock ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR)
                : (onBlock ? Action.LEFT_CLICK_BLOCK : Action.LEFT_CLICK_AIR);
        ItemStack held = player.getInventory().getItemInMainHand();
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, action, held.getType() == Material.AIR ? null : held,
                onBlock ? server.world().getBlockAt((int) Math.floor(number(words[3])), (int) Math.floor(number(words[4])),
                        (int) Math.floor(number(words[5]))) : null));
    }

    private void click(Player player, String[] words) {
        Inventory open = player.getOpenInventory();
        if (open == null) {
            server.print("console: [stand-in] " + player.getName() + " has no inventory open");
            return;
        }
        ClickType type = words.length > 3 ? ClickType.valueOf(words[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
        server.getPluginManager().callEvent(new InventoryClickEvent(player, open, Integer.parseInt(words[2]), type));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = command(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            // The boolean result is ignored and no permission is tested; Bukkit tests the
            // command's permission first and sends its usage message when onCommand returns false.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException exception) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            server.print("console: [stand-in] /" + commandLine + " threw " + exception);
            exception.printStackTrace();
        }
    }

    private void tab(Player player, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = command(words[0]);
        // With no tab completer, Bukkit falls back to matching online player names; this stub
        // prints an empty list.
        List<String> values = command == null || command.getTabCompleter() == null || words.length < 2 ? List.of()
                : command.getTabCompleter().onTabComplete(player, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        server.print(("tab: " + String.join(" ", values)).trim());
    }

    private PluginCommand command(String label) {
        String name = label.toLowerCase(Locale.ROOT);
        for (PluginCommand command : plugin.commands().values()) {
            if (command.getName().equalsIgnoreCase(name) || command.getAliases().contains(name)) {
                return command;
            }
        }
        return null;
    }

    /**
     * Draws the map in the player's main hand through its renderers into a 128x128 PNG.
     */
    private void render(Player player, File file) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (!(held.getItemMeta() instanceof MapMeta meta) || meta.getMapView() == null) {
            server.print("console: [stand-in] " + player.getName() + " holds no map");
            return;
        }
        MapCanvas canvas = new MapCanvas();
        for (MapRenderer renderer : meta.getMapView().getRenderers()) {
            renderer.render(meta.getMapView(), canvas, player);
        }
        BufferedImage image = new BufferedImage(MapCanvas.SIZE, MapCanvas.SIZE, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < MapCanvas.SIZE; x++) {
            for (int y = 0; y < MapCanvas.SIZE; y++) {
                image.setRGB(x, y, MapPalette.getColor(canvas.getPixel(x, y)).getRGB());
            }
        }
        try {
            ImageIO.write(image, "png", file);
        } catch (IOException exception) {
            server.print("console: [stand-in] cannot write " + file + ": " + exception.getMessage());
        }
    }

    /**
     * Disables the plugin.
     */
    @Override
    public void close() {
        if (plugin != null) {
            plugin.onDisable();
            server.getScheduler().cancelAll();
            server.getPluginManager().clear();
            plugin = null;
        }
    }

    private static String rest(String line, int skipWords) {
        String[] parts = line.split(" ", skipWords + 1);
        return parts.length > skipWords ? parts[skipWords] : "";
    }

    private static double number(String text) {
        return Double.parseDouble(text);
    }
}
