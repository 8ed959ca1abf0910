// Stand-in for the Paper API: a block at a position.
package org.bukkit.block;

import org.bukkit.Material;

public record Block(Material getType, int getX, int getY, int getZ) {
}
