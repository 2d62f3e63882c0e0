/*
 * Holds each player's pending destination spot between the tool click and the typed name, then
 * creates the destination and links it to the road network. prompt stores a location per player
 * UUID. create removes that location and builds the destination from it, and cancel removes it
 * without building anything. The tool is a compass tagged with a marker byte in its persistent
 * data, and isTool checks that marker.
 */
package es.garravel.gpssystems.editor;

import es.garravel.gpssystems.destination.DestinationManager;
import es.garravel.gpssystems.lang.LanguageManager;
import es.garravel.gpssystems.navigation.RouteNetworkManager;
import es.garravel.gpssystems.navigation.RoutePoint;
import es.garravel.gpssystems.util.Text;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class DestinationSetupManager {
    private final JavaPlugin plugin;
    private final DestinationManager destinations;
    private final RouteNetworkManager routes;
    private final LanguageManager languages;
    private final NamespacedKey toolKey;
    // Read from the async chat thread.
    private final Map<UUID,Location> awaitingNames=new ConcurrentHashMap<>();
    public DestinationSetupManager(JavaPlugin plugin,DestinationManager destinations,RouteNetworkManager routes,LanguageManager languages){this.plugin=plugin;this.destinations=destinations;this.routes=routes;this.languages=languages;this.toolKey=new NamespacedKey(plugin,"gps_destination_tool");}
    /**
     * Without a clicked block, the player's own position becomes the pending spot.
     */
    public void prompt(Player player){prompt(player,player.getLocation());}
    /**
     * A second prompt replaces the earlier spot, so each player has at most one spot pending.
     */
    public void prompt(Player player,Location location){awaitingNames.put(player.getUniqueId(),location);}
    public boolean isAwaitingName(Player player){return awaitingNames.containsKey(player.getUniqueId());}
    public String create(Player player,String name){
        // Removing the entry first means each prompt yields at most one destination, even if
        // create is called again.
        Location location=awaitingNames.remove(player.getUniqueId());
        if(location==null)return null;
        String id=slug(name);
        // A name with no letters or digits, such as "!!!", slugs to an empty id, so a
        // millisecond-timestamp id is used instead.
        if(id.isEmpty())id="destination_"+System.currentTimeMillis();
        destinations.create(id,name,"GPS destination linked to the road network.",location,"Destinations","COMPASS");
        // The link is optional: if no public route point lies within the configured radius (30 by
        // default), the destination is still created but stays unlinked.
        RoutePoint nearest=routes.closestPublicPoint(location,plugin.getConfig().getDouble("builder.destination-link-radius",30));
        if(nearest!=null)routes.linkDestination(id,nearest.id());
        return id;
    }
    public void cancel(Player player){awaitingNames.remove(player.getUniqueId());}
    /**
     * Only items whose marker byte is exactly 1 count; a plain compass has no marker and is
     * ignored.
     */
    public boolean isTool(ItemStack item){if(item==null||!item.hasItemMeta())return false;Byte marker=item.getItemMeta().getPersistentDataContainer().get(toolKey,PersistentDataType.BYTE);return marker!=null&&marker==1;}
    public void giveTool(Player player){ItemStack item=new ItemStack(Material.COMPASS);ItemMeta meta=item.getItemMeta();if(meta!=null){meta.setDisplayName(languages.gui(player,"destination-tool-name"));meta.setLore(languages.guiList(player,"destination-tool-lore").stream().map(Text::color).toList());meta.getPersistentDataContainer().set(toolKey,PersistentDataType.BYTE,(byte)1);item.setItemMeta(meta);}player.getInventory().addItem(item);}
    /**
     * Removes accents through NFD decomposition, lowercases, turns each run of other characters
     * into one underscore, and trims underscores at the ends: "Plaza Mayor Ñ" becomes
     * "plaza_mayor_n".
     */
    private String slug(String value){String normalized=Normalizer.normalize(value,Normalizer.Form.NFD).replaceAll("\\p{M}","");return normalized.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+","_").replaceAll("^_+|_+$","");}
}
