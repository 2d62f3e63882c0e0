/*
 * Handles the gps and gpstp commands and their tab completion. onCommand rejects non-player
 * senders, sends gpstp straight to teleport, requires gpssystems.use for everything else, opens
 * the menu when there is no argument or the argument is menu, and otherwise dispatches on the
 * lowercased first argument to a private handler. Most handlers check gpssystems.admin themselves,
 * then delegate to managers reached through the plugin accessors and reply with messages looked up
 * by key from the language manager. onTabComplete follows the same split and offers admin
 * subcommands only to senders holding gpssystems.admin.
 */
package es.garravel.gpssystems.command;

import es.garravel.gpssystems.GPSSystemsPlugin;
import es.garravel.gpssystems.destination.Destination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class GpsCommand implements CommandExecutor, TabCompleter {

    private final GPSSystemsPlugin plugin;

    public GpsCommand(GPSSystemsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get the message looked up with a null player, since
        // there is no player to take language settings from.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.languages().message(null, "only-players"));
            return true;
        }
        // gpstp is checked before gpssystems.use, so it needs only gpssystems.admin, which
        // teleport checks itself.
        if (command.getName().equalsIgnoreCase("gpstp")) {
            teleport(player, args, command.getName().toLowerCase(Locale.ROOT));
            return true;
        }
        if (!player.hasPermission("gpssystems.use")) {
            player.sendMessage(plugin.languages().message(player, "no-permission"));
            return true;
        }

        // Both a bare /gps and /gps menu, in any letter case, open the player GUI.
        if (args.length == 0 || args[0].equalsIgnoreCase("menu")) {
            plugin.gui().open(player);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "start" -> start(player, args);
            case "stop" -> plugin.navigation().stop(player, true);
            case "list" -> list(player);
            case "reload" -> reload(player);
            case "set" -> set(player, args);
            case "point" -> point(player, args);
            case "connect" -> connect(player, args);
            case "link" -> link(player, args);
            case "linktool" -> linkTool(player, args);
            case "admin" -> admin(player);
            case "builder" -> builder(player);
            case "destination" -> destination(player, args);
            case "editor" -> editor(player);
            case "tool" -> tool(player);
            case "map" -> map(player);
            // The leading tp is dropped so teleport sees the same arguments as gpstp: /gps tp
            // central plaza passes ["central", "plaza"]; a bare /gps tp passes an empty array, and
            // teleport prints its usage with "gps tp".
            case "tp" -> teleport(player, Arrays.copyOfRange(args, 1, args.length), "gps tp");
            // The usage hint lists only the player subcommands, not the admin ones.
            default -> player.sendMessage(plugin.languages().message(player, "invalid-usage",
                    Map.of("usage", "/gps [menu|admin|start|stop|list]")));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("gpstp")) {
            // gpstp completes destination ids for its first argument only, and only for admins.
            if (!sender.hasPermission("gpssystems.admin") || args.length != 1) {
                return List.of();
            }
            return filter(new ArrayList<>(plugin.destinations().ids()), args[0]);
        }
        if (args.length == 1) {
            // First-argument suggestions: the four player subcommands always, and the admin
            // subcommands appended only when the sender holds gpssystems.admin.
            List<String> values = new ArrayList<>(List.of("menu", "start", "stop", "list"));
            if (sender.hasPermission("gpssystems.admin")) {
                values.add("reload");
                values.add("set");
                values.add("point");
                values.add("connect");
                values.add("link");
                values.add("linktool");
                values.add("admin");
                values.add("builder");
                values.add("destination");
                values.add("editor");
                values.add("tool");
                values.add("map");
                values.add("tp");
            }
            return filter(values, args[0]);
        }
        // Later arguments are completed by subcommand: destination ids for start, tp, link and
        // linktool, and route point ids for both arguments of connect and the second argument of
        // link. These branches do not check permissions.
        if (args.length == 2 && args[0].equalsIgnoreCase("start")) {
            return filter(new ArrayList<>(plugin.destinations().ids()), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("tp")) {
            return filter(new ArrayList<>(plugin.destinations().ids()), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("connect")) {
            return filter(new ArrayList<>(plugin.routes().pointIds()), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("connect")) {
            return filter(new ArrayList<>(plugin.routes().pointIds()), args[2]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("link")) {
            return filter(new ArrayList<>(plugin.destinations().ids()), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("linktool")) {
            return filter(new ArrayList<>(plugin.destinations().ids()), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("link")) {
            return filter(new ArrayList<>(plugin.routes().pointIds()), args[2]);
        }
        return List.of();
    }

    private void start(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.languages().message(player, "invalid-usage", Map.of("usage", "/gps start <destination>")));
            return;
        }
        Destination destination = plugin.destinations().get(args[1]);
        // && binds tighter than ||, so this reads as a missing destination, or a non-empty
        // permission the player lacks; both cases send the same destination-not-found message.
        if (destination == null || !destination.permission().isEmpty() && !player.hasPermission(destination.permission())) {
            player.sendMessage(plugin.languages().message(player, "destination-not-found"));
            return;
        }
        plugin.navigation().start(player, destination);
    }

    private void list(Player player) {
        // allFor(player) supplies the destinations this player may see; an empty result sends
        // list-empty instead of a header with no entries.
        List<Destination> destinations = new ArrayList<>(plugin.destinations().allFor(player));
        if (destinations.isEmpty()) {
            player.sendMessage(plugin.languages().message(player, "list-empty"));
            return;
        }
        player.sendMessage(plugin.languages().message(player, "list-header"));
        for (Destination destination : destinations) {
            // Entries are formatted with literal section-sign colour codes rather than a language
            // key.
            player.sendMessage("§8- §a" + destination.id() + " §7(" + destination.displayName() + ")");
        }
    }

    private void reload(Player player) {
        if (!player.hasPermission("gpssystems.admin")) {
            player.sendMessage(plugin.languages().message(player, "no-permission"));
            return;
        }
        plugin.reloadPlugin();
        player.sendMessage(plugin.languages().message(player, "reloaded"));
    }

    private void set(Player player, String[] args) {
        if (!player.hasPermission("gpssystems.admin")) {
            player.sendMessage(plugin.languages().message(player, "no-permission"));
            return;
        }
        if (args.length < 3) {
            player.sendMessage(plugin.languages().message(player, "invalid-usage", Map.of("usage", "/gps set <id> <display name>")));
            return;
        }
        // The id is lowercased and stripped of everything outside a-z, 0-9, underscore and hyphen,
        // so Main-Plaza#1 becomes main-plaza1; the remaining words form the display name, so /gps
        // set plaza Main Square gives display name Main Square. The new destination is placed at
        // the player's current location.
        String id = args[1].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        String displayName = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        plugin.destinations().create(id, displayName, player.getLocation());
        player.sendMessage(plugin.languages().message(player, "destination-created", Map.of("id", id)));
    }

    private void point(Player player, String[] args) {
        if (!player.hasPermission("gpssystems.admin")) {
            player.sendMessage(plugin.languages().message(player, "no-permission"));
            return;
        }
        if (args.length < 3) {
            player.sendMessage(plugin.languages().message(player, "invalid-usage", Map.of("usage", "/gps point <id> <display name>")));
            return;
        }
        // Same id cleaning and display-name joining as set, but creates a route network point at
        // the player's location.
        String id = args[1].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        String displayName = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        plugin.routes().createPoint(id, displayName, player.getLocation());
        player.sendMessage(plugin.languages().message(player, "point-created", Map.of("id", id)));
    }

    private void connect(Player player, String[] args) {
        if (!player.hasPermission("gpssystems.admin")) {
            player.sendMessage(plugin.languages().message(player, "no-permission"));
            return;
        }
        if (args.length < 3) {
            player.sendMessage(plugin.languages().message(player, "invalid-usage", Map.of("usage", "/gps connect <pointA> <pointB>")));
            return;
        }
        // Both point ids are passed exactly as typed, without the lowercasing and cleaning applied
        // when points are created.
        plugin.routes().connect(args[1], args[2]);
        player.sendMessage(plugin.languages().message(player, "points-connected", Map.of("from", args[1], "to", args[2])));
    }

    private void link(Player player, String[] args) {
        if (!player.hasPermission("gpssystems.admin")) {
            player.sendMessage(plugin.languages().message(player, "no-permission"));
            return;
        }
        if (args.length < 3) {
            player.sendMessage(plugin.languages().message(player, "invalid-usage", Map.of("usage", "/gps link <destination> <point>")));
            return;
        }
        plugin.routes().linkDestination(args[1], args[2]);
        // This reply is a fixed English string instead of a language key.
        player.sendMessage("§aDestination §f" + args[1] + " §alinked to route point §f" + args[2] + "§a.");
    }

    private void linkTool(Player player, String[] args) {
        if (!player.hasPermission("gpssystems.admin")) {
            player.sendMessage(plugin.languages().message(player, "no-permission"));
            return;
        }
        // With no argument only the link tool is given. With a destination id, the id is checked
        // first, then the tool is given and that destination preselected by its stored id.
        if (args.length < 2) {
            plugin.adminTools().giveDestinationLinkTool(player);
            player.sendMessage(plugin.languages().message(player, "destination-link-tool-given"));
            return;
        }
        Destination destination = plugin.destinations().get(args[1]);
        if (destination == null) {
            player.sendMessage(plugin.languages().message(player, "destination-not-found"));
            return;
        }
        plugin.adminTools().giveDestinationLinkTool(player);
        plugin.adminTools().selectDestinationLink(player, destination.id());
        player.sendMessage(plugin.languages().message(player, "destination-link-tool-selected", Map.of("destination", destination.displayName())));
    }

    private void teleport(Player player, String[] args, String commandName) {
        if (!player.hasPermission("gpssystems.admin")) {
            player.sendMessage(plugin.languages().message(player, "no-permission"));
            return;
        }
        if (args.length < 1) {
            player.sendMessage(plugin.languages().message(player, "invalid-usage", Map.of("usage", "/" + commandName + " <destination>")));
            return;
        }
        // All arguments are joined with spaces so multi-word display names can be used: /gpstp
        // central plaza searches for "central plaza".
        Destination destination = resolveDestination(player, String.join(" ", args));
        if (destination == null) {
            player.sendMessage(plugin.languages().message(player, "destination-not-found"));
            return;
        }
        Location location = destination.location();
        // A destination whose stored location resolves to null is reported as
        // destination-world-missing instead of being used for the teleport.
        if (location == null) {
            player.sendMessage(plugin.languages().message(player, "destination-world-missing"));
            return;
        }
        player.teleport(location);
        player.sendMessage(plugin.languages().message(player, "destination-teleported", Map.of("destination", destination.displayName())));
    }

    /**
     * Tries the exact id through getFor first. Otherwise it walks allFor(player) and returns the
     * first destination whose display name equals the query ignoring case or contains the trimmed,
     * lowercased query: "plaza" matches "Central Plaza". When several names match, the order of
     * allFor decides which one wins.
     */
    private Destination resolveDestination(Player player, String query) {
        Destination byId = plugin.destinations().getFor(player, query);
        if (byId != null) {
            return byId;
        }
        String normalized = query.trim().toLowerCase(Locale.ROOT);
        for (Destination destination : plugin.destinations().allFor(player)) {
            if (destination.displayName().equalsIgnoreCase(query) || destination.displayName().toLowerCase(Locale.ROOT).contains(normalized)) {
                return destination;
            }
        }
        return null;
    }

    private void editor(Player player) {
        if (!player.hasPermission("gpssystems.admin")) {
            player.sendMessage(plugin.languages().message(player, "no-permission"));
            return;
        }
        // toggle returns the new state, which picks the enabled or disabled message.
        boolean enabled = plugin.editor().toggle(player);
        player.sendMessage(plugin.languages().message(player, enabled ? "editor-enabled" : "editor-disabled"));
    }

    private void tool(Player player) {
        if (!player.hasPermission("gpssystems.admin")) {
            player.sendMessage(plugin.languages().message(player, "no-permission"));
            return;
        }
        // Hands out the destination setup, route builder, editor and destination link tools in
        // that order, followed by a single confirmation.
        plugin.destinationSetup().giveTool(player);
        plugin.builder().giveTool(player);
        plugin.editor().giveTool(player);
        plugin.adminTools().giveDestinationLinkTool(player);
        player.sendMessage(plugin.languages().message(player, "all-tools-given"));
    }

    private void map(Player player) {
        if (!player.hasPermission("gpssystems.admin")) {
            player.sendMessage(plugin.languages().message(player, "no-permission"));
            return;
        }
        plugin.gui().giveGpsMap(player);
        player.sendMessage(plugin.languages().message(player, "gps-map-given"));
    }

    private void admin(Player player) {
        if (!player.hasPermission("gpssystems.admin")) {
            player.sendMessage(plugin.languages().message(player, "no-permission"));
            return;
        }
        plugin.gui().openAdmin(player);
    }

    private void builder(Player player) {
        if (!player.hasPermission("gpssystems.admin")) {
            player.sendMessage(plugin.languages().message(player, "no-permission"));
            return;
        }
        boolean enabled = plugin.builder().toggle(player);
        player.sendMessage(plugin.languages().message(player, enabled ? "builder-enabled" : "builder-disabled"));
    }

    private void destination(Player player, String[] args) {
        if (!player.hasPermission("gpssystems.admin")) {
            player.sendMessage(plugin.languages().message(player, "no-permission"));
            return;
        }
        // With no argument the player is only put into setup via prompt. With a name, prompt runs
        // first and create is called right away; a null id from create is shown as unknown.
        if (args.length < 2) {
            plugin.destinationSetup().prompt(player);
            player.sendMessage(plugin.languages().message(player, "destination-setup-prompt"));
            return;
        }
        String displayName = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        plugin.destinationSetup().prompt(player);
        String id = plugin.destinationSetup().create(player, displayName);
        player.sendMessage(plugin.languages().message(player, "destination-setup-created", Map.of("id", id == null ? "unknown" : id)));
    }

    /**
     * Case-insensitive prefix match that keeps the input order: "ST" keeps start and stop, and an
     * empty prefix keeps every value.
     */
    private List<String> filter(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower))
                .toList();
    }
}
