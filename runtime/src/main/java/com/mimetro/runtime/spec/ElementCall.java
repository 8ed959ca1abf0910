package com.mimetro.runtime.spec;

/** Un bloc tel qu'une règle l'appelle : son {@link ElementSpec} et les {@link Params} résolus à l'exécution. */
public record ElementCall(ElementSpec spec, Params params, boolean negated) {

    /**
     * Lets RuleSpec.cancels match actions by catalogue id.
     */
    public String id() {
        return spec.id();
    }
}
