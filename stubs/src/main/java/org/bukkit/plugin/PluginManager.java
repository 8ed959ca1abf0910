// Stand-in for the Paper API: calls each registered @EventHandler method for the events it takes.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Registration(Plugin plugin, Listener listener, Method method, EventHandler handler) {}

    private final List<Registration> registrations = new ArrayList<>();

    public synchronized void registerEvents(final Listener listener, final Plugin plugin) {
        // Unlike Bukkit, only public methods are registered here.
        for (final Method method : listener.getClass().getMethods()) {
            final EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                registrations.add(new Registration(plugin, listener, method, handler));
            }
        }
    }

    public void callEvent(final Event event) {
        final List<Registration> current;
        synchronized (this) {
            current = List.copyOf(registrations);
        }
        // Handlers run in registration order, ignoring the annotation's priority, unlike Bukkit,
        // which orders them from lowest to monitor.
        for (final Registration r : current) {
            if (!r.method().getParameterTypes()[0].isInstance(event)
                    || r.handler().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                r.method().invoke(r.listener(), event);
            } catch (final InvocationTargetException | IllegalAccessException e) {
                r.plugin().getLogger().log(Level.SEVERE, "Could not pass "
                    + event.getClass().getSimpleName() + " to " + r.plugin().getName(), e.getCause());
            }
        }
    }
}
