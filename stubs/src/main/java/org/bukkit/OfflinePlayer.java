// Stand-in for the Bukkit API of the Minecraft server (none is served here): only what PriVault calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();
}
