/*
 * Routes clicks in plugin menus by reading an action string and an optional destination id stored
 * on the clicked item, then starting navigation, opening another menu, handing out tools or
 * recording a pending rename. Map explorer menus are dispatched apart to handleMapExplorer, whose
 * route payloads carry x:z coordinates. Pending renames are finished by onChat, which removes
 * every pending target for the player at once, cancels the chat message and applies the rename on
 * the main thread through the scheduler. Most admin actions check the gpssystems.admin permission
 * again on each click.
 */
package es.garravel.gpssystems.gui;

import es.garravel.gpssystems.GPSSystemsPlugin;
import es.garravel.gpssystems.destination.Destination;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles clicks in GPS menus and the chat replies to rename prompts. A rename target is held per
 * player until that player's next chat message, which arrives on the async chat thread, so the
 * pending maps are concurrent.
 */
public class GpsGuiListener implements Listener {
    private final GPSSystemsPlugin plugin;
    private final GpsGui gui;
    /**
     * Keyed by player UUID, each value is the id to rename; a later click of the same kind
     * overwrites the earlier target before any reply arrives.
     */
    private final Map<UUID, String> awaitingPublicDestinationRename = new ConcurrentHashMap<>();
    private final Map<UUID, String> awaitingPointRename = new ConcurrentHashMap<>();
    /**
     * Holds a point id whose street is renamed (shift-left on a point), while the next map holds a
     * street id directly.
     */
    private final Map<UUID, String> awaitingStreetRenameByPoint = new ConcurrentHashMap<>();
    private final Map<UUID, String> awaitingStreetIdRename = new ConcurrentHashMap<>();

    public GpsGuiListener(GPSSystemsPlugin plugin, GpsGui gui) {
        this.plugin = plugin;
        this.gui = gui;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Only inventories held by GpsMenuHolder are handled; clicks in any other inventory pass
        // through untouched.
        if (!(event.getInventory().getHolder() instanceof GpsMenuHolder)) {
            return;
        }
        // Cancelled before any further check, so items in plugin menus cannot be moved or taken
        // even when the click leads to no action.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        ItemStack item = event.getCurrentItem();
        // Empty slots and items without meta carry neither an action nor a destination id.
        if (item == null || !item.hasItemMeta()) {
            return;
        }
        GpsMenuHolder holder = (GpsMenuHolder) event.getInventory().getHolder();
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();
        String action = data.get(gui.actionKey(), PersistentDataType.STRING);
        // Map explorer menus use their own actions and return here, so the destination key is
        // never read for them.
        if ("map-explorer".equals(holder.type())) {
            handleMapExplorer(player, action, event.getClick());
            return;
        }
        String destinationId = data.get(gui.destinationKey(), PersistentDataType.STRING);

        // A destination id on the item takes priority over any action string.
        if (destinationId != null) {
            // In the admin destination list, with permission, a shift click sets the icon, a right
            // click asks for a new name, and other clicks start navigation.
            if ("admin-destinations".equals(holder.type()) && player.hasPermission("gpssystems.admin")) {
                if (event.getClick().isShiftClick()) {
                    // The icon comes from the cursor first, then the main hand; null when neither
                    // holds a usable item.
                    Material icon = selectedIconMaterial(player, event);
                    player.closeInventory();
                    if (icon == null) {
                        player.sendMessage(plugin.languages().message(player, "destination-public-icon-invalid"));
                        return;
                    }
                    // setPublicIcon returning false selects the not-found message instead of the
                    // changed one.
                    boolean changed = plugin.destinations().setPublicIcon(destinationId, icon);
                    player.sendMessage(plugin.languages().message(player,
                            changed ? "destination-public-icon-changed" : "destination-not-found",
                            Map.of("id", destinationId, "icon", icon.name())));
                    return;
                }
                if (event.getClick() == ClickType.RIGHT || event.getClick() == ClickType.SHIFT_RIGHT) {
                    player.closeInventory();
                    // The next chat message from this player becomes the new name; see onChat.
                    awaitingPublicDestinationRename.put(player.getUniqueId(), destinationId);
                    player.sendMessage(plugin.languages().message(player, "destination-public-rename-prompt", Map.of("id", destinationId)));
                    return;
                }
                Destination destination = plugin.destinations().get(destinationId);
                player.closeInventory();
                if (destination == null) {
                    player.sendMessage(plugin.languages().message(player, "destination-not-found"));
                    return;
                }
                plugin.navigation().start(player, destination);
                return;
            }
            // Outside that branch the destination is looked up through getFor with the player,
            // then navigation starts the same way.
            Destination destination = plugin.destinations().getFor(player, destinationId);
            player.closeInventory();
            if (destination == null) {
                player.sendMessage(plugin.languages().message(player, "destination-not-found"));
                return;
            }
            plugin.navigation().start(player, destination);
            return;
        }
        // Items with "point:<id>": right or shift-right deletes the point, shift-left asks for the
        // street name through that point, and any other click asks for a new point name. Without
        // permission no later check matches this prefix, so the click does nothing.
        if (action != null && action.startsWith("point:") && player.hasPermission("gpssystems.admin")) {
            String pointId = action.substring("point:".length());
            // Closed first so the player can answer the prompt in chat.
            player.closeInventory();
            if (event.getClick() == ClickType.RIGHT || event.getClick() == ClickType.SHIFT_RIGHT) {
                plugin.routes().deletePoint(pointId);
                player.sendMessage(plugin.languages().message(player, "network-point-deleted", Map.of("id", pointId)));
                return;
            }
            if (event.getClick() == ClickType.SHIFT_LEFT) {
                awaitingStreetRenameByPoint.put(player.getUniqueId(), pointId);
                player.sendMessage(plugin.languages().message(player, "network-street-rename-prompt", Map.of("id", pointId)));
                return;
            }
            awaitingPointRename.put(player.getUniqueId(), pointId);
            player.sendMessage(plugin.languages().message(player, "network-point-rename-prompt", Map.of("id", pointId)));
            return;
        }
        // Items with "street:<id>": right or shift-right deletes the street, and any other click
        // asks for a new name for that street id.
        if (action != null && action.startsWith("street:") && player.hasPermission("gpssystems.admin")) {
            String streetId = action.substring("street:".length());
            player.closeInventory();
            if (event.getClick() == ClickType.RIGHT || event.getClick() == ClickType.SHIFT_RIGHT) {
                plugin.routes().deleteStreet(streetId);
                player.sendMessage(plugin.languages().message(player, "network-street-deleted", Map.of("id", streetId)));
                return;
            }
            awaitingStreetIdRename.put(player.getUniqueId(), streetId);
            player.sendMessage(plugin.languages().message(player, "network-street-id-rename-prompt", Map.of("id", streetId)));
            return;
        }
        // The remaining actions are plain names; each admin one needs the permission, while stop,
        // map-close, noop, refresh and page changes are open to anyone in a plugin menu.
        if ("stop".equals(action)) {
            player.closeInventory();
            plugin.navigation().stop(player, true);
            return;
        }
        if ("map-close".equals(action)) {
            player.closeInventory();
            return;
        }
        if ("reload".equals(action) && player.hasPermission("gpssystems.admin")) {
            // The plugin is reloaded before the confirmation is fetched, so the message is read
            // after the reload.
            plugin.reloadPlugin();
            player.closeInventory();
            player.sendMessage(plugin.languages().message(player, "reloaded"));
            return;
        }
        if ("network-list".equals(action) && player.hasPermission("gpssystems.admin")) {
            // Moving between admin menus opens the new menu at page 0 without closing first.
            plugin.gui().openNetwork(player, 0);
            return;
        }
        if ("destination-list".equals(action) && player.hasPermission("gpssystems.admin")) {
            plugin.gui().openAdminDestinations(player, 0);
            return;
        }
        if ("street-list".equals(action) && player.hasPermission("gpssystems.admin")) {
            plugin.gui().openStreets(player, 0);
            return;
        }
        if ("admin-back".equals(action) && player.hasPermission("gpssystems.admin")) {
            plugin.gui().openAdmin(player);
            return;
        }
        if ("undo".equals(action) && player.hasPermission("gpssystems.admin")) {
            boolean undone = plugin.routes().undo();
            player.closeInventory();
            player.sendMessage(plugin.languages().message(player, undone ? "undo-done" : "undo-empty"));
            return;
        }
        if ("naming-style".equals(action) && player.hasPermission("gpssystems.admin")) {
            // cycleNamingStyle returns the new style, which is shown in the message before the
            // admin menu is reopened.
            String style = plugin.routes().cycleNamingStyle();
            player.sendMessage(plugin.languages().message(player, "naming-style-changed", Map.of("style", style)));
            plugin.gui().openAdmin(player);
            return;
        }
        if ("gps-map".equals(action) && player.hasPermission("gpssystems.admin")) {
            plugin.gui().giveGpsMap(player);
            player.closeInventory();
            player.sendMessage(plugin.languages().message(player, "gps-map-given"));
            return;
        }
        if ("builder".equals(action) && player.hasPermission("gpssystems.admin")) {
            boolean enabled = plugin.builder().toggle(player);
            player.closeInventory();
            player.sendMessage(plugin.languages().message(player, enabled ? "builder-enabled" : "builder-disabled"));
            return;
        }
        if ("builder-tool".equals(action) && player.hasPermission("gpssystems.admin")) {
            plugin.builder().giveTool(player);
            player.closeInventory();
            player.sendMessage(plugin.languages().message(player, "editor-tool-given"));
            return;
        }
        if ("destination-tool".equals(action) && player.hasPermission("gpssystems.admin")) {
            plugin.destinationSetup().giveTool(player);
            player.closeInventory();
            player.sendMessage(plugin.languages().message(player, "destination-tool-given"));
            return;
        }
        // Hands out six tools in one click: destination setup, builder, editor, undo, unlink and
        // destination link.
        if ("all-tools".equals(action) && player.hasPermission("gpssystems.admin")) {
            plugin.destinationSetup().giveTool(player);
            plugin.builder().giveTool(player);
            plugin.editor().giveTool(player);
            plugin.adminTools().giveUndoTool(player);
            plugin.adminTools().giveUnlinkTool(player);
            plugin.adminTools().giveDestinationLinkTool(player);
            player.closeInventory();
            player.sendMessage(plugin.languages().message(player, "all-tools-given"));
            return;
        }
        if ("undo-tool".equals(action) && player.hasPermission("gpssystems.admin")) {
            plugin.adminTools().giveUndoTool(player);
            player.closeInventory();
            player.sendMessage(plugin.languages().message(player, "undo-tool-given"));
            return;
        }
        if ("unlink-tool".equals(action) && player.hasPermission("gpssystems.admin")) {
            plugin.adminTools().giveUnlinkTool(player);
            player.closeInventory();
            player.sendMessage(plugin.languages().message(player, "unlink-tool-given"));
            return;
        }
        if ("destination-link-tool".equals(action) && player.hasPermission("gpssystems.admin")) {
            plugin.adminTools().giveDestinationLinkTool(player);
            player.closeInventory();
            player.sendMessage(plugin.languages().message(player, "destination-link-tool-given"));
            return;
        }
        if ("traffic-tool".equals(action) && player.hasPermission("gpssystems.admin")) {
            plugin.traffic().giveTool(player);
            player.closeInventory();
            player.sendMessage(plugin.languages().message(player, "traffic-tool-given"));
            return;
        }
        if ("editor".equals(action) && player.hasPermission("gpssystems.admin")) {
            boolean enabled = plugin.editor().toggle(player);
            player.closeInventory();
            player.sendMessage(plugin.languages().message(player, enabled ? "editor-enabled" : "editor-disabled"));
            return;
        }
        if ("destination-create".equals(action) && player.hasPermission("gpssystems.admin")) {
            plugin.destinationSetup().prompt(player);
            player.closeInventory();
            player.sendMessage(plugin.languages().message(player, "destination-setup-prompt"));
            return;
        }
        // Decorative items; the click was already cancelled above.
        if ("noop".equals(action)) {
            return;
        }
        if ("refresh".equals(action)) {
            // Reopens the main menu at the page the holder recorded.
            plugin.gui().open(player, holder.page());
            return;
        }
        // "page:<n>" reopens the menu named by the holder type at page n, and any unlisted type
        // opens the main menu. A number that fails to parse gives page 0; for example "page:2" in
        // "streets" calls openStreets(player, 2).
        if (action != null && action.startsWith("page:")) {
            int page;
            try {
                page = Integer.parseInt(action.substring("page:".length()));
            } catch (NumberFormatException ignored) {
                page = 0;
            }
            if ("network".equals(holder.type())) {
                plugin.gui().openNetwork(player, page);
            } else if ("streets".equals(holder.type())) {
                plugin.gui().openStreets(player, page);
            } else if ("admin-destinations".equals(holder.type())) {
                plugin.gui().openAdminDestinations(player, page);
            } else if ("map-destinations".equals(holder.type())) {
                plugin.gui().openMapDestinations(player, page);
            } else {
                plugin.gui().open(player, page);
            }
        }
    }

    /**
     * The cursor wins over the main hand; AIR and materials that are not items are skipped in both
     * places.
     */
    private Material selectedIconMaterial(Player player, InventoryClickEvent event) {
        ItemStack cursor = event.getCursor();
        if (cursor != null && cursor.getType() != Material.AIR && cursor.getType().isItem()) {
            return cursor.getType();
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand != null && hand.getType() != Material.AIR && hand.getType().isItem()) {
            return hand.getType();
        }
        return null;
    }

    /**
     * A null action, from an item without one, is ignored.
     */
    private void handleMapExplorer(Player player, String action, ClickType click) {
        if (action == null) {
            return;
        }
        switch (action) {
            // North and south move by one step along the second axis (north negative), west and
            // east along the first.
            case "map-pan:n" -> plugin.gui().panMapExplorer(player, 0.0, -1.0);
            case "map-pan:s" -> plugin.gui().panMapExplorer(player, 0.0, 1.0);
            case "map-pan:w" -> plugin.gui().panMapExplorer(player, -1.0, 0.0);
            case "map-pan:e" -> plugin.gui().panMapExplorer(player, 1.0, 0.0);
            case "map-zoom-in" -> plugin.gui().zoomMapExplorer(player, 0.55);
            case "map-zoom-out" -> plugin.gui().zoomMapExplorer(player, 1.6);
            case "map-recenter" -> plugin.gui().recenterMapExplorer(player);
            case "map-close" -> player.closeInventory();
            default -> {
                // Payload "map-route:<x>:<z>": right or shift-right recenters the map on that
                // spot, and any other click starts a route there.
                if (action.startsWith("map-route:")) {
                    String payload = action.substring("map-route:".length());
                    if (click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT) {
                        centerMapExplorer(player, payload);
                    } else {
                        startMapRoute(player, payload);
                    }
                }
            }
        }
    }

    private void centerMapExplorer(Player player, String payload) {
        // Needs exactly two parts; "-12.5:40" still splits into two, since a minus is not a colon.
        // A part that fails to parse makes the click do nothing.
        String[] split = payload.split(":");
        if (split.length != 2) {
            return;
        }
        try {
            plugin.gui().centerMapExplorer(player, Double.parseDouble(split[0]), Double.parseDouble(split[1]));
        } catch (NumberFormatException ignored) {
        }
    }

    private void startMapRoute(Player player, String payload) {
        // Same "<x>:<z>" format as centerMapExplorer; a malformed payload starts nothing and
        // leaves the menu open.
        String[] split = payload.split(":");
        if (split.length != 2) {
            return;
        }
        try {
            double x = Double.parseDouble(split[0]);
            double z = Double.parseDouble(split[1]);
            // The target sits one block above the highest block of the column that holds it, so it
            // lands on the surface. For example, x 10.6 uses column 10.
            int y = player.getWorld().getHighestBlockYAt((int) Math.floor(x), (int) Math.floor(z)) + 1;
            // A temporary target named by the localized marker text; the menu closes only once
            // both coordinates have parsed.
            plugin.navigation().startTemporary(
                    player,
                    new Location(player.getWorld(), x, y, z),
                    plugin.languages().gui(player, "gps-map-marker-name")
            );
            player.closeInventory();
            player.sendMessage(plugin.languages().message(player, "gps-map-marker-started"));
        } catch (NumberFormatException ignored) {
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // Every pending target is removed on each chat message, including the private destination
        // one held by GpsGui, so a single reply clears all prompts. If several were pending, only
        // the first in the order private, public, point, street id, street by point is applied.
        UUID uuid = event.getPlayer().getUniqueId();
        String privateDestinationId = gui.consumePrivateDestinationRename(event.getPlayer());
        String publicDestinationId = awaitingPublicDestinationRename.remove(uuid);
        String pointId = awaitingPointRename.remove(uuid);
        String streetPointId = awaitingStreetRenameByPoint.remove(uuid);
        String streetId = awaitingStreetIdRename.remove(uuid);
        // No pending prompt means the message passes through as normal chat.
        if (privateDestinationId == null && publicDestinationId == null && pointId == null && streetPointId == null && streetId == null) {
            return;
        }
        // Cancelled so the reply is not broadcast as chat.
        event.setCancelled(true);
        // Trimmed before use, so "  Cancel " also cancels, since the check ignores case.
        String name = event.getMessage().trim();
        // Renames run in a task on the main thread, because this handler runs on the async chat
        // thread and the server API is used from the main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Cancelling drops every prompt taken above, since those entries were already removed
            // from the maps.
            if (name.equalsIgnoreCase("cancel")) {
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "network-edit-cancelled"));
                return;
            }
            if (privateDestinationId != null) {
                // The result of renamePrivate picks which of the two messages is sent.
                boolean renamed = plugin.destinations().renamePrivate(event.getPlayer(), privateDestinationId, name);
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(),
                    renamed ? "gps-map-private-renamed" : "gps-map-private-rename-public",
                    Map.of("destination", name)));
                return;
            }
            if (publicDestinationId != null) {
                boolean renamed = plugin.destinations().renamePublic(publicDestinationId, name);
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(),
                        renamed ? "destination-public-renamed" : "destination-not-found",
                        Map.of("id", publicDestinationId, "name", name)));
                return;
            }
            if (pointId != null) {
                plugin.routes().renamePoint(pointId, name);
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "network-point-renamed", Map.of("id", pointId, "name", name)));
                return;
            }
            if (streetId != null) {
                plugin.routes().renameStreetById(streetId, name);
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "network-street-renamed", Map.of("id", streetId, "name", name)));
                return;
            }
            // Reached only with streetPointId set: at least one id was non-null, and each earlier
            // case returned.
            plugin.routes().renameStreet(streetPointId, name);
            event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(), "network-street-renamed", Map.of("id", streetPointId, "name", name)));
        });
    }
}
