// Stand-in for the Bukkit server API: an event handed to listeners. Cancelling is kept here for
// every event; the server honours it where an event can be cancelled.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
