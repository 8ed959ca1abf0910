// Stand-in for the Paper API: what a plug-in does when a lifecycle event fires.
package io.papermc.paper.plugin.lifecycle.event;

@FunctionalInterface
public interface LifecycleEventHandler<E> {
    void run(E event);
}
