// Stand-in for the Paper API: a stack of one material.
package org.bukkit.inventory;

import org.bukkit.Material;

public class ItemStack {
    private final Material type;
    private int amount;

    public ItemStack(final Material type, final int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(final int value) {
        amount = value;
    }

    @Override
    public String toString() {
        // Bukkit prints ItemStack{TYPE x N}; this stub prints TYPE xN.
        return type + " x" + amount;
    }
}
