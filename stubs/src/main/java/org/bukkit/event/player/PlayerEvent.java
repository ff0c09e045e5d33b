// Stand-in for Paper's API (not the real server): base of player events.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected final Player player;

    protected PlayerEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
