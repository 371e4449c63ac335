// Stand-in for the Minecraft server's inventories (no server is served here): a vault or a player's own 36 slots.
package stub;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slot 0 is the main hand when this is a player's inventory. */
public class StubInventory implements PlayerInventory {
    private static final int MAX_STACK = 64;

    final String title;
    private final ItemStack[] slots;
    private final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    public StubInventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            // Similar stacks are topped up first, then empty slots are filled.
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int slot = 0; slot < slots.length && left > 0; slot++) {
                    ItemStack there = slots[slot];
                    if (pass == 0 ? items[i].isSimilar(there) : there == null) {
                        if (there == null) {
                            there = slots[slot] = items[i].clone();
                            there.setAmount(0);
                        }
                        // Each stack caps at 64 here, whatever the material; a server uses the
                        // material's own maximum, such as 1 for a sword.
                        int moved = Math.min(left, MAX_STACK - there.getAmount());
                        there.setAmount(there.getAmount() + moved);
                        left -= moved;
                    }
                }
            }
            if (left > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public List<HumanEntity> getViewers() {
        return viewers;
    }

    @Override
    public ItemStack getItemInMainHand() {
        // Always slot 0 here; a server returns the item in whichever hotbar slot the player has
        // selected.
        return slots[0] == null ? new ItemStack(Material.AIR, 0) : slots[0];
    }
}
