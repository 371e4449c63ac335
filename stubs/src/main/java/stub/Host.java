// Stand-in for the Minecraft server (no server is served here): loads a plug-in jar as a server does and runs console lines.
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Commands and events run on one main thread, with sync tasks between them; async tasks run beside it.
 * A tick is 50 ms. The server folder holds plugins/NAME/ and players.txt, the names that have joined.
 */
public class Host implements Server, PluginManager, BukkitScheduler, World {
    private static final Pattern ITEM = Pattern.compile("(\\w+?)(?:x(\\d+))?");

    private final File root;
    private final Set<String> known = new HashSet<>();
    private final Map<String, StubPlayer> online = new ConcurrentHashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService asyncThreads = Executors.newScheduledThreadPool(2);
    private final Logger logger = Logger.getAnonymousLogger();
    private final StringBuffer printed = new StringBuffer();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[CONSOLE] " + ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;

    public Host(File root) throws IOException {
        this.root = root;
        File players = new File(root, "players.txt");
        if (players.exists()) {
            known.addAll(Files.readAllLines(players.toPath()));
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord logRecord) {
                print("[" + logRecord.getLevel() + "] " + logRecord.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
    }

    /** Usage: java -jar server-stub.jar PLUGIN.jar, then console lines on standard input until "stop". */
    public static void main(String[] args) throws Exception {
        Host host = new Host(new File("run"));
        host.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                host.exec(line);
            } catch (Exception e) {
                host.print("Error: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        host.stop();
        System.exit(0);
    }

    /** Loads the plug-in from a jar (or a classes folder) by its plugin.yml, enables it and returns what was printed. */
    public String load(File jar) throws Exception {
        int start = printed.length();
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Host.class.getClassLoader());
        YamlConfiguration description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        JavaPlugin loaded = (JavaPlugin) loader.loadClass(description.getString("main"))
                .getDeclaredConstructor().newInstance();
        loaded.init(this, description, new File(root, "plugins/" + description.getString("name")), loader);
        print("[INFO] Enabling " + description.getString("name") + " v" + description.getString("version"));
        mainThread.submit(loaded::onEnable).get();
        plugin = loaded;
        return printed.substring(start);
    }

    /** Disables the plug-in, with what players have open still open, and drops pending tasks. */
    public void stop() throws Exception {
        if (plugin != null) {
            mainThread.submit(plugin::onDisable).get();
            plugin = null;
        }
        mainThread.shutdownNow();
        asyncThreads.shutdownNow();
    }

    /** Runs one console line and returns what was printed meanwhile. */
    public String exec(String line) throws Exception {
        int start = printed.length();
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("wait")) {
            Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
        } else if (!words[0].isEmpty()) {
            mainThread.submit(() -> run(words, line.endsWith(" "))).get();
        }
        return printed.substring(start);
    }

    private void run(String[] words, boolean trailingSpace) {
        switch (words[0]) {
            case "join" -> {
                StubPlayer player = new StubPlayer(this, words[1], Set.of(Arrays.copyOfRange(words, 2, words.length)), true);
                player.online = true;
                online.put(words[1].toLowerCase(), player);
                if (known.add(words[1].toLowerCase())) {
                    try {
                        Files.createDirectories(root.toPath());
                        Files.writeString(new File(root, "players.txt").toPath(), words[1].toLowerCase() + "\n",
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    } catch (IOException e) {
                        print("Cannot record " + words[1] + ": " + e);
                    }
                }
                print(words[1] + " joined the game");
            }
            case "quit" -> {
                StubPlayer player = player(words[1]);
                player.closeInventory();
                player.online = false;
                online.remove(words[1].toLowerCase());
                print(words[1] + " left the game");
            }
            case "hold" -> player(words[1]).inventory.setItem(0, item(words, 2));
            case "put" -> open(words[1]).setItem(Integer.parseInt(words[2]), item(words, 3));
            case "close" -> player(words[1]).closeInventory();
            case "show" -> {
                StubPlayer player = player(words[1]);
                if (player.view != null) {
                    print(ChatColor.stripColor(player.view.getTitle()) + ":");
                    show(player.view.getTopInventory());
                }
                print(player.getName() + "'s inventory:");
                show(player.inventory);
            }
            case "tab" -> {
                String[] args = Arrays.copyOfRange(words, 3, words.length + (trailingSpace ? 1 : 0));
                if (trailingSpace) {
                    args[args.length - 1] = "";
                }
                PluginCommand command = command(words[2]);
                if (command != null) {
                    // When onTabComplete gives null, PluginCommand here gives an empty list, so []
                    // is printed, whereas a server then offers the names of online players.
                    print(String.valueOf(command.tabComplete(sender(words[1]), words[2].substring(1), args)));
                }
            }
            default -> {
                if (words.length < 2) {
                    throw new IllegalArgumentException("Unknown line: " + String.join(" ", words));
                }
                PluginCommand command = command(words[1]);
                if (command != null) {
                    // Nothing is checked or done around onCommand here. The permission that
                    // plugin.yml names is not tested first, and a false result prints nothing,
                    // where a server refuses a sender without the permission and sends the usage
                    // message from plugin.yml.
                    command.execute(sender(words[0]), words[1].substring(1),
                            Arrays.copyOfRange(words, 2, words.length));
                }
            }
        }
    }

    private PluginCommand command(String slashed) {
        PluginCommand command = slashed.startsWith("/") ? plugin.getCommand(slashed.substring(1)) : null;
        if (command == null) {
            print("Unknown command: " + slashed);
        }
        return command;
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? console : player(name);
    }

    private StubPlayer player(String name) {
        StubPlayer player = online.get(name.toLowerCase());
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private Inventory open(String name) {
        StubPlayer player = player(name);
        if (player.view == null) {
            throw new IllegalStateException(name + " has nothing open");
        }
        return player.view.getTopInventory();
    }

    private void show(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                print("  " + slot + ": " + inventory.getItem(slot));
            }
        }
    }

    /** MATERIAL[xAMOUNT], then name=TEXT lore=TEXT model=N enchant=NAME:LEVEL tag=KEY:VALUE, with _ for a space. */
    @SuppressWarnings("unchecked")
    public static ItemStack item(String[] words, int from) {
        Matcher matcher = ITEM.matcher(words[from]);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not an item: " + words[from]);
        }
        ItemStack item = new ItemStack(Material.valueOf(matcher.group(1).toUpperCase()),
                matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2)));
        StubMeta meta = (StubMeta) item.getItemMeta();
        for (String word : Arrays.copyOfRange(words, from + 1, words.length)) {
            String[] pair = word.split("=", 2);
            String value = pair[1].replace('_', ' ');
            String[] entry = value.split(":", 2);
            switch (pair[0]) {
                case "name" -> meta.data.put(StubMeta.NAME, ChatColor.translateAlternateColorCodes('&', value));
                case "lore" -> meta.data.put(StubMeta.LORE, List.of(value));
                case "model" -> meta.data.put(StubMeta.MODEL, Integer.parseInt(value));
                case "enchant" -> ((Map<String, Object>) meta.data.computeIfAbsent(StubMeta.ENCHANTS, key -> new TreeMap<>()))
                        .put(entry[0].toUpperCase(), Integer.parseInt(entry[1]));
                case "tag" -> ((Map<String, Object>) meta.data.computeIfAbsent(StubMeta.TAGS, key -> new TreeMap<>()))
                        .put(entry[0], entry[1]);
                default -> throw new IllegalArgumentException("Unknown item part: " + word);
            }
        }
        item.setItemMeta(meta);
        return item;
    }

    public void print(String line) {
        printed.append(line).append('\n');
        System.out.println(line);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player : new StubPlayer(this, name, Set.of(), known.contains(name.toLowerCase()));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return online.values();
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StubInventory(size, title);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods, inherited ones included, are found through getMethods, so a private
        // handler never runs here, while Bukkit also registers the listener class's own non-public
        // @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // The first handler that throws stops the event and the exception goes up to
                    // the caller, whereas a server logs the error and passes the event on to the
                    // remaining handlers.
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
                }
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return runTaskLater(owner, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        Future<?> future = mainThread.schedule(logged(task), delay * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin owner, Runnable task, long delay, long period) {
        // A period of zero or less makes scheduleAtFixedRate throw IllegalArgumentException,
        // whereas Bukkit runs a period of 0 every tick and a negative period once.
        Future<?> future = asyncThreads.scheduleAtFixedRate(logged(task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    /** A task that throws is reported, and a timer goes on. */
    private Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                print("[WARNING] A task threw " + e);
            }
        };
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // Nothing is put into a world here: the drop is only printed, and the returned Item just
        // hands back the given stack.
        print("Dropped " + item + " at " + location);
        return () -> item;
    }
}
