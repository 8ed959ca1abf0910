/*
 * Turns JSON plugin specs into PluginSpec objects checked against a Catalogue; the specs come
 * either from jar resources listed in an index or from .json files in a directory. Both loaders
 * send each document through parse, which checks the grammar version and then builds every rule
 * with rule and every trigger, condition and action with call. Each problem becomes a
 * SpecException whose message names the source and a path such as rules[2].actions[0]. The loaders
 * catch these per spec and pass the message to onError, so a bad spec is skipped while the others
 * still load. The only state is the Catalogue given at construction.
 */
package com.mimetro.runtime.spec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Reads plugin specs and validates them against the grammar. A spec written
 * for another grammar version is rejected with the version named.
 */
public final class SpecLoader {

    /** The index of the specs bundled in the jar. */
    private static final String BUNDLED_INDEX = "/specs/index.json";

    private final Catalogue catalogue;

    public SpecLoader(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    /**
     * Loads the specs bundled in the jar.
     *
     * @param onError called with one human-readable line per bad entry.
     */
    public List<PluginSpec> loadBundled(Consumer<String> onError) {
        List<PluginSpec> specs = new ArrayList<>();
        // A jar without the index yields an empty list and reports nothing through onError.
        try (InputStream index = SpecLoader.class.getResourceAsStream(BUNDLED_INDEX)) {
            if (index == null) {
                return specs; // no index: no bundled specs
            }
            // The index must be a JSON array of file names, each resolved under /specs/.
            JsonArray names = JsonParser
                    .parseReader(new InputStreamReader(index, StandardCharsets.UTF_8))
                    .getAsJsonArray();
            for (JsonElement name : names) {
                String resource = "/specs/" + name.getAsString();
                // An IOException on one entry reaches the outer catch instead, which ends the loop,
                // although specs parsed before it are still returned.
                try (InputStream in = SpecLoader.class.getResourceAsStream(resource)) {
                    if (in == null) {
                        onError.accept(resource + ": listed in the index but missing from the jar.");
                        continue;
                    }
                    specs.add(parse(resource, new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                } catch (SpecException e) {
                    onError.accept(e.getMessage());
                } catch (RuntimeException e) {
                    onError.accept(resource + ": not a valid spec (" + e.getMessage() + ").");
                }
            }
        } catch (IOException | RuntimeException e) {
            onError.accept("Unreadable bundled specs: " + e.getMessage());
        }
        return specs;
    }

    /**
     * Loads every *.json file directly inside a directory, in file name order.
     * A missing directory is not an error — it simply contributes no specs.
     */
    public List<PluginSpec> loadFromDirectory(Path directory, Consumer<String> onError) {
        List<PluginSpec> specs = new ArrayList<>();
        // This test is false both for a missing path and for a regular file, so either contributes
        // no specs.
        if (!Files.isDirectory(directory)) {
            return specs;
        }
        try (Stream<Path> files = Files.list(directory)) {
            // Files.list does not recurse, so only direct children are seen. Names are compared by
            // Path ordering, which keeps the load order stable between runs.
            List<Path> sorted = files
                    .filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(Path::getFileName))
                    .toList();
            for (Path file : sorted) {
                try {
                    // The bare file name becomes the source, so error messages and
                    // PluginSpec.source carry no directory.
                    specs.add(parse(file.getFileName().toString(), Files.readString(file, StandardCharsets.UTF_8)));
                } catch (SpecException e) {
                    onError.accept(e.getMessage());
                } catch (IOException e) {
                    onError.accept(file.getFileName() + ": unreadable (" + e.getMessage() + ").");
                } catch (RuntimeException e) {
                    // Gson's own failures on a value of the wrong JSON type, such as a rule that
                    // is not an object or a specVersion that is not a number.
                    onError.accept(file.getFileName() + ": not a valid spec (" + e.getMessage() + ").");
                }
            }
        } catch (IOException e) {
            onError.accept("Unreadable specs folder: " + e.getMessage());
        }
        return specs;
    }

    /** Parses and validates one spec. @throws SpecException naming {@code source} */
    public PluginSpec parse(String source, String json) {
        JsonObject root;
        try {
            // getAsJsonObject throws IllegalStateException when the document is a JSON array or
            // primitive, which is why that exception is caught alongside syntax errors.
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            throw new SpecException(source + ": not a valid JSON object.", e);
        }

        // A missing or non-primitive specVersion counts as 0, so such a spec is rejected whenever
        // the catalogue's version is anything but 0.
        int version = intOrZero(root, "specVersion");
        if (version != catalogue.specVersion()) {
            throw new SpecException(source + ": written for grammar version " + version
                    + ", but this runtime reads version " + catalogue.specVersion()
                    + ". Update the MimeTro runtime on this server.");
        }

        // Without a "name", the spec is named after its source.
        String name = root.has("name") ? root.get("name").getAsString() : source;

        if (!root.has("rules") || !root.get("rules").isJsonArray()) {
            throw new SpecException(source + ": no \"rules\" list.");
        }
        List<RuleSpec> rules = new ArrayList<>();
        JsonArray rawRules = root.getAsJsonArray("rules");
        for (int i = 0; i < rawRules.size(); i++) {
            // The index goes into the path, so the third rule is reported as "rules[2]".
            rules.add(rule(source, "rules[" + i + "]", rawRules.get(i).getAsJsonObject()));
        }
        return new PluginSpec(source, name, List.copyOf(rules));
    }

    // ---------------------------------------------------------------- rules

    private RuleSpec rule(String source, String path, JsonObject raw) {
        // Both name and id fall back to the path, for example "rules[0]".
        String name = raw.has("name") ? raw.get("name").getAsString() : path;
        String id = raw.has("id") ? raw.get("id").getAsString() : path;
        boolean enabled = !raw.has("enabled") || raw.get("enabled").getAsBoolean();
        // An absent "match" means all; any other string, such as "any", makes matchAll false.
        boolean matchAll = !raw.has("match") || "all".equals(raw.get("match").getAsString());

        // getAsJsonObject returns null when "trigger" is absent, and call reports that as a
        // missing "type". The trigger itself gets null, so its own requirements are never checked.
        ElementCall trigger = call(source, path + ".trigger", raw.getAsJsonObject("trigger"),
                Kind.TRIGGER, null);

        List<ElementCall> conditions = new ArrayList<>();
        if (raw.has("conditions")) {
            JsonArray rawConditions = raw.getAsJsonArray("conditions");
            for (int i = 0; i < rawConditions.size(); i++) {
                // Conditions and actions receive the trigger's spec so that their requirements are
                // checked against that trigger.
                conditions.add(call(source, path + ".conditions[" + i + "]",
                        rawConditions.get(i).getAsJsonObject(), Kind.CONDITION, trigger.spec()));
            }
        }

        // The actions list must exist, but it may be empty.
        if (!raw.has("actions") || !raw.get("actions").isJsonArray()) {
            throw new SpecException(source + " " + path + ": no \"actions\" list.");
        }
        List<ElementCall> actions = new ArrayList<>();
        JsonArray rawActions = raw.getAsJsonArray("actions");
        for (int i = 0; i < rawActions.size(); i++) {
            actions.add(call(source, path + ".actions[" + i + "]",
                    rawActions.get(i).getAsJsonObject(), Kind.ACTION, trigger.spec()));
        }

        return new RuleSpec(id, name, enabled, matchAll, trigger,
                List.copyOf(conditions), List.copyOf(actions));
    }

    private ElementCall call(String source, String path, JsonObject raw, Kind kind, ElementSpec trigger) {
        if (raw == null || !raw.has("type")) {
            throw new SpecException(source + " " + path + ": missing \"type\" field.");
        }
        String type = raw.get("type").getAsString();

        ElementSpec spec = switch (kind) {
            case TRIGGER -> catalogue.trigger(type);
            case CONDITION -> catalogue.condition(type);
            case ACTION -> catalogue.action(type);
        };
        // An unknown type fails here, with the grammar version named, before any parameters are
        // looked at.
        if (spec == null) {
            throw new SpecException(source + " " + path + ": \"" + type
                    + "\" does not exist in grammar version " + catalogue.specVersion() + ".");
        }

        if (trigger != null) {
            // Only "player" and "cancellable" are checked. Other requirement strings pass without
            // effect, and so does any requirement when trigger is null.
            for (String requirement : spec.requires()) {
                if (requirement.equals("player") && !trigger.context().contains("player")) {
                    throw new SpecException(source + " " + path + ": \"" + type
                            + "\" needs a player, and \"" + trigger.id() + "\" names none.");
                }
                if (requirement.equals("cancellable") && !trigger.cancellable()) {
                    throw new SpecException(source + " " + path + ": \"" + trigger.id()
                            + "\" cannot be cancelled.");
                }
            }
        }

        // A missing or non-object "params" becomes an empty object, so Params always receives an
        // object.
        JsonObject params = raw.has("params") && raw.get("params").isJsonObject()
                ? raw.getAsJsonObject("params")
                : new JsonObject();
        // "not" defaults to false.
        boolean negated = raw.has("not") && raw.get("not").getAsBoolean();
        return new ElementCall(spec, new Params(spec, params), negated);
    }

    private static int intOrZero(JsonObject raw, String key) {
        return raw.has(key) && raw.get(key).isJsonPrimitive() ? raw.get(key).getAsInt() : 0;
    }

    /**
     * Selects which catalogue map call searches for a type.
     */
    private enum Kind { TRIGGER, CONDITION, ACTION }
}
