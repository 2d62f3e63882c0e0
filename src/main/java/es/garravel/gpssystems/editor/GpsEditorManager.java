/*
 * Runs route-network editing sessions. It tracks which players are editing, which route point each
 * player has selected and when each last acted, and it draws the network for them with particles
 * on a repeating task. Selecting and linking both pick the closest public point within the
 * selection distance. Each link moves the selection to its far end, so repeated left-clicks chain
 * points into a road. Nothing is drawn until reload schedules the task; shutdown cancels it and
 * clears all session state.
 */
package es.garravel.gpssystems.editor;

import es.garravel.gpssystems.lang.LanguageManager;
import es.garravel.gpssystems.navigation.RouteNetworkManager;
import es.garravel.gpssystems.navigation.RoutePoint;
import es.garravel.gpssystems.util.Text;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class GpsEditorManager {
    private final JavaPlugin plugin;
    private final RouteNetworkManager routes;
    private final LanguageManager languages;
    private final NamespacedKey toolKey;
    /**
     * All three collections are keyed by player UUID and emptied together when a player leaves
     * edit mode, goes idle for too long or goes offline.
     */
    private final Set<UUID> editors = new HashSet<>();
    private final Map<UUID,String> selected = new HashMap<>();
    private final Map<UUID,Long> lastActivity=new HashMap<>();
    /**
     * The repeating visualize task; null until the first reload.
     */
    private BukkitTask task;

    /**
     * direction holds the string passed to connect, either both or oneway.
     */
    public record LinkResult(String from,String to,String direction){}

    public GpsEditorManager(JavaPlugin plugin, RouteNetworkManager routes, LanguageManager languages){
        this.plugin=plugin;this.routes=routes;this.languages=languages;this.toolKey=new NamespacedKey(plugin,"gps_editor_tool");
    }
    /**
     * Cancels any earlier task before scheduling, so repeated reloads leave a single timer. The
     * interval has a floor of 5 ticks, so a configured 2 runs every 5.
     */
    public void reload(){if(task!=null)task.cancel();long ticks=Math.max(5,plugin.getConfig().getLong("editor.visualization-interval-ticks",20));task=Bukkit.getScheduler().runTaskTimer(plugin,this::visualize,ticks,ticks);}
    public void shutdown(){if(task!=null)task.cancel();editors.clear();selected.clear();lastActivity.clear();}

    /**
     * Returns true and hands out a fresh tool when the player enters edit mode. Leaving drops the
     * player's selection and activity time.
     */
    public boolean toggle(Player player){if(editors.remove(player.getUniqueId())){selected.remove(player.getUniqueId());lastActivity.remove(player.getUniqueId());return false;}editors.add(player.getUniqueId());touch(player);giveTool(player);return true;}
    public boolean isEditor(Player player){return editors.contains(player.getUniqueId());}
    /**
     * Unlike toggle, gives no tool and keeps any existing selection.
     */
    public void activate(Player player){editors.add(player.getUniqueId());touch(player);}
    public void stop(Player player){editors.remove(player.getUniqueId());selected.remove(player.getUniqueId());lastActivity.remove(player.getUniqueId());}
    public boolean isTool(ItemStack item){if(item==null||!item.hasItemMeta())return false;Byte marker=item.getItemMeta().getPersistentDataContainer().get(toolKey,PersistentDataType.BYTE);return marker!=null&&marker==1;}
    public void giveTool(Player player){ItemStack item=new ItemStack(Material.REDSTONE_TORCH);ItemMeta meta=item.getItemMeta();if(meta!=null){meta.setDisplayName(languages.gui(player,"editor-tool-name"));meta.setLore(languages.guiList(player,"editor-tool-lore").stream().map(Text::color).toList());meta.getPersistentDataContainer().set(toolKey,PersistentDataType.BYTE,(byte)1);item.setItemMeta(meta);}player.getInventory().addItem(item);}

    /**
     * The selection stays unchanged when no point is in range, but the activity time is still
     * refreshed.
     */
    public RoutePoint selectNearest(Player player){RoutePoint point=routes.closestPublicPoint(player.getLocation(),selectionDistance());if(point!=null)selected.put(player.getUniqueId(),point.id());touch(player);return point;}
    /**
     * Returns null without connecting when nothing is selected, no point is in range, or the
     * nearest point is the selected one. Example: with A selected and B nearest, A is connected to
     * B and B becomes the selection.
     */
    public LinkResult connectSelectedToNearest(Player player,boolean bothDirections){String from=selected.get(player.getUniqueId());if(from==null)return null;RoutePoint to=routes.closestPublicPoint(player.getLocation(),selectionDistance());if(to==null||to.id().equals(from))return null;String direction=bothDirections?"both":"oneway";routes.connect(from,to.id(),direction);selected.put(player.getUniqueId(),to.id());touch(player);return new LinkResult(from,to.id(),direction);}
    /**
     * The id comes from the millisecond clock. The new point is selected at once, so the next link
     * starts from it.
     */
    public String createPoint(Player player,Location location){String id="point_"+System.currentTimeMillis();routes.createPoint(id,id,location);selected.put(player.getUniqueId(),id);return id;}
    public String selected(Player player){return selected.get(player.getUniqueId());}

    private void visualize(){
        long now=System.currentTimeMillis();
        // Idle limit in milliseconds, with a floor of 10 seconds: the default 90 gives 90000.
        long maxAge=Math.max(10,plugin.getConfig().getLong("editor.visualization-active-seconds",90))*1000L;
        // Loops over a copy because players who went idle or offline are removed from editors
        // inside the loop.
        for(UUID uuid:new HashSet<>(editors)){
            Player player=Bukkit.getPlayer(uuid);
            // A player with no activity time counts as active now, so that player is not dropped
            // in this pass.
            if(player==null||!player.isOnline()||now-lastActivity.getOrDefault(uuid,now)>maxAge){editors.remove(uuid);selected.remove(uuid);lastActivity.remove(uuid);continue;}
            visualizeFor(player);
        }
    }
    private void visualizeFor(Player player){
        String selectedId=selected(player);
        RoutePoint nearest=routes.closestPublicPoint(player.getLocation(),selectionDistance());
        // Resent on every interval, so the action bar stays visible while the player edits.
        if(plugin.getConfig().getBoolean("editor.show-node-names",true))player.spigot().sendMessage(ChatMessageType.ACTION_BAR,TextComponent.fromLegacyText(Text.color("&bGPS Network &8| &7Selected: &f"+(selectedId==null?"none":selectedId)+" &8| &7Nearest: &f"+(nearest==null?"none":nearest.id()))));
        for(RoutePoint point:routes.points()){
            // Only points in the player's current world are drawn.
            if(point.location()==null||!point.location().getWorld().equals(player.getWorld()))continue;
            boolean selectedPoint=point.id().equals(selectedId),nearestPoint=nearest!=null&&point.id().equals(nearest.id());
            drawIntersectionMarker(player,point.location(),selectedPoint,nearestPoint,isDestinationRoutePoint(point));
            for(String targetId:point.connections()){
                // draw each connection only once, from the lexicographically smaller id
                if(point.id().compareTo(targetId)>0)continue;
                // A connection may name an id with no point, so the target is skipped when the
                // lookup finds nothing.
                RoutePoint target=routes.getPoint(targetId);
                if(target==null||target.location()==null||!target.location().getWorld().equals(player.getWorld()))continue;
                // A connection between two destination points is drawn as a solid gold line
                // without arrows. Every other connection gets a line with marks that show its
                // direction from point to target.
                if(isDestinationRoutePoint(point)&&isDestinationRoutePoint(target)){
                    drawFinalAccessLine(player,point.location().clone().add(0,1,0),target.location().clone().add(0,1,0));
                }else{
                    RouteNetworkManager.EdgeDirection direction=routes.edgeDirection(point.id(),target.id());
                    drawLine(player,point.location().clone().add(0,1,0),target.location().clone().add(0,1,0),direction);
                }
            }
        }
    }
    private void drawIntersectionMarker(Player player,Location location,boolean selected,boolean nearest,boolean finalAccess){
        // The order is selected, then nearest, then destination, then plain, so a point that is
        // both selected and nearest is drawn as selected.
        Color color=selected?Color.YELLOW:nearest?Color.AQUA:finalAccess?Color.fromRGB(180,70,255):Color.fromRGB(60,220,255);
        Particle.DustOptions crossDust=new Particle.DustOptions(color,selected?1.8f:nearest?1.6f:1.25f);
        Location base=location.clone().add(0,0.35,0);
        // A vertical column of six puffs at heights 0, 0.35, 0.7, 1.05, 1.4 and 1.75 above base.
        for(double y=0;y<=1.8;y+=0.35)player.spawnParticle(Particle.REDSTONE,base.clone().add(0,y,0),selected?3:2,0.03,0.03,0.03,0,crossDust);
        double radius=selected?0.58:nearest?0.5:0.42;
        // Twelve particles 30 degrees apart form a ring one block above base; the ring is wider
        // for a selected or nearest point.
        for(int i=0;i<12;i++){double angle=Math.PI*2*i/12;Location ringPoint=base.clone().add(Math.cos(angle)*radius,1.0,Math.sin(angle)*radius);player.spawnParticle(Particle.REDSTONE,ringPoint,1,0,0,0,0,crossDust);}
        if(selected||nearest)player.spawnParticle(Particle.FIREWORKS_SPARK,base.clone().add(0,1.95,0),selected?8:5,0.25,0.15,0.25,0.02);
    }

    /**
     * Lines shorter than one block are not drawn. Particles start one step in from start and stop
     * before end: a length of 5 with a step of 1.5 puts them at 1.5, 3.0 and 4.5.
     */
    private void drawLine(Player player,Location start,Location end,RouteNetworkManager.EdgeDirection direction){Vector line=end.toVector().subtract(start.toVector());double length=line.length();if(length<1)return;Vector step=line.clone().normalize();double size=Math.max(0.5,plugin.getConfig().getDouble("editor.connection-step-blocks",1.5));for(double d=size;d<length;d+=size)player.spawnParticle(Particle.END_ROD,start.clone().add(step.clone().multiply(d)),1,0,0,0,0);drawDirectionMarks(player,start,end,step,length,direction);}
    /**
     * Unlike drawLine, dots run from 0 up to the full length, covering both ends, and the step
     * floor is 0.55: a length of 2 with a step of 1 puts dots at 0, 1 and 2.
     */
    private void drawFinalAccessLine(Player player,Location start,Location end){Vector line=end.toVector().subtract(start.toVector());double length=line.length();if(length<0.5)return;Vector step=line.clone().normalize();Particle.DustOptions dust=new Particle.DustOptions(Color.fromRGB(255,190,40),1.45f);double size=Math.max(0.55,plugin.getConfig().getDouble("editor.destination-link-step-blocks",1.0));for(double d=0;d<=length;d+=size)player.spawnParticle(Particle.REDSTONE,start.clone().add(step.clone().multiply(d)),1,0,0,0,0,dust);}

    private void drawDirectionMarks(Player player,Location start,Location end,Vector step,double length,RouteNetworkManager.EdgeDirection direction){
        // A two-way edge gets one lime mark 35% of the way in from each end, each mark pointing
        // toward the other end.
        if(direction==RouteNetworkManager.EdgeDirection.BOTH){drawMark(player,start,step,length*0.35,Color.LIME);drawMark(player,end,step.clone().multiply(-1),length*0.35,Color.LIME);return;}
        // A blocked edge gets a single red mark at the midpoint.
        if(direction==RouteNetworkManager.EdgeDirection.BLOCKED){drawMark(player,start,step,length*0.5,Color.RED);return;}
        // Any other direction counts as one-way: FORWARD points from start to end, anything else
        // from end back toward start.
        Vector forward=direction==RouteNetworkManager.EdgeDirection.FORWARD?step:step.clone().multiply(-1);
        Location tip=direction==RouteNetworkManager.EdgeDirection.FORWARD?start:end;
        // Three orange marks at 45, 60 and 75 percent of the length form the arrow trail.
        drawMark(player,tip,forward,length*0.45,Color.ORANGE);drawMark(player,tip,forward,length*0.60,Color.ORANGE);drawMark(player,tip,forward,length*0.75,Color.ORANGE);
    }
    private void drawMark(Player player,Location around,Vector forward,double distance,Color color){
        // The horizontal perpendicular to forward, scaled to 0.45 blocks, sets the sideways offset
        // of the two barbs.
        Vector side=new Vector(-forward.getZ(),0,forward.getX()).normalize().multiply(0.45);
        // tip lies distance blocks along forward from around; stem and tail trail it by 0.35 and
        // 0.7 blocks.
        Location tip=around.clone().add(forward.clone().multiply(distance));Location stem=tip.clone().subtract(forward.clone().multiply(0.35));Location tail=tip.clone().subtract(forward.clone().multiply(0.7));
        Particle.DustOptions dust=new Particle.DustOptions(color,1.8f);
        player.spawnParticle(Particle.REDSTONE,tip,3,0.03,0.03,0.03,0,dust);player.spawnParticle(Particle.REDSTONE,stem,2,0.03,0.03,0.03,0,dust);player.spawnParticle(Particle.REDSTONE,tail,1,0.02,0.02,0.02,0,dust);
        // The barbs sit 0.6 blocks behind the tip, one on each side, which gives the mark its
        // chevron shape.
        player.spawnParticle(Particle.REDSTONE,stem.clone().subtract(forward.clone().multiply(0.25)).add(side),2,0.02,0.02,0.02,0,dust);player.spawnParticle(Particle.REDSTONE,stem.clone().subtract(forward.clone().multiply(0.25)).subtract(side),2,0.02,0.02,0.02,0,dust);
    }
    /**
     * Default radius of 6 blocks, used both for picking points and for the nearest-point
     * highlight.
     */
    private double selectionDistance(){return plugin.getConfig().getDouble("editor.selection-distance",6);}
    private int particleCount(){return Math.max(1,plugin.getConfig().getInt("editor.point-particle-count",8));}
    /**
     * Destination points are recognised only by the dest_ prefix on their id.
     */
    private boolean isDestinationRoutePoint(RoutePoint point){return point!=null&&point.id().startsWith("dest_");}
    /**
     * This timestamp alone drives the idle timeout in visualize.
     */
    private void touch(Player player){lastActivity.put(player.getUniqueId(),System.currentTimeMillis());}
}
