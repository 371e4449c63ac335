// Stand-in for the Bukkit API of the Minecraft server (none is served here): only what PriVault calls.
package org.bukkit.enchantments;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new ConcurrentHashMap<>();

    public abstract String getName();

    /** One instance a name, so that enchantments compare by identity as on a server. */
    public static Enchantment getByName(String name) {
        // Unknown names give null in Bukkit, not a new one.
        return BY_NAME.computeIfAbsent(name.toUpperCase(), key -> new Enchantment() {
            @Override
            public String getName() {
                return key;
            }
        });
    }
}
