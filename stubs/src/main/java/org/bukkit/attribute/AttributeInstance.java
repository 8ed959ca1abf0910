// Stand-in for the Paper API: one attribute's value on an entity.
package org.bukkit.attribute;

public record AttributeInstance(double getValue) {
}
