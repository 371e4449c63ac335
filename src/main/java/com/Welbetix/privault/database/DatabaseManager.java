package com.Welbetix.privault.database;

import com.Welbetix.privault.PriVault;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps vaults in one MySQL/MariaDB table, keyed by player UUID and vault number, with the slots as
 * YAML text in the server's own item serialization. Every call, sync or async, runs in order on one
 * worker thread, so the single connection is never used twice at once and a load sees every save
 * that was asked for before it.
 */
public class DatabaseManager {

    private final PriVault plugin;
    private final String host;
    private final int port;
    private final String database;
    private final String user;
    private final String password;
    /**
     * One thread runs every query in submission order. This gives the ordering and
     * single-connection promises in the class comment.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Read and written only on the worker thread.
     */
    private Connection connection;

    /** Reads the connection settings only; nothing connects until the first call. */
    public DatabaseManager(PriVault plugin) {
        this.plugin = plugin;
        FileConfiguration config = plugin.getConfig();
        this.host = config.getString("database.host", "localhost");
        this.port = config.getInt("database.port", 3306);
        this.database = config.getString("database.name", "privault");
        this.user = config.getString("database.user", "root");
        this.password = config.getString("database.password", "");
    }

    /**
     * Only host and database name are checked; port, user and password may be anything.
     */
    public boolean isEnabled() {
        return !host.isBlank() && !database.isBlank();
    }

    /** Connects and creates the vault table when it is missing; false, with the reason logged, when that fails. */
    public boolean testConnection() {
        try {
            // join wraps a failure in a CompletionException whose cause is the
            // IllegalStateException from run, carrying the SQL message logged below.
            return run(() -> {
                try (Statement statement = connection().createStatement()) {
                    // CHAR(36) fits UUID.toString(). The two-column primary key is what lets
                    // REPLACE overwrite an existing vault.
                    statement.executeUpdate("CREATE TABLE IF NOT EXISTS privault_vaults ("
                            + "player_uuid CHAR(36) NOT NULL, vault_number INT NOT NULL, contents MEDIUMTEXT NOT NULL, "
                            + "PRIMARY KEY (player_uuid, vault_number))");
                }
                return true;
            }).join();
        } catch (RuntimeException e) {
            plugin.getLogger().severe("Could not connect to the database at " + host + ":" + port + "/" + database
                    + ": " + e.getCause().getMessage());
            return false;
        }
    }

    /** The stored slots, null where a slot is empty, or null when the vault has no row. */
    public ItemStack[] loadVaultSync(UUID playerUUID, int vaultNumber) {
        // Blocks until the worker has run every earlier call and this one. Must not be called from
        // a worker task, which would wait on itself.
        return loadVaultAsync(playerUUID, vaultNumber).join();
    }

    public CompletableFuture<ItemStack[]> loadVaultAsync(UUID playerUUID, int vaultNumber) {
        return run(() -> {
            try (PreparedStatement statement = connection().prepareStatement(
                    "SELECT contents FROM privault_vaults WHERE player_uuid = ? AND vault_number = ?")) {
                statement.setString(1, playerUUID.toString());
                statement.setInt(2, vaultNumber);
                try (ResultSet result = statement.executeQuery()) {
                    // No row gives null, which differs from an existing vault whose slots are all
                    // empty.
                    if (!result.next()) {
                        return null;
                    }
                    YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new StringReader(result.getString(1)));
                    // A missing size key gives a zero-length array.
                    ItemStack[] items = new ItemStack[yaml.getInt("size", 0)];
                    for (int i = 0; i < items.length; i++) {
                        // A slot key that is absent, as for an empty slot, reads back as null.
                        items[i] = yaml.getItemStack("slot-" + i);
                    }
                    return items;
                }
            }
        });
    }

    public void saveVaultSync(UUID playerUUID, int vaultNumber, ItemStack[] items) {
        saveVaultAsync(playerUUID, vaultNumber, items).join();
    }

    /** Inserts or replaces the row; a failure completes the future exceptionally. */
    public CompletableFuture<Boolean> saveVaultAsync(UUID playerUUID, int vaultNumber, ItemStack[] items) {
        // Serialized on the caller's thread before queuing, so the row holds the items as they
        // were at this call. The worker never touches the ItemStacks.
        YamlConfiguration yaml = new YamlConfiguration();
        // Size is kept so trailing empty slots survive. Setting a null slot stores no key, so 54
        // slots with only slot 53 filled store size 54 and one slot key.
        yaml.set("size", items.length);
        for (int i = 0; i < items.length; i++) {
            yaml.set("slot-" + i, items[i]);
        }
        String contents = yaml.saveToString();
        return run(() -> {
            try (PreparedStatement statement = connection().prepareStatement(
                    "REPLACE INTO privault_vaults (player_uuid, vault_number, contents) VALUES (?, ?, ?)")) {
                statement.setString(1, playerUUID.toString());
                statement.setInt(2, vaultNumber);
                statement.setString(3, contents);
                statement.executeUpdate();
            }
            return true;
        });
    }

    public CompletableFuture<Boolean> deleteVaultAsync(UUID playerUUID, int vaultNumber) {
        return run(() -> {
            try (PreparedStatement statement = connection().prepareStatement(
                    "DELETE FROM privault_vaults WHERE player_uuid = ? AND vault_number = ?")) {
                statement.setString(1, playerUUID.toString());
                statement.setInt(2, vaultNumber);
                // False when there was no row to delete.
                return statement.executeUpdate() > 0;
            }
        });
    }

    /** The numbers of the vaults stored for this player. */
    public CompletableFuture<List<Integer>> getPlayerVaultsAsync(UUID playerUUID) {
        // No ORDER BY, so the numbers come back in no set order.
        return run(() -> {
            try (PreparedStatement statement = connection().prepareStatement(
                    "SELECT vault_number FROM privault_vaults WHERE player_uuid = ?")) {
                statement.setString(1, playerUUID.toString());
                List<Integer> vaultNumbers = new ArrayList<>();
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        vaultNumbers.add(result.getInt(1));
                    }
                }
                return vaultNumbers;
            }
        });
    }

    /** Every stored vault, of every player. */
    public List<VaultEntry> getAllVaultEntriesSync() {
        return run(() -> {
            List<VaultEntry> entries = new ArrayList<>();
            try (Statement statement = connection().createStatement();
                 ResultSet result = statement.executeQuery("SELECT player_uuid, vault_number FROM privault_vaults")) {
                while (result.next()) {
                    // A stored UUID that does not parse fails the whole call.
                    entries.add(new VaultEntry(UUID.fromString(result.getString(1)), result.getInt(2)));
                }
            }
            return entries;
        }).join();
    }

    /** Lets the calls already asked for finish, then closes the connection. */
    public void close() {
        // No new calls are accepted after this; queued ones still run.
        worker.shutdown();
        try {
            worker.awaitTermination(30, TimeUnit.SECONDS);
            if (connection != null) {
                connection.close();
            }
        } catch (InterruptedException | SQLException e) {
            plugin.getLogger().warning("Could not close the database connection: " + e.getMessage());
        }
    }

    private interface Query<T> {
        T run() throws SQLException;
    }

    private <T> CompletableFuture<T> run(Query<T> query) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return query.run();
            } catch (SQLException e) {
                // Unchecked so it can leave the Supplier. The SQL message is kept for the log in
                // testConnection.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }, worker);
    }

    /** Opened on first use, and again whenever it has been closed. Called on the worker thread only. */
    private Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(
                    "jdbc:mysql://" + host + ":" + port + "/" + database, user, password);
        }
        return connection;
    }

    /** One stored vault. */
    public static class VaultEntry {
        public final UUID playerUUID;
        public final int vaultNumber;

        VaultEntry(UUID playerUUID, int vaultNumber) {
            this.playerUUID = playerUUID;
            this.vaultNumber = vaultNumber;
        }
    }
}
