/*
 * Turns seven server events into rule-engine firings: each handler builds a new Context with the
 * player, the player and world variables derived from it, and any event-specific values, then
 * calls fire on the engine with a fixed trigger key. The chat, block-break and block-place
 * handlers also attach the event as cancellable so rules can cancel it, and they skip events that
 * are already cancelled. EVENT_TRIGGERS publishes the keys this listener sends, and the engine is
 * its only state.
 */
package com.mimetro.runtime.engine;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Set;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Posluchač událostí serveru.
 * <p>
 * Každou událost předá jako spouštěč {@link RuleEngine} spolu s kontextem;
 * sám žádnou logiku pravidel nemá. Rušitelné události (chat, bloky) se
 * předávají jen tehdy, když ještě nejsou zrušené.
 */
public final class Triggers implements Listener {

    /** Převádí zprávu chatu na prostý text. */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    /**
     * Trigger keys passed to fire; each one also appears in EVENT_TRIGGERS, so adding a handler
     * means adding its key there too.
     */
    private static final String JOIN = "player.join";
    private static final String QUIT = "player.quit";
    private static final String CHAT = "player.chat";
    private static final String DEATH = "player.death";
    private static final String RESPAWN = "player.respawn";
    private static final String BREAK = "block.break";
    private static final String PLACE = "block.place";

    /** Spouštěče, které tento posluchač obsluhuje. */
    public static final Set<String> EVENT_TRIGGERS = Set.of(
            JOIN, QUIT, CHAT, DEATH, RESPAWN, BREAK, PLACE);

    private final RuleEngine engine;

    public Triggers(RuleEngine engine) {
        this.engine = engine;
    }


    @EventHandler(priority = EventPriority.NORMAL)
    public void onJoin(PlayerJoinEvent event) {
        engine.fire(JOIN, new Context().player(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onQuit(PlayerQuitEvent event) {
        engine.fire(QUIT, new Context().player(event.getPlayer()));
    }

    /**
     * With ignoreCancelled, Bukkit skips this handler once an earlier listener has cancelled the
     * chat, so rules never see messages that are already blocked.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // Serializing to plain text drops colours and formatting, so rules compare only the
        // visible characters.
        engine.fire(CHAT, new Context()
                .player(event.getPlayer())
                .set("message", PLAIN.serialize(event.message()))
                .cancellable(event));
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onDeath(PlayerDeathEvent event) {
        // getKiller returns null when no player caused the death, for example a fall or a mob.
        Player killer = event.getEntity().getKiller();
        engine.fire(DEATH, new Context()
                .player(event.getEntity())
                // Bez vraha zůstane proměnná prázdná.
                .set("killer", killer == null ? "" : killer.getName()));
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onRespawn(PlayerRespawnEvent event) {
        // Setting world after player() overwrites the value taken from the player's current world,
        // so a player who died in one world and respawns in another gets the respawn world's name.
        engine.fire(RESPAWN, new Context().player(event.getPlayer())
                .set("world", event.getRespawnLocation().getWorld().getName()));
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        engine.fire(BREAK, block(event.getPlayer(), event.getBlock())
                .cancellable(event));
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        engine.fire(PLACE, block(event.getPlayer(), event.getBlockPlaced())
                .cancellable(event));
    }

    /**
     * Coordinates pass through set(int), so a block at x = -12 is stored as the string "-12";
     * block holds the material's enum constant name.
     */
    private static Context block(Player player, Block block) {
        return new Context().player(player)
                .set("block", block.getType().name())
                .set("x", block.getX())
                .set("y", block.getY())
                .set("z", block.getZ());
    }
}
