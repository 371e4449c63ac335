package com.Welbetix.privault;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

/**
 * Saves a vault when the inventory showing it is closed, by its owner or by an admin.
 */
public class VaultListener implements Listener {

    private final PriVault plugin;

    public VaultListener(PriVault plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // The manager is asked for each time, because /pv reload replaces it.
        VaultManager vaultManager = plugin.getVaultManager();
        Inventory inventory = event.getInventory();

        // A non-null ref marks an admin's view of someone's vault; closeAdminView alone handles
        // it, and the owner search below is skipped.
        VaultManager.VaultRef ref = vaultManager.getVaultRef(inventory);
        if (ref != null) {
            vaultManager.closeAdminView(inventory, ref);
            return;
        }

        UUID playerUUID = event.getPlayer().getUniqueId();
        int maxVaults = plugin.getConfig().getInt("max-vaults", 5);
        // Only numbers 1 to max-vaults (default 5) are searched, read from the current config on
        // every close.
        for (int vaultNumber = 1; vaultNumber <= maxVaults; vaultNumber++) {
            // Matched by identity: the vault must be this very Inventory object, not an equal one.
            if (vaultManager.getVault(playerUUID, vaultNumber) == inventory) {
                vaultManager.saveVault(playerUUID, vaultNumber);
                return;
            }
        }
    }
}
