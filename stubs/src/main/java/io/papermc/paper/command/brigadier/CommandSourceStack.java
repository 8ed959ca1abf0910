// Stand-in for the Paper API: where a command comes from.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

@FunctionalInterface
public interface CommandSourceStack {
    CommandSender getSender();
}
