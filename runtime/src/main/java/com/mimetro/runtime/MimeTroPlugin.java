/*
 * Boots and owns the runtime. onEnable builds the catalogue, the spec loader and the rule engine,
 * logs catalogue entries that have no handler, loads all specs once, registers the event-trigger
 * listener and asks to be called when the server registers commands. Specs come from two places:
 * the bundled ones first, then the files in the specs folder. Every reload replaces the engine's
 * rules and restarts the repeating schedules. Command names come from the rules answering the
 * "command" trigger. They are registered only at the command lifecycle event and recorded, so
 * later reloads can tell which declared names still lack a registration.
 */
package com.mimetro.runtime;

import com.mimetro.runtime.engine.Actions;
import com.mimetro.runtime.engine.Conditions;
import com.mimetro.runtime.engine.Context;
import com.mimetro.runtime.engine.RuleEngine;
import com.mimetro.runtime.engine.Triggers;
import com.mimetro.runtime.spec.Catalogue;
import com.mimetro.runtime.spec.PluginSpec;
import com.mimetro.runtime.spec.RuleSpec;
import com.mimetro.runtime.spec.SpecLoader;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The interpreter. This class contains no knowledge of any particular rule: it
 * loads the bundled specs and the spec files in {@link #specsDirectory()} and
 * runs what they say.
 *
 * <p>Commands declared by specs are registered when the server registers
 * commands, so a {@code command} trigger added by a later
 * {@code /mimetro reload} is reported as pending until a restart.</p>
 */
public final class MimeTroPlugin extends JavaPlugin {
    private Catalogue catalogue;
    private SpecLoader loader;
    private RuleEngine engine;

    /**
     * Tasks started for schedule.repeat rules. They are kept so that each reload and onDisable can
     * cancel them before new ones start; otherwise timers would pile up across reloads.
     */
    private final List<BukkitTask> schedules = new ArrayList<>();

    /** Command names already registered with the server. */
    private final Set<String> registeredCommands = new LinkedHashSet<>();

    @Override
    public void onEnable() {
        this.catalogue = Catalogue.load();
        this.loader = new SpecLoader(catalogue);
        this.engine = new RuleEngine(this, new Conditions(), new Actions(this));

        // Only compares the catalogue ids with the handler tables, so it can run before any spec
        // is loaded.
        checkHandlers();

        // The lifecycle handler is registered only after this first load, so the engine already
        // holds the specs by the time registerCommands reads them.
        final Report report = reload();
        getLogger().info(report.summary());
        for (final String error : report.errors()) {
            getLogger().severe(error);
        }

        getServer().getPluginManager().registerEvents(new Triggers(engine), this);

        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
            event -> registerCommands(event.registrar()));
    }

    @Override
    public void onDisable() {
        cancelSchedules();
    }

    public Catalogue catalogue() {
        return catalogue;
    }

    public RuleEngine engine() {
        return engine;
    }

    /** Command names the loaded specs ask for. */
    public Set<String> declaredCommands() {
        final TreeSet<String> names = new TreeSet<>();
        for (final RuleSpec rule : engine.rulesFor("command")) {
            // Names are lower-cased into a TreeSet, so rules naming "Spawn" and "spawn" produce
            // one command and the set is sorted.
            names.add(rule.trigger().params().raw("name").toLowerCase());
        }
        return names;
    }

    /** Declared commands not yet registered, i.e. they need a restart. */
    public Set<String> pendingCommands() {
        final TreeSet<String> pending = new TreeSet<>(declaredCommands());
        // Example: declared {home, spawn} minus registered {spawn} leaves {home}. Names are never
        // removed from registeredCommands, so a command dropped from the specs does not show up
        // here.
        pending.removeAll(registeredCommands);
        return pending;
    }

    /** Reads every spec again, swaps the rules in and restarts the schedules. */
    public Report reload() {
        final List<String> errors = new ArrayList<>();
        final List<PluginSpec> specs = new ArrayList<>();

        // Bundled specs go first, so they stay ahead of folder specs in the engine and in list
        // output. Errors from both sources are collected rather than ending the load.
        specs.addAll(loader.loadBundled(errors::add));
        specs.addAll(loader.loadFromDirectory(specsDirectory(), errors::add));

        // Must come before schedule(), which reads the schedule.repeat rules from the engine.
        engine.load(specs);
        schedule();

        // The count is the engine's enabled-rule total, not the number of rules in the specs.
        return new Report(specs, engine.ruleCount(), List.copyOf(errors));
    }

    public Path specsDirectory() {
        return getDataFolder().toPath().resolve("specs");
    }

    /** Logs every catalogue entry this runtime has no handler for. */
    private void checkHandlers() {
        // Fresh instances are built only to read their id sets; the engine uses separate
        // instances.
        final Set<String> conditions = new Conditions().ids();
        final Set<String> actions = new Actions(this).ids();

        catalogue.conditionIds().stream()
            .filter(id -> !conditions.contains(id))
            .forEach(id -> getLogger().severe(
                "Condition \"" + id + "\" is in the catalogue, but this runtime has no handler for it."));
        catalogue.actionIds().stream()
            .filter(id -> !actions.contains(id))
            .forEach(id -> getLogger().severe(
                "Action \"" + id + "\" is in the catalogue, but this runtime has no handler for it."));
    }

    private void registerCommands(final Commands registrar) {
        registrar.register("mimetro",
            "Reloads and inspects MimeTro plugins",
            List.of(),
            new AdminCommand(this));

        // Each declared name gets its own SpecCommand, with a description and permission taken
        // from its rules.
        for (final String name : declaredCommands()) {
            registrar.register(name,
                descriptionOf(name),
                List.of(),
                new SpecCommand(engine, name, permissionOf(name)));
            // Recording the name here is what lets pendingCommands pick out names added by later
            // reloads.
            registeredCommands.add(name);
        }
    }

    /**
     * Scans the command rules in engine order. The first rule for this name with a non-blank
     * description wins; if none has one, a generic text is used.
     */
    private String descriptionOf(final String name) {
        for (final RuleSpec rule : engine.rulesFor("command")) {
            if (rule.trigger().params().raw("name").equalsIgnoreCase(name)) {
                final String description = rule.trigger().params().raw("description");
                if (!description.isBlank()) {
                    return description;
                }
            }
        }
        return "MimeTro command";
    }

    /** Null when no rule for this command sets a permission. */
    private String permissionOf(final String name) {
        // Same first-match scan as descriptionOf. The result, null included, is handed unchanged
        // to SpecCommand.permission().
        for (final RuleSpec rule : engine.rulesFor("command")) {
            if (rule.trigger().params().raw("name").equalsIgnoreCase(name)) {
                final String permission = rule.trigger().params().raw("permission");
                if (!permission.isBlank()) {
                    return permission;
                }
            }
        }
        return null;
    }

    private void schedule() {
        cancelSchedules();
        for (final RuleSpec rule : engine.rulesFor("schedule.repeat")) {
            // Converts seconds to ticks at 20 per second, with a floor of one second. Example:
            // seconds 5 gives a period of 100 ticks; 0 or a negative value gives 20. The first run
            // also waits one full period.
            final long period = Math.max(1L, rule.trigger().params().integer("seconds")) * 20L;
            // Each run gets a new empty Context, with no player or event attached.
            schedules.add(getServer().getScheduler().runTaskTimer(this,
                () -> engine.run(rule, new Context()), period, period));
        }
    }

    private void cancelSchedules() {
        schedules.forEach(BukkitTask::cancel);
        schedules.clear();
    }

    /**
     * count(1, "rule", "rules") gives "1 rule"; counts of 0 and 3 use the plural form.
     */
    static String count(final int n, final String one, final String many) {
        return n + " " + (n == 1 ? one : many);
    }

    /**
     * Example summary: "2 plugins, 5 active rules." With two errors it reads "2 plugins, 5 active
     * rules, 2 rejected."
     */
    public record Report(List<PluginSpec> specs, int rules, List<String> errors) {
        public String summary() {
            return count(specs.size(), "plugin", "plugins") + ", "
                + count(rules, "active rule", "active rules")
                + (errors.isEmpty() ? "." : ", " + errors.size() + " rejected.");
        }
    }
}
