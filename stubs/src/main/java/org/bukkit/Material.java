// Stand-in for the Paper API: a few materials; water and lava are blocks with no item form.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, OAK_LOG, TORCH, DIAMOND, BREAD, WATER, LAVA;

    /** "minecraft:diamond", "Diamond" and "DIAMOND" all give DIAMOND; an unknown name gives null. */
    public static Material matchMaterial(final String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        key = key.startsWith("MINECRAFT:") ? key.substring("MINECRAFT:".length()) : key;
        for (final Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }

    public boolean isItem() {
        return this != WATER && this != LAVA;
    }

    public boolean isAir() {
        return this == AIR;
    }
}
