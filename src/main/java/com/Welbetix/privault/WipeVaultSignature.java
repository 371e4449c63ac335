package com.Welbetix.privault;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The exact NBT signature by which an item is exempted from /pv wipeall: the SHA-256 of its
 * serialized form, with the stack size and the enchantments left out.
 */
public final class WipeVaultSignature {

    private WipeVaultSignature() {
    }

    /** True when the item carries a display name, lore, custom model data or persistent data. */
    public static boolean hasCustomData(ItemStack item) {
        // An item without meta can carry none of these, so it is never custom.
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta.hasDisplayName() || meta.hasLore() || meta.hasCustomModelData()
                || !meta.getPersistentDataContainer().isEmpty();
    }

    /** Returns the signature as 64 hex digits, or null for no item or air. */
    public static String of(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return null;
        }

        // Works on a clone, so the caller's stack keeps its amount and enchantments.
        ItemStack copy = item.clone();
        // A stack of 5 and a single item give the same signature.
        copy.setAmount(1);
        // Walks a separate list, so removing enchantments does not change the collection being
        // iterated.
        for (Enchantment enchantment : new ArrayList<>(copy.getEnchantments().keySet())) {
            copy.removeEnchantment(enchantment);
        }

        // Goes through the server's own YAML item serialization, so equal items give equal text
        // and thus equal hashes.
        YamlConfiguration serialized = new YamlConfiguration();
        serialized.set("item", copy);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(serialized.saveToString().getBytes(StandardCharsets.UTF_8));
            // 32 digest bytes give 64 lowercase hex digits.
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
