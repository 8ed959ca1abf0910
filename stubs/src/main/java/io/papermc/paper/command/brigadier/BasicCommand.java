// Stand-in for the Paper API: a command run with its arguments split on spaces.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

public interface BasicCommand {
    void execute(CommandSourceStack source, String[] args);

    default Collection<String> suggest(final CommandSourceStack source, final String[] args) {
        return List.of();
    }

    /** The permission a sender needs to run the command, or null when anyone may. */
    default String permission() {
        return null;
    }
}
