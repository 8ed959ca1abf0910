// Stand-in for the Paper API: game registries looked up by key.
package org.bukkit;

import java.util.Arrays;

import org.bukkit.potion.PotionEffectType;

@FunctionalInterface
public interface Registry<T> {
    Registry<PotionEffectType> MOB_EFFECT = key -> Arrays.stream(PotionEffectType.values())
        .filter(type -> type.getKey().equals(key)).findFirst().orElse(null);

    /** Null when nothing is registered under the key. */
    T get(NamespacedKey key);
}
