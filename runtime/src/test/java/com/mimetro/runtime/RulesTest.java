/*
 * Checks Template and Params without a server: how {name} placeholders render and scan, and how
 * Params fills a missing value from the ElementSpec's declared default.
 */
package com.mimetro.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mimetro.runtime.spec.ElementSpec;
import com.mimetro.runtime.spec.ParamSpec;
import com.mimetro.runtime.spec.Params;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void templatesRenderVariablesEscapesAndLeaveTheRest() {
        // {{a}} escapes to a literal {a}. Unknown names, names starting with a digit, a lone } and
        // an unclosed { stay as written.
        assertEquals("{a} 1 {nope} {2x} } {a{b} {open",
            Template.render("{{a}} {b} {nope} {2x} } {a{b} {open", Map.of("b", "1", "a", "A")));
        // scan lists each valid name once in first-seen order, with the malformed pieces in a
        // separate list.
        assertEquals(new Template.Scan(List.of("b", "nope"), List.of("{2x}", "}", "{open")),
            Template.scan("{{a}} {b} {nope} {b} {2x} } {open"));
    }

    @Test
    void paramsFallBackToTheCatalogueDefaultButNotOverAnExplicitNull() {
        final ElementSpec spec = new ElementSpec("x", "x", false,
            List.of(new ParamSpec("amount", "integer", false, new JsonPrimitive(1))), List.of(), List.of());
        final JsonObject explicitNull = new JsonObject();
        explicitNull.add("amount", JsonNull.INSTANCE);
        assertEquals(1, new Params(spec, new JsonObject()).integer("amount"));
        // An explicit null is not replaced by the default 1; it reads as 0, and as empty text.
        assertEquals(0, new Params(spec, explicitNull).integer("amount"));
        assertEquals("", new Params(spec, explicitNull).text("amount", Map.of()));
        assertEquals("", new Params(spec, new JsonObject()).raw("undeclared"));
    }
}
