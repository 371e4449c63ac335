// Stand-in for the Minecraft server's players (no server is served here).
package stub;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.entity.Player;

/** The UUID is fixed by the name, as on an offline-mode server; the permission "op" grants every permission. */
public class StubPlayer implements Player {
    private final Host host;
    private final String name;
    private final Set<String> permissions;
    private final boolean played;
    volatile boolean online;
    /**
     * 36 slots only, with no armour or off-hand slots as a server's player inventory has.
     */
    final StubInventory inventory = new StubInventory(36, "Inventory");
    InventoryView view;

    StubPlayer(Host host, String name, Set<String> permissions, boolean played) {
        this.host = host;
        this.name = name;
        this.permissions = permissions;
        this.played = played;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return played;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains("op") || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        // Printed through the host, name first and colours stripped, not sent to a client as on a
        // server.
        host.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Closes what is open first, as a server does. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        inventory.getViewers().add(this);
        view = new InventoryView() {
            @Override
            public Inventory getTopInventory() {
                return inventory;
            }

            @Override
            public HumanEntity getPlayer() {
                return StubPlayer.this;
            }

            @Override
            public String getTitle() {
                return ((StubInventory) inventory).title;
            }
        };
        return view;
    }

    /** The close event fires while this player still views the inventory. */
    public void closeInventory() {
        if (view != null) {
            host.callEvent(new InventoryCloseEvent(view));
            view.getTopInventory().getViewers().remove(this);
            view = null;
        }
    }

    @Override
    public Location getLocation() {
        // Always 0, 64, 0 here, wherever the player would be.
        return new Location(getWorld(), 0, 64, 0);
    }

    @Override
    public World getWorld() {
        return host;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only printed here; no sound plays.
        host.print(name + " hears " + sound + " (volume " + volume + ", pitch " + pitch + ")");
    }
}
