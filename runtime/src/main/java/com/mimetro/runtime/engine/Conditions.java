/*
 * Maps each condition id to a boolean test over the context's player, its variables, or
 * randomness. RuleEngine calls test once per condition and combines the results. The handler's
 * answer is flipped when the call is negated. Parameter problems throw IllegalArgumentException,
 * which the engine logs as a failed condition, stopping that rule: an unknown axis, operator or
 * material, or text that is not a number.
 */
package com.mimetro.runtime.engine;

import com.mimetro.runtime.spec.ElementCall;
import com.mimetro.runtime.spec.Params;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Handlers for the condition vocabulary. Every condition id appears here
 * exactly once; {@code MimeTroPlugin} logs every catalogue condition that has
 * no handler here at enable time.
 */
public final class Conditions {

    private final Map<String, Handler> handlers = new LinkedHashMap<>();

    public Conditions() {
        handlers.put("player.has_permission", (ctx, p) ->
            ctx.player().hasPermission(p.text("permission", ctx.variables())));
        handlers.put("player.is_op", (ctx, p) -> ctx.player().isOp());
        handlers.put("player.first_time", (ctx, p) -> !ctx.player().hasPlayedBefore());
        handlers.put("player.in_world", (ctx, p) ->
            ctx.player().getWorld().getName().equalsIgnoreCase(p.text("world", ctx.variables())));
        handlers.put("player.health_below", (ctx, p) -> ctx.player().getHealth() < p.number("value"));
        handlers.put("player.position", (ctx, p) -> {
            final Location l = ctx.player().getLocation();
            // The axis is matched exactly, so only lower-case "x", "y" or "z" is accepted.
            final double coordinate = switch (p.raw("axis")) {
                case "x" -> l.getX();
                case "y" -> l.getY();
                case "z" -> l.getZ();
                default -> throw new IllegalArgumentException("Unknown coordinate: " + p.raw("axis"));
            };
            return compare(coordinate, p.raw("operator"), p.number("value"));
        });
        handlers.put("player.holding", (ctx, p) -> {
            final Material expected = Material.matchMaterial(p.raw("material"));
            // Air is accepted so that a rule can test for an empty main hand.
            if (expected == null || !(expected.isItem() || expected.isAir())) {
                throw new IllegalArgumentException("Unknown item: " + p.raw("material"));
            }
            return ctx.player().getInventory().getItemInMainHand().getType() == expected;
        });

        handlers.put("text.contains", (ctx, p) -> {
            final String text = p.text("text", ctx.variables());
            final String search = p.text("search", ctx.variables());
            // With ignoreCase set, both sides are lower-cased before searching.
            return p.bool("ignoreCase")
                ? text.toLowerCase().contains(search.toLowerCase())
                : text.contains(search);
        });
        handlers.put("text.equals", (ctx, p) -> {
            final String text = p.text("text", ctx.variables());
            final String value = p.text("value", ctx.variables());
            return p.bool("ignoreCase") ? text.equalsIgnoreCase(value) : text.equals(value);
        });

        handlers.put("number.compare", (ctx, p) -> {
            // Both sides are read as text, so either may come from variables. Each is trimmed and
            // parsed, so " 7 " becomes 7.0.
            final double left = number(p.text("left", ctx.variables()));
            final double right = number(p.text("right", ctx.variables()));
            return compare(left, p.raw("operator"), right);
        });

        // nextDouble(100) lies in [0, 100). So percent 25 passes about one call in four, 0 never
        // passes and 100 always does.
        handlers.put("chance", (ctx, p) ->
            ThreadLocalRandom.current().nextDouble(100) < p.number("percent"));
    }

    public Set<String> ids() {
        return handlers.keySet();
    }

    /** @return the condition's own verdict, including its {@link ElementCall#negated} */
    public boolean test(final ElementCall call, final Context ctx) {
        final Handler handler = handlers.get(call.id());
        if (handler == null) {
            throw new IllegalStateException("No handler for condition: " + call.id());
        }
        // != works as exclusive or. Example: a true verdict on a negated call gives false, and a
        // false verdict gives true.
        return handler.test(ctx, call.params()) != call.negated();
    }

    private static boolean compare(final double left, final String operator, final double right) {
        return switch (operator) {
            case "<" -> left < right;
            case "<=" -> left <= right;
            case ">" -> left > right;
            case ">=" -> left >= right;
            // Exact double comparison with no tolerance.
            case "==" -> left == right;
            case "!=" -> left != right;
            default -> throw new IllegalArgumentException("Unknown comparison: " + operator);
        };
    }

    private static double number(final String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("\"" + text + "\" is not a number.", e);
        }
    }

    @FunctionalInterface
    public interface Handler {
        boolean test(Context ctx, Params params);
    }
}
