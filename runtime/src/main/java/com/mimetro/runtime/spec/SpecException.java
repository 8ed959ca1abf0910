package com.mimetro.runtime.spec;

/**
 * One problem in one spec. The message names the spec's source and, below the top level, the
 * path of the element at fault, such as {@code rules[0].actions[1]}.
 */
public final class SpecException extends RuntimeException {

    public SpecException(String message) {
        super(message);
    }

    public SpecException(String message, Throwable cause) {
        super(message, cause);
    }
}
