// Stand-in for the Paper API: holds a plug-in's lifecycle handlers until the server fires their event.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.ArrayList;
import java.util.List;

public class LifecycleEventManager<O> {
    private record Registration<E>(LifecycleEventType<E> type, LifecycleEventHandler<? super E> handler) {}

    private final List<Registration<?>> registrations = new ArrayList<>();

    public <E> void registerEventHandler(final LifecycleEventType<E> type,
            final LifecycleEventHandler<? super E> handler) {
        registrations.add(new Registration<>(type, handler));
    }

    /**
     * Paper's manager has no public fire; here the caller fires, and each handler registered for
     * that same type runs, in registration order.
     */
    @SuppressWarnings("unchecked")
    public <E> void fire(final LifecycleEventType<E> type, final E event) {
        for (final Registration<?> registration : registrations) {
            if (registration.type() == type) {
                ((LifecycleEventHandler<? super E>) registration.handler()).run(event);
            }
        }
    }
}
