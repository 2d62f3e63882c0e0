/*
 * Builds the plugin's chest-style menus and holds per-player state for a handheld GPS map item.
 * Each menu opener fills a 54-slot inventory with destinations, streets, route points or admin
 * buttons. Every clickable item carries either a destination id or an action string in its
 * persistent data, readable through destinationKey() and actionKey(). For the GPS map, per-player
 * maps hold the zoom, an in-map cursor selection, an on-map option menu, a destination picker and
 * a boot timer. The renderer installed on each map view reads that state back through method
 * references, and a one-tick repeating task started in the constructor keeps selections scrolling
 * and drops state once the map leaves the main hand.
 */
package es.garravel.gpssystems.gui;

import es.garravel.gpssystems.destination.Destination;
import es.garravel.gpssystems.destination.DestinationManager;
import es.garravel.gpssystems.lang.LanguageManager;
import es.garravel.gpssystems.navigation.NavigationManager;
import es.garravel.gpssystems.navigation.RouteNetworkManager;
import es.garravel.gpssystems.navigation.RoutePoint;
import es.garravel.gpssystems.navigation.RouteStreet;
import es.garravel.gpssystems.util.Text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves all players. Per-player state is keyed by UUID in plain HashMaps, except the
 * rename map. Those maps are read and written by the public methods and by the repeating task
 * started in the constructor.
 */
public class GpsGui {
    /**
     * Fallback zoom when neither the item nor mapZooms holds one. Zoom acts as world blocks per
     * cursor unit, since gpsMapSelectionTarget multiplies the cursor offset by it.
     */
    private static final double DEFAULT_MAP_ZOOM = 0.75;
    /**
     * Length of the boot phase. gpsMapBootProgress divides elapsed milliseconds by this value, so
     * after 1500 ms progress reads 0.5 and at 3000 ms the map is marked booted.
     */
    private static final long GPS_MAP_BOOT_MILLIS = 3000L;
    /**
     * The 28 inner slots of a six-row chest (rows 1 to 4, columns 1 to 7), which decorateInventory
     * leaves free of panes. The array length is the page size of every paged menu.
     */
    private static final int[] MENU_CONTENT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };
    /**
     * All 45 slots of the top five rows in row-major order, so drawMapExplorer can fill its 9 by 5
     * grid with slotIndex running 0 to 44. The bottom row is left for the explorer controls.
     */
    private static final int[] EXPLORER_SLOTS = {
            0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35,
            36, 37, 38, 39, 40, 41, 42, 43, 44
    };

    private final JavaPlugin plugin;
    private final DestinationManager destinationManager;
    private final NavigationManager navigationManager;
    private final RouteNetworkManager routeNetworkManager;
    private final LanguageManager languageManager;
    /**
     * Item data keys: destination ids on destination icons, action strings on buttons and map
     * cells, a byte marker set to 1 on GPS maps, and the zoom stored on a GPS map.
     */
    private final NamespacedKey destinationKey;
    private final NamespacedKey actionKey;
    private final NamespacedKey gpsMapKey;
    private final NamespacedKey gpsMapZoomKey;
    /**
     * Last zoom set through setGpsMapZoom(Player, ...). The renderer reads it, and the explorer
     * uses it as its starting zoom.
     */
    private final Map<UUID, Double> mapZooms = new HashMap<>();
    /**
     * Explorer view per player. The center is replaced by the player's position when missing or in
     * another world, and the zoom falls back to mapZooms until the player zooms the explorer.
     */
    private final Map<UUID, Location> explorerCenters = new HashMap<>();
    private final Map<UUID, Double> explorerZooms = new HashMap<>();
    /**
     * Active cursor selection per player. Having a key here is what isGpsMapSelecting reports as
     * selection mode being on.
     */
    private final Map<UUID, MapSelection> mapSelections = new HashMap<>();
    /**
     * Whether the running selection should end by saving a private destination instead of only
     * placing a marker.
     */
    private final Map<UUID, Boolean> mapSelectionSaves = new HashMap<>();
    /**
     * Highlighted on-map menu option per player. Having a key here means the menu is open.
     */
    private final Map<UUID, Integer> mapMenuIndexes = new HashMap<>();
    /**
     * Highlighted destination in the on-map picker, as an index into sortedMapDestinations. Having
     * a key here means the picker is open.
     */
    private final Map<UUID, Integer> mapDestinationIndexes = new HashMap<>();
    // Read and emptied from the async chat thread.
    private final Map<UUID, String> awaitingPrivateDestinationRename = new ConcurrentHashMap<>();
    /**
     * Boot timing is keyed by player UUID plus map id. A key lives in mapBootStarts while booting
     * and moves to mapBooted once GPS_MAP_BOOT_MILLIS have passed.
     */
    private final Map<String, Long> mapBootStarts = new HashMap<>();
    private final Set<String> mapBooted = new HashSet<>();
    /**
     * This order is the order cycleGpsMapMenu steps through. Each entry is also the suffix of its
     * language key in gpsMapMenuOptions and the value selectGpsMapMenu compares against.
     */
    private final List<String> mapMenuOptions = List.of("destinations", "save", "stop", "map", "marker", "back");

    public GpsGui(JavaPlugin plugin, DestinationManager destinationManager, NavigationManager navigationManager, RouteNetworkManager routeNetworkManager, LanguageManager languageManager) {
        this.plugin = plugin;
        this.destinationManager = destinationManager;
        this.navigationManager = navigationManager;
        this.routeNetworkManager = routeNetworkManager;
        this.languageManager = languageManager;
        this.destinationKey = new NamespacedKey(plugin, "destination");
        this.actionKey = new NamespacedKey(plugin, "action");
        this.gpsMapKey = new NamespacedKey(plugin, "gps_map");
        this.gpsMapZoomKey = new NamespacedKey(plugin, "gps_map_zoom");
        // Schedules tickGpsMapSelections on every server tick, starting one tick from now. No
        // handle to the task is kept.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::tickGpsMapSelections, 1L, 1L);
    }

    public void open(Player player) {
        open(player, 0);
    }

    public void open(Player player, int page) {
        // The holder stores the page number and the menu type "main" with the inventory, so both
        // can be read back from the open inventory later.
        Inventory inventory = Bukkit.createInventory(new GpsMenuHolder(page, "main"), 54, languageManager.gui(player, "main-title"));
        decorateInventory(player, inventory);
        List<Destination> destinations = new ArrayList<>(destinationManager.allFor(player));
        int pageSize = MENU_CONTENT_SLOTS.length;
        // A negative page is treated as 0 for the start offset. With 28 slots per page, page 2
        // starts at list index 56.
        int start = Math.max(0, page) * pageSize;
        int slotIndex = 0;

        // Stops at the end of the list or once all 28 slots are used, so a page past the end shows
        // only the border and the buttons.
        for (int index = start; index < destinations.size() && slotIndex < pageSize; index++) {
            inventory.setItem(MENU_CONTENT_SLOTS[slotIndex++], destinationItem(player, destinations.get(index)));
        }

        // Page buttons store the target page as page:N in their action. The previous arrow appears
        // only from page 1 on.
        if (page > 0) {
            inventory.setItem(45, pageItem(player, Material.ARROW, languageManager.gui(player, "previous-page-name"), page - 1));
        }
        // A next page exists only when entries remain after this page. With 30 destinations, page
        // 0 holds indices 0 to 27, and 28 < 30 adds the arrow.
        if (start + pageSize < destinations.size()) {
            inventory.setItem(53, pageItem(player, Material.ARROW, languageManager.gui(player, "next-page-name"), page + 1));
        }
        // The refresh button in slot 47 appears only while the player has a navigation session.
        if (navigationManager.hasSession(player)) {
            inventory.setItem(47, actionItem(player, Material.COMPASS, languageManager.gui(player, "active-route-name"), languageManager.guiList(player, "active-route-lore"), "refresh"));
        }
        // Slot 49 was given the accent pane by decorateInventory. The stop button replaces it.
        inventory.setItem(49, actionItem(player, Material.REDSTONE_BLOCK, languageManager.gui(player, "stop-name"), languageManager.guiList(player, "stop-lore"), "stop"));

        // The reload button only takes the next-page slot when there is no further page.
        if (player.hasPermission("gpssystems.admin") && start + pageSize >= destinations.size()) {
            // On the last page, including a page past the end, admins get reload in slot 53, which
            // no arrow uses there.
            inventory.setItem(53, actionItem(player, Material.REPEATER, languageManager.gui(player, "reload-name"), languageManager.guiList(player, "reload-lore"), "reload"));
        }
        player.openInventory(inventory);
    }

    public void openMapDestinations(Player player) {
        openMapDestinations(player, 0);
    }

    public void openMapDestinations(Player player, int page) {
        Inventory inventory = Bukkit.createInventory(new GpsMenuHolder(page, "map-destinations"), 54, languageManager.gui(player, "map-destinations-title"));
        decorateInventory(player, inventory);
        List<Destination> destinations = new ArrayList<>(destinationManager.allFor(player));
        // Nearest first by 3D distance. Destinations without a location, with no world or in
        // another world get Double.MAX_VALUE and sort last, and equal distances fall back to a
        // case-insensitive name order.
        destinations.sort(Comparator
                .comparingDouble((Destination destination) -> destinationDistance(player, destination))
                .thenComparing(Destination::displayName, String.CASE_INSENSITIVE_ORDER));

        int pageSize = MENU_CONTENT_SLOTS.length;
        int start = Math.max(0, page) * pageSize;
        int slotIndex = 0;
        for (int index = start; index < destinations.size() && slotIndex < pageSize; index++) {
            inventory.setItem(MENU_CONTENT_SLOTS[slotIndex++], destinationItem(player, destinations.get(index)));
        }

        if (page > 0) {
            inventory.setItem(45, pageItem(player, Material.ARROW, languageManager.gui(player, "previous-page-name"), page - 1));
        }
        if (start + pageSize < destinations.size()) {
            inventory.setItem(53, pageItem(player, Material.ARROW, languageManager.gui(player, "next-page-name"), page + 1));
        }
        if (navigationManager.hasSession(player)) {
            inventory.setItem(47, actionItem(player, Material.COMPASS, languageManager.gui(player, "active-route-name"), languageManager.guiList(player, "active-route-lore"), "refresh"));
        }
        // This variant has no stop or reload button. Slot 49 holds a map-close action instead.
        inventory.setItem(49, actionItem(player, Material.BARRIER, languageManager.gui(player, "map-close-name"), languageManager.guiList(player, "map-close-lore"), "map-close"));
        player.openInventory(inventory);
    }

    public void openAdmin(Player player) {
        // Fixed layout with no paging. Each button's action string is stored on the item, and the
        // help book stores noop.
        Inventory inventory = Bukkit.createInventory(new GpsMenuHolder(0, "admin"), 54, languageManager.gui(player, "admin-title"));
        decorateInventory(player, inventory);

        inventory.setItem(10, actionItem(player, Material.FILLED_MAP, languageManager.gui(player, "admin-destination-list-name"), languageManager.guiList(player, "admin-destination-list-lore"), "destination-list"));
        inventory.setItem(11, actionItem(player, Material.COMPASS, languageManager.gui(player, "admin-destination-name"), languageManager.guiList(player, "admin-destination-lore"), "destination-tool"));
        inventory.setItem(12, actionItem(player, Material.EMERALD, languageManager.gui(player, "admin-builder-name"), languageManager.guiList(player, "admin-builder-lore"), "builder"));
        inventory.setItem(13, actionItem(player, Material.LEAD, languageManager.gui(player, "admin-destination-link-tool-name"), languageManager.guiList(player, "admin-destination-link-tool-lore"), "destination-link-tool"));
        inventory.setItem(14, actionItem(player, Material.REDSTONE_TORCH, languageManager.gui(player, "admin-editor-name"), languageManager.guiList(player, "admin-editor-lore"), "editor"));
        inventory.setItem(15, actionItem(player, Material.SHEARS, languageManager.gui(player, "admin-unlink-tool-name"), languageManager.guiList(player, "admin-unlink-tool-lore"), "unlink-tool"));
        inventory.setItem(16, actionItem(player, Material.CLOCK, languageManager.gui(player, "admin-undo-tool-name"), languageManager.guiList(player, "admin-undo-tool-lore"), "undo-tool"));
        inventory.setItem(22, actionItem(player, Material.CHEST, languageManager.gui(player, "admin-tool-name"), languageManager.guiList(player, "admin-tool-lore"), "all-tools"));
        inventory.setItem(24, actionItem(player, Material.REDSTONE, languageManager.gui(player, "admin-traffic-tool-name"), languageManager.guiList(player, "admin-traffic-tool-lore"), "traffic-tool"));
        inventory.setItem(28, actionItem(player, Material.WRITABLE_BOOK, languageManager.gui(player, "admin-help-name"), languageManager.guiList(player, "admin-help-lore"), "noop"));
        inventory.setItem(30, actionItem(player, Material.ENDER_PEARL, languageManager.gui(player, "admin-network-list-name"), languageManager.guiList(player, "admin-network-list-lore"), "network-list"));
        inventory.setItem(32, actionItem(player, Material.OAK_SIGN, languageManager.gui(player, "admin-street-list-name"), languageManager.guiList(player, "admin-street-list-lore"), "street-list"));
        // The naming style button puts the route network's current style into its display name
        // through the style placeholder.
        inventory.setItem(34, actionItem(player, Material.NAME_TAG, Text.placeholders(languageManager.gui(player, "admin-naming-style-name"), Map.of("style", routeNetworkManager.namingStyle())), languageManager.guiList(player, "admin-naming-style-lore"), "naming-style"));
        inventory.setItem(40, actionItem(player, Material.FILLED_MAP, languageManager.gui(player, "admin-map-name"), languageManager.guiList(player, "admin-map-lore"), "gps-map"));
        inventory.setItem(48, actionItem(player, Material.CLOCK, languageManager.gui(player, "admin-undo-name"), languageManager.guiList(player, "admin-undo-lore"), "undo"));
        inventory.setItem(50, actionItem(player, Material.REPEATER, languageManager.gui(player, "reload-name"), languageManager.guiList(player, "reload-lore"), "reload"));
        player.openInventory(inventory);
    }

    public void openAdminDestinations(Player player, int page) {
        Inventory inventory = Bukkit.createInventory(new GpsMenuHolder(page, "admin-destinations"), 54, languageManager.gui(player, "admin-destinations-title"));
        decorateInventory(player, inventory);
        // Lists only public destinations, in the order the manager returns them, unlike the player
        // menus, which use allFor.
        List<Destination> destinations = new ArrayList<>(destinationManager.publicDestinations());
        int pageSize = MENU_CONTENT_SLOTS.length;
        int start = Math.max(0, page) * pageSize;
        int slotIndex = 0;
        for (int index = start; index < destinations.size() && slotIndex < pageSize; index++) {
            inventory.setItem(MENU_CONTENT_SLOTS[slotIndex++], destinationItem(player, destinations.get(index)));
        }
        if (page > 0) {
            inventory.setItem(45, pageItem(player, Material.ARROW, languageManager.gui(player, "previous-page-name"), page - 1));
        }
        inventory.setItem(49, actionItem(player, Material.BARRIER, languageManager.gui(player, "back-name"), languageManager.guiList(player, "back-lore"), "admin-back"));
        if (start + pageSize < destinations.size()) {
            inventory.setItem(53, pageItem(player, Material.ARROW, languageManager.gui(player, "next-page-name"), page + 1));
        }
        player.openInventory(inventory);
    }

    public void openStreets(Player player, int page) {
        Inventory inventory = Bukkit.createInventory(new GpsMenuHolder(page, "streets"), 54, languageManager.gui(player, "streets-title"));
        decorateInventory(player, inventory);
        // Streets are shown in the order the route network manager returns them, and each item
        // carries a street:<id> action.
        List<RouteStreet> streets = routeNetworkManager.streets();
        int pageSize = MENU_CONTENT_SLOTS.length;
        int start = Math.max(0, page) * pageSize;
        int slotIndex = 0;
        for (int index = start; index < streets.size() && slotIndex < pageSize; index++) {
            inventory.setItem(MENU_CONTENT_SLOTS[slotIndex++], streetItem(player, streets.get(index)));
        }
        if (page > 0) {
            inventory.setItem(45, pageItem(player, Material.ARROW, languageManager.gui(player, "previous-page-name"), page - 1));
        }
        if (start + pageSize < streets.size()) {
            inventory.setItem(53, pageItem(player, Material.ARROW, languageManager.gui(player, "next-page-name"), page + 1));
        }
        inventory.setItem(49, actionItem(player, Material.BARRIER, languageManager.gui(player, "back-name"), languageManager.guiList(player, "back-lore"), "admin-back"));
        player.openInventory(inventory);
    }

    public void giveGpsMap(Player player) {
        // A fresh map view is created in the player's world for every call. Its renderers are then
        // replaced by the GPS renderer.
        MapView mapView = Bukkit.createMap(player.getWorld());
        installGpsRenderer(mapView);

        ItemStack item = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(languageManager.gui(player, "gps-map-name"));
            meta.setLore(languageManager.guiList(player, "gps-map-lore").stream().map(Text::color).toList());
            meta.setMapView(mapView);
            // The byte marker is what isGpsMap checks first, and the default zoom is stored on the
            // item so gpsMapZoom(ItemStack) finds a value.
            meta.getPersistentDataContainer().set(gpsMapKey, PersistentDataType.BYTE, (byte) 1);
            meta.getPersistentDataContainer().set(gpsMapZoomKey, PersistentDataType.DOUBLE, DEFAULT_MAP_ZOOM);
            item.setItemMeta(meta);
            // Clears boot state for this map id, so the first progress read returns -1 (not
            // started) rather than a leftover entry.
            resetGpsMapBoot(player, mapView.getId());
        }
        player.getInventory().addItem(item);
    }

    public void openMapExplorer(Player player) {
        // Keeps the stored center unless it is missing, has no world, or lies in another world. In
        // those cases a copy of the player's location is stored and used.
        Location center = explorerCenters.compute(player.getUniqueId(), (uuid, current) ->
                current == null || current.getWorld() == null || !current.getWorld().equals(player.getWorld())
                        ? player.getLocation().clone()
                        : current);
        // Until the player zooms the explorer, it starts from the player's GPS map zoom.
        double zoom = explorerZooms.getOrDefault(player.getUniqueId(), gpsMapZoom(player));
        Inventory inventory = Bukkit.createInventory(new GpsMenuHolder(0, "map-explorer"), 54, languageManager.gui(player, "map-explorer-title"));
        drawMapExplorer(player, inventory, center, zoom);
        player.openInventory(inventory);
    }

    public void panMapExplorer(Player player, double dx, double dz) {
        // Without a stored center, panning starts from the player's location. The clone keeps the
        // stored Location untouched until the put below.
        Location center = explorerCenters.getOrDefault(player.getUniqueId(), player.getLocation()).clone();
        double zoom = explorerZooms.getOrDefault(player.getUniqueId(), gpsMapZoom(player));
        // The pan step scales with zoom but is never below 4 blocks. At zoom 0.75 it is max(4, 15)
        // = 15 blocks, and dx and dz act as direction multipliers.
        double step = Math.max(4.0D, zoom * 20.0D);
        center.add(dx * step, 0.0D, dz * step);
        explorerCenters.put(player.getUniqueId(), center);
        // Reopening redraws the grid, and openMapExplorer may still replace this center if it lies
        // in another world.
        openMapExplorer(player);
    }

    public void zoomMapExplorer(Player player, double factor) {
        // Multiplies the current explorer zoom and keeps it within 0.0001 to 256. For example,
        // 0.75 × 2 = 1.5, which makes each grid cell 27 blocks wide.
        double zoom = Math.max(0.0001D, Math.min(256.0D, explorerZooms.getOrDefault(player.getUniqueId(), gpsMapZoom(player)) * factor));
        explorerZooms.put(player.getUniqueId(), zoom);
        openMapExplorer(player);
    }

    public void recenterMapExplorer(Player player) {
        explorerCenters.put(player.getUniqueId(), player.getLocation().clone());
        openMapExplorer(player);
    }

    public void centerMapExplorer(Player player, double x, double z) {
        // Uses the player's current height for Y, since the explorer grid reads only X and Z.
        Location center = new Location(player.getWorld(), x, player.getLocation().getY(), z);
        explorerCenters.put(player.getUniqueId(), center);
        openMapExplorer(player);
    }

    public void beginGpsMapSelection(Player player, ItemStack item) {
        beginGpsMapSelection(player, item, false);
    }

    public void beginGpsMapSelection(Player player, ItemStack item, boolean saveDestination) {
        // Selection, on-map menu and destination picker are kept apart, so the menu and picker are
        // closed before the selection starts.
        closeGpsMapMenu(player);
        closeGpsMapDestinationPicker(player);
        mapSelectionSaves.put(player.getUniqueId(), saveDestination);
        // The selection starts at the map's current center, with the cursor in the middle (0, 0).
        // The current yaw and pitch are stored as base angles, and the zoom comes from the item,
        // not from mapZooms.
        mapSelections.put(player.getUniqueId(), new MapSelection(gpsMapCenter(item, player), player.getLocation().getYaw(), player.getLocation().getPitch(), gpsMapZoom(item), 0.0D, 0.0D));
    }

    public boolean isGpsMapSelecting(Player player) {
        return mapSelections.containsKey(player.getUniqueId());
    }

    public void cancelGpsMapSelection(Player player) {
        // Clears the save flag too, so the next selection does not inherit a save request.
        mapSelections.remove(player.getUniqueId());
        mapSelectionSaves.remove(player.getUniqueId());
    }

    public void openGpsMapMenu(Player player) {
        // Opening the menu ends any selection and closes the picker.
        mapSelections.remove(player.getUniqueId());
        closeGpsMapDestinationPicker(player);
        // Keeps the highlighted option only if the menu is already open. Closing removes the key,
        // so a reopened menu starts at option 0.
        mapMenuIndexes.put(player.getUniqueId(), mapMenuIndexes.getOrDefault(player.getUniqueId(), 0));
    }

    public void closeGpsMapMenu(Player player) {
        mapMenuIndexes.remove(player.getUniqueId());
    }

    public boolean isGpsMapMenuOpen(Player player) {
        return mapMenuIndexes.containsKey(player.getUniqueId());
    }

    public int gpsMapMenuIndex(Player player) {
        return mapMenuIndexes.getOrDefault(player.getUniqueId(), 0);
    }

    public List<String> gpsMapMenuOptions(Player player) {
        // Turns each option into its localized label via the gps-map-menu-<option> key, in
        // mapMenuOptions order.
        return mapMenuOptions.stream()
                .map(option -> languageManager.gui(player, "gps-map-menu-" + option))
                .toList();
    }

    public void cycleGpsMapMenu(Player player, int direction) {
        int next = mapMenuIndexes.getOrDefault(player.getUniqueId(), 0) + direction;
        // floorMod wraps both ways. From index 0 with direction -1 the result is 5, the back
        // option.
        mapMenuIndexes.put(player.getUniqueId(), Math.floorMod(next, mapMenuOptions.size()));
    }

    public void selectGpsMapMenu(Player player, ItemStack item) {
        // floorMod keeps any stored index in range, and a closed menu falls back to option 0.
        int index = Math.floorMod(mapMenuIndexes.getOrDefault(player.getUniqueId(), 0), mapMenuOptions.size());
        String option = mapMenuOptions.get(index);
        if ("destinations".equals(option)) {
            // Each branch closes the menu first, so the open checks used by the renderer see it
            // closed before the next mode begins.
            closeGpsMapMenu(player);
            openGpsMapDestinationPicker(player);
            return;
        }
        if ("save".equals(option)) {
            closeGpsMapMenu(player);
            // Save and marker both start a selection from the held map. Only save sets the flag
            // that makes saveGpsMapSelectionDestination apply.
            beginGpsMapSelection(player, item, true);
            player.sendMessage(languageManager.message(player, "gps-map-save-selection-started"));
            return;
        }
        if ("marker".equals(option)) {
            closeGpsMapMenu(player);
            beginGpsMapSelection(player, item);
            player.sendMessage(languageManager.message(player, "gps-map-selection-started"));
            return;
        }
        if ("stop".equals(option)) {
            closeGpsMapMenu(player);
            navigationManager.stop(player, true);
            return;
        }
        if ("map".equals(option)) {
            closeGpsMapMenu(player);
            openMapExplorer(player);
            return;
        }
        // "back", along with anything else unmatched, only closes the menu.
        closeGpsMapMenu(player);
    }

    public String gpsMapText(Player player, String key) {
        // Prefixes the key with gps-map- so the renderer can request map labels by short keys.
        return languageManager.gui(player, "gps-map-" + key);
    }

    public void openGpsMapDestinationPicker(Player player) {
        // With no destinations, the picker is not opened and the player gets the empty-list
        // message.
        List<Destination> destinations = sortedMapDestinations(player);
        if (destinations.isEmpty()) {
            player.sendMessage(languageManager.message(player, "list-empty"));
            return;
        }
        mapSelections.remove(player.getUniqueId());
        int current = mapDestinationIndexes.getOrDefault(player.getUniqueId(), 0);
        // The stored index is clamped to the current list size, because the list may have shrunk.
        // Index 7 with 5 destinations becomes 4.
        mapDestinationIndexes.put(player.getUniqueId(), clampIndex(current, destinations.size()));
    }

    public void closeGpsMapDestinationPicker(Player player) {
        mapDestinationIndexes.remove(player.getUniqueId());
    }

    public boolean isGpsMapDestinationPickerOpen(Player player) {
        return mapDestinationIndexes.containsKey(player.getUniqueId());
    }

    public int gpsMapDestinationPickerIndex(Player player) {
        return mapDestinationIndexes.getOrDefault(player.getUniqueId(), 0);
    }

    public void cycleGpsMapDestination(Player player, int direction) {
        // The list is rebuilt and re-sorted on every call, so the stored index points into the
        // order for the player's current position.
        List<Destination> destinations = sortedMapDestinations(player);
        if (destinations.isEmpty()) {
            closeGpsMapDestinationPicker(player);
            player.sendMessage(languageManager.message(player, "list-empty"));
            return;
        }
        int next = mapDestinationIndexes.getOrDefault(player.getUniqueId(), 0) + direction;
        // Wraps around the list. Moving forward from the last of 5 destinations gives (4 + 1)
        // floorMod 5 = 0.
        mapDestinationIndexes.put(player.getUniqueId(), Math.floorMod(next, destinations.size()));
    }

    public void startGpsMapSelectedDestination(Player player) {
        Destination destination = selectedGpsMapDestination(player);
        if (destination == null) {
            // The picker is closed on both paths, so a failed start does not leave it showing.
            closeGpsMapDestinationPicker(player);
            player.sendMessage(languageManager.message(player, "list-empty"));
            return;
        }
        closeGpsMapDestinationPicker(player);
        navigationManager.start(player, destination);
    }

    public Destination selectedGpsMapDestination(Player player) {
        // Returns null only when the player has no destinations. Otherwise the stored index is
        // clamped, because the list may have changed since the index was set.
        List<Destination> destinations = sortedMapDestinations(player);
        if (destinations.isEmpty()) {
            return null;
        }
        int index = clampIndex(mapDestinationIndexes.getOrDefault(player.getUniqueId(), 0), destinations.size());
        return destinations.get(index);
    }

    public boolean promptSelectedGpsMapDestinationRename(Player player) {
        Destination destination = selectedGpsMapDestination(player);
        // Only the player's private destinations can be renamed, and a null selection gets the
        // same refusal message as a public one.
        if (destination == null || !destinationManager.isPrivate(player, destination.id())) {
            player.sendMessage(languageManager.message(player, "gps-map-private-rename-public"));
            return false;
        }
        closeGpsMapDestinationPicker(player);
        // Stores the destination id for the chat side to pick up. A later prompt replaces an
        // earlier pending one.
        awaitingPrivateDestinationRename.put(player.getUniqueId(), destination.id());
        player.sendMessage(languageManager.message(player, "gps-map-private-rename-prompt", Map.of("destination", destination.displayName())));
        return true;
    }

    public String consumePrivateDestinationRename(Player player) {
        // Returns the pending destination id, or null if none, and removes it in the same step, so
        // one chat message consumes one prompt.
        return awaitingPrivateDestinationRename.remove(player.getUniqueId());
    }

    public void recenterGpsMapSelection(Player player) {
        MapSelection selection = mapSelections.get(player.getUniqueId());
        if (selection == null) {
            return;
        }
        // Resets the center to the player's position, the base angles to the current view and the
        // cursor to the middle, keeping only the zoom.
        mapSelections.put(player.getUniqueId(), new MapSelection(player.getLocation().clone(), player.getLocation().getYaw(), player.getLocation().getPitch(), selection.zoom(), 0.0D, 0.0D));
    }

    /**
     * Turns changes in view angle into cursor movement in map units: yaw moves X and pitch moves
     * Y.
     */
    public void updateGpsMapSelectionView(Player player, double yawDelta, double pitchDelta) {
        MapSelection selection = mapSelections.get(player.getUniqueId());
        if (selection == null) {
            return;
        }
        // Changes under 0.01 on both axes are ignored and leave the record as it is.
        if (Math.abs(yawDelta) < 0.01D && Math.abs(pitchDelta) < 0.01D) {
            return;
        }
        // Sneaking slows the cursor. A yaw delta of 10 moves it 1.6 units while sneaking and 4.6
        // otherwise.
        double speed = player.isSneaking() ? 0.16D : 0.46D;
        double cursorX = selection.cursorX() + yawDelta * speed;
        double cursorY = selection.cursorY() + pitchDelta * speed;
        Location center = selection.center().clone();

        // Pushing the cursor past the edge scrolls the map center instead.
        double edge = 51.0D;
        // A cursor value past ±51 becomes center movement scaled by zoom, and the cursor is pinned
        // at the edge. limit bounds the final value.
        double limit = 59.0D;
        if (cursorX > edge) {
            // For example, cursorX 55 at zoom 2 moves the center 8 blocks along +X and pins the
            // cursor at 51.
            center.add((cursorX - edge) * selection.zoom(), 0.0D, 0.0D);
            cursorX = edge;
        } else if (cursorX < -edge) {
            center.add((cursorX + edge) * selection.zoom(), 0.0D, 0.0D);
            cursorX = -edge;
        }
        if (cursorY > edge) {
            // Map Y follows world Z, so vertical overflow shifts the center along Z.
            center.add(0.0D, 0.0D, (cursorY - edge) * selection.zoom());
            cursorY = edge;
        } else if (cursorY < -edge) {
            center.add(0.0D, 0.0D, (cursorY + edge) * selection.zoom());
            cursorY = -edge;
        }
        cursorX = clamp(cursorX, -limit, limit);
        cursorY = clamp(cursorY, -limit, limit);

        // The base angles are carried over unchanged, so gpsMapSelectionLockedView keeps returning
        // the view from when the selection began.
        mapSelections.put(player.getUniqueId(), new MapSelection(center, selection.baseYaw(), selection.basePitch(), selection.zoom(), cursorX, cursorY));
    }

    /**
     * Turns the player's world movement into cursor movement: the distance divided by zoom gives
     * map units, which are then scaled by a speed factor.
     */
    public void updateGpsMapSelectionMovement(Player player, double worldDx, double worldDz) {
        MapSelection selection = mapSelections.get(player.getUniqueId());
        if (selection == null) {
            return;
        }
        // Movement under 0.0005 blocks on both axes is ignored.
        if (Math.abs(worldDx) < 0.0005D && Math.abs(worldDz) < 0.0005D) {
            return;
        }
        // Walking 1 block along X at zoom 0.5 without sneaking moves the cursor 1 / 0.5 × 1.35 =
        // 2.7 units.
        double speed = player.isSneaking() ? 0.65D : 1.35D;
        moveGpsMapSelection(player, (worldDx / selection.zoom()) * speed, (worldDz / selection.zoom()) * speed);
    }

    /**
     * Applies a cursor delta with the same ±51 edge scroll and ±59 bound as
     * updateGpsMapSelectionView, then stores a new record.
     */
    private void moveGpsMapSelection(Player player, double pixelDx, double pixelDy) {
        MapSelection selection = mapSelections.get(player.getUniqueId());
        if (selection == null) {
            return;
        }
        double cursorX = selection.cursorX() + pixelDx;
        double cursorY = selection.cursorY() + pixelDy;
        Location center = selection.center().clone();
        double edge = 51.0D;
        double limit = 59.0D;

        if (cursorX > edge) {
            center.add((cursorX - edge) * selection.zoom(), 0.0D, 0.0D);
            cursorX = edge;
        } else if (cursorX < -edge) {
            center.add((cursorX + edge) * selection.zoom(), 0.0D, 0.0D);
            cursorX = -edge;
        }
        if (cursorY > edge) {
            center.add(0.0D, 0.0D, (cursorY - edge) * selection.zoom());
            cursorY = edge;
        } else if (cursorY < -edge) {
            center.add(0.0D, 0.0D, (cursorY + edge) * selection.zoom());
            cursorY = -edge;
        }

        cursorX = clamp(cursorX, -limit, limit);
        cursorY = clamp(cursorY, -limit, limit);
        mapSelections.put(player.getUniqueId(), new MapSelection(center, selection.baseYaw(), selection.basePitch(), selection.zoom(), cursorX, cursorY));
    }

    private void tickGpsMapSelections() {
        // Iterates a copy of the keys because entries can be removed inside the loop. Only players
        // with a selection are visited.
        for (UUID uuid : new ArrayList<>(mapSelections.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            // If the player is gone, offline or no longer holds a GPS map in the main hand, their
            // selection, picker and menu state are removed together.
            if (player == null || !player.isOnline() || !isGpsMap(player.getInventory().getItemInMainHand())) {
                mapSelections.remove(uuid);
                mapDestinationIndexes.remove(uuid);
                mapMenuIndexes.remove(uuid);
                continue;
            }

            MapSelection selection = mapSelections.get(uuid);
            if (selection == null) {
                continue;
            }

            // Keep scrolling while the cursor rests at the map edge.
            double edge = 50.0D;
            double panX = edgePan(selection.cursorX(), edge);
            double panZ = edgePan(selection.cursorY(), edge);
            if (panX == 0.0D && panZ == 0.0D) {
                continue;
            }

            // Each tick the center moves by the pan factor times zoom × 1.10 (0.45 when sneaking),
            // never less than 0.08. A factor of 0.25 at zoom 2 moves 0.55 blocks per tick.
            double speed = Math.max(0.08D, selection.zoom() * (player.isSneaking() ? 0.45D : 1.10D));
            Location center = selection.center().clone().add(panX * speed, 0.0D, panZ * speed);
            mapSelections.put(uuid, new MapSelection(center, selection.baseYaw(), selection.basePitch(), selection.zoom(), selection.cursorX(), selection.cursorY()));
        }
    }

    /**
     * The factor starts at 1/8 exactly at the edge, grows by 1/8 per unit beyond it and is capped
     * at 1. It is negative on the negative side, so cursor 53 with edge 50 gives 0.5 and -53 gives
     * -0.5.
     */
    private double edgePan(double cursor, double edge) {
        if (cursor >= edge) {
            return Math.min(1.0D, ((cursor - edge) + 1.0D) / 8.0D);
        }
        if (cursor <= -edge) {
            return -Math.min(1.0D, ((-cursor) - edge + 1.0D) / 8.0D);
        }
        return 0.0D;
    }

    public void zoomGpsMapSelection(Player player, ItemStack item, double factor) {
        MapSelection selection = mapSelections.get(player.getUniqueId());
        if (selection == null) {
            return;
        }
        // Multiplies the selection zoom and keeps it within 0.0001 to 256.
        double zoom = Math.max(0.0001D, Math.min(256.0D, selection.zoom() * factor));
        // Writes the zoom to both mapZooms and the item.
        setGpsMapZoom(player, item, zoom);
        // Center and cursor are kept, so the world target still moves: it is center plus cursor
        // times zoom.
        mapSelections.put(player.getUniqueId(), new MapSelection(selection.center(), selection.baseYaw(), selection.basePitch(), zoom, selection.cursorX(), selection.cursorY()));
    }

    public Location gpsMapSelectionCenter(Player player) {
        MapSelection selection = mapSelections.get(player.getUniqueId());
        // Returns a copy, so callers cannot change the stored center.
        return selection == null ? null : selection.center().clone();
    }

    public Location gpsMapSelectionLockedView(Player player, Location location) {
        MapSelection selection = mapSelections.get(player.getUniqueId());
        // Always returns a copy. With a selection it carries the base yaw and pitch; otherwise it
        // keeps the given angles.
        Location locked = location.clone();
        if (selection != null) {
            locked.setYaw(selection.baseYaw());
            locked.setPitch(selection.basePitch());
        }
        return locked;
    }

    public Location gpsMapSelectionTarget(Player player) {
        MapSelection selection = mapSelections.get(player.getUniqueId());
        if (selection == null) {
            return null;
        }
        // World target is center plus cursor times zoom. A center at x 100 with cursorX 20 at zoom
        // 0.5 gives x 110.
        Location target = selection.center().clone().add(selection.cursorX() * selection.zoom(), 0.0D, selection.cursorY() * selection.zoom());
        // Y is set one above the highest block in that column, read from the player's current
        // world.
        int y = player.getWorld().getHighestBlockYAt(target.getBlockX(), target.getBlockZ()) + 1;
        target.setY(y);
        return target;
    }

    public boolean isGpsMapSelectionSaving(Player player) {
        return mapSelectionSaves.getOrDefault(player.getUniqueId(), false);
    }

    public Destination saveGpsMapSelectionDestination(Player player) {
        Location target = gpsMapSelectionTarget(player);
        // The selection is cancelled before the null check, so even a failed save ends selection
        // mode and clears the save flag.
        cancelGpsMapSelection(player);
        if (target == null) {
            return null;
        }
        // The number is the private count plus one and feeds both the id saved_N and the shown
        // name. With 2 private destinations the new one is saved_3.
        int number = destinationManager.privateCount(player) + 1;
        String name = Text.placeholders(languageManager.gui(player, "gps-map-private-name"), Map.of("number", String.valueOf(number)));
        return destinationManager.createPrivate(
                player,
                "saved_" + number,
                name,
                languageManager.gui(player, "gps-map-private-description"),
                target,
                languageManager.gui(player, "gps-map-private-category"),
                "ENDER_EYE"
        );
    }

    /**
     * Cursor offsets for the renderer, or 0 when the player is not selecting.
     */
    public double gpsMapSelectionPixelX(Player player) {
        MapSelection selection = mapSelections.get(player.getUniqueId());
        return selection == null ? 0.0D : selection.cursorX();
    }

    public double gpsMapSelectionPixelY(Player player) {
        MapSelection selection = mapSelections.get(player.getUniqueId());
        return selection == null ? 0.0D : selection.cursorY();
    }

    public double gpsMapZoom(ItemStack item) {
        // Reads the zoom stored on the item. Non-map items and maps without the key give the
        // default, and the stored value is returned without clamping.
        if (item.getItemMeta() instanceof MapMeta meta) {
            Double zoom = meta.getPersistentDataContainer().get(gpsMapZoomKey, PersistentDataType.DOUBLE);
            return zoom == null ? DEFAULT_MAP_ZOOM : zoom;
        }
        return DEFAULT_MAP_ZOOM;
    }

    public void setGpsMapZoom(ItemStack item, double zoom) {
        if (!(item.getItemMeta() instanceof MapMeta meta)) {
            return;
        }
        // Clamps to 0.0001 to 256 before storing. setItemMeta is needed because changes to the
        // meta from getItemMeta only reach the item once it is set back.
        meta.getPersistentDataContainer().set(gpsMapZoomKey, PersistentDataType.DOUBLE, Math.max(0.0001D, Math.min(256.0D, zoom)));
        item.setItemMeta(meta);
    }

    public double gpsMapZoom(Player player) {
        // The player's zoom falls back to the default until setGpsMapZoom(Player, ...) stores one.
        return mapZooms.getOrDefault(player.getUniqueId(), DEFAULT_MAP_ZOOM);
    }

    public void setGpsMapZoom(Player player, ItemStack item, double zoom) {
        // Clamps once, then stores the same value for the player and on the item.
        double clamped = Math.max(0.0001D, Math.min(256.0D, zoom));
        mapZooms.put(player.getUniqueId(), clamped);
        setGpsMapZoom(item, clamped);
    }

    public boolean isGpsMap(ItemStack item) {
        // Anything other than a filled map with map meta is rejected before any data is read.
        if (item == null || item.getType() != Material.FILLED_MAP || !(item.getItemMeta() instanceof MapMeta meta)) {
            return false;
        }
        Byte marker = meta.getPersistentDataContainer().get(gpsMapKey, PersistentDataType.BYTE);
        // && binds tighter than ||, so this reads as (marker present and equal to 1) or the legacy
        // name check.
        return marker != null && marker == 1 || isLegacyGpsMap(meta);
    }

    public boolean hasGpsMap(Player player) {
        // Returns as soon as one GPS map is found among the inventory contents.
        for (ItemStack item : player.getInventory().getContents()) {
            if (isGpsMap(item)) {
                return true;
            }
        }
        return false;
    }

    public boolean isGpsMapBooted(Player player, ItemStack item) {
        Integer mapId = gpsMapId(item);
        // A boot counts as finished once progress reaches 1, and that progress read is also what
        // records completion.
        return mapId != null && gpsMapBootProgress(player, mapId) >= 1.0D;
    }

    public boolean isGpsMapBooting(Player player, ItemStack item) {
        Integer mapId = gpsMapId(item);
        String key = mapId == null ? null : gpsMapBootKey(player, mapId);
        // Booting means a start time is recorded and the key is not yet marked booted. Elapsed
        // time is not checked here, so a finished boot still reads as booting until
        // gpsMapBootProgress moves the key.
        return key != null && !mapBooted.contains(key) && mapBootStarts.containsKey(key);
    }

    public void bootGpsMap(Player player, ItemStack item) {
        Integer mapId = gpsMapId(item);
        String key = mapId == null ? null : gpsMapBootKey(player, mapId);
        // Records a start time only once per player and map id. Calls while booting or after
        // booting change nothing.
        if (key != null && !mapBooted.contains(key) && !mapBootStarts.containsKey(key)) {
            mapBootStarts.put(key, System.currentTimeMillis());
        }
    }

    /**
     * Returns -1 if no boot was started, a value from 0 up to below 1 while booting, and 1
     * afterward.
     */
    public double gpsMapBootProgress(Player player, Integer mapId) {
        String key = gpsMapBootKey(player, mapId);
        if (mapBooted.contains(key)) {
            return 1.0D;
        }
        Long startedAt = mapBootStarts.get(key);
        if (startedAt == null) {
            return -1.0D;
        }
        double progress = (System.currentTimeMillis() - startedAt) / (double) GPS_MAP_BOOT_MILLIS;
        // Reaching 1 moves the key from the start map to the booted set, so later calls return
        // early without reading the clock.
        if (progress >= 1.0D) {
            mapBootStarts.remove(key);
            mapBooted.add(key);
            return 1.0D;
        }
        // Math.max keeps the value at 0 if the clock reads earlier than the stored start.
        return Math.max(0.0D, progress);
    }

    private void resetGpsMapBoot(Player player, int mapId) {
        String key = gpsMapBootKey(player, mapId);
        mapBootStarts.remove(key);
        mapBooted.remove(key);
    }

    public void resetGpsMaps(Player player) {
        // Covers every item from getContents plus the off-hand item. Each GPS map gets its
        // renderer reinstalled and its boot state cleared, so it boots again.
        for (ItemStack item : player.getInventory().getContents()) {
            resetGpsMap(player, item);
        }
        resetGpsMap(player, player.getInventory().getItemInOffHand());
    }

    private void resetGpsMap(Player player, ItemStack item) {
        // Renderer setup runs before the id lookup, because ensureGpsMapRenderer can give a marked
        // map without a view a new map view, which gives it an id.
        ensureGpsMapRenderer(item, player.getWorld());
        Integer mapId = gpsMapId(item);
        if (mapId != null) {
            resetGpsMapBoot(player, mapId);
        }
    }

    private Integer gpsMapId(ItemStack item) {
        // Null for items that are not GPS maps and for GPS maps with no map view.
        if (!isGpsMap(item) || !(item.getItemMeta() instanceof MapMeta meta) || meta.getMapView() == null) {
            return null;
        }
        return meta.getMapView().getId();
    }

    private String gpsMapBootKey(Player player, int mapId) {
        // The boot key joins player UUID and map id, so the same map boots separately for each
        // player who holds it.
        return player.getUniqueId() + ":" + mapId;
    }

    public void ensureGpsMapRenderer(ItemStack item, World world) {
        // Upgrades a recognised GPS map, including one found only by its legacy name. It writes
        // the byte marker, adds the default zoom only when missing, and creates a map view in the
        // given world if there was none.
        if (item == null || item.getType() != Material.FILLED_MAP || !(item.getItemMeta() instanceof MapMeta meta)) {
            return;
        }
        if (!isGpsMap(item)) {
            return;
        }
        MapView mapView = meta.getMapView();
        if (mapView == null) {
            mapView = Bukkit.createMap(world);
            meta.setMapView(mapView);
        }
        meta.getPersistentDataContainer().set(gpsMapKey, PersistentDataType.BYTE, (byte) 1);
        if (meta.getPersistentDataContainer().get(gpsMapZoomKey, PersistentDataType.DOUBLE) == null) {
            meta.getPersistentDataContainer().set(gpsMapZoomKey, PersistentDataType.DOUBLE, DEFAULT_MAP_ZOOM);
        }
        item.setItemMeta(meta);
        // The renderer is reinstalled on every call, replacing whatever renderers the view had.
        installGpsRenderer(mapView);
    }

    // Maps without the data marker are still recognised by their localized display name.
    private boolean isLegacyGpsMap(MapMeta meta) {
        if (!meta.hasDisplayName()) {
            return false;
        }
        String name = ChatColor.stripColor(meta.getDisplayName());
        if (name == null) {
            return false;
        }
        // The name is compared after removing color codes, surrounding spaces and case, so only
        // these four plain names match.
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("gps map")
                || normalized.equals("mapa gps")
                || normalized.equals("carte gps")
                || normalized.equals("gps-karte");
    }

    public void recenterGpsMap(ItemStack item, Player player) {
        if (!isGpsMap(item) || !(item.getItemMeta() instanceof MapMeta meta) || meta.getMapView() == null) {
            return;
        }
        // Recenters through the first GpsMapRenderer found on the view. Maps without one are left
        // as they are.
        for (MapRenderer renderer : meta.getMapView().getRenderers()) {
            if (renderer instanceof GpsMapRenderer gpsRenderer) {
                gpsRenderer.recenter(meta.getMapView(), player);
                return;
            }
        }
    }

    public Location gpsMapCenter(ItemStack item, Player player) {
        // Falls back to the player's location when the item is not a GPS map, has no view, or its
        // view has no GPS renderer.
        if (isGpsMap(item) && item.getItemMeta() instanceof MapMeta meta && meta.getMapView() != null) {
            for (MapRenderer renderer : meta.getMapView().getRenderers()) {
                if (renderer instanceof GpsMapRenderer gpsRenderer) {
                    return gpsRenderer.currentCenter(player);
                }
            }
            return player.getLocation();
        }
        return player.getLocation();
    }

    private void installGpsRenderer(MapView mapView) {
        // Removes every existing renderer, iterating a copy because removal changes the view's
        // renderer list, so the map shows only the GPS drawing.
        for (MapRenderer renderer : new ArrayList<>(mapView.getRenderers())) {
            mapView.removeRenderer(renderer);
        }
        // Turns off tracking and unlimited tracking and uses the closest scale before the GPS
        // renderer is added.
        mapView.setTrackingPosition(false);
        mapView.setUnlimitedTracking(false);
        mapView.setScale(MapView.Scale.CLOSEST);
        // The renderer receives method references rather than values, so every draw reads the
        // current per-player state. Blocks per pixel and schematic mode are read from config once,
        // when the renderer is installed.
        mapView.addRenderer(new GpsMapRenderer(
                routeNetworkManager,
                destinationManager,
                navigationManager,
                this::gpsMapZoom,
                this::gpsMapSelectionTarget,
                this::gpsMapSelectionCenter,
                this::isGpsMapMenuOpen,
                this::gpsMapMenuIndex,
                this::gpsMapMenuOptions,
                this::gpsMapText,
                this::gpsMapDestinationSymbol,
                this::gpsMapDestinationIconPattern,
                this::gpsMapDestinationColor,
                this::gpsMapDestinationLabelColor,
                this::isGpsMapDestinationPickerOpen,
                this::gpsMapDestinationPickerIndex,
                this::gpsMapBootProgress,
                plugin.getConfig().getDouble("map.blocks-per-pixel", 3.0D),
                plugin.getConfig().getBoolean("map.schematic-mode", true)
        ));
    }

    public void openNetwork(Player player, int page) {
        Inventory inventory = Bukkit.createInventory(new GpsMenuHolder(page, "network"), 54, languageManager.gui(player, "network-title"));
        decorateInventory(player, inventory);
        // Route points appear in the order the manager returns them, each with a point:<id>
        // action.
        List<RoutePoint> points = routeNetworkManager.points();
        int pageSize = MENU_CONTENT_SLOTS.length;
        int start = Math.max(0, page) * pageSize;
        int slotIndex = 0;
        for (int index = start; index < points.size() && slotIndex < pageSize; index++) {
            inventory.setItem(MENU_CONTENT_SLOTS[slotIndex++], pointItem(player, points.get(index)));
        }

        if (page > 0) {
            inventory.setItem(45, pageItem(player, Material.ARROW, languageManager.gui(player, "previous-page-name"), page - 1));
        }
        if (start + pageSize < points.size()) {
            inventory.setItem(53, pageItem(player, Material.ARROW, languageManager.gui(player, "next-page-name"), page + 1));
        }
        inventory.setItem(49, actionItem(player, Material.BARRIER, languageManager.gui(player, "back-name"), languageManager.guiList(player, "back-lore"), "admin-back"));
        player.openInventory(inventory);
    }

    public NamespacedKey destinationKey() {
        return destinationKey;
    }

    public NamespacedKey actionKey() {
        return actionKey;
    }

    private void drawMapExplorer(Player player, Inventory inventory, Location center, double zoom) {
        // Each cell covers cellSize blocks, at least 2, and the center falls on column 4, row 2.
        // At zoom 0.75, cellSize is 13.5, so cell centers run from center x − 54 to x + 54.
        double cellSize = Math.max(2.0D, zoom * 18.0D);
        int slotIndex = 0;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 9; col++) {
                double x = center.getX() + (col - 4) * cellSize;
                double z = center.getZ() + (row - 2) * cellSize;
                inventory.setItem(EXPLORER_SLOTS[slotIndex++], mapCell(player, x, z, cellSize));
            }
        }

        inventory.setItem(45, explorerAction(player, Material.ARROW, "map-pan-west-name", "map-pan-west-lore", "map-pan:w"));
        inventory.setItem(46, explorerAction(player, Material.ARROW, "map-pan-north-name", "map-pan-north-lore", "map-pan:n"));
        inventory.setItem(47, explorerAction(player, Material.ARROW, "map-pan-south-name", "map-pan-south-lore", "map-pan:s"));
        inventory.setItem(48, explorerAction(player, Material.ARROW, "map-pan-east-name", "map-pan-east-lore", "map-pan:e"));
        inventory.setItem(49, explorerAction(player, Material.COMPASS, "map-recenter-name", "map-recenter-lore", "map-recenter"));
        inventory.setItem(50, explorerAction(player, Material.LIME_DYE, "map-zoom-in-name", "map-zoom-in-lore", "map-zoom-in"));
        inventory.setItem(51, explorerAction(player, Material.RED_DYE, "map-zoom-out-name", "map-zoom-out-lore", "map-zoom-out"));
        // The route button stores the explorer's current center as map-route coordinates, in the
        // same form the cells use.
        inventory.setItem(52, explorerAction(player, Material.ENDER_EYE, "map-route-center-name", "map-route-center-lore", mapRouteAction(center.getX(), center.getZ())));
        inventory.setItem(53, explorerAction(player, Material.BARRIER, "map-close-name", "map-close-lore", "map-close"));
    }

    private ItemStack mapCell(Player player, double x, double z, double cellSize) {
        // Uses the player's current Y, since only X and Z matter for the cell.
        Location location = new Location(player.getWorld(), x, player.getLocation().getY(), z);
        Material material = explorerMaterial(player, location, cellSize);
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(languageManager.gui(player, "map-cell-name"));
        meta.setLore(List.of(
                Text.color(Text.placeholders(languageManager.gui(player, "map-cell-coordinates"), Map.of(
                        "x", String.valueOf(Math.round(x)),
                        "z", String.valueOf(Math.round(z))
                ))),
                languageManager.gui(player, "map-cell-left"),
                languageManager.gui(player, "map-cell-right")
        ));
        // Each cell's action carries its world X and Z as map-route text, so a click on a cell can
        // be turned back into coordinates.
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, mapRouteAction(x, z));
        item.setItemMeta(meta);
        return item;
    }

    private Material explorerMaterial(Player player, Location location, double cellSize) {
        // The first match wins, so the player's marker covers anything else in its cell. The
        // player is shown in yellow when within 45% of a cell: at cellSize 13.5 that is about 6.1
        // blocks.
        if (player.getLocation().getWorld().equals(location.getWorld()) && horizontalDistance(player.getLocation(), location) <= cellSize * 0.45D) {
            return Material.YELLOW_CONCRETE;
        }
        // Route data comes from the navigation manager once per cell.
        NavigationManager.MapNavigationInfo info = navigationManager.mapInfo(player);
        if (info.active()) {
            // Walks consecutive route points as segments, skipping any with a null end or in
            // another world. Segments before activeIndex are shown gray and the rest blue.
            for (int i = 0; i < info.points().size() - 1; i++) {
                Location from = info.points().get(i);
                Location to = info.points().get(i + 1);
                if (from == null || to == null || !player.getWorld().equals(from.getWorld())) {
                    continue;
                }
                if (distanceToSegment(location, from, to) <= cellSize * 0.45D) {
                    return i < info.activeIndex() ? Material.GRAY_CONCRETE : Material.BLUE_CONCRETE;
                }
            }
            // The route destination uses a wider radius, 55% of a cell, so it shows even when
            // slightly off a cell center.
            if (info.destination() != null && player.getWorld().equals(info.destination().getWorld()) && horizontalDistance(location, info.destination()) <= cellSize * 0.55D) {
                return Material.RED_CONCRETE;
            }
        }
        // Each cell scans every route point in the player's world to find the nearest one.
        RoutePoint point = routeNetworkManager.points().stream()
                .filter(candidate -> candidate.location() != null && player.getWorld().equals(candidate.location().getWorld()))
                .min(Comparator.comparingDouble(candidate -> horizontalDistance(candidate.location(), location)))
                .orElse(null);
        // A route point colors a cell cyan only within 35% of a cell size; everything else is an
        // empty pane.
        if (point != null && horizontalDistance(point.location(), location) <= cellSize * 0.35D) {
            return Material.CYAN_CONCRETE;
        }
        return Material.LIGHT_GRAY_STAINED_GLASS_PANE;
    }

    private ItemStack explorerAction(Player player, Material material, String nameKey, String loreKey, String action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(languageManager.gui(player, nameKey));
        // The display name is used as the language manager returns it, while each lore line passes
        // through Text.color.
        meta.setLore(languageManager.guiList(player, loreKey).stream().map(Text::color).toList());
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        item.setItemMeta(meta);
        return item;
    }

    private String mapRouteAction(double x, double z) {
        // Locale.US fixes a dot as the decimal mark whatever the server locale. x 12.5 and z -3
        // give map-route:12.50:-3.00.
        return "map-route:" + String.format(Locale.US, "%.2f:%.2f", x, z);
    }

    private double horizontalDistance(Location a, Location b) {
        // Ignores Y, so height differences do not affect map distances.
        return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
    }

    private double destinationDistance(Player player, Destination destination) {
        // 3D distance from the player. Destinations with no location, no world or another world
        // get Double.MAX_VALUE, so they sort last.
        Location location = destination.location();
        if (location == null || location.getWorld() == null || !location.getWorld().equals(player.getWorld())) {
            return Double.MAX_VALUE;
        }
        return player.getLocation().distance(location);
    }

    public String gpsMapDestinationSymbol(Destination destination) {
        // With styles disabled the symbol is empty. Otherwise it is the first visible character of
        // the matching rule's symbol or of the default symbol.
        if (!destinationManager.config().getBoolean("category-styles.enabled", true)) {
            return "";
        }
        ConfigurationSection rule = matchingDestinationStyle(destination);
        if (rule != null) {
            return mapSymbol(rule.getString("symbol", ""));
        }
        return mapSymbol(destinationManager.config().getString("category-styles.default.symbol", ""));
    }

    public List<String> gpsMapDestinationIconPattern(Destination destination) {
        // A pattern exists only for a matching rule. Disabled styles and unmatched destinations
        // give an empty list.
        if (!destinationManager.config().getBoolean("category-styles.enabled", true)) {
            return List.of();
        }
        ConfigurationSection rule = matchingDestinationStyle(destination);
        if (rule == null) {
            return List.of();
        }
        return rule.getStringList("pattern");
    }

    public String gpsMapDestinationColor(Destination destination) {
        // Color is looked up whatever the enabled switch says. A matching rule without its own
        // color falls back to the default color.
        ConfigurationSection rule = matchingDestinationStyle(destination);
        if (rule != null) {
            return rule.getString("color", defaultDestinationStyleColor());
        }
        return defaultDestinationStyleColor();
    }

    public boolean gpsMapDestinationLabelColor(Destination destination) {
        // The same config switch applies to every destination, whatever its category.
        return destinationManager.config().getBoolean("category-styles.color-labels", false);
    }

    private String defaultDestinationStyleColor() {
        return destinationManager.config().getString("category-styles.default.color", "#FFB84C");
    }

    // Exact category rules win over substring rules on name, category and icon.
    private ConfigurationSection matchingDestinationStyle(Destination destination) {
        // A missing rules section makes both lookups return null.
        ConfigurationSection rules = destinationManager.config().getConfigurationSection("category-styles.rules");
        ConfigurationSection match = matchingCategoryStyleRule(destination, rules);
        if (match != null) {
            return match;
        }
        return matchingIconRule(destination, rules);
    }

    /**
     * Returns the first rule, in configuration key order, whose categories list equals the
     * destination category ignoring case. Blank entries never match.
     */
    private ConfigurationSection matchingCategoryStyleRule(Destination destination, ConfigurationSection rules) {
        if (rules == null) {
            return null;
        }
        String category = destination.category().toLowerCase(Locale.ROOT);
        for (String key : rules.getKeys(false)) {
            ConfigurationSection rule = rules.getConfigurationSection(key);
            if (rule == null) {
                continue;
            }
            for (String match : rule.getStringList("categories")) {
                if (!match.isBlank() && category.equals(match.toLowerCase(Locale.ROOT))) {
                    return rule;
                }
            }
        }
        return null;
    }

    private ConfigurationSection matchingIconRule(Destination destination, ConfigurationSection rules) {
        // Joins name, category and icon material name into one lowercase string. A destination
        // named Main Tavern in category Food with icon BREAD becomes main tavern food bread, which
        // a match entry bread hits.
        String searchable = (destination.displayName() + " " + destination.category() + " " + destination.icon().name()).toLowerCase(Locale.ROOT);
        if (rules == null) {
            return null;
        }
        for (String key : rules.getKeys(false)) {
            ConfigurationSection rule = rules.getConfigurationSection(key);
            if (rule == null) {
                continue;
            }
            // Rules are tried in key order and the first containing match wins, so an earlier
            // broad entry can shadow a later specific one.
            for (String match : rule.getStringList("match")) {
                if (!match.isBlank() && searchable.contains(match.toLowerCase(Locale.ROOT))) {
                    return rule;
                }
            }
        }
        return null;
    }

    private String mapSymbol(String value) {
        // Color codes are removed after Text.color, so only visible text counts. Blank results
        // give an empty symbol.
        String stripped = ChatColor.stripColor(value == null ? "" : Text.color(value));
        if (stripped == null || stripped.isBlank()) {
            return "";
        }
        // Keeps at most one character after trimming, so a symbol whose visible text is " Hotel"
        // becomes "H".
        return stripped.trim().substring(0, Math.min(1, stripped.trim().length()));
    }

    private List<Destination> sortedMapDestinations(Player player) {
        // Same order as the map destinations menu, rebuilt on every call so it follows the
        // player's current position.
        List<Destination> destinations = new ArrayList<>(destinationManager.allFor(player));
        destinations.sort(Comparator
                .comparingDouble((Destination destination) -> destinationDistance(player, destination))
                .thenComparing(Destination::displayName, String.CASE_INSENSITIVE_ORDER));
        return destinations;
    }

    private int clampIndex(int index, int size) {
        // Empty lists give 0, so callers never compute a negative index. Other values are clamped
        // into 0 to size − 1.
        if (size <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(size - 1, index));
    }

    /**
     * Horizontal distance from a point to a segment: project onto the segment, clamp the
     * projection to its ends, and measure to that closest point. For the segment (0,0) to (10,0),
     * point (5,3) gives 3 and point (14,3) gives 5.
     */
    private double distanceToSegment(Location point, Location from, Location to) {
        double ax = from.getX();
        double az = from.getZ();
        double bx = to.getX();
        double bz = to.getZ();
        double px = point.getX();
        double pz = point.getZ();
        double dx = bx - ax;
        double dz = bz - az;
        double lengthSquared = dx * dx + dz * dz;
        // A segment shorter than about 0.03 blocks is treated as a single point, which also avoids
        // dividing by a near-zero length.
        if (lengthSquared < 0.001D) {
            return Math.hypot(px - ax, pz - az);
        }
        double progress = Math.max(0.0D, Math.min(1.0D, ((px - ax) * dx + (pz - az) * dz) / lengthSquared));
        double closestX = ax + dx * progress;
        double closestZ = az + dz * progress;
        return Math.hypot(px - closestX, pz - closestZ);
    }

    private double normalizeYaw(double yaw) {
        double normalized = yaw % 360.0D;
        if (normalized > 180.0D) {
            normalized -= 360.0D;
        }
        if (normalized < -180.0D) {
            normalized += 360.0D;
        }
        return normalized;
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Immutable snapshot of a selection, replaced by a new record on every change. The center is
     * in world coordinates, the cursor is an offset in map units from it, and the base angles are
     * the view angles the selection started from.
     */
    private record MapSelection(Location center, float baseYaw, float basePitch, double zoom, double cursorX, double cursorY) {
    }

    private ItemStack destinationItem(Player player, Destination destination) {
        // The icon material is the destination's own. The destination id is stored under
        // destinationKey rather than an action string.
        ItemStack item = new ItemStack(destination.icon());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(Text.color("&b" + destination.displayName()));
        List<String> lore = new ArrayList<>();
        double distance = -1.0D;
        // Distance is shown only when the destination is in the player's world; otherwise the
        // placeholder becomes "?".
        if (destination.location() != null && destination.location().getWorld().equals(player.getWorld())) {
            distance = player.getLocation().distance(destination.location());
        }
        for (String line : languageManager.guiList(player, "destination-lore")) {
            lore.add(Text.color(Text.placeholders(line, Map.of(
                    "description", destination.description(),
                    "distance", distance < 0.0D ? "?" : String.format("%.0f", distance)
            ))));
        }
        if (!destination.category().isEmpty()) {
            lore.add(Text.color(Text.placeholders(languageManager.gui(player, "destination-category"), Map.of(
                    "category", destination.category()
            ))));
        }
        lore.add(Text.color(Text.placeholders(languageManager.gui(player, "destination-icon"), Map.of(
                "icon", destination.icon().name()
        ))));
        // Admins get a blank separator line followed by the edit hint lines.
        if (player.hasPermission("gpssystems.admin")) {
            lore.add("");
            for (String line : languageManager.guiList(player, "admin-destination-edit-lore")) {
                lore.add(Text.color(line));
            }
        }
        meta.setLore(lore);
        // The id is how a click on this item is traced back to its destination.
        meta.getPersistentDataContainer().set(destinationKey, PersistentDataType.STRING, destination.id());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack pointItem(Player player, RoutePoint point) {
        ItemStack item = new ItemStack(Material.ENDER_PEARL);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(Text.color("&b" + point.displayName()));
        List<String> lore = new ArrayList<>();
        for (String line : languageManager.guiList(player, "network-point-lore")) {
            lore.add(Text.color(Text.placeholders(line, Map.of(
                    "id", point.id(),
                    "street", routeNetworkManager.streetNameForPoint(point).isBlank() ? "?" : routeNetworkManager.streetNameForPoint(point),
                    "connections", String.valueOf(point.connections().size())
            ))));
        }
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "point:" + point.id());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack streetItem(Player player, RouteStreet street) {
        ItemStack item = new ItemStack(Material.OAK_SIGN);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(Text.color("&b" + street.displayName()));
        List<String> lore = new ArrayList<>();
        for (String line : languageManager.guiList(player, "network-street-lore")) {
            lore.add(Text.color(Text.placeholders(line, Map.of(
                    "id", street.id(),
                    "style", street.style(),
                    "edges", String.valueOf(street.edges().size())
            ))));
        }
        meta.setLore(lore);
        // The street:<id> action lets a click identify the street shown.
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "street:" + street.id());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack actionItem(Player player, Material material, String name, List<String> lore, String action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        // The name is set as given, while the lore lines pass through Text.color.
        meta.setDisplayName(name);
        meta.setLore(lore.stream().map(Text::color).toList());
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        item.setItemMeta(meta);
        return item;
    }

    private void decorateInventory(Player player, Inventory inventory) {
        ItemStack border = filler(Material.GRAY_STAINED_GLASS_PANE, languageManager.gui(player, "menu-border-name"));
        ItemStack accent = filler(Material.CYAN_STAINED_GLASS_PANE, languageManager.gui(player, "menu-accent-name"));

        for (int slot = 0; slot < inventory.getSize(); slot++) {
            int row = slot / 9;
            int col = slot % 9;
            // Fills rows 0 and 5 and columns 0 and 8 with gray panes, using the cyan accent at
            // slot 4 (top middle) and slot 49 (row 5, column 4). The 28 inner slots are left empty
            // for content.
            if (row == 0 || row == 5 || col == 0 || col == 8) {
                inventory.setItem(slot, slot == 4 || slot == 49 ? accent : border);
            }
        }
    }

    private ItemStack filler(Material material, String name) {
        // Missing meta leaves a plain pane with no custom name.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack pageItem(Player player, Material material, String name, int page) {
        // The lore shows pages one-based while the action keeps the zero-based page: target page 1
        // shows as 2 and is stored as page:1.
        List<String> lore = languageManager.guiList(player, "page-lore").stream()
                .map(line -> Text.placeholders(line, Map.of("page", String.valueOf(page + 1))))
                .toList();
        return actionItem(player, material, name, lore, "page:" + page);
    }
}
