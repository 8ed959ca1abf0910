/*
 * Maps each action id to a handler that reads its parameters from Params and acts on the server or
 * on the context's player. RuleEngine calls run once per action, in order. A handler that returns
 * a positive tick count makes the engine schedule the remaining actions that many ticks later,
 * which is how "delay" pauses a rule. Message texts are read through p.text with the context's
 * variables and then parsed with legacy ampersand codes, so "&aHello" comes out green. Unknown ids
 * throw IllegalStateException and bad values throw IllegalArgumentException; the engine logs
 * either one and stops that rule.
 */
package com.mimetro.runtime.engine;

import com.mimetro.runtime.spec.ElementCall;
import com.mimetro.runtime.spec.Params;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Handlers for the action vocabulary. Each action id appears here exactly once;
 * {@code MimeTroPlugin} logs every catalogue action that has no handler here.
 *
 * <p>A handler returns the <strong>delay in ticks</strong> before the next
 * action should run; everything returning 0 runs immediately and in order.</p>
 */
public final class Actions {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    /**
     * Insertion-ordered, so ids() lists actions in the order they are registered below.
     */
    private final Map<String, Handler> handlers = new LinkedHashMap<>();

    /**
     * The plugin is used only by "log", for its logger.
     */
    public Actions(final Plugin plugin) {
        handlers.put("player.send_message", (ctx, p) -> {
            ctx.player().sendMessage(text(p, "message", ctx));
            return 0;
        });
        handlers.put("player.send_actionbar", (ctx, p) -> {
            ctx.player().sendActionBar(text(p, "message", ctx));
            return 0;
        });
        handlers.put("player.send_title", (ctx, p) -> {
            // Fade-in, stay and fade-out are given in seconds and rounded to milliseconds, so 0.5
            // becomes 500 ms.
            ctx.player().showTitle(Title.title(
                text(p, "title", ctx),
                text(p, "subtitle", ctx),
                Title.Times.times(
                    seconds(p.number("fadeIn")),
                    seconds(p.number("stay")),
                    seconds(p.number("fadeOut")))));
            return 0;
        });
        handlers.put("player.play_sound", (ctx, p) -> {
            final Player player = ctx.player();
            // The sound id goes through key(), so case and a leading minecraft: prefix do not
            // matter. Volume and pitch are narrowed to float.
            player.playSound(player.getLocation(), key(p.raw("sound")),
                (float) p.number("volume"), (float) p.number("pitch"));
            return 0;
        });
        handlers.put("player.give_item", (ctx, p) -> {
            final Material material = Material.matchMaterial(p.raw("material"));
            // Materials that have no item form also fail here, so the rule stops rather than
            // silently giving nothing.
            if (material == null || !material.isItem()) {
                throw new IllegalArgumentException("Unknown item: " + p.raw("material"));
            }
            final Player player = ctx.player();
            final Map<Integer, ItemStack> leftover = player.getInventory()
                .addItem(new ItemStack(material, p.integer("amount")));
            // Whatever does not fit in the inventory is dropped at the player's feet.
            leftover.values().forEach(stack ->
                player.getWorld().dropItemNaturally(player.getLocation(), stack));
            return 0;
        });
        handlers.put("player.give_effect", (ctx, p) -> {
            // The effect id goes through key() first, so "minecraft:speed" and "SPEED" both look
            // up minecraft:speed.
            final PotionEffectType type = Registry.MOB_EFFECT.get(
                NamespacedKey.minecraft(key(p.raw("effect"))));
            if (type == null) {
                throw new IllegalArgumentException("Unknown effect: " + p.raw("effect"));
            }
            // Seconds become ticks, so 10 gives 200. The amplifier is passed as is, so 0 is the
            // lowest level.
            ctx.player().addPotionEffect(new PotionEffect(type,
                p.integer("seconds") * 20, p.integer("amplifier")));
            return 0;
        });
        handlers.put("player.heal", (ctx, p) -> {
            final Player player = ctx.player();
            final AttributeInstance max = player.getAttribute(Attribute.MAX_HEALTH);
            // Falls back to 20 health points when the player has no max-health attribute. Food
            // level and saturation are both set to 20.
            player.setHealth(max == null ? 20.0 : max.getValue());
            player.setFoodLevel(20);
            player.setSaturation(20f);
            return 0;
        });
        handlers.put("player.teleport", (ctx, p) -> {
            final Player player = ctx.player();
            final String name = p.text("world", ctx.variables());
            // A blank world name means the player's current world. A name that matches no loaded
            // world gives null and stops the rule.
            final World world = name.isBlank() ? player.getWorld() : Bukkit.getWorld(name);
            if (world == null) {
                throw new IllegalArgumentException("Unknown world: " + name);
            }
            // Only the position is taken from the parameters; the new Location's yaw and pitch are
            // 0.
            player.teleport(new Location(world, p.number("x"), p.number("y"), p.number("z")));
            return 0;
        });
        handlers.put("player.kick", (ctx, p) -> {
            ctx.player().kick(text(p, "reason", ctx));
            return 0;
        });

        handlers.put("broadcast", (ctx, p) -> {
            Bukkit.broadcast(text(p, "message", ctx));
            return 0;
        });
        handlers.put("server.run_command", (ctx, p) -> {
            // Runs as the console, so the triggering player's permissions play no part.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), p.text("command", ctx.variables()));
            return 0;
        });

        // Cancelling is done by RuleEngine through RuleSpec.cancels() before any
        // action runs, so this handler only needs to exist.
        handlers.put("cancel_event", (ctx, p) -> 0L);

        handlers.put("log", (ctx, p) -> {
            final String message = p.text("message", ctx.variables());
            // Only the exact raw value "warn" logs a warning. Anything else, including "WARN",
            // logs at info.
            if ("warn".equals(p.raw("level"))) {
                plugin.getLogger().warning(message);
            } else {
                plugin.getLogger().info(message);
            }
            return 0;
        });
        // Converts seconds to ticks and never returns less than 1, so the engine always treats it
        // as a pause. Example: 0.5 s gives 10 ticks, and 0.01 s gives 1.
        handlers.put("delay", (ctx, p) -> Math.max(1, Math.round(p.number("seconds") * 20)));
    }

    public Set<String> ids() {
        return handlers.keySet();
    }

    /** @return the delay in ticks before the next action; 0 to continue now */
    public long run(final ElementCall call, final Context ctx) {
        final Handler handler = handlers.get(call.id());
        if (handler == null) {
            throw new IllegalStateException("No handler for action: " + call.id());
        }
        // Exceptions from the handler are not caught here; they reach RuleEngine, which logs them.
        return handler.run(ctx, call.params());
    }

    private static Component text(final Params p, final String name,
            final Context ctx) {
        return LEGACY.deserialize(p.text(name, ctx.variables()));
    }

    private static Duration seconds(final double value) {
        return Duration.ofMillis(Math.round(value * 1000));
    }

    /** {@code minecraft:block.note_block.pling} becomes {@code block.note_block.pling}. */
    private static String key(final String id) {
        final String lower = id.toLowerCase(Locale.ROOT);
        // Example: "Minecraft:Block.Note_Block.Pling" is lower-cased, then loses its prefix.
        return lower.startsWith("minecraft:") ? lower.substring("minecraft:".length()) : lower;
    }

    @FunctionalInterface
    public interface Handler {
        long run(Context ctx, Params p);
    }
}
