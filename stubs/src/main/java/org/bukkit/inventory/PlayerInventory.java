// Stand-in for the Paper API: 36 slots of at most 64 each; slot 0 is the main hand.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.function.Consumer;

import org.bukkit.Material;

public class PlayerInventory {
    /**
     * Every material stacks to 64 here, unlike Paper, which limits each stack to the item's own
     * maximum size.
     */
    private static final int MAX_STACK = 64;

    private final ItemStack[] slots = new ItemStack[36];
    private final Consumer<String> given;

    public PlayerInventory(final Consumer<String> given) {
        this.given = given;
    }

    /** Fills stacks of the same material, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(final ItemStack... items) {
        final HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            final Material type = items[i].getType();
            int left = items[i].getAmount();
            for (int step = 0; step < 2 * slots.length && left > 0; step++) {
                final int at = step % slots.length;
                if (step >= slots.length && (slots[at] == null || slots[at].getType() == Material.AIR)) {
                    slots[at] = new ItemStack(type, 0);
                }
                // Only material is matched here; Paper also requires equal item meta.
                if (slots[at] != null && slots[at].getType() == type) {
                    final int moved = Math.min(left, MAX_STACK - slots[at].getAmount());
                    slots[at].setAmount(slots[at].getAmount() + moved);
                    left -= moved;
                }
            }
            if (left < items[i].getAmount()) {
                given.accept(type + " x" + (items[i].getAmount() - left));
            }
            if (left > 0) {
                leftover.put(i, new ItemStack(type, left));
            }
        }
        return leftover;
    }

    public ItemStack getItemInMainHand() {
        return slots[0] == null ? new ItemStack(Material.AIR, 0) : slots[0];
    }

    public void setItemInMainHand(final ItemStack item) {
        slots[0] = item;
    }
}
