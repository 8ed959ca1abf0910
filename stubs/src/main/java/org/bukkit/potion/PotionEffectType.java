// Stand-in for the Paper API: a few effects, each under its minecraft: key.
package org.bukkit.potion;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum PotionEffectType {
    SPEED, SLOWNESS, REGENERATION, NIGHT_VISION, JUMP_BOOST;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
