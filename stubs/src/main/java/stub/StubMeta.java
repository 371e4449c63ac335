// Stand-in for the Minecraft server's item meta (no server is served here): the custom data an item carries.
package stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** Keys are kept sorted, so that equal meta serializes alike whatever order it was set in. */
public class StubMeta implements ItemMeta {
    public static final String NAME = "display-name";
    public static final String LORE = "lore";
    public static final String MODEL = "custom-model-data";
    public static final String ENCHANTS = "enchants";
    public static final String TAGS = "persistent-data";

    public final TreeMap<String, Object> data;

    /** A deep copy of the given data. */
    public StubMeta(Map<?, ?> data) {
        this.data = copy(data);
    }

    private static TreeMap<String, Object> copy(Map<?, ?> from) {
        TreeMap<String, Object> to = new TreeMap<>();
        from.forEach((key, value) -> to.put(String.valueOf(key), value instanceof Map<?, ?> map ? copy(map)
                : value instanceof List<?> list ? new ArrayList<>(list) : value));
        return to;
    }

    @Override
    public boolean hasDisplayName() {
        return data.containsKey(NAME);
    }

    @Override
    public String getDisplayName() {
        return (String) data.get(NAME);
    }

    @Override
    public boolean hasLore() {
        return data.containsKey(LORE);
    }

    @Override
    public boolean hasCustomModelData() {
        return data.containsKey(MODEL);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        // A new view that only answers whether tags exist, unlike Bukkit, which returns the meta's
        // own container holding the values.
        return () -> !data.containsKey(TAGS);
    }

    /** The enchantment levels by name; a new empty map when there are none. */
    @SuppressWarnings("unchecked")
    public Map<String, Integer> enchants() {
        return (Map<String, Integer>) data.getOrDefault(ENCHANTS, new TreeMap<>());
    }
}
