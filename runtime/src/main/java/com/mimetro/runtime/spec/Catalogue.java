/*
 * Reads a JSON resource bundled on the classpath and turns its triggers, conditions and actions
 * arrays into three maps of ElementSpec keyed by element id. It then answers lookups by id against
 * those maps. load is the only way to build an instance: it parses the root object and passes each
 * array to index, which builds one ElementSpec per entry through read and readParam. After
 * construction nothing changes, so one instance can be handed to every SpecLoader.
 */
package com.mimetro.runtime.spec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The grammar: every trigger, condition, and action a plugin may declare.
 * Loaded from catalogue-1.json in the jar.
 */
public final class Catalogue {

    private static final String RESOURCE = "/catalogue-1.json";

    /**
     * SpecLoader rejects any spec whose own specVersion differs from this number.
     */
    private final int specVersion;
    private final Map<String, ElementSpec> triggers;
    private final Map<String, ElementSpec> conditions;
    private final Map<String, ElementSpec> actions;

    private Catalogue(int specVersion,
                      Map<String, ElementSpec> triggers,
                      Map<String, ElementSpec> conditions,
                      Map<String, ElementSpec> actions) {
        this.specVersion = specVersion;
        this.triggers = triggers;
        this.conditions = conditions;
        this.actions = actions;
    }

    /** Loads the bundled catalogue. Throws if the jar is missing it or it cannot be read. */
    public static Catalogue load() {
        // getResourceAsStream returns null, rather than throwing, when the resource is absent,
        // which is why null is checked before parsing.
        try (InputStream in = Catalogue.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Catalogue missing from the jar: " + RESOURCE);
            }
            // Only IOException is wrapped below, so malformed JSON or an absent key such as
            // "triggers" surfaces as an unchecked exception from Gson or a NullPointerException.
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            return new Catalogue(
                    root.get("specVersion").getAsInt(),
                    index(root.getAsJsonArray("triggers")),
                    index(root.getAsJsonArray("conditions")),
                    index(root.getAsJsonArray("actions")));
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable catalogue: " + RESOURCE, e);
        }
    }

    public int specVersion() {
        return specVersion;
    }

    /**
     * Returns null for an id not in the catalogue, and SpecLoader reports that as an unknown type.
     */
    public ElementSpec trigger(String id) {
        return triggers.get(id);
    }

    public ElementSpec condition(String id) {
        return conditions.get(id);
    }

    public ElementSpec action(String id) {
        return actions.get(id);
    }

    /**
     * The key sets come from maps built by Map.copyOf, so callers cannot add or remove ids through
     * them.
     */
    public Set<String> triggerIds() {
        return triggers.keySet();
    }

    public Set<String> conditionIds() {
        return conditions.keySet();
    }

    public Set<String> actionIds() {
        return actions.keySet();
    }

    // ---------------------------------------------------------------- loading

    private static Map<String, ElementSpec> index(JsonArray entries) {
        // Entries are collected in order, so a later entry with an id already seen replaces the
        // earlier one. Map.copyOf then makes the result immutable, but its iteration order is
        // unspecified.
        LinkedHashMap<String, ElementSpec> indexed = new LinkedHashMap<>();
        for (JsonElement entry : entries) {
            ElementSpec spec = read(entry.getAsJsonObject());
            indexed.put(spec.id(), spec);
        }
        return Map.copyOf(indexed);
    }

    /**
     * The params, context and requires arrays are optional and default to empty lists. From each
     * context entry only its "name" string is kept, which is what SpecLoader matches "player"
     * against. For example, {"id":"x"} gives label "x", cancellable false and three empty lists.
     */
    private static ElementSpec read(JsonObject raw) {
        List<ParamSpec> params = new ArrayList<>();
        if (raw.has("params")) {
            for (JsonElement p : raw.getAsJsonArray("params")) {
                params.add(readParam(p.getAsJsonObject()));
            }
        }
        List<String> context = new ArrayList<>();
        if (raw.has("context")) {
            for (JsonElement c : raw.getAsJsonArray("context")) {
                context.add(c.getAsJsonObject().get("name").getAsString());
            }
        }
        List<String> requires = new ArrayList<>();
        if (raw.has("requires")) {
            for (JsonElement r : raw.getAsJsonArray("requires")) {
                requires.add(r.getAsString());
            }
        }
        return new ElementSpec(
                raw.get("id").getAsString(),
                raw.has("label") ? raw.get("label").getAsString() : raw.get("id").getAsString(),
                raw.has("cancellable") && raw.get("cancellable").getAsBoolean(),
                List.copyOf(params),
                List.copyOf(context),
                List.copyOf(requires));
    }

    /**
     * A parameter counts as required unless it says "required": false. Its default is kept as the
     * raw JsonElement, or null when absent.
     */
    private static ParamSpec readParam(JsonObject raw) {
        return new ParamSpec(
                raw.get("name").getAsString(),
                raw.get("type").getAsString(),
                !raw.has("required") || raw.get("required").getAsBoolean(),
                raw.has("default") ? raw.get("default") : null);
    }
}
