/*
 * Draws a 128×128 map canvas for each player, either as a boot splash with a progress bar or as a
 * live view. The live view shows terrain sampled from the world's highest blocks, saved
 * destinations, the active navigation route, a selected point, the player arrow, a compass and a
 * scale bar, with an optional menu or destination picker on top. Zoom, selection, menu state,
 * texts, destination styling and boot progress all come from the injected functions, so the only
 * state the renderer keeps is the last map center per player. render fixes the center first and
 * then paints layers in order, so later layers cover earlier ones. World positions become pixels
 * only through mapX and mapY, and almost every pixel write goes through set, which drops points
 * outside the canvas.
 */
package es.garravel.gpssystems.gui;

import es.garravel.gpssystems.destination.Destination;
import es.garravel.gpssystems.destination.DestinationManager;
import es.garravel.gpssystems.navigation.NavigationManager;
import es.garravel.gpssystems.navigation.RouteNetworkManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapFont;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.map.MinecraftFont;

public class GpsMapRenderer extends MapRenderer {
    private final RouteNetworkManager routes;
    private final DestinationManager destinations;
    private final NavigationManager navigation;
    /**
     * Returns the player's current zoom in blocks per pixel; activeScale floors it at 0.001 before
     * it is used for drawing.
     */
    private final Function<Player, Double> zoomProvider;
    private final Function<Player, Location> selectionProvider;
    private final Function<Player, Location> centerOverrideProvider;
    private final Function<Player, Boolean> menuOpenProvider;
    private final Function<Player, Integer> menuIndexProvider;
    private final Function<Player, List<String>> menuOptionsProvider;
    private final BiFunction<Player, String, String> textProvider;
    private final Function<Destination, String> destinationSymbolProvider;
    private final Function<Destination, List<String>> destinationIconPatternProvider;
    private final Function<Destination, String> destinationColorProvider;
    private final Function<Destination, Boolean> destinationLabelColorProvider;
    private final Function<Player, Boolean> destinationPickerOpenProvider;
    private final Function<Player, Integer> destinationPickerIndexProvider;
    private final BiFunction<Player, Integer, Double> bootProgressProvider;
    /**
     * When true, the map center follows the player's live position on every frame instead of only
     * being moved after the player drifts.
     */
    private final boolean schematicMode;
    /**
     * Last map center per player UUID, written by recenter and updateMapCenter and read by
     * center() when there is no override and schematic mode is off.
     */
    private final Map<UUID, Location> centers = new HashMap<>();
    private final double blocksPerPixel;

    /**
     * Palette bytes are matched once here; lighten and darken recognise colors by comparing these
     * bytes, so two RGB values that match the same palette byte are shaded the same way.
     */
    private final byte background = MapPalette.matchColor(new Color(12, 18, 23));
    private final byte defaultDestinationColor = MapPalette.matchColor(new Color(255, 184, 76));
    private final byte playerColor = MapPalette.matchColor(new Color(255, 230, 92));
    private final byte routeBlue = MapPalette.matchColor(new Color(40, 170, 255));
    private final byte routeBlueShadow = MapPalette.matchColor(new Color(6, 61, 105));
    private final byte routeDone = MapPalette.matchColor(new Color(156, 163, 175));
    private final byte destinationMarker = MapPalette.matchColor(new Color(255, 86, 86));
    private final byte panel = MapPalette.matchColor(new Color(235, 245, 248));
    private final byte panelBorder = MapPalette.matchColor(new Color(68, 72, 62));
    private final byte hudShadow = MapPalette.matchColor(new Color(22, 31, 35));
    private final byte hudLight = MapPalette.matchColor(new Color(238, 248, 250));
    private final byte hudAccent = MapPalette.matchColor(new Color(232, 211, 132));
    private final byte bootCyan = MapPalette.matchColor(new Color(56, 213, 232));
    private final byte bootBlue = MapPalette.matchColor(new Color(20, 93, 152));
    private final byte bootGold = MapPalette.matchColor(new Color(255, 216, 93));
    private final byte grass = MapPalette.matchColor(new Color(121, 178, 75));
    private final byte forest = MapPalette.matchColor(new Color(72, 135, 55));
    private final byte water = MapPalette.matchColor(new Color(64, 116, 222));
    private final byte sand = MapPalette.matchColor(new Color(217, 203, 145));
    private final byte stone = MapPalette.matchColor(new Color(128, 128, 128));
    private final byte stoneLight = MapPalette.matchColor(new Color(172, 172, 168));
    private final byte stoneDark = MapPalette.matchColor(new Color(86, 88, 90));
    private final byte dirt = MapPalette.matchColor(new Color(134, 96, 67));
    private final byte snow = MapPalette.matchColor(new Color(238, 247, 251));
    private final byte road = MapPalette.matchColor(new Color(76, 80, 84));
    private final byte roofWarm = MapPalette.matchColor(new Color(176, 94, 55));
    private final byte roofCool = MapPalette.matchColor(new Color(72, 128, 118));
    private final byte roofDark = MapPalette.matchColor(new Color(42, 48, 54));
    private final byte structure = MapPalette.matchColor(new Color(178, 168, 150));
    private final byte structureLight = MapPalette.matchColor(new Color(222, 219, 204));
    private final byte glass = MapPalette.matchColor(new Color(126, 184, 205));
    private final byte wood = MapPalette.matchColor(new Color(146, 100, 57));

    public GpsMapRenderer(RouteNetworkManager routes, DestinationManager destinations, NavigationManager navigation, Function<Player, Double> zoomProvider, Function<Player, Location> selectionProvider, Function<Player, Location> centerOverrideProvider, Function<Player, Boolean> menuOpenProvider, Function<Player, Integer> menuIndexProvider, Function<Player, List<String>> menuOptionsProvider, BiFunction<Player, String, String> textProvider, Function<Destination, String> destinationSymbolProvider, Function<Destination, List<String>> destinationIconPatternProvider, Function<Destination, String> destinationColorProvider, Function<Destination, Boolean> destinationLabelColorProvider, Function<Player, Boolean> destinationPickerOpenProvider, Function<Player, Integer> destinationPickerIndexProvider, BiFunction<Player, Integer, Double> bootProgressProvider, double blocksPerPixel, boolean schematicMode) {
        // A contextual renderer: Bukkit calls render separately for each viewing player, which
        // lets every player see their own center, zoom and overlays.
        super(true);
        this.routes = routes;
        this.destinations = destinations;
        this.navigation = navigation;
        this.zoomProvider = zoomProvider;
        this.selectionProvider = selectionProvider;
        this.centerOverrideProvider = centerOverrideProvider;
        this.menuOpenProvider = menuOpenProvider;
        this.menuIndexProvider = menuIndexProvider;
        this.menuOptionsProvider = menuOptionsProvider;
        this.textProvider = textProvider;
        this.destinationSymbolProvider = destinationSymbolProvider;
        this.destinationIconPatternProvider = destinationIconPatternProvider;
        this.destinationColorProvider = destinationColorProvider;
        this.destinationLabelColorProvider = destinationLabelColorProvider;
        this.destinationPickerOpenProvider = destinationPickerOpenProvider;
        this.destinationPickerIndexProvider = destinationPickerIndexProvider;
        this.bootProgressProvider = bootProgressProvider;
        this.schematicMode = schematicMode;
        this.blocksPerPixel = Math.max(0.001, blocksPerPixel);
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        // Progress below 1.0 shows only the boot screen for this player and map id. A negative
        // value shows the right-click prompt instead of a bar.
        double bootProgress = bootProgressProvider.apply(player, map.getId());
        if (bootProgress < 1.0D) {
            drawBootScreen(canvas, bootProgress);
            return;
        }
        // The center must be settled before any drawing, because every mapX and mapY call below
        // reads it.
        updateMapCenter(map, player);
        drawTerrain(canvas, player);
        drawDestinations(canvas, player);
        drawActiveRoute(map, canvas, player);
        drawSelection(canvas, player);
        drawPlayer(canvas, player);
        drawCompass(canvas);
        drawScaleBar(canvas, player);
        // The menu takes precedence over the destination picker, so at most one overlay is drawn
        // per frame.
        if (menuOpenProvider.apply(player)) {
            drawMapMenu(canvas, player);
        } else if (destinationPickerOpenProvider.apply(player)) {
            drawDestinationPickerList(canvas, player);
        }
    }

    /**
     * Paints a static splash (tinted background, soft roads, a sample route and a satellite) and a
     * title panel. Below the panel it shows either the right-click prompt or a progress bar with a
     * stage name.
     */
    private void drawBootScreen(MapCanvas canvas, double progress) {
        clear(canvas);
        fill(canvas, 0, 0, 128, 128, MapPalette.matchColor(new Color(232, 238, 232)));
        fill(canvas, 0, 0, 128, 38, MapPalette.matchColor(new Color(208, 225, 218)));
        drawSoftMapGrid(canvas);
        drawMapSplashRoute(canvas);
        drawBootSatellite(canvas, 64, 45);

        drawPanel(canvas, 14, 76, 114, 114);
        fill(canvas, 16, 78, 98, 34, panel);
        canvas.drawText(28, 83, MinecraftFont.Font, "GPS SYSTEMS");
        canvas.drawText(25, 93, MinecraftFont.Font, "SMART NAVIGATION");
        // A negative progress means loading has not started, so the prompt replaces the bar and
        // the stage text.
        if (progress < 0.0D) {
            fill(canvas, 33, 102, 62, 9, bootCyan);
            canvas.drawText(38, 104, MinecraftFont.Font, "RIGHT CLICK");
            return;
        }

        // The bar is 72 px long, from x 28 to 99, and the clamp keeps its length in that range.
        // For example, progress 0.5 gives 36 filled pixels.
        int loaded = Math.max(0, Math.min(72, (int) Math.round(progress * 72D)));
        // A two-pixel dark track is drawn under the full bar length, so the unfilled part stays
        // visible.
        drawLine(canvas, 28, 105, 100, 105, hudShadow);
        drawLine(canvas, 28, 106, 100, 106, hudShadow);
        fill(canvas, 28, 105, loaded, 2, bootCyan);
        canvas.drawText(29, 116, MinecraftFont.Font, bootStage(progress));
    }

    /**
     * The road strokes come in pairs about four pixels apart, which reads as a double-edged road
     * on the splash.
     */
    private void drawSoftMapGrid(MapCanvas canvas) {
        byte roadSoft = MapPalette.matchColor(new Color(184, 192, 185));
        byte parkSoft = MapPalette.matchColor(new Color(178, 214, 155));
        byte waterSoft = MapPalette.matchColor(new Color(154, 199, 219));
        fill(canvas, 7, 9, 32, 25, parkSoft);
        fill(canvas, 85, 12, 32, 21, waterSoft);
        drawWideLine(canvas, 0, 58, 128, 30, roadSoft);
        drawWideLine(canvas, 0, 62, 128, 34, roadSoft);
        drawWideLine(canvas, 18, 0, 94, 128, roadSoft);
        drawWideLine(canvas, 22, 0, 98, 128, roadSoft);
        drawWideLine(canvas, 0, 101, 128, 83, roadSoft);
        drawWideLine(canvas, 0, 105, 128, 87, roadSoft);
    }

    /**
     * Each leg gets its dark wide stroke first and its blue thin stroke on top, leaving a dark
     * outline around the route. The start diamond is gold and the end diamond uses the destination
     * red.
     */
    private void drawMapSplashRoute(MapCanvas canvas) {
        drawWideLine(canvas, 25, 97, 44, 77, routeBlueShadow);
        drawWideLine(canvas, 44, 77, 67, 67, routeBlueShadow);
        drawWideLine(canvas, 67, 67, 84, 49, routeBlueShadow);
        drawWideLine(canvas, 25, 97, 44, 77, routeBlue);
        drawWideLine(canvas, 44, 77, 67, 67, routeBlue);
        drawWideLine(canvas, 67, 67, 84, 49, routeBlue);
        drawDiamond(canvas, 25, 97, bootGold);
        drawDiamond(canvas, 84, 49, destinationMarker);
    }

    /**
     * The satellite is drawn around (cx, cy): shadowed arms to two solar panels, a body with
     * crossed struts and a gold dot, a gold antenna, and three cyan signal lines to the lower
     * right.
     */
    private void drawBootSatellite(MapCanvas canvas, int cx, int cy) {
        byte panelDark = MapPalette.matchColor(new Color(16, 70, 110));
        byte panelLight = MapPalette.matchColor(new Color(86, 201, 220));
        byte metal = MapPalette.matchColor(new Color(232, 238, 232));
        byte metalDark = MapPalette.matchColor(new Color(80, 92, 98));

        drawWideLine(canvas, cx - 26, cy + 12, cx - 10, cy + 5, hudShadow);
        drawWideLine(canvas, cx + 11, cy - 5, cx + 27, cy - 12, hudShadow);
        drawSatellitePanel(canvas, cx - 38, cy + 8, panelDark, panelLight);
        drawSatellitePanel(canvas, cx + 20, cy - 18, panelDark, panelLight);
        fill(canvas, cx - 10, cy - 6, 21, 17, hudShadow);
        fill(canvas, cx - 9, cy - 7, 18, 15, metal);
        drawLine(canvas, cx - 9, cy - 7, cx + 8, cy + 8, metalDark);
        drawLine(canvas, cx + 8, cy - 7, cx - 9, cy + 8, metalDark);
        drawDot(canvas, cx, cy, bootGold, 3);
        drawWideLine(canvas, cx + 9, cy - 6, cx + 18, cy - 15, hudShadow);
        drawLine(canvas, cx + 10, cy - 6, cx + 18, cy - 14, bootGold);
        drawLine(canvas, cx + 18, cy - 14, cx + 24, cy - 14, bootGold);
        drawLine(canvas, cx + 15, cy + 9, cx + 27, cy + 16, bootCyan);
        drawLine(canvas, cx + 18, cy + 6, cx + 32, cy + 12, bootCyan);
        drawLine(canvas, cx + 20, cy + 2, cx + 35, cy + 6, bootCyan);
    }

    /**
     * An 18×13 panel with a dark outline, split into three columns and two rows by light divider
     * lines.
     */
    private void drawSatellitePanel(MapCanvas canvas, int x, int y, byte panelDark, byte panelLight) {
        fill(canvas, x, y, 18, 13, panelDark);
        drawLine(canvas, x, y, x + 17, y, hudShadow);
        drawLine(canvas, x, y + 12, x + 17, y + 12, hudShadow);
        drawLine(canvas, x, y, x, y + 12, hudShadow);
        drawLine(canvas, x + 17, y, x + 17, y + 12, hudShadow);
        drawLine(canvas, x + 6, y + 1, x + 6, y + 11, panelLight);
        drawLine(canvas, x + 12, y + 1, x + 12, y + 11, panelLight);
        drawLine(canvas, x + 1, y + 6, x + 16, y + 6, panelLight);
    }

    /**
     * Maps progress to a stage name by thresholds. For example, 0.1 gives CONNECTING, 0.5 gives
     * LOADING MAP, 0.75 gives SYNCING ROUTES and 0.95 gives GPS ONLINE.
     */
    private String bootStage(double progress) {
        if (progress < 0.30D) {
            return "CONNECTING";
        }
        if (progress < 0.62D) {
            return "LOADING MAP";
        }
        if (progress < 0.90D) {
            return "SYNCING ROUTES";
        }
        return "GPS ONLINE";
    }

    /**
     * Pins the center to the player's present position and moves the MapView center to match.
     * Without an override or schematic mode, the center then stays put until updateMapCenter finds
     * the player has drifted too far.
     */
    public void recenter(MapView map, Player player) {
        Location current = player.getLocation();
        centers.put(player.getUniqueId(), current.clone());
        map.setCenterX(current.getBlockX());
        map.setCenterZ(current.getBlockZ());
    }

    /**
     * Returns a copy, so a caller that changes the result does not move the stored center.
     */
    public Location currentCenter(Player player) {
        return center(player).clone();
    }

    /**
     * Paints all 16384 pixels with the background color, writing straight to the canvas without
     * the bounds check in set.
     */
    private void clear(MapCanvas canvas) {
        for (int x = 0; x < 128; x++) {
            for (int y = 0; y < 128; y++) {
                canvas.setPixel(x, y, background);
            }
        }
    }

    /**
     * Samples the highest block under each pixel (or under each 2×2 cell) and colors it by
     * material, then shades it by the height change from the previous sample in the same column.
     */
    private void drawTerrain(MapCanvas canvas, Player player) {
        World world = player.getWorld();
        Location center = center(player);
        double scale = activeScale(player);
        // Above 0.75 blocks per pixel, only every other pixel is sampled and filled as a 2×2 cell,
        // which quarters the number of block lookups.
        int pixelStep = scale <= 0.75D ? 1 : 2;
        int previousHeight = Integer.MIN_VALUE;
        for (int x = 0; x < 128; x += pixelStep) {
            // Height shading compares only with the sample directly above in the same column, so
            // each column starts without a previous height.
            previousHeight = Integer.MIN_VALUE;
            for (int y = 0; y < 128; y += pixelStep) {
                // World coordinate of the pixel. For example, a center x of 100 at scale 2 gives
                // block x -28 for pixel 0 and block x 100 for pixel 64.
                int blockX = (int) Math.round(center.getX() + (x - 64) * scale);
                int blockZ = (int) Math.round(center.getZ() + (y - 64) * scale);
                byte color = background;
                // Chunk coordinates are block coordinates shifted right by 4. Pixels over unloaded
                // chunks keep the background color and leave previousHeight unchanged, so the next
                // loaded sample compares with the last loaded one.
                if (world.isChunkLoaded(blockX >> 4, blockZ >> 4)) {
                    Block block = world.getHighestBlockAt(blockX, blockZ);
                    color = terrainColor(block.getType());
                    color = heightShade(block.getY(), previousHeight, color);
                    previousHeight = block.getY();
                }
                fill(canvas, x, y, pixelStep, pixelStep, color);
            }
        }
    }

    /**
     * The first matching substring wins, so order matters. SANDSTONE is sand, STONE_BRICKS is warm
     * roof, OXIDIZED copper is cool roof, DEEPSLATE and BLACKSTONE are dark, and WHITE_CONCRETE and
     * GRAY_CONCRETE are taken before plain CONCRETE. Any unmatched material is drawn as grass.
     */
    private byte terrainColor(Material material) {
        String name = material.name();
        if (name.contains("WATER")) {
            return water;
        }
        if (name.contains("LAVA")) {
            // Lava reuses the red destination marker color.
            return destinationMarker;
        }
        if (name.contains("LEAVES") || name.contains("VINE")) {
            return forest;
        }
        if (name.contains("GRASS") || name.contains("MOSS") || name.contains("FERN") || name.contains("FLOWER")) {
            return grass;
        }
        if (name.contains("SAND")) {
            return sand;
        }
        if (name.contains("TERRACOTTA") || (name.contains("COPPER") && !name.contains("OXIDIZED")) || name.contains("BRICK")) {
            return roofWarm;
        }
        if (name.contains("SNOW") || name.contains("ICE")) {
            return snow;
        }
        if (name.contains("GLASS")) {
            return glass;
        }
        if (name.contains("QUARTZ") || name.contains("DIORITE") || name.contains("CALCITE") || name.contains("WHITE_CONCRETE")) {
            return structureLight;
        }
        if (name.contains("PRISMARINE") || name.contains("WARPED") || name.contains("OXIDIZED")) {
            return roofCool;
        }
        // BLACK matches any black-dyed block, and BLACKSTONE is caught here before the broader
        // STONE test below.
        if (name.contains("BLACK") || name.contains("DEEPSLATE") || name.contains("BASALT")) {
            return roofDark;
        }
        if (name.contains("STONE") || name.contains("ORE") || name.contains("ANDESITE") || name.contains("GRANITE")) {
            return stone;
        }
        if (name.contains("DIRT") || name.contains("MUD") || name.contains("PODZOL")) {
            return dirt;
        }
        if (name.contains("PATH") || name.contains("ROAD") || name.contains("ASPHALT") || name.contains("GRAY_CONCRETE") || name.contains("LIGHT_GRAY_CONCRETE")) {
            return road;
        }
        if (name.contains("CONCRETE")) {
            return structureLight;
        }
        if (name.contains("PLANKS") || name.contains("LOG") || name.contains("WOOD")) {
            return wood;
        }
        if (name.contains("WOOL")) {
            return structure;
        }
        return grass;
    }

    /**
     * Returns the color lighter when the surface rises by 3 or more blocks from the previous
     * sample, and darker when it drops by 3 or more. For example, a previous height of 64 and a
     * height of 68 give a delta of 4, which lightens. The first sample of a column is never
     * shaded.
     */
    private byte heightShade(int height, int previousHeight, byte color) {
        if (previousHeight == Integer.MIN_VALUE) {
            return color;
        }
        int delta = height - previousHeight;
        if (delta >= 3) {
            return lighten(color);
        }
        if (delta <= -3) {
            return darken(color);
        }
        return color;
    }

    /**
     * Only stone, road, structure, dark roof, grass and forest colors have a lighter variant;
     * every other color is returned unchanged.
     */
    private byte lighten(byte color) {
        if (color == stone || color == road || color == structure) {
            return stoneLight;
        }
        if (color == roofDark) {
            return stone;
        }
        if (color == grass || color == forest) {
            return MapPalette.matchColor(new Color(146, 198, 88));
        }
        return color;
    }

    /**
     * Only stone-like, structure, grass, forest and water colors have a darker variant; every
     * other color is returned unchanged.
     */
    private byte darken(byte color) {
        if (color == stone || color == road || color == structure || color == structureLight) {
            return stoneDark;
        }
        if (color == grass || color == forest) {
            return MapPalette.matchColor(new Color(62, 107, 50));
        }
        if (color == water) {
            return MapPalette.matchColor(new Color(38, 82, 166));
        }
        return color;
    }

    /**
     * Draws an icon for each of the player's destinations in the player's world, and a name label
     * for those within the band around the canvas.
     */
    private void drawDestinations(MapCanvas canvas, Player player) {
        for (Destination destinationEntry : destinations.allFor(player)) {
            Location location = destinationEntry.location();
            // Destinations without a location, or in another world, have no meaningful pixel
            // position and are skipped.
            if (location == null || !player.getWorld().equals(location.getWorld())) {
                continue;
            }
            int x = mapX(null, player, location);
            int y = mapY(null, player, location);
            drawDestinationIcon(canvas, x, y, destinationEntry);
            // The icon is always drawn (it clips itself), but labels appear only within 32 px of
            // the canvas.
            if (nearMap(x, y)) {
                drawDestinationLabel(canvas, x, y, destinationEntry);
            }
        }
    }

    /**
     * Places a bordered name label to the right of the marker and flips it to the left when the
     * right side is too narrow. Text is shortened to the estimated room at about 5 px per
     * character.
     */
    private void drawDestinationLabel(MapCanvas canvas, int x, int y, Destination entry) {
        int textX = x + 5;
        // Keeps the 8 px tall text between rows 0 and 127 even when the marker is near the top or
        // bottom edge.
        int textY = Math.max(0, Math.min(119, y - 4));
        // For example, a marker at x 40 gives textX 45 and room for (127-45)/5 = 16 characters,
        // capped at 12.
        int maxChars = Math.max(3, Math.min(12, (127 - textX) / 5));
        // If fewer than 5 characters fit on the right, the label flips to the left of the marker.
        // Example: x 110 gives textX 115 and room for 2 characters, so textX becomes 71 with room
        // for 6 before the marker.
        if (maxChars < 5) {
            textX = Math.max(0, x - 39);
            maxChars = Math.max(3, Math.min(12, (x - 5 - textX) / 5));
        }
        String text = compact(mapLabel(entry.displayName()), maxChars);
        // Keeps the text start inside the canvas after a flip or when the marker is off-canvas.
        textX = Math.max(0, Math.min(124, textX));
        // The panel is the text width plus 5 px, at least 14 px, and never extends past x 127.
        int panelWidth = Math.min(127 - textX, Math.max(14, MinecraftFont.Font.getWidth(text) + 5));
        drawPanel(canvas, textX - 2, textY - 2, textX + panelWidth, textY + 7);
        // When colored labels are enabled, the text is drawn glyph by glyph in the destination
        // color; otherwise the font's default drawing is used.
        if (destinationLabelColorProvider.apply(entry)) {
            drawColoredText(canvas, textX, textY, text, destinationColor(entry));
        } else {
            canvas.drawText(textX, textY, MinecraftFont.Font, text);
        }
    }

    /**
     * Draws each leg of the route. Passed legs are grey, pending legs are blue, walking and final
     * access legs are dotted, and the leg the player is on is split at their position. Markers for
     * the next waypoint and the destination are drawn on top.
     */
    private void drawActiveRoute(MapView map, MapCanvas canvas, Player player) {
        NavigationManager.MapNavigationInfo info = navigation.mapInfo(player);
        // A route needs at least two points to form a segment.
        if (!info.active() || info.points().size() < 2) {
            return;
        }
        // Index of the segment the player is standing along, or -1 when none is close enough.
        int progressSegment = routeProgressSegment(player, info);
        for (int i = 0; i < info.points().size() - 1; i++) {
            Location from = info.points().get(i);
            Location to = info.points().get(i + 1);
            if (from == null || to == null || !player.getWorld().equals(from.getWorld()) || !player.getWorld().equals(to.getWorld())) {
                continue;
            }
            int x1 = mapX(map, player, from);
            int y1 = mapY(map, player, from);
            int x2 = mapX(map, player, to);
            int y2 = mapY(map, player, to);
            // A segment is skipped only when both its ends lie more than 32 px outside the canvas.
            if (!nearMap(x1, y1) && !nearMap(x2, y2)) {
                continue;
            }
            // Cuts the segment to just outside the canvas so the line keeps its angle and the
            // drawn length stays small.
            int[] segment = clampSegment(x1, y1, x2, y2);
            x1 = segment[0];
            y1 = segment[1];
            x2 = segment[2];
            y2 = segment[3];
            // The first leg stays pending while the player stands within half a block of its
            // start, even if the indices would mark it done.
            boolean directAccessSegment = i == 0 && horizontalDistance(player.getLocation(), from) <= 0.5D;
            // A leg counts as done when it lies before the active waypoint or before the leg the
            // player is walking along.
            boolean done = !directAccessSegment && (i < info.activeIndex() || i < progressSegment);
            // Only the last leg is the walking leg, and only when the navigation info flags it.
            boolean walkingSegment = info.finalWalkingSegment() && i == info.points().size() - 2;
            // Every leg from the final access index onward is dotted; a negative index disables
            // this.
            boolean finalAccessSegment = info.finalAccessStartIndex() >= 0 && i >= info.finalAccessStartIndex();
            if (walkingSegment || finalAccessSegment) {
                // Walking and final access segments are drawn as dotted lines.
                if (i == progressSegment || i == info.activeIndex() - 1) {
                    drawCurrentDottedSegmentProgress(map, canvas, player, from, to);
                } else {
                    drawDottedLine(canvas, x1, y1, x2, y2, done ? routeDone : routeBlueShadow, done ? routeDone : routeBlue);
                }
            } else if (i == progressSegment || i == info.activeIndex() - 1) {
                drawCurrentSegmentProgress(map, canvas, player, from, to);
            } else {
                drawWideLine(canvas, x1, y1, x2, y2, done ? routeDone : routeBlueShadow);
                drawLine(canvas, x1, y1, x2, y2, done ? routeDone : routeBlue);
            }
        }
        // The active index is clamped into the list. For example, -1 selects the first point and
        // an index past the end selects the last one.
        Location next = info.points().get(Math.min(Math.max(0, info.activeIndex()), info.points().size() - 1));
        drawDiamond(canvas, mapX(map, player, next), mapY(map, player, next), routeBlue);
        // The destination diamond is drawn after the route so it sits over the line ends.
        if (info.destination() != null && player.getWorld().equals(info.destination().getWorld())) {
            drawDiamond(canvas, mapX(map, player, info.destination()), mapY(map, player, info.destination()), destinationMarker);
        }
    }

    /**
     * Searches the segments from two before to two after the active waypoint for the one whose
     * closest point to the player is nearest. It only accepts a segment when the player's
     * projection falls strictly inside it, with t between 0.02 and 0.98, which avoids ambiguity at
     * shared corners. The result is -1 when nothing is within 8 blocks.
     */
    private int routeProgressSegment(Player player, NavigationManager.MapNavigationInfo info) {
        int start = Math.max(0, info.activeIndex() - 2);
        // Capped at size-2 so that i+1 stays a valid index. For example, active index 1 with 5
        // points scans segments 0 to 3.
        int end = Math.min(info.points().size() - 2, info.activeIndex() + 2);
        int bestIndex = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = start; i <= end; i++) {
            Location from = info.points().get(i);
            Location to = info.points().get(i + 1);
            if (from == null || to == null || !player.getWorld().equals(from.getWorld()) || !player.getWorld().equals(to.getWorld())) {
                continue;
            }
            SegmentProgress progress = segmentProgress(player.getLocation(), from, to);
            if (progress.distance() < bestDistance && progress.t() > 0.02D && progress.t() < 0.98D) {
                bestIndex = i;
                bestDistance = progress.distance();
            }
        }
        return bestDistance <= 8.0D ? bestIndex : -1;
    }

    /**
     * A fixed compass dial at (113, 18), with an N to its left and an arrow pointing up. Up is
     * north because map rows grow with world z.
     */
    private void drawCompass(MapCanvas canvas) {
        int centerX = 113;
        int centerY = 18;
        drawDot(canvas, centerX, centerY, hudShadow, 7);
        drawDot(canvas, centerX, centerY, hudLight, 5);
        canvas.drawText(centerX - 17, centerY - 4, MinecraftFont.Font, "N");
        drawWideLine(canvas, centerX, centerY + 4, centerX, centerY - 5, hudShadow);
        drawLine(canvas, centerX, centerY + 3, centerX, centerY - 4, hudAccent);
        drawLine(canvas, centerX, centerY - 5, centerX - 3, centerY, hudShadow);
        drawLine(canvas, centerX, centerY - 5, centerX + 3, centerY, hudShadow);
        drawLine(canvas, centerX, centerY - 4, centerX - 2, centerY, hudAccent);
        drawLine(canvas, centerX, centerY - 4, centerX + 2, centerY, hudAccent);
    }

    /**
     * Draws a bar for a round distance that fits within 36 px at the current zoom, with end ticks
     * and a label above.
     */
    private void drawScaleBar(MapCanvas canvas, Player player) {
        double scale = activeScale(player);
        int maxPixels = 36;
        // For example, scale 2 allows up to 72 blocks, so 50 is chosen and the bar is round(50/2)
        // = 25 px long.
        double distance = scaleDistance(scale, maxPixels);
        // The bar length is clamped to between 10 and 36 px.
        int pixels = Math.max(10, Math.min(maxPixels, (int) Math.round(distance / scale)));
        int x = 7;
        int y = 120;
        drawPanel(canvas, x - 3, y - 14, x + pixels + 5, y + 3);
        drawLine(canvas, x, y, x + pixels, y, hudShadow);
        drawLine(canvas, x, y - 1, x + pixels, y - 1, hudAccent);
        drawLine(canvas, x, y - 5, x, y + 1, hudAccent);
        drawLine(canvas, x + pixels, y - 5, x + pixels, y + 1, hudAccent);
        canvas.drawText(x, y - 12, MinecraftFont.Font, scaleLabel(distance));
    }

    /**
     * Lists the menu options under a title and highlights the selected one with an accent bar and
     * a leading >.
     */
    private void drawMapMenu(MapCanvas canvas, Player player) {
        List<String> options = menuOptionsProvider.apply(player);
        drawPanel(canvas, 4, 4, 94, 72);
        canvas.drawText(8, 8, MinecraftFont.Font, compact(mapText(player, "menu-title"), 11));
        if (options.isEmpty()) {
            return;
        }
        // floorMod wraps any index into range, negative ones included. For example, -1 with 4
        // options selects option 3.
        int selected = Math.floorMod(menuIndexProvider.apply(player), options.size());
        for (int i = 0; i < options.size(); i++) {
            int y = 18 + i * 8;
            if (i == selected) {
                fill(canvas, 7, y - 1, 76, 7, hudAccent);
                canvas.drawText(9, y, MinecraftFont.Font, ">" + compact(mapLabel(options.get(i)), 10));
            } else {
                canvas.drawText(9, y, MinecraftFont.Font, " " + compact(mapLabel(options.get(i)), 10));
            }
        }
    }

    /**
     * Shows up to three destinations, sorted by distance, in a scrolling window around the
     * selection, with a counter and three hint lines. A line to the selected destination is drawn
     * on the map behind the panel.
     */
    private void drawDestinationPickerList(MapCanvas canvas, Player player) {
        List<Destination> entries = sortedDestinations(player);
        int selected = entries.isEmpty() ? 0 : Math.floorMod(destinationPickerIndexProvider.apply(player), entries.size());
        if (!entries.isEmpty()) {
            // Drawn before the panel, so the panel covers any part of the line that runs under it.
            drawSelectedDestinationLine(canvas, player, entries.get(selected));
        }
        drawPanel(canvas, 4, 4, 120, 82);
        String counter = entries.isEmpty() ? "0/0" : ((selected + 1) + "/" + entries.size());
        canvas.drawText(8, 8, MinecraftFont.Font, compact(mapText(player, "destinations-title"), 13));
        // The counter is right-aligned to x 120 but never starts left of x 86, so it cannot run
        // into the title.
        canvas.drawText(Math.max(86, 120 - MinecraftFont.Font.getWidth(counter)), 8, MinecraftFont.Font, counter);
        if (entries.isEmpty()) {
            canvas.drawText(8, 24, MinecraftFont.Font, compact(mapText(player, "empty"), 10));
            return;
        }
        int visible = Math.min(3, entries.size());
        // Keeps the selected row in the middle when possible. With 10 entries, selection 0 starts
        // at 0, selection 5 starts at 4, and selection 9 starts at min(8, 7) = 7.
        int start = Math.max(0, Math.min(selected - 1, entries.size() - visible));
        for (int i = 0; i < visible; i++) {
            int index = start + i;
            Destination entry = entries.get(index);
            int y = 22 + i * 9;
            if (index == selected) {
                fill(canvas, 7, y - 1, 110, 8, hudAccent);
                canvas.drawText(9, y, MinecraftFont.Font, ">" + compact(mapLabel(entry.displayName()), 18));
            } else {
                canvas.drawText(9, y, MinecraftFont.Font, " " + compact(mapLabel(entry.displayName()), 18));
            }
        }
        drawLine(canvas, 7, 49, 118, 49, panelBorder);
        canvas.drawText(8, 52, MinecraftFont.Font, compact(mapText(player, "confirm"), 16));
        canvas.drawText(8, 61, MinecraftFont.Font, compact(mapText(player, "next"), 16));
        canvas.drawText(8, 70, MinecraftFont.Font, compact(mapText(player, "rename"), 16));
    }

    /**
     * Connects the player's pixel to the selected destination with a route-style line and redraws
     * the destination icon over the line end. Nothing is drawn when the destination is in another
     * world or more than 32 px off-canvas.
     */
    private void drawSelectedDestinationLine(MapCanvas canvas, Player player, Destination entry) {
        Location location = entry.location();
        if (location == null || !player.getWorld().equals(location.getWorld())) {
            return;
        }
        int playerX = mapX(null, player, player.getLocation());
        int playerY = mapY(null, player, player.getLocation());
        int destinationX = mapX(null, player, location);
        int destinationY = mapY(null, player, location);
        if (!nearMap(destinationX, destinationY)) {
            return;
        }
        drawWideLine(canvas, playerX, playerY, destinationX, destinationY, routeBlueShadow);
        drawLine(canvas, playerX, playerY, destinationX, destinationY, routeBlue);
        drawDestinationIcon(canvas, destinationX, destinationY, entry);
    }

    /**
     * Always draws the diamond in the destination's color. Near the canvas it adds either a
     * pixel-pattern icon or, failing that, a symbol in a small panel above the marker.
     */
    private void drawDestinationIcon(MapCanvas canvas, int x, int y, Destination entry) {
        byte markerColor = destinationColor(entry);
        drawDiamond(canvas, x, y, markerColor);
        if (!nearMap(x, y)) {
            return;
        }
        // A non-empty pattern takes precedence over the symbol text.
        List<String> pattern = destinationIconPatternProvider.apply(entry);
        if (!pattern.isEmpty()) {
            drawPatternIcon(canvas, x, y, pattern);
            return;
        }
        String symbol = mapLabel(destinationSymbolProvider.apply(entry));
        if (symbol.isEmpty()) {
            return;
        }
        drawPanel(canvas, x - 4, y - 13, x + 8, y - 4);
        // Clamped so the symbol text stays on the canvas.
        canvas.drawText(Math.max(0, Math.min(120, x - 2)), Math.max(0, Math.min(120, y - 12)), MinecraftFont.Font, symbol);
    }

    /**
     * Decodes the configured color with Color.decode, which takes forms such as #RRGGBB or
     * 0xRRGGBB. Null, blank or unparsable values fall back to the default orange.
     */
    private byte destinationColor(Destination entry) {
        String configured = destinationColorProvider.apply(entry);
        if (configured == null || configured.isBlank()) {
            return defaultDestinationColor;
        }
        try {
            return MapPalette.matchColor(Color.decode(configured.trim()));
        } catch (NumberFormatException ignored) {
            return defaultDestinationColor;
        }
    }

    /**
     * Draws a pattern of at most 7×7 characters inside a panel above the marker. Each character
     * other than space, '.', '0' or '_' becomes a dark pixel, and the others leave the panel fill
     * showing.
     */
    private void drawPatternIcon(MapCanvas canvas, int x, int y, List<String> pattern) {
        int width = Math.min(7, pattern.stream().mapToInt(String::length).max().orElse(0));
        int height = Math.min(7, pattern.size());
        // Centers the icon on the marker. For example, a width of 5 gives a start 2 px left of x.
        int startX = x - Math.max(1, width / 2);
        int startY = y - 13;
        drawPanel(canvas, startX - 2, startY - 2, startX + width + 1, startY + height + 1);
        for (int row = 0; row < height; row++) {
            String line = pattern.get(row);
            for (int col = 0; col < Math.min(width, line.length()); col++) {
                char pixel = line.charAt(col);
                if (pixel == ' ' || pixel == '.' || pixel == '0' || pixel == '_') {
                    continue;
                }
                set(canvas, startX + col, startY + row, hudShadow);
            }
        }
    }

    /**
     * Returns the largest candidate from the 1-2-5 series that is no more than the given scale
     * times maxPixels, with 1 block as the floor. The loop depends on the candidates being in
     * ascending order.
     */
    private double scaleDistance(double blocksPerPixel, int maxPixels) {
        double maxBlocks = Math.max(1.0D, blocksPerPixel * maxPixels);
        double[] candidates = {1.0D, 2.0D, 5.0D, 10.0D, 20.0D, 50.0D, 100.0D, 200.0D, 500.0D, 1000.0D, 2000.0D, 5000.0D};
        double selected = 1.0D;
        for (double candidate : candidates) {
            if (candidate <= maxBlocks) {
                selected = candidate;
            }
        }
        return selected;
    }

    /**
     * For example, 2000 blocks gives 2.0km and 500 blocks gives 500m. String.format uses the
     * default locale, so the decimal mark can vary.
     */
    private String scaleLabel(double blocks) {
        if (blocks >= 1000.0D) {
            return compact(String.format("%.1fkm", blocks / 1000.0D), 6);
        }
        return String.format("%.0fm", blocks);
    }

    /**
     * Splits the segment at the player's projection onto it: from the start to the split is drawn
     * grey as done, and from the split to the end is drawn blue as pending.
     */
    private void drawCurrentSegmentProgress(MapView map, MapCanvas canvas, Player player, Location from, Location to) {
        SegmentProgress progress = segmentProgress(player.getLocation(), from, to);
        // The split point is from + t·(to − from), interpolating height as well, although only x
        // and z affect the pixels.
        Location split = from.clone().add(to.toVector().subtract(from.toVector()).multiply(progress.t()));
        int x1 = mapX(map, player, from);
        int y1 = mapY(map, player, from);
        int xs = mapX(map, player, split);
        int ys = mapY(map, player, split);
        int x2 = mapX(map, player, to);
        int y2 = mapY(map, player, to);
        // Each half is drawn only when at least one of its ends is within 32 px of the canvas.
        if (nearMap(x1, y1) || nearMap(xs, ys)) {
            int[] done = clampSegment(x1, y1, xs, ys);
            drawWideLine(canvas, done[0], done[1], done[2], done[3], routeDone);
            drawLine(canvas, done[0], done[1], done[2], done[3], routeDone);
        }
        if (nearMap(xs, ys) || nearMap(x2, y2)) {
            int[] pending = clampSegment(xs, ys, x2, y2);
            drawWideLine(canvas, pending[0], pending[1], pending[2], pending[3], routeBlueShadow);
            drawLine(canvas, pending[0], pending[1], pending[2], pending[3], routeBlue);
        }
    }

    /**
     * Dotted version of the split drawing, used for walking and final access legs.
     */
    private void drawCurrentDottedSegmentProgress(MapView map, MapCanvas canvas, Player player, Location from, Location to) {
        SegmentProgress progress = segmentProgress(player.getLocation(), from, to);
        Location split = from.clone().add(to.toVector().subtract(from.toVector()).multiply(progress.t()));
        int x1 = mapX(map, player, from);
        int y1 = mapY(map, player, from);
        int xs = mapX(map, player, split);
        int ys = mapY(map, player, split);
        int x2 = mapX(map, player, to);
        int y2 = mapY(map, player, to);
        if (nearMap(x1, y1) || nearMap(xs, ys)) {
            int[] done = clampSegment(x1, y1, xs, ys);
            drawDottedLine(canvas, done[0], done[1], done[2], done[3], routeDone, routeDone);
        }
        if (nearMap(xs, ys) || nearMap(x2, y2)) {
            int[] pending = clampSegment(xs, ys, x2, y2);
            drawDottedLine(canvas, pending[0], pending[1], pending[2], pending[3], routeBlueShadow, routeBlue);
        }
    }

    /**
     * Projects the player onto the segment in the horizontal plane and returns the clamped
     * fraction t along it with the distance to that closest point. For example, a segment from
     * (0,0) to (10,0) and a player at (4,3) give t 0.4 and distance 3.
     */
    private SegmentProgress segmentProgress(Location position, Location from, Location to) {
        double ax = from.getX();
        double az = from.getZ();
        double bx = to.getX();
        double bz = to.getZ();
        double px = position.getX();
        double pz = position.getZ();
        double dx = bx - ax;
        double dz = bz - az;
        double lengthSquared = dx * dx + dz * dz;
        // A near-zero-length segment counts as finished (t 1), which routeProgressSegment's t <
        // 0.98 test rejects.
        if (lengthSquared < 0.001D) {
            return new SegmentProgress(1.0D, Math.hypot(px - ax, pz - az));
        }
        double progress = Math.max(0.0D, Math.min(1.0D, ((px - ax) * dx + (pz - az) * dz) / lengthSquared));
        double closestX = ax + progress * dx;
        double closestZ = az + progress * dz;
        return new SegmentProgress(progress, Math.hypot(px - closestX, pz - closestZ));
    }

    private record SegmentProgress(double t, double distance) {
    }

    /**
     * Draws a heading arrow centered on the player's pixel, with a one-pixel drop shadow and a
     * light line from the center to the tip. The arrow shrinks when zoomed out.
     */
    private void drawPlayer(MapCanvas canvas, Player player) {
        int playerX = mapX(null, player, player.getLocation());
        int playerY = mapY(null, player, player.getLocation());
        // The marker size is 1/sqrt(scale), clamped to 0.45–1, with the scale floored at 0.35. For
        // example, scale 4 gives 0.5: tip 4, tail 2, half width 2 and dot 3; any scale of 1 or
        // less gives full size.
        double markerScale = Math.max(0.45D, Math.min(1.0D, 1.0D / Math.sqrt(Math.max(0.35D, activeScale(player)))));
        int tipLength = Math.max(3, (int) Math.round(7.0D * markerScale));
        int tailLength = Math.max(2, (int) Math.round(4.0D * markerScale));
        int halfWidth = Math.max(1, (int) Math.round(3.0D * markerScale));
        int dotRadius = Math.max(2, (int) Math.round(5.0D * markerScale));
        // A yaw of 0 faces +z, which is down on this map, and a yaw of 90 faces -x. The forward
        // vector (-sin, cos) reproduces both directions.
        double yaw = Math.toRadians(player.getLocation().getYaw());
        double forwardX = -Math.sin(yaw);
        double forwardY = Math.cos(yaw);
        double sideX = Math.cos(yaw);
        double sideY = Math.sin(yaw);
        int tipX = playerX + (int) Math.round(forwardX * tipLength);
        int tipY = playerY + (int) Math.round(forwardY * tipLength);
        int leftX = playerX - (int) Math.round(forwardX * tailLength) + (int) Math.round(sideX * halfWidth);
        int leftY = playerY - (int) Math.round(forwardY * tailLength) + (int) Math.round(sideY * halfWidth);
        int rightX = playerX - (int) Math.round(forwardX * tailLength) - (int) Math.round(sideX * halfWidth);
        int rightY = playerY - (int) Math.round(forwardY * tailLength) - (int) Math.round(sideY * halfWidth);
        // The shadow is offset one pixel down and right and drawn first, so the yellow arrow
        // covers most of it.
        drawDot(canvas, playerX + 1, playerY + 1, hudShadow, dotRadius);
        drawWideLine(canvas, tipX + 1, tipY + 1, leftX + 1, leftY + 1, hudShadow);
        drawWideLine(canvas, tipX + 1, tipY + 1, rightX + 1, rightY + 1, hudShadow);
        drawWideLine(canvas, leftX + 1, leftY + 1, rightX + 1, rightY + 1, hudShadow);
        drawWideLine(canvas, tipX, tipY, leftX, leftY, playerColor);
        drawWideLine(canvas, tipX, tipY, rightX, rightY, playerColor);
        drawWideLine(canvas, leftX, leftY, rightX, rightY, playerColor);
        drawLine(canvas, playerX, playerY, tipX, tipY, hudLight);
    }

    /**
     * Draws a red crosshair with 6 px arms and a diamond at the selected location when it is in
     * the player's world.
     */
    private void drawSelection(MapCanvas canvas, Player player) {
        Location target = selectionProvider.apply(player);
        if (target == null || target.getWorld() == null || !target.getWorld().equals(player.getWorld())) {
            return;
        }
        int x = mapX(null, player, target);
        int y = mapY(null, player, target);
        drawWideLine(canvas, x - 6, y, x + 6, y, destinationMarker);
        drawWideLine(canvas, x, y - 6, x, y + 6, destinationMarker);
        drawDiamond(canvas, x, y, destinationMarker);
    }

    /**
     * Pixel column = 64 + round((x − centerX) / scale). For example, center 100, scale 2 and x 130
     * give 79. Results can fall outside 0–127, and callers rely on nearMap and set to handle that.
     */
    private int mapX(MapView map, Player player, Location location) {
        return 64 + (int) Math.round((location.getX() - center(player).getX()) / activeScale(player));
    }

    /**
     * Pixel row from world z, computed the same way as mapX.
     */
    private int mapY(MapView map, Player player, Location location) {
        return 64 + (int) Math.round((location.getZ() - center(player).getZ()) / activeScale(player));
    }

    /**
     * The center comes from the override if present, else the live position in schematic mode,
     * else the stored center, falling back to the live position when none is stored.
     */
    private Location center(Player player) {
        Location override = centerOverrideProvider.apply(player);
        if (override != null) {
            return override;
        }
        if (schematicMode) {
            return player.getLocation();
        }
        return centers.getOrDefault(player.getUniqueId(), player.getLocation());
    }

    /**
     * The floor prevents division by zero in mapX and mapY and in the scale-bar math.
     */
    private double activeScale(Player player) {
        return Math.max(0.001D, zoomProvider.apply(player));
    }

    /**
     * Keeps the stored center and the MapView center in step. An override or schematic mode sets
     * them on every frame; otherwise they move only on first use, after a world change, or once
     * the player drifts too far.
     */
    private void updateMapCenter(MapView map, Player player) {
        Location override = centerOverrideProvider.apply(player);
        if (override != null) {
            centers.put(player.getUniqueId(), override.clone());
            map.setCenterX(override.getBlockX());
            map.setCenterZ(override.getBlockZ());
            return;
        }
        if (schematicMode) {
            Location current = player.getLocation();
            centers.put(player.getUniqueId(), current.clone());
            map.setCenterX(current.getBlockX());
            map.setCenterZ(current.getBlockZ());
            return;
        }
        Location current = player.getLocation();
        Location center = centers.get(player.getUniqueId());
        // The drift limit is 4 × zoom blocks, at least 1. For example, zoom 2 allows 8 blocks of
        // drift, about 4 pixels.
        double recenterDistance = Math.max(1.0D, zoomProvider.apply(player) * 4.0D);
        if (center == null || !center.getWorld().equals(current.getWorld()) || horizontalDistance(center, current) > recenterDistance) {
            center = current.clone();
            centers.put(player.getUniqueId(), center);
            map.setCenterX(center.getBlockX());
            map.setCenterZ(center.getBlockZ());
        }
    }

    /**
     * Distance in the x–z plane, ignoring height.
     */
    private double horizontalDistance(Location a, Location b) {
        return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
    }

    /**
     * Integer Bresenham line that includes both endpoints. Each point goes through set, so the
     * parts that lie off-canvas are walked but not drawn.
     */
    private void drawLine(MapCanvas canvas, int x0, int y0, int x1, int y1, byte color) {
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        // dy is stored negative, so a single error term can decide whether to step in x, in y or
        // in both.
        int err = dx + dy;
        while (true) {
            set(canvas, x0, y0, color);
            if (x0 == x1 && y0 == y1) {
                return;
            }
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    /**
     * Draws text pixel by pixel in a chosen color using the font's glyph sprites. Text that the
     * font reports as invalid is not drawn at all.
     */
    private void drawColoredText(MapCanvas canvas, int x, int y, String text, byte color) {
        if (text == null || text.isBlank() || !MinecraftFont.Font.isValid(text)) {
            return;
        }
        int cursor = x;
        for (char character : text.toCharArray()) {
            MapFont.CharacterSprite sprite = MinecraftFont.Font.getChar(character);
            if (sprite == null) {
                cursor += 4;
                continue;
            }
            for (int px = 0; px < sprite.getWidth(); px++) {
                for (int py = 0; py < sprite.getHeight(); py++) {
                    // The sprite is indexed by row and then column, which is why py comes first.
                    if (sprite.get(py, px)) {
                        set(canvas, cursor + px, y + py, color);
                    }
                }
            }
            // Advances by the glyph width plus one pixel of spacing.
            cursor += sprite.getWidth() + 1;
        }
    }

    /**
     * Five copies offset by one pixel in each direction give a 3 px wide plus-shaped stroke.
     */
    private void drawWideLine(MapCanvas canvas, int x0, int y0, int x1, int y1, byte color) {
        drawLine(canvas, x0, y0, x1, y1, color);
        drawLine(canvas, x0 + 1, y0, x1 + 1, y1, color);
        drawLine(canvas, x0 - 1, y0, x1 - 1, y1, color);
        drawLine(canvas, x0, y0 + 1, x1, y1 + 1, color);
        drawLine(canvas, x0, y0 - 1, x1, y1 - 1, color);
    }

    /**
     * Places dots about every 5 px, with at least 2 intervals and dots at both ends. For example,
     * a 20 px line gives 4 intervals and dots at 0, 5, 10, 15 and 20. Each dot is a radius-2
     * shadow under a radius-1 fill.
     */
    private void drawDottedLine(MapCanvas canvas, int x0, int y0, int x1, int y1, byte shadowColor, byte color) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double distance = Math.max(1.0D, Math.hypot(dx, dy));
        int dots = Math.max(2, (int) Math.ceil(distance / 5.0D));
        for (int i = 0; i <= dots; i++) {
            double t = i / (double) dots;
            int x = (int) Math.round(x0 + dx * t);
            int y = (int) Math.round(y0 + dy * t);
            drawDot(canvas, x, y, shadowColor, 2);
            drawDot(canvas, x, y, color, 1);
        }
    }

    /**
     * A band reaching 32 px beyond every canvas edge, used to decide which off-canvas items are
     * still worth drawing.
     */
    private boolean nearMap(int x, int y) {
        return x >= -32 && x <= 160 && y >= -32 && y <= 160;
    }

    /**
     * Cuts the segment to the box -4..131, just outside the canvas, along its own line, so cut ends
     * fall off-screen, the wide stroke still reaches the edge and the angle is kept. A segment that
     * misses the box becomes one off-screen point.
     */
    private int[] clampSegment(int x1, int y1, int x2, int y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        // For each side of the box: the change along the segment and the room left from the start.
        double[] change = {-dx, dx, -dy, dy};
        double[] room = {x1 + 4.0D, 131.0D - x1, y1 + 4.0D, 131.0D - y1};
        double enter = 0.0D;
        double exit = 1.0D;
        // Example: from (64,64) to (264,64) gives dx 200. The right side's room of 67 over a
        // change of 200 sets exit to 0.335, so the segment ends at x 131.
        for (int side = 0; side < 4; side++) {
            if (change[side] == 0.0D) {
                // Parallel to this side: beyond it, the segment misses the box.
                if (room[side] < 0.0D) {
                    exit = -1.0D;
                }
            } else if (change[side] < 0.0D) {
                // A side the segment heads into from outside raises the earliest point inside the
                // box.
                enter = Math.max(enter, room[side] / change[side]);
            } else {
                // A side the segment heads out through lowers the latest point inside the box.
                exit = Math.min(exit, room[side] / change[side]);
            }
        }
        // When the segment would leave the box before entering it, nothing of it is inside the
        // box.
        if (enter > exit) {
            return new int[]{-4, -4, -4, -4};
        }
        return new int[]{
                (int) Math.round(x1 + dx * enter),
                (int) Math.round(y1 + dy * enter),
                (int) Math.round(x1 + dx * exit),
                (int) Math.round(y1 + dy * exit)
        };
    }

    /**
     * Fills a disc of the given radius. Radius 1 gives a 5-pixel plus and radius 2 gives 13
     * pixels.
     */
    private void drawDot(MapCanvas canvas, int x, int y, byte color, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                if (dx * dx + dy * dy <= radius * radius) {
                    set(canvas, x + dx, y + dy, color);
                }
            }
        }
    }

    /**
     * A 7 px tall marker: a radius-2 disc with a bottom tip and a top tip widened one row below
     * the top, giving a pointed head.
     */
    private void drawDiamond(MapCanvas canvas, int x, int y, byte color) {
        set(canvas, x, y - 3, color);
        set(canvas, x - 1, y - 2, color);
        set(canvas, x + 1, y - 2, color);
        drawDot(canvas, x, y, color, 2);
        set(canvas, x, y + 3, color);
    }

    /**
     * Fills an inclusive rectangle with the panel color and a one-pixel border.
     */
    private void drawPanel(MapCanvas canvas, int minX, int minY, int maxX, int maxY) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                boolean border = x == minX || x == maxX || y == minY || y == maxY;
                set(canvas, x, y, border ? panelBorder : panel);
            }
        }
    }

    /**
     * Fills a rectangle given by its top-left corner and size. A zero or negative width or height
     * draws nothing.
     */
    private void fill(MapCanvas canvas, int minX, int minY, int width, int height, byte color) {
        for (int x = minX; x < minX + width; x++) {
            for (int y = minY; y < minY + height; y++) {
                set(canvas, x, y, color);
            }
        }
    }

    /**
     * The bounds check that every drawing helper relies on to clip off-canvas points.
     */
    private void set(MapCanvas canvas, int x, int y, byte color) {
        if (x < 0 || x >= 128 || y < 0 || y >= 128) {
            return;
        }
        canvas.setPixel(x, y, color);
    }

    /**
     * Sorts a copy of the list, so the manager's own list is not reordered. Destinations in other
     * worlds or without a location sort last, and equal distances are ordered by name, ignoring
     * case.
     */
    private List<Destination> sortedDestinations(Player player) {
        List<Destination> entries = new ArrayList<>(destinations.allFor(player));
        entries.sort(Comparator
                .comparingDouble((Destination entry) -> destinationDistance(player, entry))
                .thenComparing(Destination::displayName, String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    private double destinationDistance(Player player, Destination entry) {
        Location location = entry.location();
        if (location == null || location.getWorld() == null || !location.getWorld().equals(player.getWorld())) {
            return Double.MAX_VALUE;
        }
        // Uses full 3D distance, unlike the horizontal distances used for route progress.
        return player.getLocation().distance(location);
    }

    /**
     * Looks up the localized text for the key and strips its color codes.
     */
    private String mapText(Player player, String key) {
        return mapLabel(textProvider.apply(player, key));
    }

    /**
     * Treats null as empty and removes chat color codes so that only plain text is measured and
     * drawn.
     */
    private String mapLabel(String value) {
        String stripped = ChatColor.stripColor(value == null ? "" : value);
        return stripped == null ? "" : stripped;
    }

    /**
     * Text longer than max keeps its first max−2 characters and gains "..". For example,
     * "Marketplace" with max 8 gives "Market..". The value must not be null.
     */
    private String compact(String value, int max) {
        if (value.length() <= max) {
            return value;
        }
        return value.substring(0, Math.max(0, max - 2)) + "..";
    }
}
