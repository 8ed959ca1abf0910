// Stand-in for the Paper API: the attributes a player has.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}
