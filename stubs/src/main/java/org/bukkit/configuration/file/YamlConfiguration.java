// Stand-in for the Bukkit API of the Minecraft server (none is served here): only what PriVault calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML through snakeyaml; an ItemStack is written as its serialized map under "==: org.bukkit.inventory.ItemStack". */
public class YamlConfiguration extends FileConfiguration {
    private static final String ITEM_STACK = ItemStack.class.getName();

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(toPlain(this));
    }

    /** A missing or unreadable file gives an empty configuration, and the reason is printed. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.exists()) {
            return new YamlConfiguration();
        }
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            System.err.println("Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (new Yaml().load(reader) instanceof Map<?, ?> data) {
                fill(config, data);
            }
        } catch (RuntimeException e) {
            System.err.println("Cannot load configuration: " + e);
        }
        return config;
    }

    @SuppressWarnings("unchecked")
    private static void fill(MemorySection section, Map<?, ?> data) {
        data.forEach((key, value) -> {
            // Only a map tagged with the ItemStack class becomes an object again, and a map tagged
            // with any other class is read as a plain nested section, whereas Bukkit turns every
            // registered ConfigurationSerializable class back into its object.
            if (value instanceof Map<?, ?> map && ITEM_STACK.equals(map.get("=="))) {
                section.set(String.valueOf(key), ItemStack.deserialize((Map<String, Object>) map));
            } else if (value instanceof Map<?, ?> map) {
                fill((MemorySection) section.createSection(String.valueOf(key)), map);
            } else {
                section.set(String.valueOf(key), value);
            }
        });
    }

    private static Object toPlain(Object value) {
        Map<String, Object> plain = new LinkedHashMap<>();
        if (value instanceof MemorySection section) {
            section.getKeys(false).forEach(key -> plain.put(key, toPlain(section.get(key))));
        } else if (value instanceof ConfigurationSerializable serializable) {
            plain.put("==", value.getClass().getName());
            plain.putAll(serializable.serialize());
        } else {
            return value;
        }
        return plain;
    }
}
