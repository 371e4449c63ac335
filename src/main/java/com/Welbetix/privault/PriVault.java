/*
 * Runs the /pv command family and the plugin lifecycle. On enable it loads the config, builds the
 * vault and allowlist managers, registers itself as executor and tab completer, and starts an
 * optional async auto-save timer. onCommand picks a branch by the first argument (reload, admin,
 * allow, disallow, list, wipeall); anything else is read as a vault number for the sender's own
 * vault. Reload replaces the config and VaultManager, while the allowlist manager is kept. Wiping
 * needs two calls, /pv wipeall and then /pv wipeall confirm within 30 seconds, linked through
 * pendingWipeConfirmations.
 */
package com.Welbetix.privault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class PriVault extends JavaPlugin implements TabCompleter {

    /**
     * Cached result of getConfig(); it must be fetched again after reloadConfig(), or later reads
     * would see the old values.
     */
    private FileConfiguration config;
    private VaultManager vaultManager;
    private ItemAllowlistManager allowlistManager;
    /**
     * Null when auto-save is disabled or has just been cancelled during a reload.
     */
    private BukkitTask autoSaveTask;

    /** Admins who have run /pv wipeall once and are pending confirmation. */
    private final Set<UUID> pendingWipeConfirmations = new HashSet<>();

    /**
     * Offered only to senders with privault.admin, and listed in this order when tab completing
     * the first argument.
     */
    private static final List<String> TOP_LEVEL_SUBCOMMANDS =
            List.of("reload", "admin", "allow", "disallow", "list", "wipeall");

    @Override
    public void onEnable() {
        // Writes the bundled default config to the data folder if none exists, so the getConfig()
        // call that follows has keys to read.
        saveDefaultConfig();
        config = getConfig();
        vaultManager = new VaultManager(this);
        // The allowlist manager reads allowed-items.yml in its constructor and is never rebuilt by
        // /pv reload.
        allowlistManager = new ItemAllowlistManager(this);

        getCommand("pv").setExecutor(this);
        getCommand("pv").setTabCompleter(this);
        getServer().getPluginManager().registerEvents(new VaultListener(this), this);

        setupAutoSave();

        getLogger().info("PriVault has been enabled!");
        getLogger().info("Storage mode: " + config.getString("storage-type", "file"));
    }

    @Override
    public void onDisable() {
        // Stops the timer before the final save and close, so no scheduled save runs against a
        // manager that has already been closed.
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
        }

        getLogger().info("Saving all vaults before shutdown...");
        vaultManager.saveAllVaults();

        vaultManager.close();

        getLogger().info("All vaults saved successfully!");
    }

    private void setupAutoSave() {
        // Interval in seconds, defaulting to 10; zero or a negative value turns auto-save off.
        int intervalSeconds = config.getInt("auto-save-interval", 10);
        if (intervalSeconds <= 0) {
            getLogger().info("Auto-save is disabled.");
            return;
        }

        // A Minecraft server runs 20 ticks per second, so 10 seconds becomes 200 ticks. The same
        // value is used as the first delay and as the period.
        long ticks = intervalSeconds * 20L;
        // saveAllVaults is called here from an async scheduler thread, so whatever it touches is
        // reached off the main server thread.
        autoSaveTask = getServer().getScheduler().runTaskTimerAsynchronously(this,
                () -> vaultManager.saveAllVaults(), ticks, ticks);

        getLogger().info("Auto-save enabled: every " + intervalSeconds + " seconds");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("pv")) {
            return false;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("privault.admin")) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        config.getString("messages.no-permission", "&cYou don't have permission to do this.")));
                return true;
            }

            // Nulling the field matters because setupAutoSave may return early without creating a
            // new task when the interval is now zero or less.
            if (autoSaveTask != null) {
                autoSaveTask.cancel();
                autoSaveTask = null;
            }

            // The old manager is saved and closed before being replaced, and the new one is built
            // only after the config has been refreshed.
            vaultManager.saveAllVaults();
            vaultManager.close();

            reloadConfig();
            config = getConfig();

            vaultManager = new VaultManager(this);
            setupAutoSave();

            sender.sendMessage(ChatColor.GREEN + "✓ PriVault configuration reloaded!");
            sender.sendMessage(ChatColor.GRAY + "Storage mode: " + config.getString("storage-type", "file"));
            return true;
        }

        // Requires a target name. A bare "/pv admin" skips this branch and reaches the
        // vault-number parsing, where "admin" fails parseInt and the sender gets the
        // invalid-number message.
        if (args.length > 1 && args[0].equalsIgnoreCase("admin")) {
            if (!sender.hasPermission("privault.admin")) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        config.getString("messages.no-permission", "&cYou don't have permission to do this.")));
                return true;
            }

            if (!(sender instanceof Player admin)) {
                sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
                return true;
            }

            String targetName = args[1];
            // An exact online match is tried first, and the offline lookup by name is the
            // fallback.
            Player online = Bukkit.getPlayerExact(targetName);

            UUID targetUUID;
            String targetDisplayName;
            if (online != null) {
                targetUUID = online.getUniqueId();
                targetDisplayName = online.getName();
            } else {
                OfflinePlayer offline = Bukkit.getOfflinePlayer(targetName);
                // && binds tighter than ||, so this rejects a null result, or a player who has
                // never joined and is not online.
                if (offline == null || !offline.hasPlayedBefore() && !offline.isOnline()) {
                    admin.sendMessage(ChatColor.RED + "Player not found: " + targetName);
                    return true;
                }
                targetUUID = offline.getUniqueId();
                // An offline player's stored name can be null, so the typed name is used for
                // display instead.
                targetDisplayName = offline.getName() != null ? offline.getName() : targetName;
            }

            // Defaults to vault 1. Neither max-vaults nor the vault permissions are checked on
            // this admin path; only hasVaultData decides.
            int vaultNumber = 1;
            if (args.length > 2) {
                try {
                    vaultNumber = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    admin.sendMessage(ChatColor.translateAlternateColorCodes('&',
                            config.getString("messages.invalid-number", "&cPlease enter a valid vault number.")));
                    return true;
                }
            }

            if (!vaultManager.hasVaultData(targetUUID, vaultNumber)) {
                admin.sendMessage(ChatColor.RED + "That vault doesn't exist or has no stored data.");
                return true;
            }

            vaultManager.openAdminView(admin, targetUUID, targetDisplayName, vaultNumber);
            admin.sendMessage(ChatColor.GREEN + "Viewing " + targetDisplayName + "'s vault #" + vaultNumber
                    + (online == null ? ChatColor.GRAY + " (offline)" : ""));
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("allow")) {
            if (!sender.hasPermission("privault.admin")) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        config.getString("messages.no-permission", "&cYou don't have permission to do this.")));
                return true;
            }

            if (!(sender instanceof Player admin)) {
                sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
                return true;
            }

            // Only the main-hand item is considered; an empty hand comes back as AIR.
            ItemStack held = admin.getInventory().getItemInMainHand();
            if (held == null || held.getType() == Material.AIR) {
                admin.sendMessage(ChatColor.RED + "Hold the custom item you want to exempt from wipes, then run this again.");
                return true;
            }

            // add returns null when the item has no custom data or no signature can be made, and
            // it saves the file straight away on success.
            String signature = allowlistManager.add(held);
            if (signature == null) {
                admin.sendMessage(ChatColor.RED + "That item has no custom NBT data (name/lore/model data/PDC) - only custom items can be exempted.");
                return true;
            }

            // The name echoed here keeps its colour codes, while the stored label is stripped of
            // colour by add.
            ItemMeta meta = held.getItemMeta();
            String name = meta != null && meta.hasDisplayName()
                    ? meta.getDisplayName()
                    : held.getType().name();

            admin.sendMessage(ChatColor.GREEN + "✓ \"" + name + ChatColor.GREEN + "\" will now survive /pv wipeall in any vault (exact NBT match, enchants ignored).");
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("disallow")) {
            if (!sender.hasPermission("privault.admin")) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        config.getString("messages.no-permission", "&cYou don't have permission to do this.")));
                return true;
            }

            // At least one word after "disallow" is required.
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /pv disallow <signature or item name>");
                return true;
            }

            // Joins the remaining words with single spaces, so "/pv disallow Magic Sword" searches
            // for "Magic Sword". remove first tries it as a signature key, then as a
            // case-insensitive label, and removes only the first match.
            String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            boolean removed = allowlistManager.remove(query);
            sender.sendMessage(removed
                    ? ChatColor.GREEN + "✓ Removed that item from the wipe-exempt list."
                    : ChatColor.RED + "No exemption matched \"" + query + "\".");
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("list")) {
            if (!sender.hasPermission("privault.admin")) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        config.getString("messages.no-permission", "&cYou don't have permission to do this.")));
                return true;
            }

            // A read-only view of the allowlist, listed in the order the entries were inserted.
            Map<String, String> entries = allowlistManager.getEntries();
            if (entries.isEmpty()) {
                sender.sendMessage(ChatColor.YELLOW + "No items are currently exempt from wipes.");
                return true;
            }

            sender.sendMessage(ChatColor.GOLD + "Wipe-exempt items (" + entries.size() + "):");
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                // Shows each label followed by the first 12 characters of its signature, as a
                // short handle for /pv disallow.
                sender.sendMessage(ChatColor.GRAY + " - " + ChatColor.WHITE + entry.getValue()
                        + ChatColor.DARK_GRAY + "  [" + entry.getKey().substring(0, 12) + "...]");
            }
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("wipeall")) {
            return handleWipeAllCommand(sender, args);
        }

        // Player opening their own vault
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return true;
        }

        // -1 marks that no vault has been chosen yet.
        int vaultNumber = -1;

        if (args.length > 0) {
            try {
                vaultNumber = Integer.parseInt(args[0]);
                // Zero and negative numbers are rejected with the same message as text that is not
                // a number.
                if (vaultNumber <= 0) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                            config.getString("messages.invalid-number", "&cPlease enter a valid vault number.")));
                    return true;
                }
            } catch (NumberFormatException e) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        config.getString("messages.invalid-number", "&cPlease enter a valid vault number.")));
                return true;
            }
        } else {
            // No vault specified, find the first permitted vault
            int maxVaults = config.getInt("max-vaults", 5);
            // Picks the lowest permitted vault number. With max-vaults 5 and only
            // privault.vault.3, for example, vault 3 opens.
            for (int i = 1; i <= maxVaults; i++) {
                if (player.hasPermission("privault.vault." + i)) {
                    vaultNumber = i;
                    break;
                }
            }

            if (vaultNumber == -1) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        config.getString("messages.no-permission", "&cYou don't have permission to access any vault.")));
                return true;
            }
        }

        // For the automatically chosen vault this check always passes, so it matters only for
        // explicit numbers.
        if (!player.hasPermission("privault.vault." + vaultNumber)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    config.getString("messages.no-permission", "&cYou don't have permission to access this vault.")));
            return true;
        }

        // The permission check comes first. A player holding privault.vault.7 who types /pv 7 with
        // max-vaults 5 gets the maximum message; without that permission they get the
        // no-permission message instead.
        int maxVaults = config.getInt("max-vaults", 5);
        if (vaultNumber > maxVaults) {
            player.sendMessage(ChatColor.RED + "Maximum vault number is " + maxVaults);
            return true;
        }

        vaultManager.openVault(player, vaultNumber);
        return true;
    }

    private boolean handleWipeAllCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("privault.admin")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    config.getString("messages.no-permission", "&cYou don't have permission to do this.")));
            return true;
        }

        // The console has no UUID, so it skips pending tracking and can run "wipeall confirm"
        // directly.
        final UUID senderId = sender instanceof Player p ? p.getUniqueId() : null;
        boolean confirmed = args.length > 1 && args[1].equalsIgnoreCase("confirm");

        if (!confirmed) {
            if (senderId != null) {
                pendingWipeConfirmations.add(senderId);
                // 20 × 30 = 600 ticks, or 30 seconds, after which the pending request is dropped.
                getServer().getScheduler().runTaskLater(this, () -> pendingWipeConfirmations.remove(senderId), 20L * 30L);
            }

            int exemptCount = allowlistManager.getEntries().size();
            sender.sendMessage(ChatColor.RED + "⚠ This will strip every item from every player's vaults, except the "
                    + exemptCount + " item(s) on the wipe-exempt list.");
            sender.sendMessage(ChatColor.RED + "Run " + ChatColor.WHITE + "/pv wipeall confirm"
                    + ChatColor.RED + " within 30 seconds to proceed.");
            return true;
        }

        // remove returns true only if a request was pending, and it also uses that request up, so
        // each confirm needs a fresh /pv wipeall.
        if (senderId != null && !pendingWipeConfirmations.remove(senderId)) {
            sender.sendMessage(ChatColor.RED + "Run /pv wipeall first, then confirm within 30 seconds.");
            return true;
        }

        // Returns the number of items removed; items that match the allowlist stay in place.
        int removed = vaultManager.wipeAllRegularVaults(allowlistManager);
        sender.sendMessage(ChatColor.GREEN + "✓ Wipe complete. Removed " + removed
                + " non-exempt item(s) across all vaults; exempt items were left untouched.");
        getLogger().info((sender instanceof Player p ? p.getName() : "Console") + " ran /pv wipeall - removed " + removed + " items.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("pv")) {
            return null;
        }

        // First argument: subcommands (admins) and permitted vault numbers
        if (args.length == 1) {
            // Vault numbers are shown to every sender, and subcommands only to admins.
            List<String> options = new ArrayList<>();

            boolean isAdmin = sender.hasPermission("privault.admin");

            if (isAdmin) {
                options.addAll(TOP_LEVEL_SUBCOMMANDS);
            }

            int maxVaults = config.getInt("max-vaults", 5);

            for (int i = 1; i <= maxVaults; i++) {
                // Non-player senders see every number up to max-vaults; players see only the
                // numbers they hold permissions for.
                if (!(sender instanceof Player) || sender.hasPermission("privault.vault." + i)) {
                    options.add(String.valueOf(i));
                }
            }

            return filterStartsWith(options, args[0]);
        }

        // Second argument: player name, wipeall confirmation or exemption label
        if (args.length == 2) {
            // Suggests only players who are online, even though the admin command also accepts
            // offline names.
            if (args[0].equalsIgnoreCase("admin") && sender.hasPermission("privault.admin")) {
                return filterStartsWith(
                        Bukkit.getOnlinePlayers()
                                .stream()
                                .map(Player::getName)
                                .collect(Collectors.toList()),
                        args[1]
                );
            }

            if (args[0].equalsIgnoreCase("wipeall") && sender.hasPermission("privault.admin")) {
                return filterStartsWith(List.of("confirm"), args[1]);
            }

            if (args[0].equalsIgnoreCase("disallow") && sender.hasPermission("privault.admin")) {
                // A label that contains spaces is offered as one suggestion, which matches how
                // disallow joins its arguments.
                return filterStartsWith(new ArrayList<>(allowlistManager.getEntries().values()), args[1]);
            }
        }

        // Vault number for admin command
        if (args.length == 3) {
            if (args[0].equalsIgnoreCase("admin") && sender.hasPermission("privault.admin")) {
                int maxVaults = config.getInt("max-vaults", 5);
                List<String> numbers = new ArrayList<>();

                for (int i = 1; i <= maxVaults; i++) {
                    numbers.add(String.valueOf(i));
                }

                return filterStartsWith(numbers, args[2]);
            }
        }

        // Returning an empty list rather than null stops Bukkit from falling back to its default
        // online-player name suggestions.
        return new ArrayList<>();
    }

    /**
     * The match is a case-insensitive prefix test, so an empty prefix keeps every option.
     */
    private List<String> filterStartsWith(List<String> options, String prefix) {
        String lowerPrefix = prefix.toLowerCase();

        return options.stream()
                .filter(option -> option.toLowerCase().startsWith(lowerPrefix))
                .collect(Collectors.toList());
    }

    /**
     * The returned manager is replaced on /pv reload, so callers should fetch it again rather than
     * keep a reference.
     */
    public VaultManager getVaultManager() {
        return vaultManager;
    }

    public ItemAllowlistManager getAllowlistManager() {
        return allowlistManager;
    }
}
