package com.mimetro.runtime.spec;

import java.util.List;

/** Une règle déclarée : quand le trigger se déclenche, si les conditions approuvent (toutes ou une seule selon matchAll), exécute toutes les actions de la liste. */
public record RuleSpec(
        String id,
        String name,
        boolean enabled,
        boolean matchAll,
        ElementCall trigger,
        List<ElementCall> conditions,
        List<ElementCall> actions
) {

    /** true si la règle contient une action {@code cancel_event}. */
    public boolean cancels() {
        // Matches on the catalogue id only, ignoring the call's params and negated flag.
        for (ElementCall action : actions) {
            if (action.id().equals("cancel_event")) {
                return true;
            }
        }
        return false;
    }
}
