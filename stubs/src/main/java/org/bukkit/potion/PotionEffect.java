// Stand-in for the Paper API: an effect for a number of ticks at an amplifier.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier) {
    @Override
    public String toString() {
        return type.getKey().key() + " for " + duration + " ticks, amplifier " + amplifier;
    }
}
