// Stand-in for the Bukkit API of the Minecraft server (none is served here): only what PriVault calls.
package org.bukkit.configuration.serialization;

import java.util.Map;

/** An object that configuration files store as the map it serializes to, tagged with its class under "==". */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
