// Stand-in for the Paper API: a world, which prints what is dropped in it.
package org.bukkit;

import java.util.function.Consumer;

import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Consumer<String> out;

    public World(final String name, final Consumer<String> out) {
        this.name = name;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public void dropItemNaturally(final Location location, final ItemStack item) {
        out.accept("[" + name + "] dropped: " + item + " at " + location);
    }
}
