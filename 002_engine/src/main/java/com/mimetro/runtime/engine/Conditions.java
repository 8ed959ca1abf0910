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
 * Toutes les conditions, réunies dans un seul registre. Chacune reçoit le
 * contexte – un joueur, des variables – et ses paramètres, et renvoie vrai ou faux.
 *
 * Une condition ne modifie rien. Elle ne fait que regarder.
 */
public final class Conditions {

    @FunctionalInterface
    public interface Handler {
        boolean test(Context ctx, Params p);
    }

    /**
     * Registration order is kept, so ids() lists conditions in the order they are put here.
     */
    private final Map<String, Handler> handlers = new LinkedHashMap<>();

    public Conditions() {
        // ----------------------------------------------------- player.* ---
        handlers.put("player.has_permission",
                (ctx, p) -> ctx.player().hasPermission(p.text("permission", ctx.variables())));

        handlers.put("player.is_op",
                (ctx, p) -> ctx.player().isOp());

        handlers.put("player.first_time",
                (ctx, p) -> !ctx.player().hasPlayedBefore());

        handlers.put("player.in_world",
                (ctx, p) -> ctx.player().getWorld().getName()
                        .equalsIgnoreCase(p.text("world", ctx.variables())));

        handlers.put("player.health_below",
                (ctx, p) -> ctx.player().getHealth() < p.number("value"));

        handlers.put("player.position", (ctx, p) -> {
            Location loc = ctx.player().getLocation();
            double value = switch (p.raw("axis")) {
                case "x" -> loc.getX();
                case "y" -> loc.getY();
                case "z" -> loc.getZ();
                // A bad axis is only caught here, when the condition is evaluated.
                default -> throw new IllegalArgumentException("Coordonnée inconnue : " + p.raw("axis"));
            };
            return compare(value, p.raw("operator"), p.number("value"));
        });

        handlers.put("player.holding", (ctx, p) -> {
            Material wanted = Material.matchMaterial(p.raw("material"));
            // An unknown name yields null. Materials that cannot be held are rejected too, while
            // air stays allowed so an empty main hand can be tested.
            if (wanted == null || !(wanted.isItem() || wanted.isAir())) {
                throw new IllegalArgumentException("Objet inconnu : " + p.raw("material"));
            }
            return ctx.player().getInventory().getItemInMainHand().getType() == wanted;
        });

        // ------------------------------------------------------- text.* ---
        handlers.put("text.contains", (ctx, p) -> {
            String haystack = p.text("text", ctx.variables());
            String needle = p.text("search", ctx.variables());
            return p.bool("ignoreCase")
                    ? haystack.toLowerCase().contains(needle.toLowerCase())
                    : haystack.contains(needle);
        });

        handlers.put("text.equals", (ctx, p) -> {
            String a = p.text("text", ctx.variables());
            String b = p.text("value", ctx.variables());
            return p.bool("ignoreCase") ? a.equalsIgnoreCase(b) : a.equals(b);
        });

        // ----------------------------------------------------- number.* ---
        handlers.put("number.compare", (ctx, p) -> {
            double a = number(p.text("left", ctx.variables()));
            double b = number(p.text("right", ctx.variables()));
            return compare(a, p.raw("operator"), b);
        });

        handlers.put("chance",
                (ctx, p) -> ThreadLocalRandom.current().nextDouble(100.0) < p.number("percent"));
    }

    public Set<String> ids() {
        return handlers.keySet();
    }

    /** Évalue un appel, en inversant le résultat si l'appel est nié. */
    public boolean test(ElementCall call, Context ctx) {
        Handler handler = handlers.get(call.id());
        // An id with no handler fails loudly and never counts as false.
        if (handler == null) {
            throw new IllegalStateException("Condition sans gestionnaire : " + call.id());
        }
        // Comparing with the negated flag works as an exclusive or: a negated call flips the
        // result, so a true handler gives false and a false one gives true.
        return handler.test(ctx, call.params()) != call.negated();
    }

    // ---------------------------------------------------------------- aides
    private static boolean compare(double a, String op, double b) {
        return switch (op) {
            case "==" -> a == b;
            case "!=" -> a != b;
            case "<" -> a < b;
            case "<=" -> a <= b;
            case ">" -> a > b;
            case ">=" -> a >= b;
            default -> throw new IllegalArgumentException("Comparaison inconnue : " + op);
        };
    }

    private static double number(String raw) {
        try {
            // Trimming lets padded variable text still parse. The failure is rethrown with the
            // original cause kept.
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("« " + raw + " » n'est pas un nombre.", e);
        }
    }
}
