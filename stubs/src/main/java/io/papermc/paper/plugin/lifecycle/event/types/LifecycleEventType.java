// Stand-in for the Paper API: a kind of lifecycle event, carrying events of type E.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
    LifecycleEventType() {}
}
