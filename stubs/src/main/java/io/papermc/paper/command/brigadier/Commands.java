// Stand-in for the Paper API: the registrar handed to the commands lifecycle event.
package io.papermc.paper.command.brigadier;

import java.util.Collection;

@FunctionalInterface
public interface Commands {
    void register(String label, String description, Collection<String> aliases, BasicCommand command);
}
