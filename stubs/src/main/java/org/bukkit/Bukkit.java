// Stand-in for the Paper API: static access to the running stand-in server.
package org.bukkit;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    /**
     * Unlike Bukkit, which throws when a server is already set, this stub quietly replaces it.
     */
    public static void setServer(final Server running) {
        server = running;
    }

    public static World getWorld(final String name) {
        return server.getWorld(name);
    }

    public static int broadcast(final Component message) {
        return server.broadcast(message);
    }

    public static boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
}
