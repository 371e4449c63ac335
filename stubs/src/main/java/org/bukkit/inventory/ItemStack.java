// Stand-in for the Bukkit API of the Minecraft server (none is served here): only what PriVault calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import stub.StubMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private StubMeta meta = new StubMeta(Map.of());

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return !meta.data.isEmpty();
    }

    /** A copy: changes to it count only once setItemMeta applies them. */
    public ItemMeta getItemMeta() {
        // Gives a meta whatever the type, where Bukkit gives null for air.
        return new StubMeta(meta.data);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Always takes the meta and returns true, where Bukkit returns false for a meta that does
        // not fit the type; a null meta throws here, where Bukkit clears the meta.
        meta = new StubMeta(((StubMeta) itemMeta).data);
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
        meta.enchants().forEach((name, level) -> enchantments.put(Enchantment.getByName(name), level));
        return enchantments;
    }

    public int removeEnchantment(Enchantment enchantment) {
        Integer level = meta.enchants().remove(enchantment.getName());
        if (meta.enchants().isEmpty()) {
            meta.data.remove(StubMeta.ENCHANTS);
        }
        return level == null ? 0 : level;
    }

    /** The same item but for the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && meta.data.equals(other.meta.data);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = new StubMeta(meta.data);
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", type.name());
        if (amount != 1) {
            result.put("amount", amount);
        }
        if (hasItemMeta()) {
            result.put("meta", new StubMeta(meta.data).data);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        ItemStack item = new ItemStack(Material.valueOf((String) args.get("type")),
                ((Number) args.getOrDefault("amount", 1)).intValue());
        item.meta = new StubMeta((Map<String, Object>) args.getOrDefault("meta", Map.of()));
        return item;
    }

    @Override
    public String toString() {
        return type + "x" + amount + (hasItemMeta() ? " " + meta.data : "");
    }
}
