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
    private final List<Listener> listeners = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    public void clear() {
        listeners.clear();
    }

    public <T extends Event> T callEvent(T event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException exception) {
                        Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
                        server.print("console: Could not pass " + event.getClass().getSimpleName() + " to "
                                + listener.getClass().getSimpleName() + ": " + cause);
                        cause.printStackTrace();
                    }
                }
            }
        }
        return event;
    }
}
