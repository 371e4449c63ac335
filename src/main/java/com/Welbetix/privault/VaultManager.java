/*
 * Keeps numbered vault inventories per player in memory, backed either by one YAML file per player
 * in a vaults folder or by DatabaseManager, with the backend chosen once in the constructor.
 * openVault creates or reuses the cached Inventory, fills it from storage on first use, then
 * drains any stored vault the player lacks a privault.vault.N permission for into the opened one.
 * saveVault copies the cached contents to whichever backend is active. Admin views go through the
 * same cache and are recorded in adminViews so closeAdminView can save and evict them. In database
 * mode a repeating async task evicts stale cache entries, which is why the maps are concurrent.
 */
package com.Welbetix.privault;

import com.Welbetix.privault.database.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class VaultManager {

    private PriVault plugin;
    private DatabaseManager databaseManager;
    /**
     * Outer key is the player UUID, inner key the vault number; an entry here is the live copy
     * that saves read from, and once it is removed the next open reloads from storage.
     */
    private Map<UUID, Map<Integer, Inventory>> playerVaults;
    /**
     * Last open or load time in milliseconds per vault; only the cleanup task reads it to decide
     * eviction.
     */
    private Map<UUID, Map<Integer, Long>> vaultAccessTime; // Track when vaults were last accessed
    /**
     * Lets getVaultRef map an inventory back to its owner and vault number, and keeps the cleanup
     * task from evicting a vault an admin has open.
     */
    private final Map<Inventory, VaultRef> adminViews = new ConcurrentHashMap<>(); // admin GUI -> owner vault
    private File vaultsDir;
    /**
     * True only when config asks for "database", DatabaseManager reports enabled and the
     * connection test below passes; it is not changed after the constructor.
     */
    private boolean useDatabaseStorage;

    public VaultManager(PriVault plugin) {
        this.plugin = plugin;
        this.playerVaults = new ConcurrentHashMap<>();
        this.vaultAccessTime = new ConcurrentHashMap<>();
        
        // Setup file-based storage (fallback)
        this.vaultsDir = new File(plugin.getDataFolder(), "vaults");
        if (!vaultsDir.exists()) {
            vaultsDir.mkdirs();
        }
        
        // Initialize database manager
        this.databaseManager = new DatabaseManager(plugin);
        
        // Determine storage mode
        String storageType = plugin.getConfig().getString("storage-type", "file").toLowerCase();
        // The config value is lowercased, so "Database" also selects the database; a missing key
        // falls back to "file".
        this.useDatabaseStorage = storageType.equals("database") && databaseManager.isEnabled();
        
        if (useDatabaseStorage) {
            plugin.getLogger().info("Using MySQL database for vault storage (cross-server mode)");
            
            // Test database connection
            if (!databaseManager.testConnection()) {
                plugin.getLogger().warning("Database connection test failed! Falling back to file storage.");
                // This fallback happens before the file-mode check below, so a failed test still
                // gets the file-mode startup path.
                useDatabaseStorage = false;
            }
        } else {
            plugin.getLogger().info("Using file-based storage (single-server mode)");
        }
        
        // Load all vaults if using file storage
        if (!useDatabaseStorage) {
            // Only logs what exists on disk; vault contents are loaded lazily when a vault is
            // opened.
            loadAllVaults();
        }
        
        // Setup cache cleanup task
        if (useDatabaseStorage && plugin.getConfig().getBoolean("cache.enabled", true)) {
            // No timer runs in file mode, so cached vaults stay in playerVaults unless migration
            // or closeAdminView removes them.
            startCacheCleanupTask();
        }
    }

    /**
     * Opens a vault for its owner, creating and filling the Inventory on first access; later opens
     * reuse the cached object, so its title and size stay as first built.
     */
    public void openVault(Player player, int vaultNumber) {
        UUID playerUUID = player.getUniqueId();

        // Create the player's vaults map if it doesn't exist
        if (!playerVaults.containsKey(playerUUID)) {
            playerVaults.put(playerUUID, new ConcurrentHashMap<>());
        }

        Map<Integer, Inventory> vaults = playerVaults.get(playerUUID);

        // Create the vault if it doesn't exist
        if (!vaults.containsKey(vaultNumber)) {
            // Per-vault size overrides the default. Integer division rounds down to a row of 9,
            // then it is clamped to 9..54: 30 gives 27, 5 gives 9, 63 gives 54, and -10 gives -9,
            // then 9.
            int configSize = plugin.getConfig().getInt("vault-sizes.vault-" + vaultNumber,
                    plugin.getConfig().getInt("default-vault-size", 27));
            // Ensure size is a multiple of 9
            int size = (configSize / 9) * 9;
            if (size < 9) size = 9;
            if (size > 54) size = 54;

            // The title is fixed when the Inventory is built, with %player% taken from the
            // opener's name.
            String title = ChatColor.translateAlternateColorCodes('&',
                    plugin.getConfig().getString("vault-title", "&8Private Vault #%number%")
                            .replace("%number%", String.valueOf(vaultNumber))
                            .replace("%player%", player.getName()));

            Inventory vault = Bukkit.createInventory(null, size, title);
            // The vault is cached before it is loaded and migrated because
            // migrateItemsToVaultOrInventory finds its target through getVault, which only reads
            // the cache.
            vaults.put(vaultNumber, vault);
            
            // Load from storage
            if (useDatabaseStorage) {
                // Loads synchronously on the calling thread so the inventory is filled before
                // openInventory below shows it.
                loadVaultFromDatabaseSync(player.getUniqueId(), vaultNumber, vault, player);
            } else {
                loadVaultFromFile(player.getUniqueId(), vaultNumber, vault);
            }
        }
        
        // Check for locked vaults with items and auto-migrate
        checkAndMigrateLockedVaults(player, vaultNumber);

        // Update access time
        if (!vaultAccessTime.containsKey(playerUUID)) {
            vaultAccessTime.put(playerUUID, new ConcurrentHashMap<>());
        }
        // This timestamp is what the cleanup task compares against the configured expiry.
        vaultAccessTime.get(playerUUID).put(vaultNumber, System.currentTimeMillis());

        // Play open sound
        if (plugin.getConfig().getBoolean("sounds.vault-open.enabled", true)) {
            // An unknown sound name makes Sound.valueOf throw IllegalArgumentException, which is
            // caught here, so a bad config only logs a warning and the vault still opens.
            try {
                String soundName = plugin.getConfig().getString("sounds.vault-open.sound", "BLOCK_CHEST_OPEN");
                float volume = (float) plugin.getConfig().getDouble("sounds.vault-open.volume", 1.0);
                float pitch = (float) plugin.getConfig().getDouble("sounds.vault-open.pitch", 1.0);
                Sound sound = Sound.valueOf(soundName);
                player.playSound(player.getLocation(), sound, volume, pitch);
            } catch (Exception e) {
                plugin.getLogger().warning("Invalid sound configuration for vault-open");
            }
        }

        // Open the vault
        player.openInventory(vaults.get(vaultNumber));
        String openMessage = ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("messages.vault-opened", "&aOpened vault #%number%.")
                        .replace("%number%", String.valueOf(vaultNumber)));
        player.sendMessage(openMessage);
    }
    
    /**
     * Copies at most min(stored length, inventory size) slots: a stored 54-slot array opened as a
     * 27-slot vault places only slots 0 to 26. A null player is accepted for admin loads where the
     * owner may be offline.
     */
    private void loadVaultFromDatabaseSync(UUID playerUUID, int vaultNumber, Inventory vault, Player player) {
        try {
            ItemStack[] items = databaseManager.loadVaultSync(playerUUID, vaultNumber);
            if (items != null) {
                // A null array means nothing is stored, and the vault stays empty.
                for (int i = 0; i < Math.min(items.length, vault.getSize()); i++) {
                    if (items[i] != null) {
                        vault.setItem(i, items[i]);
                    }
                }
            }
        } catch (Exception e) {
            // On failure the vault stays cached as it is, empty or partly filled.
            plugin.getLogger().severe("Failed to load vault from database: " + e.getMessage());
            
            // Notify player if they're online
            if (player != null && player.isOnline()) {
                player.sendMessage(ChatColor.RED + "\u26a0 Failed to load your vault! Please contact an administrator.");
            }
        }
    }
    
    /**
     * Checks for items in locked vaults and migrates them to the opened vault
     */
    private void checkAndMigrateLockedVaults(Player player, int currentVaultNumber) {
        // Finds stored vaults other than the current one whose number the player has no
        // privault.vault.N permission for, and moves their items into the current vault.
        UUID playerUUID = player.getUniqueId();
        
        if (useDatabaseStorage) {
            // Check database for all player vaults
            databaseManager.getPlayerVaultsAsync(playerUUID).thenAccept(vaultNumbers -> {
                for (int otherVaultNumber : vaultNumbers) {
                    if (otherVaultNumber == currentVaultNumber) continue;
                    
                    // Check if player has permission for this vault
                    if (player.hasPermission("privault.vault." + otherVaultNumber)) continue;
                    
                    // This vault is NOT allowed - check if it has items
                    migrateVaultItemsFromDatabase(player, otherVaultNumber, currentVaultNumber);
                }
            });
        } else {
            // Check file storage
            File playerFile = new File(vaultsDir, playerUUID.toString() + ".yml");
            // No file means this player has nothing stored, so there is nothing to migrate.
            if (!playerFile.exists()) return;
            
            YamlConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
            ConfigurationSection vaultsSection = config.getConfigurationSection("vaults");
            if (vaultsSection == null) return;
            
            // Locked vault numbers are gathered first and migrated afterwards, because each
            // migration reloads and rewrites the same player file.
            List<Integer> lockedVaultsWithItems = new ArrayList<>();
            for (String key : vaultsSection.getKeys(false)) {
                try {
                    int otherVaultNumber = Integer.parseInt(key);
                    if (otherVaultNumber == currentVaultNumber) continue;
                    
                    // Check if player has permission for this vault
                    if (player.hasPermission("privault.vault." + otherVaultNumber)) continue;
                    
                    // This vault is NOT allowed - remember it if it holds any data
                    ConfigurationSection otherSection = vaultsSection.getConfigurationSection(key);
                    // Any key at all counts as data here; if the section holds no slot items,
                    // migrateVaultItemsFromFile returns without moving anything, although the
                    // message below has already been sent.
                    if (otherSection != null && !otherSection.getKeys(false).isEmpty()) {
                        lockedVaultsWithItems.add(otherVaultNumber);
                    }
                } catch (NumberFormatException e) {
                    // Skip invalid keys
                }
            }
            
            // Migrate items from each locked vault
            for (int lockedVault : lockedVaultsWithItems) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        plugin.getConfig().getString("messages.migrating-items", "&6\u26a1 Migrating items from locked vault...")
                                .replace("%vault%", String.valueOf(lockedVault))));
                migrateVaultItemsFromFile(player, lockedVault, currentVaultNumber);
            }
        }
    }
    
    /**
     * Migrates items from a locked vault (database)
     */
    private void migrateVaultItemsFromDatabase(Player player, int fromVault, int toVault) {
        databaseManager.loadVaultAsync(player.getUniqueId(), fromVault).thenAccept(items -> {
            if (items == null || items.length == 0) return;
            
            List<ItemStack> itemsToMigrate = new ArrayList<>();
            
            // Collect all non-null items
            for (ItemStack item : items) {
                if (item != null && item.getType() != Material.AIR) {
                    itemsToMigrate.add(item);
                }
            }
            
            if (itemsToMigrate.isEmpty()) return;
            
            // Switch to main thread for inventory manipulation
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Try to add items to target vault first
                migrateItemsToVaultOrInventory(player, itemsToMigrate, toVault);
                
                // Delete the old vault from database
                databaseManager.deleteVaultAsync(player.getUniqueId(), fromVault);
                
                // Clear from memory cache
                if (playerVaults.containsKey(player.getUniqueId())) {
                    // Evicting the cached copy stops a later saveAllVaults from writing the old
                    // contents back over the deletion.
                    playerVaults.get(player.getUniqueId()).remove(fromVault);
                }
                if (vaultAccessTime.containsKey(player.getUniqueId())) {
                    vaultAccessTime.get(player.getUniqueId()).remove(fromVault);
                }
            });
        });
    }
    
    /**
     * Migrates items from a locked vault (file storage)
     */
    private void migrateVaultItemsFromFile(Player player, int fromVault, int toVault) {
        File playerFile = new File(vaultsDir, player.getUniqueId().toString() + ".yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
        
        ConfigurationSection fromSection = config.getConfigurationSection("vaults." + fromVault);
        if (fromSection == null) return;
        
        List<ItemStack> itemsToMigrate = new ArrayList<>();
        
        // Collect all items from the locked vault
        for (String key : fromSection.getKeys(false)) {
            // Only "slot-N" keys hold items; any other key in the section is ignored.
            if (key.startsWith("slot-")) {
                ItemStack item = fromSection.getItemStack(key);
                if (item != null && item.getType() != Material.AIR) {
                    itemsToMigrate.add(item);
                }
            }
        }
        
        if (itemsToMigrate.isEmpty()) return;
        
        // Migrate items
        migrateItemsToVaultOrInventory(player, itemsToMigrate, toVault);
        
        // Delete old vault from file, read again because the migration saved the target vault to it
        config = YamlConfiguration.loadConfiguration(playerFile);
        // Setting the path to null removes the whole vault section from the file.
        config.set("vaults." + fromVault, null);
        try {
            config.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save vault migration for player " + player.getUniqueId());
            e.printStackTrace();
        }
        
        // Clear from memory cache
        if (playerVaults.containsKey(player.getUniqueId())) {
            // Same eviction as the database path, so a stale cached copy cannot be saved back.
            playerVaults.get(player.getUniqueId()).remove(fromVault);
        }
        if (vaultAccessTime.containsKey(player.getUniqueId())) {
            vaultAccessTime.get(player.getUniqueId()).remove(fromVault);
        }
    }
    
    /**
     * Attempts to add items to a vault; items that don't fit go into the player's
     * inventory; if that's also full the remainder is dropped at their location
     * so nothing is ever lost.
     */
    private void migrateItemsToVaultOrInventory(Player player, List<ItemStack> itemsToMigrate, int toVault) {
        // getVault only reads the cache; callers cache the target first, so null means it was not
        // loaded or has been evicted.
        Inventory targetVault = getVault(player.getUniqueId(), toVault);
        if (targetVault == null) {
            player.sendMessage(ChatColor.RED + "\u26a0 Could not migrate items - target vault not loaded");
            return;
        }

        // Pass 1: fill empty slots in the target vault.
        List<ItemStack> remainingItems = new ArrayList<>(itemsToMigrate);
        // Items only go into empty slots whole, never onto partial stacks. For example, with 25 of
        // 27 slots full and 5 items, 2 are placed and 3 remain.
        for (int i = 0; i < targetVault.getSize() && !remainingItems.isEmpty(); i++) {
            ItemStack slot = targetVault.getItem(i);
            if (slot == null || slot.getType() == Material.AIR) {
                targetVault.setItem(i, remainingItems.remove(0));
            }
        }

        // Persist whatever we managed to place.
        saveVault(player.getUniqueId(), toVault);

        int itemsToInventory = 0;
        int itemsDropped = 0;

        // Pass 2: anything left spills into the player's inventory, the rest is dropped.
        for (ItemStack item : remainingItems) {
            // addItem returns what did not fit. An item that fits only partly is counted once
            // under dropped and not under inventory, while its leftover is dropped.
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            if (!leftover.isEmpty()) {
                for (ItemStack drop : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), drop);
                    itemsDropped++;
                }
            } else {
                itemsToInventory++;
            }
        }

        // Summary
        int totalMigrated  = itemsToMigrate.size();
        // Placed count is total minus what was still left after pass 1: 5 items with 3 left means
        // 2 went to the vault.
        int toVaultCount   = totalMigrated - remainingItems.size();

        if (toVaultCount > 0)
            player.sendMessage(ChatColor.GREEN + "\u2713 " + toVaultCount + " items moved to vault #" + toVault);
        if (itemsToInventory > 0)
            player.sendMessage(ChatColor.YELLOW + "\u2713 " + itemsToInventory + " items moved to your inventory");
        if (itemsDropped > 0)
            player.sendMessage(ChatColor.RED + "\u26a0 " + itemsDropped + " items dropped at your location (inventory full)");
    }

    /**
     * Only cached vaults are saved; an unloaded vault number is a no-op and leaves storage
     * unchanged.
     */
    public void saveVault(UUID playerUUID, int vaultNumber) {
        if (!playerVaults.containsKey(playerUUID) || !playerVaults.get(playerUUID).containsKey(vaultNumber)) {
            return;
        }

        Inventory vault = playerVaults.get(playerUUID).get(vaultNumber);
        // The cloned array gives the possibly asynchronous save its own slot array, though the
        // ItemStack objects in it are the same references.
        ItemStack[] snapshot = vault.getContents().clone();

        if (useDatabaseStorage) {
            saveVaultToDatabase(playerUUID, vaultNumber, snapshot);
        } else {
            saveVaultToFile(playerUUID, vaultNumber, snapshot);
        }
    }
    
    /**
     * Saves asynchronously; on failure it logs, tells the owner if online, and completes with
     * false, leaving the cached copy unchanged.
     */
    private void saveVaultToDatabase(UUID playerUUID, int vaultNumber, ItemStack[] contents) {
        databaseManager.saveVaultAsync(playerUUID, vaultNumber, contents)
            .exceptionally(ex -> {
                plugin.getLogger().severe("Failed to save vault to database: " + ex.getMessage());
                
                // Notify player if online
                Player player = Bukkit.getPlayer(playerUUID);
                if (player != null && player.isOnline()) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        plugin.getConfig().getString("messages.database-error", "&c\u26a0 Database error! Using local cache.")));
                }
                
                return false;
            });
    }
    
    /**
     * Reads the whole player file, replaces only this vault's section and writes it back, so other
     * vaults in the file are kept.
     */
    private void saveVaultToFile(UUID playerUUID, int vaultNumber, ItemStack[] contents) {
        // Create or load player file
        File playerFile = new File(vaultsDir, playerUUID.toString() + ".yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(playerFile);

        // Save vault contents
        ConfigurationSection vaultSection = config.createSection("vaults." + vaultNumber);
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item != null) {
                vaultSection.set("slot-" + i, item);
            }
        }

        // Save file
        try {
            config.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save vault for player " + playerUUID);
            e.printStackTrace();
        }
    }
    
    /**
     * Fills an inventory from "slot-N" keys. For example, "slot-12" parses to slot 12, while
     * "slot-40" in a 27-slot vault is skipped by the range check.
     */
    private void loadVaultFromFile(UUID playerUUID, int vaultNumber, Inventory vault) {
        File playerFile = new File(vaultsDir, playerUUID.toString() + ".yml");
        if (!playerFile.exists()) return;

        YamlConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
        ConfigurationSection vaultSection = config.getConfigurationSection("vaults." + vaultNumber);
        if (vaultSection == null) return;

        for (String key : vaultSection.getKeys(false)) {
            if (key.startsWith("slot-")) {
                try {
                    int slot = Integer.parseInt(key.substring(5));
                    ItemStack item = vaultSection.getItemStack(key);

                    if (slot >= 0 && slot < vault.getSize() && item != null) {
                        vault.setItem(slot, item);
                    }
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning("Invalid slot number in vault data: " + key);
                }
            }
        }
    }

    /**
     * Saves every cached vault; in database mode each save is asynchronous, so this returns before
     * the writes complete.
     */
    public void saveAllVaults() {
        for (UUID playerUUID : playerVaults.keySet()) {
            Map<Integer, Inventory> vaults = playerVaults.get(playerUUID);
            for (int vaultNumber : vaults.keySet()) {
                saveVault(playerUUID, vaultNumber);
            }
        }
    }

    /**
     * Only scans and logs the stored files; nothing is put in the cache here.
     */
    private void loadAllVaults() {
        // Log loaded vault data files for diagnostic purposes
        File[] playerFiles = vaultsDir.listFiles((dir, name) -> name.endsWith(".yml"));
        if (playerFiles == null) return;

        plugin.getLogger().info("Loading vault data files: " + playerFiles.length + " files found.");

        for (File file : playerFiles) {
            String fileName = file.getName();
            try {
                // Strips the 4-character ".yml" suffix; a name that is not a UUID makes
                // UUID.fromString throw IllegalArgumentException, which the outer catch logs.
                UUID playerUUID = UUID.fromString(fileName.substring(0, fileName.length() - 4));
                YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

                ConfigurationSection vaultsSection = config.getConfigurationSection("vaults");
                if (vaultsSection != null) {
                    plugin.getLogger().info("Loading vaults for player: " + playerUUID);
                    for (String key : vaultsSection.getKeys(false)) {
                        try {
                            int vaultNumber = Integer.parseInt(key);
                            plugin.getLogger().info("  - Found vault #" + vaultNumber);
                            // Don't pre-load vaults - they'll be loaded when accessed
                        } catch (NumberFormatException e) {
                            plugin.getLogger().warning("Invalid vault number in " + fileName + ": " + key);
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid player UUID in filename: " + fileName);
            }
        }
    }
    
    private void startCacheCleanupTask() {
        // The expiry is in seconds and Bukkit counts 20 ticks a second, so 300 gives 6000 ticks,
        // used both as the first delay and as the period. The period is fixed at start, while
        // expireMillis is read again on each run.
        long expireTicks = plugin.getConfig().getLong("cache.expire-after", 300) * 20L; // Convert seconds to ticks
        
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            long currentTime = System.currentTimeMillis();
            long expireMillis = plugin.getConfig().getLong("cache.expire-after", 300) * 1000L;
            
            List<UUID> playersToClean = new ArrayList<>();
            
            for (UUID playerUUID : vaultAccessTime.keySet()) {
                Map<Integer, Long> vaultTimes = vaultAccessTime.get(playerUUID);
                List<Integer> vaultsToRemove = new ArrayList<>();
                
                for (Map.Entry<Integer, Long> entry : vaultTimes.entrySet()) {
                    // Example with the default of 300: a vault last opened more than 300000 ms ago
                    // qualifies, but is only evicted if its owner is offline and no admin view
                    // holds it.
                    if (currentTime - entry.getValue() > expireMillis) {
                        // Check if player is still online
                        Player player = Bukkit.getPlayer(playerUUID);
                        // Expired vaults of online players, and those open in an admin view, stay
                        // cached, so an open inventory is never dropped out from under them.
                        Inventory cached = getVault(playerUUID, entry.getKey());
                        if ((player == null || !player.isOnline()) && (cached == null || !adminViews.containsKey(cached))) {
                            vaultsToRemove.add(entry.getKey());
                        }
                    }
                }
                
                // Remove expired vaults from cache
                for (int vaultNum : vaultsToRemove) {
                    if (playerVaults.containsKey(playerUUID)) {
                        playerVaults.get(playerUUID).remove(vaultNum);
                    }
                    vaultTimes.remove(vaultNum);
                }
                
                // If no vaults left for this player, mark for cleanup
                if (vaultTimes.isEmpty()) {
                    playersToClean.add(playerUUID);
                }
            }
            
            // Clean up empty entries
            for (UUID uuid : playersToClean) {
                vaultAccessTime.remove(uuid);
                // The whole player entry is dropped from both maps, so any vault cached under that
                // UUID but missing a timestamp goes with it.
                playerVaults.remove(uuid);
            }
        }, expireTicks, expireTicks);
    }

    /** Reference to an owner's vault being viewed by an admin. */
    public static class VaultRef {
        public final UUID owner;
        public final int vaultNumber;
        VaultRef(UUID owner, int vaultNumber) {
            this.owner = owner;
            this.vaultNumber = vaultNumber;
        }
    }

    /**
     * Loads (or retrieves cached) an owner's vault for read-only/edit viewing by an admin,
     * without requiring the owner to be online.
     */
    public Inventory getOrLoadVault(UUID ownerUUID, String ownerName, int vaultNumber) {
        Map<Integer, Inventory> vaults = playerVaults.computeIfAbsent(ownerUUID, k -> new ConcurrentHashMap<>());
        Inventory vault = vaults.get(vaultNumber);
        if (vault == null) {
            int configSize = plugin.getConfig().getInt("vault-sizes.vault-" + vaultNumber,
                    plugin.getConfig().getInt("default-vault-size", 27));
            int size = (configSize / 9) * 9;
            if (size < 9) size = 9;
            if (size > 54) size = 54;

            String title = ChatColor.translateAlternateColorCodes('&',
                    plugin.getConfig().getString("vault-title", "&8Private Vault #%number%")
                            .replace("%number%", String.valueOf(vaultNumber))
                            .replace("%player%", ownerName == null ? "?" : ownerName));

            vault = Bukkit.createInventory(null, size, title);
            if (useDatabaseStorage) {
                loadVaultFromDatabaseSync(ownerUUID, vaultNumber, vault, null);
            } else {
                loadVaultFromFile(ownerUUID, vaultNumber, vault);
            }
            vaults.put(vaultNumber, vault);
        }
        // Recording access time lets the cleanup task treat this vault like one opened by its
        // owner.
        vaultAccessTime.computeIfAbsent(ownerUUID, k -> new ConcurrentHashMap<>())
                .put(vaultNumber, System.currentTimeMillis());
        return vault;
    }

    /**
     * Returns true only if the given owner actually has data for the given vault
     * in the active storage backend. Loads from disk if the vault isn't currently
     * in the in-memory cache.
     *
     * @param ownerUUID player to check
     * @param vaultNumber vault number to check
     * @return true if data exists in storage
     */
    public boolean hasVaultData(UUID ownerUUID, int vaultNumber) {
        if (getVault(ownerUUID, vaultNumber) != null) return true;
        if (useDatabaseStorage) {
            try {
                return databaseManager.loadVaultSync(ownerUUID, vaultNumber) != null;
            } catch (Exception e) {
                plugin.getLogger().warning("Could not check vault data for " + ownerUUID + ": " + e.getMessage());
                return false;
            }
        } else {
            File playerFile = new File(vaultsDir, ownerUUID.toString() + ".yml");
            if (!playerFile.exists()) return false;
            YamlConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
            return config.getConfigurationSection("vaults." + vaultNumber) != null;
        }
    }

    /** Opens an owner's vault for an admin to view/edit. Tracked in adminViews
     *  so it can be saved on close.
     */
    public void openAdminView(Player admin, UUID ownerUUID, String ownerName, int vaultNumber) {
        Inventory vault = getOrLoadVault(ownerUUID, ownerName, vaultNumber);
        adminViews.put(vault, new VaultRef(ownerUUID, vaultNumber));
        admin.openInventory(vault);
    }

    /**
     * Returns null for any inventory not opened through openAdminView, which lets callers tell
     * admin views apart from other inventories.
     */
    public VaultRef getVaultRef(Inventory inventory) {
        return adminViews.get(inventory);
    }

    /** Saves the owner's vault and evicts it from cache if the owner is offline. */
    public void closeAdminView(Inventory inventory, VaultRef ref) {
        saveVault(ref.owner, ref.vaultNumber);
        if (inventory.getViewers().size() <= 1) {
            adminViews.remove(inventory);
            // Evict cache entry for now-offline players to avoid holding stale memory
            Player owner = Bukkit.getPlayer(ref.owner);
            if (owner == null || !owner.isOnline()) {
                Map<Integer, Inventory> vaults = playerVaults.get(ref.owner);
                if (vaults != null) vaults.remove(ref.vaultNumber);
                Map<Integer, Long> times = vaultAccessTime.get(ref.owner);
                if (times != null) times.remove(ref.vaultNumber);
            }
        }
    }

    /**
     * Cache lookup only; it never loads from storage and returns null for vaults not in memory.
     */
    public Inventory getVault(UUID playerUUID, int vaultNumber) {
        if (playerVaults.containsKey(playerUUID) && playerVaults.get(playerUUID).containsKey(vaultNumber)) {
            return playerVaults.get(playerUUID).get(vaultNumber);
        }
        return null;
    }

    /**
     * Removes every item that is NOT in the allowlist from all vaults — both
     * currently-loaded in-memory inventories AND persisted storage (MySQL or file).
     * Also saves all modified slots so nothing is lost on the next server restart.
     *
     * @param allowlist the allowlist to check against
     * @return total number of item stacks removed across all vaults
     */
    public int wipeAllRegularVaults(ItemAllowlistManager allowlist) {
        int removedCount = 0;

        // Clean in-memory / loaded vaults
        for (Map.Entry<UUID, Map<Integer, Inventory>> playerEntry : playerVaults.entrySet()) {
            UUID uuid = playerEntry.getKey();
            for (Map.Entry<Integer, Inventory> vaultEntry : playerEntry.getValue().entrySet()) {
                Inventory inv = vaultEntry.getValue();
                for (int i = 0; i < inv.getSize(); i++) {
                    ItemStack item = inv.getItem(i);
                    if (item != null && item.getType() != Material.AIR && !allowlist.isAllowed(item)) {
                        inv.setItem(i, null);
                        removedCount++;
                    }
                }
                saveVault(uuid, vaultEntry.getKey());
            }
        }

        // Clean persisted storage (catches vaults never loaded this session)
        if (useDatabaseStorage) {
            removedCount += wipeDatabaseVaults(allowlist);
        } else {
            removedCount += wipeFileVaults(allowlist);
        }

        return removedCount;
    }

    private int wipeFileVaults(ItemAllowlistManager allowlist) {
        int removedCount = 0;
        File[] playerFiles = vaultsDir.listFiles((dir, name) -> name.endsWith(".yml"));
        if (playerFiles == null) return 0;

        for (File file : playerFiles) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection vaultsSection = config.getConfigurationSection("vaults");
            if (vaultsSection == null) continue;

            boolean modified = false;
            // The key sets are copied because slots are set to null while the loop runs.
            for (String vaultKey : new ArrayList<>(vaultsSection.getKeys(false))) {
                ConfigurationSection vaultSection = vaultsSection.getConfigurationSection(vaultKey);
                if (vaultSection == null) continue;
                for (String slotKey : new ArrayList<>(vaultSection.getKeys(false))) {
                    if (!slotKey.startsWith("slot-")) continue;
                    ItemStack item = vaultSection.getItemStack(slotKey);
                    // Unlike the database pass there is no air check here; the allowlist alone
                    // decides, and a null item is skipped.
                    if (item != null && !allowlist.isAllowed(item)) {
                        vaultSection.set(slotKey, null);
                        removedCount++;
                        modified = true;
                    }
                }
            }
            // The file is rewritten only when at least one slot was removed.
            if (modified) {
                try {
                    config.save(file);
                } catch (IOException e) {
                    plugin.getLogger().severe("Could not save wipe for " + file.getName() + ": " + e.getMessage());
                }
            }
        }
        return removedCount;
    }

    private int wipeDatabaseVaults(ItemAllowlistManager allowlist) {
        int removedCount = 0;

        // Every stored row is loaded and written synchronously, so this blocks the calling thread
        // for the whole table.
        for (DatabaseManager.VaultEntry entry : databaseManager.getAllVaultEntriesSync()) {
            ItemStack[] items = databaseManager.loadVaultSync(entry.playerUUID, entry.vaultNumber);
            if (items == null) continue;

            boolean modified = false;
            // Tracks whether any allowed item is left, so a fully wiped vault is deleted and not
            // saved as an empty row.
            boolean anyRemaining = false;
            for (int i = 0; i < items.length; i++) {
                ItemStack item = items[i];
                if (item != null && item.getType() != Material.AIR) {
                    if (!allowlist.isAllowed(item)) {
                        items[i] = null;
                        removedCount++;
                        modified = true;
                    } else {
                        anyRemaining = true;
                    }
                }
            }

            if (modified) {
                if (anyRemaining) {
                    databaseManager.saveVaultSync(entry.playerUUID, entry.vaultNumber, items);
                } else {
                    // All items wiped — drop the row entirely
                    databaseManager.deleteVaultAsync(entry.playerUUID, entry.vaultNumber);
                }
            }
        }

        return removedCount;
    }

    public File getVaultsDir() {
        return vaultsDir;
    }
    
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    public boolean isUsingDatabaseStorage() {
        return useDatabaseStorage;
    }
    
    /**
     * Shuts down the database manager; cached vaults are not saved here, so saveAllVaults has to
     * be called before this to keep changes.
     */
    public void close() {
        if (databaseManager != null) {
            databaseManager.close();
        }
    }
}
