// Stand-in for the Paper API: a lifecycle event that hands over a registrar.
package io.papermc.paper.plugin.lifecycle.event.registrar;

@FunctionalInterface
public interface ReloadableRegistrarEvent<R> {
    R registrar();
}
