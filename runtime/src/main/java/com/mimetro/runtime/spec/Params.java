package com.mimetro.runtime.spec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mimetro.runtime.Template;

import java.util.Map;

/**
 * Les valeurs d'un bloc appelé par une règle, avec un accesseur typé par paramètre.
 *
 * <p>La valeur absente vient du paramètre déclaré dans le catalogue, et de nulle part d'autre.
 */
public final class Params {

    private final ElementSpec spec;
    private final JsonObject values;

    public Params(ElementSpec spec, JsonObject values) {
        this.spec = spec;
        this.values = values;
    }

    /**
     * An absent value with no default renders the template of "".
     */
    public String text(String name, Map<String, String> variables) {
        return Template.render(raw(name), variables);
    }

    public String raw(String name) {
        JsonElement value = value(name);
        // Absent with no default, or an explicit JSON null, gives "". integer, number and bool
        // follow the same rule with 0, 0 and false.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    public int integer(String name) {
        JsonElement value = value(name);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    public double number(String name) {
        JsonElement value = value(name);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    public boolean bool(String name) {
        JsonElement value = value(name);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    /**
     * An explicit value in the rule wins, even a JSON null, which then yields ""/0/false rather
     * than the default.
     */
    private JsonElement value(String name) {
        if (values.has(name)) {
            return values.get(name);
        }
        ParamSpec param = spec.param(name);
        // A name the spec does not declare also yields null, so the typed accessors return their
        // empty value.
        return param == null ? null : param.defaultValue();
    }
}
