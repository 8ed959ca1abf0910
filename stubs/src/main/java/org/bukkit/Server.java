// Stand-in for the Paper API: the server as a plug-in sees it.
package org.bukkit;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    World getWorld(String name);

    /** Sends the message to every player and the console; returns how many players got it. */
    int broadcast(Component message);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    CommandSender getConsoleSender();

    boolean isPrimaryThread();
}
