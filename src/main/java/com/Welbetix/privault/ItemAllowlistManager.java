package com.Welbetix.privault;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Stores an exact NBT "signature" for each item admins have exempted from wipes,
 * persisted in allowed-items.yml under the plugin data folder.
 */
public class ItemAllowlistManager {

    /**
     * Used as a logger source and for its data folder, which is read when this manager is built
     * and again on each save.
     */
    private final PriVault plugin;
    private final File allowlistFile;

    /** signature -> human-readable display name snapshot at time of adding (for listing, not matching). */
    private final Map<String, String> allowlist = new LinkedHashMap<>();

    public ItemAllowlistManager(PriVault plugin) {
        this.plugin = plugin;
        this.allowlistFile = new File(plugin.getDataFolder(), "allowed-items.yml");
        load();
    }

    /**
     * Rebuilds the map from disk, so entries that were only in memory are dropped. A missing file
     * or a missing "allowlist" section leaves the list empty without logging.
     */
    private void load() {
        allowlist.clear();

        if (!allowlistFile.exists()) {
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(allowlistFile);
        ConfigurationSection section = config.getConfigurationSection("allowlist");
        if (section == null) {
            return;
        }

        for (String signature : section.getKeys(false)) {
            // Each signature is stored as a YAML key, and the key's label is read from its
            // ".label" child. An entry without a label falls back to "Unnamed Item".
            allowlist.put(signature, section.getString(signature + ".label", "Unnamed Item"));
        }

        plugin.getLogger().info("Loaded " + allowlist.size() + " wipe-exempt item(s).");
    }

    /**
     * Writes the whole map to a fresh config, replacing the file. On an IOException the in-memory
     * list stays changed while the file keeps its old contents.
     */
    private void save() {
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, String> entry : allowlist.entrySet()) {
            config.set("allowlist." + entry.getKey() + ".label", entry.getValue());
        }
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            config.save(allowlistFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save allowed-items.yml: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** Adds an item to the wipe-exempt list. Returns the signature added, or null if it can't be added (e.g. no signature). */
    public String add(ItemStack item) {
        // Items without custom data are refused before any signature is taken, so plain vanilla
        // stacks can never be exempted.
        if (!WipeVaultSignature.hasCustomData(item)) {
            return null;
        }
        String signature = WipeVaultSignature.of(item);
        if (signature == null) {
            return null;
        }

        String label = item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                ? ChatColor.stripColor(item.getItemMeta().getDisplayName())
                : item.getType().name();

        // Adding the same signature again only replaces its label, and the entry keeps its
        // original place in insertion order.
        allowlist.put(signature, label);
        save();
        return signature;
    }

    /** Removes an item by signature OR by exact (case-insensitive) display-name label. Returns true if anything was removed. */
    public boolean remove(String signatureOrLabel) {
        // An exact signature match is tried first, so a label that happens to equal some signature
        // string can never shadow that signature.
        if (allowlist.remove(signatureOrLabel) != null) {
            save();
            return true;
        }

        // Only the first entry in insertion order whose label matches is removed, so two items
        // with the same label need two calls. The loop returns straight after removing, which
        // keeps the iterator from being used after the change.
        for (Map.Entry<String, String> entry : allowlist.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(signatureOrLabel)) {
                allowlist.remove(entry.getKey());
                save();
                return true;
            }
        }

        return false;
    }

    /**
     * Matching uses only the signature. The label stored beside it never affects whether an item
     * counts as allowed.
     */
    public boolean isAllowed(ItemStack item) {
        String signature = WipeVaultSignature.of(item);
        return signature != null && allowlist.containsKey(signature);
    }

    public Map<String, String> getEntries() {
        return Collections.unmodifiableMap(allowlist);
    }
}
