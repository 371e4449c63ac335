/*
 * Tests the database store end to end: before each test the vault table is dropped and the shipped
 * config is pointed at the test database, then the hosted server is driven by console lines and
 * the table is read straight over JDBC. The checks cover a restart round trip, locked vault items
 * moving on, wipeall on stored rows, admin edits after cache expiry and the fallback to files.
 */
package com.Welbetix.privault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Against this machine's MariaDB (root, no password, database test). */
class DatabaseStorageTest extends HostedTest {

    @BeforeEach
    void useDatabase() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "");
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("DROP TABLE IF EXISTS privault_vaults");
        }
        // Each pair replaces text in config.yml, so storage becomes database and a name of
        // privault becomes test, the database that rows() reads.
        config("storage-type: file", "storage-type: database", "name: privault", "name: test");
    }

    /**
     * One line per row, such as "vault 1: " and its YAML, so checks can look for a vault number or
     * for item text like "type: DIAMOND".
     */
    private String rows() throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "");
             ResultSet result = connection.createStatement().executeQuery("SELECT vault_number, contents FROM privault_vaults")) {
            while (result.next()) {
                rows.append("vault ").append(result.getInt(1)).append(": ").append(result.getString(2)).append('\n');
            }
        }
        return rows.toString();
    }

    @Test
    void vaultsRoundTripAndLockedVaultsMigrate() throws Exception {
        assertTrue(start().contains("Using MySQL database for vault storage"));
        // The wait gives the save asked for on close time to reach the table before rows() reads
        // it.
        run("join Alice privault.vault.1", "Alice /pv 1", "put Alice 0 DIAMONDx3 lore=shiny", "close Alice", "wait 0.3");
        assertTrue(rows().contains("type: DIAMOND"));

        restart();
        assertTrue(run("join Alice privault.vault.1", "Alice /pv 1", "show Alice").contains("0: DIAMONDx3 {lore=[shiny]}"));

        restart();
        // Alice may now open only vault 2, so the diamonds of locked vault 1 move there on
        // opening, and the row of vault 1 is then deleted.
        String out = run("join Alice privault.vault.2", "Alice /pv 2", "wait 0.5", "show Alice");
        assertTrue(out.contains("1 items moved to vault #2") && out.contains("0: DIAMONDx3"), out);
        run("wait 0.3");
        assertFalse(rows().contains("vault 1:"));
    }

    @Test
    void wipeAllClearsStoredRows() throws Exception {
        start();
        run("join Alice privault.vault.1", "Alice /pv 1", "put Alice 0 NETHER_STAR name=Star", "put Alice 1 DIRT",
                "close Alice", "join Bob privault.vault.1", "Bob /pv 1", "put Bob 0 DIRT", "close Bob");
        restart();
        run("join Admin op", "hold Admin NETHER_STAR name=Star", "Admin /pv allow", "Admin /pv wipeall");

        // Both DIRT stacks are removed while the Star matches the held exemption, so only one row
        // is left.
        assertTrue(run("Admin /pv wipeall confirm", "wait 0.3").contains("Removed 2 non-exempt item(s)"));
        String rows = rows();
        assertEquals(1, rows.lines().filter(line -> line.startsWith("vault ")).count(), rows);
        assertTrue(rows.contains("Star") && !rows.contains("DIRT"), rows);
    }

    @Test
    void adminEditsOutlastCacheExpiry() throws Exception {
        // expire-after goes from 300 to 1, so the admin's view outlasts the cache entry; the STONE
        // must still be saved.
        config("storage-type: file", "storage-type: database", "name: privault", "name: test", "expire-after: 300", "expire-after: 1");
        start();
        run("join Alice privault.vault.1", "Alice /pv 1", "put Alice 0 DIAMOND", "close Alice", "quit Alice",
                "join Admin op", "Admin /pv admin Alice 1", "wait 2.5", "put Admin 1 STONE", "close Admin", "wait 0.3");
        assertTrue(rows().contains("type: STONE"));
    }

    @Test
    void failedConnectionFallsBackToFiles() throws Exception {
        // Port 1 makes the connection test fail, so vaults go to files.
        config("storage-type: file", "storage-type: database", "port: 3306", "port: 1");
        assertTrue(start().contains("Database connection test failed! Falling back to file storage."));
        run("join Alice op", "Alice /pv 1", "put Alice 0 DIAMOND", "close Alice");
        assertTrue(stored().contains("type: DIAMOND"));
    }
}
