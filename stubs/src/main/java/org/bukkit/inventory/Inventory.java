// Stand-in for the Bukkit API of the Minecraft server (none is served here): only what PriVault calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    /** Returns the stacks that did not fit, keyed by their argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    List<HumanEntity> getViewers();
}
