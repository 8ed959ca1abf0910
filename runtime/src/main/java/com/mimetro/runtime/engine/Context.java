package com.mimetro.runtime.engine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Vše, co se při spuštění pravidla o konkrétní události ví.
 * <p>
 * Spouštěč do kontextu přidá proměnné, odpovědného hráče a případně
 * rušitelnou událost. Nastavovací metody vracejí kontext, takže je lze řetězit.
 */
public final class Context {

    private final Map<String, String> variables = new LinkedHashMap<>();

    /** Hráč, kterého se pravidlo týká, nebo {@code null}. */
    private Player player;

    /** Událost, kterou lze zrušit, nebo {@code null}. */
    private Cancellable cancellable;

    public Context set(String name, String value) {
        variables.put(name, value == null ? "" : value);
        return this;
    }

    public Context set(String name, int value) {
        return set(name, Integer.toString(value));
    }

    /** Nastaví hráče a z něj odvozené proměnné {@code player} a {@code world}. */
    public Context player(Player player) {
        this.player = player;
        if (player != null) {
            set("player", player.getName());
            set("world", player.getWorld().getName());
        }
        return this;
    }

    public Context cancellable(Cancellable cancellable) {
        this.cancellable = cancellable;
        return this;
    }


    public Map<String, String> variables() {
        return Collections.unmodifiableMap(variables);
    }

    /** Hráč, nebo {@code null}. */
    public Player player() {
        return player;
    }

    public Cancellable cancellable() {
        return cancellable;
    }
}
