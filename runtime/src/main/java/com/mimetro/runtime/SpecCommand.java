/*
 * Runs one spec-declared command. A player's invocation becomes a Context carrying the player and
 * the arguments joined by spaces. The engine then fires only the "command" rules whose name
 * matches this command, ignoring case. Any other sender gets an explanation and nothing fires.
 */
package com.mimetro.runtime;

import com.mimetro.runtime.engine.Context;
import com.mimetro.runtime.engine.RuleEngine;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/**
 * A command declared by a spec through a {@code command} trigger.
 *
 * <p>Running it fires the {@code command} rules whose trigger names this
 * command and nothing else.</p>
 */
public final class SpecCommand implements BasicCommand {

    private final RuleEngine engine;
    private final String name;
    private final String permission;

    public SpecCommand(final RuleEngine engine, final String name, final String permission) {
        this.engine = engine;
        this.name = name;
        this.permission = permission;
    }

    @Override
    public void execute(final CommandSourceStack source, final String[] args) {
        // Console and command-block senders stop here, because the conditions and actions read
        // ctx.player().
        if (!(source.getSender() instanceof Player player)) {
            source.getSender().sendMessage(Component.text(
                "/" + name + " comes from a MimeTro plugin and only works for a player. "
                    + "Join the server in Minecraft and type /" + name + " in the chat.",
                NamedTextColor.RED));
            return;
        }

        // Example: "/home set base" stores "set base" under args. With no arguments it stores the
        // empty string.
        final Context context = new Context()
            .player(player)
            .set("args", String.join(" ", args));

        // Only the rules whose trigger names this command may fire.
        engine.fire("command", context,
            rule -> rule.trigger().params().raw("name").equalsIgnoreCase(name));
    }

    @Override
    public String permission() {
        // Null when the spec sets no permission.
        return permission;
    }
}
