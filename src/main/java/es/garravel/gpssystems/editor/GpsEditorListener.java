/*
 * Routes clicks made with the editor tool to the editor manager. A sneaking right-click ends the
 * session, a plain right-click selects the nearest route point, and a left-click joins the
 * selected point to the nearest one. Every click with the tool is cancelled first and needs
 * gpssystems.admin. Any click other than the stop click also puts the player back in edit mode and
 * refreshes their activity time.
 */
package es.garravel.gpssystems.editor;

import es.garravel.gpssystems.GPSSystemsPlugin;
import es.garravel.gpssystems.navigation.RoutePoint;

import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class GpsEditorListener implements Listener {
    private final GPSSystemsPlugin plugin;
    public GpsEditorListener(GPSSystemsPlugin plugin){this.plugin=plugin;}

    @EventHandler
    public void onInteract(PlayerInteractEvent event){
        if(!plugin.editor().isTool(event.getItem())) return;
        event.setCancelled(true);
        if(!event.getPlayer().hasPermission("gpssystems.admin")){event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(),"no-permission"));return;}

        // Checked before activate, so a stop click does not add back the player it just removed.
        if(event.getPlayer().isSneaking()&&(event.getAction()==Action.RIGHT_CLICK_BLOCK||event.getAction()==Action.RIGHT_CLICK_AIR)){
            plugin.editor().stop(event.getPlayer());
            event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(),"editor-finished"));
            return;
        }

        // Any other click re-enters edit mode, so an editor dropped by the idle timeout carries on
        // simply by using the tool again.
        plugin.editor().activate(event.getPlayer());

        if(event.getAction()==Action.RIGHT_CLICK_BLOCK||event.getAction()==Action.RIGHT_CLICK_AIR){
            RoutePoint selected=plugin.editor().selectNearest(event.getPlayer());
            if(selected!=null)event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(),"editor-point-selected",Map.of("id",selected.id())));
            return;
        }
        if(event.getAction()==Action.LEFT_CLICK_AIR||event.getAction()==Action.LEFT_CLICK_BLOCK){
            // Sneaking makes the link two-way; a plain left-click makes it one-way from the
            // selected point. A null result, sent with no message, means nothing was selected or
            // no other point was close enough.
            GpsEditorManager.LinkResult result=plugin.editor().connectSelectedToNearest(event.getPlayer(),event.getPlayer().isSneaking());
            if(result!=null)event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(),"editor-point-connected",Map.of("from",result.from(),"to",result.to(),"direction",result.direction())));
        }
    }
}
