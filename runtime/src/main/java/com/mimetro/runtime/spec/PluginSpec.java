package com.mimetro.runtime.spec;

import java.util.List;

/** Un fichier de specs chargé : sa source (pour les messages d'erreur), son nom et les règles qu'il déclare. */
public record PluginSpec(String source, String name, List<RuleSpec> rules) {
}
