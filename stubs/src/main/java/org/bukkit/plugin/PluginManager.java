// Stand-in for the Bukkit server API: registers listeners and hands each event to every
// @EventHandler method whose parameter type matches it.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * The listener's @EventHandler methods are looked up once, here.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    public void clear() {
        handlers.clear();
    }

    /**
     * Handlers run in registration order; Bukkit sorts them by EventPriority and skips cancelled
     * events for ignoreCancelled handlers, which this stub does not.
     */
    public <T extends Event> T callEvent(T event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
                    server.print("console: Could not pass " + event.getClass().getSimpleName() + " to "
                            + handler.listener().getClass().getSimpleName() + ": " + cause);
                    cause.printStackTrace();
                }
            }
        }
        return event;
    }

    private record Handler(Listener listener, Method method) {
    }
}
