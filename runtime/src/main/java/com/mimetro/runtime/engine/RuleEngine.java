/*
 * Holds the loaded specs and an index of their enabled rules by trigger id, and runs rules against
 * a Context. A firing looks up the rules for its trigger and applies an optional filter. For each
 * rule it tests the conditions, cancels the event if the rule asks for that, and runs the actions
 * in order on the main thread. An action returning a positive delay ends the current pass and
 * schedules the rest to resume at the next index, so one rule can span several ticks while other
 * rules run. Failures are logged with the rule's name and stop only that rule.
 */
package com.mimetro.runtime.engine;

import com.mimetro.runtime.spec.ElementCall;
import com.mimetro.runtime.spec.PluginSpec;
import com.mimetro.runtime.spec.RuleSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Turns specs into behaviour. Knows nothing about any particular spec: the
 * rules live in the specs it is given.
 */
public final class RuleEngine {

    private final Plugin plugin;
    private final Conditions conditions;
    private final Actions actions;

    /** Enabled rules indexed by the trigger they answer, so a firing touches only its own. */
    private final Map<String, List<RuleSpec>> byTrigger = new LinkedHashMap<>();

    private final List<PluginSpec> specs = new ArrayList<>();

    public RuleEngine(final Plugin plugin, final Conditions conditions, final Actions actions) {
        this.plugin = plugin;
        this.conditions = conditions;
        this.actions = actions;
    }

    /** Swaps the whole rule set. Called at startup and on {@code /mimetro reload}. */
    public void load(final List<PluginSpec> loaded) {
        // Both collections are cleared before filling, so a reload keeps nothing from the previous
        // load. Disabled rules stay in specs but are left out of the index, so ruleCount and every
        // firing skip them.
        specs.clear();
        byTrigger.clear();
        for (final PluginSpec spec : loaded) {
            specs.add(spec);
            for (final RuleSpec rule : spec.rules()) {
                if (rule.enabled()) {
                    byTrigger.computeIfAbsent(rule.trigger().id(), id -> new ArrayList<>()).add(rule);
                }
            }
        }
    }

    public List<PluginSpec> specs() {
        return List.copyOf(specs);
    }

    public List<RuleSpec> rulesFor(final String triggerId) {
        // Returns the index's own list, or an empty immutable list for a trigger that no enabled
        // rule answers.
        return byTrigger.getOrDefault(triggerId, List.of());
    }

    public int ruleCount() {
        return byTrigger.values().stream().mapToInt(List::size).sum();
    }

    /** Runs every rule answering this trigger. */
    public void fire(final String triggerId, final Context ctx) {
        fire(triggerId, ctx, rule -> true);
    }

    /**
     * Runs only the rules the filter admits. The command trigger uses one to
     * pick out the rules that answer a given command name.
     */
    public void fire(final String triggerId, final Context ctx, final Predicate<RuleSpec> filter) {
        for (final RuleSpec rule : rulesFor(triggerId)) {
            if (filter.test(rule)) {
                run(rule, ctx);
            }
        }
    }

    /**
     * Evaluates one rule and, if its conditions pass, executes its actions.
     * Exceptions are logged here, so one failing rule does not stop the others.
     *
     * <p>The actions run on the main thread; when called from another thread
     * they are handed to the scheduler.</p>
     */
    public void run(final RuleSpec rule, final Context ctx) {
        final boolean passed;
        try {
            passed = matches(rule, ctx);
        } catch (final RuntimeException e) {
            report(rule, "condition", e);
            return;
        }
        if (!passed) {
            return;
        }

        // Cancelling happens before any action runs and before any hand-off to the scheduler, so
        // the event is marked while it is still being handled. When there is no cancellable event,
        // as on a scheduled run, the flag has no effect.
        if (rule.cancels() && ctx.cancellable() != null) {
            ctx.cancellable().setCancelled(true);
        }

        // Conditions have already been evaluated on the calling thread; only the actions move to
        // the main thread.
        if (Bukkit.isPrimaryThread()) {
            runFrom(rule, 0, ctx);
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> runFrom(rule, 0, ctx));
        }
    }

    private boolean matches(final RuleSpec rule, final Context ctx) {
        // With no conditions a rule always passes, whatever its match mode.
        if (rule.conditions().isEmpty()) {
            return true;
        }
        // Stops early: in all mode the first false returns false, and in any mode the first true
        // returns true. If the loop finishes, all mode has seen only trues and any mode only
        // falses. Example: any mode with results false, true returns true at the second condition.
        for (final ElementCall condition : rule.conditions()) {
            final boolean satisfied = conditions.test(condition, ctx);
            if (rule.matchAll() && !satisfied) {
                return false;
            }
            if (!rule.matchAll() && satisfied) {
                return true;
            }
        }
        return rule.matchAll();
    }

    private void runFrom(final RuleSpec rule, final int index, final Context ctx) {
        for (int i = index; i < rule.actions().size(); i++) {
            final ElementCall action = rule.actions().get(i);
            final long wait;
            try {
                wait = actions.run(action, ctx);
            } catch (final RuntimeException e) {
                report(rule, "action \"" + action.id() + "\"", e);
                return;
            }
            if (wait > 0) {
                final int next = i + 1;
                // Example: for actions [message, delay 2 s, message], the first two run now, then
                // a task 40 ticks later resumes at index 2 with the same Context.
                Bukkit.getScheduler().runTaskLater(plugin, () -> runFrom(rule, next, ctx), wait);
                return;
            }
        }
    }

    private void report(final RuleSpec rule, final String where, final RuntimeException e) {
        // Only the exception message is logged, not its stack trace.
        plugin.getLogger().log(Level.WARNING,
            "Rule \"" + rule.name() + "\" stopped at " + where + ": " + e.getMessage());
    }
}
