/*
 * Describes a declared block parameter whose defaultValue fills in values a call leaves out.
 */
package com.mimetro.runtime.spec;

import com.google.gson.JsonElement;

/**
 * A JSON null default reads as an empty string, zero or false.
 */
public record ParamSpec(String name, String type, boolean required, JsonElement defaultValue) {
}
