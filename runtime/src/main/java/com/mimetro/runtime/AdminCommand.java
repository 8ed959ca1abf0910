/*
 * Handles the /mimetro admin command. The first argument, lower-cased, picks a subcommand;
 * anything else, including no argument, prints the two usage lines. reload delegates to the
 * plugin's reload and prints its summary, each error it collected, and the command names the specs
 * now declare that the server has not registered. list reads the specs the engine currently holds
 * and prints each one with its rule count and source. The permission from permission() covers the
 * whole command, not single subcommands.
 */
package com.mimetro.runtime;

import com.mimetro.runtime.spec.PluginSpec;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

/**
 * {@code /mimetro}, the admin command.
 *
 * <p>{@code reload} re-reads the spec files without a restart; the engine swaps
 * its rules in place, but a command declared by a spec that was not there when
 * the commands were registered only exists after a restart. {@code list} shows
 * which specs are loaded.</p>
 */
public final class AdminCommand implements BasicCommand {
    private final MimeTroPlugin plugin;

    public AdminCommand(MimeTroPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(final CommandSourceStack source, final String[] args) {
        final CommandSender sender = source.getSender();
        // Words the switch does not know, such as "help", fall to the default branch. Matching
        // ignores case, so "RELOAD" also reloads.
        switch (args.length == 0 ? "help" : args[0].toLowerCase()) {
            case "reload" -> reload(sender);
            case "list" -> list(sender);
            default -> {
                sender.sendMessage(Component.text("/mimetro reload", NamedTextColor.GOLD)
                .append(Component.text(": re-reads the plugin specs on this server", NamedTextColor.GRAY)));
                sender.sendMessage(Component.text("/mimetro list", NamedTextColor.GOLD)
                .append(Component.text(": shows what is loaded", NamedTextColor.GRAY)));
            }
        }
    }

    @Override
    public String permission() {
        return "mimetro.admin";
    }

    @Override
    public Collection<String> suggest(final CommandSourceStack source, final String[] args) {
        // The same fixed pair is offered whatever has been typed, including for arguments after
        // the first.
        return List.of("reload", "list");
    }

    /**
     * Sends the summary first, then each error in red, then any pending command names. The errors
     * come back in the report rather than being thrown, so a reload with bad spec files still
     * completes.
     */
    private void reload(final CommandSender sender) {
        final MimeTroPlugin.Report report = plugin.reload();
        sender.sendMessage(Component.text(report.summary(), NamedTextColor.GREEN));
        for (final String error : report.errors()) {
            sender.sendMessage(Component.text(error, NamedTextColor.RED));
        }
        // Commands that were not registered at startup need a restart.
        final Set<String> pending = plugin.pendingCommands();
        // pending is a sorted set, so the names come out in alphabetical order. An empty set
        // prints nothing, and one name gets the singular wording.
        if (pending.size() == 1) {
            sender.sendMessage(Component.text(
                "New command: /" + pending.iterator().next()
                + ". It will only exist after the next server restart.",
                NamedTextColor.YELLOW));
        } else if (!pending.isEmpty()) {
            sender.sendMessage(Component.text(
                "New commands: /" + String.join(", /", pending)
                + ". They will only exist after the next server restart.",
                NamedTextColor.YELLOW));
        }
    }

    /**
     * The list comes from the engine, so it reflects the last successful load. Rule counts use
     * spec.rules(), so disabled rules are counted here even though the engine does not run them.
     */
    private void list(final CommandSender sender) {
        final List<PluginSpec> specs = plugin.engine().specs();
        if (specs.isEmpty()) {
            sender.sendMessage(Component.text(
                "No plugins loaded. Put a .json spec in " + plugin.specsDirectory() + ".",
                NamedTextColor.GRAY));
            return;
        }
        for (final PluginSpec spec : specs) {
            sender.sendMessage(Component.text(spec.name(), NamedTextColor.GOLD)
                .append(Component.text(" (" + MimeTroPlugin.count(spec.rules().size(), "rule", "rules")
                    + ", from " + spec.source() + ")", NamedTextColor.GRAY)));
        }
    }
}
