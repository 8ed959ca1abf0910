package com.mimetro.runtime.spec;

import java.util.List;

/** Un bloc de la grammaire : ses paramètres, le contexte qu'il fournit et ce dont il a besoin. */
public record ElementSpec(
        String id,
        String label,
        boolean cancellable,
        List<ParamSpec> params,
        List<String> context,
        List<String> requires
) {

    /** Le paramètre nommé {@code name}, ou {@code null} si le bloc n'en a pas. */
    public ParamSpec param(String name) {
        // Linear scan in declaration order; if two params share a name, the first one wins.
        for (ParamSpec param : params) {
            if (param.name().equals(name)) {
                return param;
            }
        }
        return null;
    }
}
