// Stand-in for Paper's API (not the real server): a hanging entity is about to break.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class HangingBreakEvent extends Event implements Cancellable {
    public enum RemoveCause { ENTITY, EXPLOSION, OBSTRUCTION, PHYSICS, DEFAULT }

    private final Hanging hanging;
    private final RemoveCause cause;
    private boolean cancelled;

    public HangingBreakEvent(Hanging hanging, RemoveCause cause) {
        this.hanging = hanging;
        this.cause = cause;
    }

    public Hanging getEntity() { return hanging; }
    public RemoveCause getCause() { return cause; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
