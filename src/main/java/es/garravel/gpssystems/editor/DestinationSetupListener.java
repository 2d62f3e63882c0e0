/*
 * Turns a tagged setup tool and the player's next chat line into a new destination. A player with
 * gpssystems.admin right-clicks a block with the tool, and the spot above that block is stored as
 * pending. The next chat message from that player names it. The chat handler runs off the main
 * thread, so there it only checks and cancels the message, then passes the cancel-or-create step
 * to a task on the main thread.
 */
package es.garravel.gpssystems.editor;

import es.garravel.gpssystems.GPSSystemsPlugin;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class DestinationSetupListener implements Listener {
    private final GPSSystemsPlugin plugin;
    public DestinationSetupListener(GPSSystemsPlugin plugin){this.plugin=plugin;}

    @EventHandler
    public void onInteract(PlayerInteractEvent event){
        if(!plugin.destinationSetup().isTool(event.getItem())) return;
        // Cancelled before the permission check, so the tool never acts on the world, even for
        // players without permission.
        event.setCancelled(true);
        if(!event.getPlayer().hasPermission("gpssystems.admin")){
            event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(),"no-permission"));
            return;
        }
        // Left clicks and clicks in the air stop here once cancelled, so they do nothing.
        if(event.getAction()!=Action.RIGHT_CLICK_BLOCK || event.getClickedBlock()==null) return;
        // Centre of the block's top face: a block at (10, 64, -3) gives (10.5, 65.0, -2.5).
        Location target=event.getClickedBlock().getLocation().add(0.5,1.0,0.5);
        plugin.destinationSetup().prompt(event.getPlayer(),target);
        event.getPlayer().spawnParticle(Particle.COMPOSTER,target.clone().add(0,0.7,0),30,0.35,0.35,0.35,0);
        event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(),"destination-setup-prompt"));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event){
        // Only players with a pending spot lose their chat message; everyone else chats as usual.
        if(!plugin.destinationSetup().isAwaitingName(event.getPlayer())) return;
        event.setCancelled(true);
        String name=event.getMessage().trim();
        plugin.getServer().getScheduler().runTask(plugin,()->{
            // Typing cancel in any letter case drops the pending spot instead of creating a
            // destination with that name.
            if(name.equalsIgnoreCase("cancel")){
                plugin.destinationSetup().cancel(event.getPlayer());
                event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(),"destination-setup-cancelled"));
                return;
            }
            String id=plugin.destinationSetup().create(event.getPlayer(),name);
            // create returns null when no spot is pending any more, and the message then shows
            // unknown.
            event.getPlayer().sendMessage(plugin.languages().message(event.getPlayer(),"destination-setup-created",Map.of("id",id==null?"unknown":id)));
        });
    }
}
