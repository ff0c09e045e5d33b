// Stand-in for Paper's API (not the real server): a player leaves.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) { super(player); }
}
