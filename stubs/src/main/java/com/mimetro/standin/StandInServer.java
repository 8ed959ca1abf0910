/*
 * Stand-in for the Paper server, which cannot be had here: it loads plug-ins through their
 * plugin.yml, fires the events, commands and ticks that its console lines describe, and prints on
 * one line each thing that a player or the console is sent. Time passes only by those lines: each
 * line is handled within one tick, and "tick n" lets n ticks pass.
 */
package com.mimetro.standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final Path folder;
    private final Consumer<String> out;
    private final Thread primaryThread = Thread.currentThread();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, BasicCommand> commands = new HashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<String> seen = new HashSet<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(final String permission) {
            return true;
        }

        @Override
        public void sendMessage(final Component message) {
            out.accept("[console] message: " + LEGACY.serialize(message));
        }
    };

    /** Runs in {@code folder}, printing each output line to {@code out}. */
    public StandInServer(final Path folder, final Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        for (final String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new World(name, out));
        }
        Bukkit.setServer(this);
    }

    /** Loads every plugins/*.jar, each in a class loader of its own. */
    public void loadPluginJars() throws IOException {
        final Path dir = folder.resolve("plugins");
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.list(dir)) {
            for (final Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                load(new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader()));
            }
        }
    }

    /** Creates the plug-in that the loader's plugin.yml names by its "name" and "main". */
    public void load(final ClassLoader loader) throws IOException {
        final Map<String, String> yml = new HashMap<>();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("no plugin.yml");
            }
            // Only flat "key: value" lines are read, unlike a YAML parser: indented keys land in
            // the same map and quotes around a value are kept.
            for (final String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                final int colon = line.indexOf(':');
                if (colon > 0) {
                    yml.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
        final String name = yml.get("name");
        try {
            final JavaPlugin plugin = loader.loadClass(yml.get("main")).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
            plugin.init(this, name, new File(folder.toFile(), "plugins/" + name), logger(name));
            plugins.add(plugin);
        } catch (final ReflectiveOperationException e) {
            throw new IOException("cannot create " + yml.get("main"), e);
        }
    }

    private Logger logger(final String name) {
        final Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                // The message is printed raw, so {0}-style parameters are not filled in as a
                // logging formatter would fill them.
                out.accept("[" + name + "] " + record.getLevel() + ": " + record.getMessage()
                    + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return logger;
    }

    /** Enables the loaded plug-ins, then has them register their commands. */
    public void start() {
        plugins.forEach(JavaPlugin::onEnable);
        // Description and aliases are dropped, unlike Paper, so only the main label can be run and
        // an alias counts as an unknown command.
        final Commands registrar = (label, description, aliases, command) ->
            commands.put(label.toLowerCase(), command);
        plugins.forEach(p -> p.getLifecycleManager().fire(LifecycleEvents.COMMANDS, () -> registrar));
    }

    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
    }

    /** Handles one console line; see the README for the lines it takes. */
    public void handle(final String line) throws InterruptedException {
        final String[] w = line.trim().split(" +");
        final String rest = w.length > 2 ? line.trim().split(" +", 3)[2] : "";
        int ticks = 1;
        switch (w[0]) {
            case "join" -> {
                final Player player = new Player(w[1], !seen.add(w[1]), spawn(), out);
                online.put(w[1], player);
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                pluginManager.callEvent(new PlayerQuitEvent(player(w[1])));
                online.remove(w[1]);
            }
            case "chat" -> {
                final AsyncChatEvent event = new AsyncChatEvent(player(w[1]), Component.text(rest));
                // The server thread blocks until the chat listeners finish, unlike Paper, where
                // chat runs beside the server thread; this keeps the line within its one tick.
                final Thread async = new Thread(() -> pluginManager.callEvent(event), "Async Chat Thread");
                async.start();
                async.join();
                if (!event.isCancelled()) {
                    broadcast(Component.text("<" + w[1] + "> " + rest));
                }
            }
            case "death" -> {
                final Player player = player(w[1]);
                player.setKiller(w.length > 2 ? player(w[2]) : null);
                pluginManager.callEvent(new PlayerDeathEvent(player));
            }
            case "respawn" -> {
                final Location spawn = spawn();
                pluginManager.callEvent(new PlayerRespawnEvent(player(w[1]), spawn));
                // The player always goes to world 0 64 0, unlike Paper, where a listener can
                // change the respawn location through the event.
                player(w[1]).teleport(spawn);
            }
            case "break", "place" -> {
                final Player player = player(w[1]);
                final Material material = material(w[2]);
                final Block block = new Block(material, Integer.parseInt(w[3]), Integer.parseInt(w[4]),
                    Integer.parseInt(w[5]));
                final Event event = w[0].equals("break")
                    ? new BlockBreakEvent(block, player) : new BlockPlaceEvent(block, player);
                pluginManager.callEvent(event);
                // No block changes and nothing drops; only the outcome line is printed.
                out.accept("[" + player.getWorld().getName() + "] " + w[0]
                    + (event.isCancelled() ? " cancelled: " : ": ") + w[1] + " " + material
                    + " at " + w[3] + " " + w[4] + " " + w[5]);
            }
            case "cmd" -> dispatchCommand(sender(w[1]), rest);
            case "tab" -> {
                final String[] words = rest.split(" +");
                final BasicCommand command = command(sender(w[1]), words[0]);
                if (command != null) {
                    out.accept("[" + w[1] + "] tab: " + String.join(", ",
                        command.suggest(() -> sender(w[1]), Arrays.copyOfRange(words, 1, words.length))));
                }
            }
            case "set" -> set(player(w[1]), w);
            case "tick" -> ticks = w.length > 1 ? Integer.parseInt(w[1]) : 1;
            default -> throw new IllegalArgumentException("Unknown console line: " + line);
        }
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    private void set(final Player player, final String[] w) {
        switch (w[2]) {
            case "op" -> player.setOp(Boolean.parseBoolean(w[3]));
            case "permission" -> player.grant(w[3]);
            case "health" -> player.setHealth(Double.parseDouble(w[3]));
            case "hand" -> player.getInventory().setItemInMainHand(new ItemStack(material(w[3]), 1));
            case "at" -> player.teleport(new Location(getWorld(w[3]), Double.parseDouble(w[4]),
                Double.parseDouble(w[5]), Double.parseDouble(w[6])));
            default -> throw new IllegalArgumentException("Unknown setting: " + w[2]);
        }
    }

    private Location spawn() {
        // A fixed point is used rather than the world's own spawn location.
        return new Location(worlds.get("world"), 0, 64, 0);
    }

    private static Material material(final String name) {
        final Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material: " + name);
        }
        return material;
    }

    private Player player(final String name) {
        final Player player = online.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online.");
        }
        return player;
    }

    private CommandSender sender(final String name) {
        return name.equals("console") ? console : player(name);
    }

    /** The command, or null after telling the sender that it is unknown or not theirs to use. */
    private BasicCommand command(final CommandSender sender, final String label) {
        final BasicCommand command = commands.get(label.toLowerCase());
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: /" + label));
        } else if (command.permission() != null && !sender.hasPermission(command.permission())) {
            sender.sendMessage(Component.text("You do not have permission to use /" + label + "."));
            return null;
        }
        return command;
    }

    @Override
    public boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        final String[] words = commandLine.trim().split(" +");
        final BasicCommand command = command(sender, words[0].startsWith("/") ? words[0].substring(1) : words[0]);
        if (command == null) {
            return false;
        }
        command.execute(() -> sender, Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public World getWorld(final String name) {
        return worlds.get(name);
    }

    @Override
    public int broadcast(final Component message) {
        online.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }
}
