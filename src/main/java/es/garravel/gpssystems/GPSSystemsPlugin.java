/*
 * Bukkit plugin entry point that builds the managers for destinations, the route network,
 * navigation, the editing tools and the GUI, wires them to each other, and hands them out through
 * accessors that the command handler and listeners call back into. On enable it constructs the
 * managers in dependency order, loads their state through reloadPlugin, binds the gps and gpstp
 * commands and registers seven event listeners, then prints a console banner. On disable it shuts
 * down five of the managers and prints a closing banner. reloadPlugin is also the runtime reload
 * path used by the reload subcommand.
 */
package es.garravel.gpssystems;

import es.garravel.gpssystems.command.GpsCommand;
import es.garravel.gpssystems.config.ConfigManager;
import es.garravel.gpssystems.destination.DestinationManager;
import es.garravel.gpssystems.editor.AdminNetworkToolListener;
import es.garravel.gpssystems.editor.AdminNetworkToolManager;
import es.garravel.gpssystems.editor.DestinationSetupListener;
import es.garravel.gpssystems.editor.DestinationSetupManager;
import es.garravel.gpssystems.editor.GpsEditorListener;
import es.garravel.gpssystems.editor.GpsEditorManager;
import es.garravel.gpssystems.editor.GpsToolOverlayManager;
import es.garravel.gpssystems.editor.RouteBuilderListener;
import es.garravel.gpssystems.editor.RouteBuilderManager;
import es.garravel.gpssystems.editor.TrafficRuleListener;
import es.garravel.gpssystems.editor.TrafficRuleManager;
import es.garravel.gpssystems.gui.GpsGui;
import es.garravel.gpssystems.gui.GpsGuiListener;
import es.garravel.gpssystems.gui.GpsMapListener;
import es.garravel.gpssystems.lang.LanguageManager;
import es.garravel.gpssystems.navigation.NavigationManager;
import es.garravel.gpssystems.navigation.RouteNetworkManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class GPSSystemsPlugin extends JavaPlugin {

    /**
     * Each manager is created once in onEnable and kept for the plugin's lifetime; the accessors
     * return these same instances, so they are null until onEnable has run.
     */
    private ConfigManager configManager;
    private LanguageManager languageManager;
    private DestinationManager destinationManager;
    private RouteNetworkManager routeNetworkManager;
    private NavigationManager navigationManager;
    private GpsEditorManager editorManager;
    private RouteBuilderManager builderManager;
    private DestinationSetupManager destinationSetupManager;
    private GpsToolOverlayManager toolOverlayManager;
    private TrafficRuleManager trafficRuleManager;
    private AdminNetworkToolManager adminNetworkToolManager;
    private GpsGui gui;

    @Override
    public void onEnable() {
        // Construction order matters: ConfigManager and LanguageManager come first because later
        // constructors take them, and RouteNetworkManager must exist before the navigation, editor
        // and setup managers and GpsGui, which all receive it.
        this.configManager = new ConfigManager(this);
        this.languageManager = new LanguageManager(this);
        this.destinationManager = new DestinationManager(configManager);
        this.routeNetworkManager = new RouteNetworkManager(configManager);
        this.navigationManager = new NavigationManager(this, languageManager, routeNetworkManager);
        this.editorManager = new GpsEditorManager(this, routeNetworkManager, languageManager);
        this.builderManager = new RouteBuilderManager(this, routeNetworkManager, languageManager);
        this.destinationSetupManager = new DestinationSetupManager(this, destinationManager, routeNetworkManager, languageManager);
        this.trafficRuleManager = new TrafficRuleManager(this, routeNetworkManager, languageManager);
        this.adminNetworkToolManager = new AdminNetworkToolManager(this, destinationManager, routeNetworkManager, languageManager);
        this.toolOverlayManager = new GpsToolOverlayManager(this);
        // GpsGui is built last because it needs the destination, navigation, route network and
        // language managers created above.
        this.gui = new GpsGui(this, destinationManager, navigationManager, routeNetworkManager, languageManager);

        // State is loaded before commands and listeners are registered, so the first command or
        // event handled already works on loaded destinations, routes and language data.
        reloadPlugin();
        registerCommand();
        // GpsGuiListener receives the GUI directly, while the other listeners get only the plugin
        // and reach managers through the accessors below.
        getServer().getPluginManager().registerEvents(new GpsGuiListener(this, gui), this);
        getServer().getPluginManager().registerEvents(new GpsMapListener(this), this);
        getServer().getPluginManager().registerEvents(new GpsEditorListener(this), this);
        getServer().getPluginManager().registerEvents(new RouteBuilderListener(this), this);
        getServer().getPluginManager().registerEvents(new DestinationSetupListener(this), this);
        getServer().getPluginManager().registerEvents(new TrafficRuleListener(this), this);
        getServer().getPluginManager().registerEvents(new AdminNetworkToolListener(this), this);
        // The banner runs after reloadPlugin so the destination, node and street counts it prints
        // come from the freshly loaded data.
        logStartupBanner();
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that stopped before assigning every field, so shutting
        // down the managers that were created still works.
        if (navigationManager != null) {
            navigationManager.shutdown();
        }
        if (editorManager != null) {
            editorManager.shutdown();
        }
        if (builderManager != null) {
            builderManager.shutdown();
        }
        if (toolOverlayManager != null) {
            toolOverlayManager.shutdown();
        }
        if (adminNetworkToolManager != null) {
            adminNetworkToolManager.shutdown();
        }
        logShutdownBanner();
    }

    /**
     * Reloads in dependency order: the config file first, then language and navigation settings
     * read from configManager.config(), destinations before the route network, then the tool
     * managers, and finally resetGpsMaps for every online player. It has no null checks, so it
     * must only run once onEnable has built every manager.
     */
    public void reloadPlugin() {
        configManager.reload();
        // Re-reads JavaPlugin's own config from disk, separate from the reload done by
        // ConfigManager on the line above.
        reloadConfig();
        languageManager.reload(configManager.config());
        destinationManager.reload();
        routeNetworkManager.reload();
        navigationManager.reload(configManager.config());
        editorManager.reload();
        builderManager.reload();
        adminNetworkToolManager.reload();
        toolOverlayManager.reload();
        Bukkit.getOnlinePlayers().forEach(player -> gui.resetGpsMaps(player));
    }

    /**
     * Accessors through which commands, listeners and other managers reach the shared manager
     * instances.
     */
    public LanguageManager languages() {
        return languageManager;
    }

    public DestinationManager destinations() {
        return destinationManager;
    }

    public NavigationManager navigation() {
        return navigationManager;
    }

    public RouteNetworkManager routes() {
        return routeNetworkManager;
    }

    public GpsEditorManager editor() {
        return editorManager;
    }

    public RouteBuilderManager builder() {
        return builderManager;
    }

    public DestinationSetupManager destinationSetup() {
        return destinationSetupManager;
    }

    public GpsGui gui() {
        return gui;
    }

    public TrafficRuleManager traffic() {
        return trafficRuleManager;
    }

    public AdminNetworkToolManager adminTools() {
        return adminNetworkToolManager;
    }

    /**
     * One GpsCommand instance serves as executor and tab completer for both commands. getCommand
     * returns null when a command is absent from plugin.yml; that is logged as severe and the
     * other command is still bound.
     */
    private void registerCommand() {
        GpsCommand executor = new GpsCommand(this);
        PluginCommand command = getCommand("gps");
        if (command == null) {
            getLogger().severe("Command /gps is missing from plugin.yml");
        } else {
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        PluginCommand teleportCommand = getCommand("gpstp");
        if (teleportCommand == null) {
            getLogger().severe("Command /gpstp is missing from plugin.yml");
        } else {
            teleportCommand.setExecutor(executor);
            teleportCommand.setTabCompleter(executor);
        }
    }

    private void logStartupBanner() {
        // Version comes from plugin.yml and the Bukkit version from the running server, both shown
        // in the banner.
        String version = getDescription().getVersion();
        String bukkitVersion = getServer().getBukkitVersion();
        int destinations = destinationManager.ids().size();
        int nodes = routeNetworkManager.points().size();
        int streets = routeNetworkManager.streets().size();

        // The &8&m codes draw a dark grey strikethrough line used as the banner border.
        sendConsole("&8&m                                                                          ");
        sendConsole("&8| &bGPS Systems &8:: &fSatellite Navigation Core &8:: &7v" + version);
        sendConsole("&8|");
        sendConsole("&8|        &3+-----+-----+-----+        &8==============        &3+-----+-----+-----+");
        sendConsole("&8|        &3| &b### &3| &b### &3| &b### &3|&8========&f|  GPS-SAT   |&8========&3| &b### &3| &b### &3| &b### &3|");
        sendConsole("&8|        &3+-----+-----+-----+        &8==============        &3+-----+-----+-----+");
        sendConsole("&8|                                    &f|  NAV CORE |");
        sendConsole("&8|                                    &f'----+-----'");
        sendConsole("&8|                                         &7|");
        sendConsole("&8|                                     &7.___|___.");
        sendConsole("&8|                                    &7/  _____  \\");
        sendConsole("&8|                                   &7/__/     \\__\\ &8.... &b)))");
        sendConsole("&8|");
        sendConsole("&8| &3SAT-LINK &aLOCKED &8| &7Uplink &fStable &8| &7Command &f/gps");
        sendConsole("&8| &7Destinations &f" + destinations + " &8| &7Nodes &f" + nodes + " &8| &7Streets &f" + streets);
        sendConsole("&8| &7Author &fExampleDev &8| &7Bukkit &f" + bukkitVersion);
        sendConsole("&8| &aSystem ready &8- &7route network loaded and awaiting players");
        sendConsole("&8&m                                                                          ");
    }

    private void logShutdownBanner() {
        String version = getDescription().getVersion();
        // Shorter closing banner printed after the managers have been shut down in onDisable.
        sendConsole("&8&m                                                                          ");
        sendConsole("&8| &bGPS Systems &8:: &fSatellite Navigation Core &8:: &7v" + version);
        sendConsole("&8| &3SAT-LINK &cOFFLINE &8| &7Uplink &fTerminated");
        sendConsole("&8| &7Navigation sessions &cclosed &8| &7Editor overlays &cinactive");
        sendConsole("&8| &cGPS Systems inactive &8- &7shutdown sequence complete");
        sendConsole("&8&m                                                                          ");
    }

    /**
     * Every banner line is written with '&' colour codes; translateAlternateColorCodes turns them
     * into section-sign codes before the text reaches the console sender.
     */
    private void sendConsole(String message) {
        getServer().getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }
}
