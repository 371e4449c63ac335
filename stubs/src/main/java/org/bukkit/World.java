// Stand-in for the Bukkit API of the Minecraft server (none is served here): only what PriVault calls.
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    Item dropItemNaturally(Location location, ItemStack item);
}
