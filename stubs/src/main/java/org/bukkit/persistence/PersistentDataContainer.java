// Stand-in for the Bukkit API of the Minecraft server (none is served here): only what PriVault calls.
package org.bukkit.persistence;

/** The custom data that plug-ins keep on an item. */
public interface PersistentDataContainer {
    boolean isEmpty();
}
