// Stand-in for Paper's API (not the real server): a player sends a chat message.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private final String message;
    private boolean cancelled;

    public AsyncPlayerChatEvent(boolean async, Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() { return message; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
