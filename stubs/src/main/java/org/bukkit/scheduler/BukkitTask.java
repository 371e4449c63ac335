// Stand-in for the Bukkit API of the Minecraft server (none is served here): only what PriVault calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
