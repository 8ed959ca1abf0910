// Stand-in for the Paper API: the order in which listeners hear an event.
package org.bukkit.event;

public enum EventPriority {
    NORMAL
}
