// Stand-in for the Paper API: a position in a world.
package org.bukkit;

/**
 * Unlike Bukkit's Location, this one has no yaw or pitch and no setters.
 */
public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(final World world, final double x, final double y, final double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public String toString() {
        return world.getName() + " " + x + " " + y + " " + z;
    }
}
