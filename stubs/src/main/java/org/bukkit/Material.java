// Stand-in for the Bukkit API of the Minecraft server (none is served here): only what PriVault calls.
package org.bukkit;

/**
 * Seven of Bukkit's many materials.
 */
public enum Material {
    AIR, STONE, DIRT, DIAMOND, PAPER, NETHER_STAR, DIAMOND_SWORD
}
