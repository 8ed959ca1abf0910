// Stand-in for the Paper API: a plug-in's main class, set up by the server before onEnable.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final LifecycleEventManager<Plugin> lifecycle = new LifecycleEventManager<>();
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;

    /** Called by the server once, right after it creates the plug-in. */
    public final void init(final Server running, final String pluginName, final File folder, final Logger log) {
        this.server = running;
        this.name = pluginName;
        this.dataFolder = folder;
        this.logger = log;
    }

    public void onEnable() {}

    public void onDisable() {}

    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycle;
    }
}
