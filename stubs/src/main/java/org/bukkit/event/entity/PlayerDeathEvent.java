// Stand-in for the Paper API: a player has died; their killer, if any, is on the player.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {
    private final Player player;

    public PlayerDeathEvent(final Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }
}
