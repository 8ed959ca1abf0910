/*
 * Parses message text with {name} placeholders in one pass, reporting literal runs, valid variable
 * names and malformed fragments to a Visitor in text order. scan collects the names and malformed
 * fragments; render rebuilds the text with values substituted. A doubled brace ("{{" or "}}")
 * stands for a single literal brace.
 */
package com.mimetro.runtime;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * {@code {variable}} dans un message : relevé des variables et rendu.
 */
public final class Template {

    private Template() {}

    /** Les variables citées et les fragments mal formés d'un texte. */
    public record Scan(List<String> variables, List<String> malformed) {}

    /**
     * Each name or fragment is kept once, in order of first appearance, and the returned lists are
     * unmodifiable copies.
     */
    public static Scan scan(String text) {
        LinkedHashSet<String> variables = new LinkedHashSet<>();
        LinkedHashSet<String> malformed = new LinkedHashSet<>();
        walk(text, new Visitor() {
            @Override public void variable(String name) { variables.add(name); }
            @Override public void malformed(String fragment) { malformed.add(fragment); }
        });
        return new Scan(List.copyOf(variables), List.copyOf(malformed));
    }

    /**
     * Escapes come out single, so "{{a}}" renders as "{a}" whatever the map holds.
     */
    public static String render(String text, Map<String, String> variables) {
        StringBuilder out = new StringBuilder(text.length());
        walk(text, new Visitor() {
            @Override public void literal(String fragment) { out.append(fragment); }
            @Override public void variable(String name) {
                // A name absent from the map is written back as "{name}".
                out.append(variables.getOrDefault(name, "{" + name + "}"));
            }
            @Override public void malformed(String fragment) { out.append(fragment); }
        });
        return out.toString();
    }

    private interface Visitor {
        /**
         * Literal has a no-op default so scan can ignore plain text.
         */
        default void literal(String fragment) {}
        void variable(String name);
        void malformed(String fragment);
    }

    private static void walk(String text, Visitor visitor) {
        int length = text.length();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c != '{' && c != '}') {
                literal.append(c);
            } else if (i + 1 < length && text.charAt(i + 1) == c) {
                literal.append(c);
                i++; // accolade échappée : on prend les deux, on n'en compte qu'une
            } else if (c == '}') {
                flush(literal, visitor);
                visitor.malformed("}");
            } else {
                // An unescaped '{' takes everything up to the next '}', so "{a{b}" yields the
                // malformed fragment "{a{b}".
                int end = text.indexOf('}', i + 1);
                if (end < 0) {
                    flush(literal, visitor);
                    // With no closing brace, the rest of the text from '{' is one malformed
                    // fragment and walking stops.
                    visitor.malformed(text.substring(i));
                    return;
                }
                String inner = text.substring(i + 1, end);
                // The loop's i++ then resumes just after the '}'.
                i = end;
                flush(literal, visitor);
                if (isVariableName(inner)) {
                    visitor.variable(inner);
                } else {
                    visitor.malformed("{" + inner + "}");
                }
            }
        }
        // Emits any literal text left after the last brace.
        flush(literal, visitor);
    }

    private static void flush(StringBuilder literal, Visitor visitor) {
        if (!literal.isEmpty()) {
            visitor.literal(literal.toString());
            literal.setLength(0);
        }
    }

    /**
     * A name is an ASCII letter followed by ASCII letters, digits or underscores, so "{}", "{1x}"
     * and "{ a}" are malformed.
     */
    private static boolean isVariableName(String candidate) {
        if (candidate.isEmpty() || !isLetter(candidate.charAt(0))) {
            return false;
        }
        for (int i = 1; i < candidate.length(); i++) {
            char c = candidate.charAt(i);
            if (!isLetter(c) && (c < '0' || c > '9') && c != '_') {
                return false;
            }
        }
        return true;
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
