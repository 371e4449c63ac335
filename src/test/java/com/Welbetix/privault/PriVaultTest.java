/*
 * Drives the plugin through the hosted server with console lines (join with permissions, commands,
 * put, hold, show, close, wait) and checks its chat output and the vault files. Most tests edit
 * the shipped config first, and many restart the host to prove that vaults survive on disk.
 * Together they cover opening and sizing vaults, permissions and limits, moving items out of
 * locked vaults, admin views, the wipe exemption list and wipeall, reload, tab completion and
 * auto-save.
 */
package com.Welbetix.privault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class PriVaultTest extends HostedTest {

    private static final String DENIED = "You don't have permission";

    @Test
    void enableWritesConfigAndDisableSavesOpenVaults() throws Exception {
        // No close is sent before the stop, so the diamonds reach the file only through the save
        // run on disable.
        assertTrue(start().contains("PriVault has been enabled!"));
        assertTrue(Files.exists(data("config.yml")));

        assertTrue(run("join Alice op", "Alice /pv 1", "put Alice 0 DIAMONDx3").contains("Opened vault #1."));
        host.stop();
        assertTrue(stored().contains("type: DIAMOND"));
    }

    @Test
    void vaultHasConfiguredSizeAndTitleAndKeepsItsItems() throws Exception {
        // Vault 2 gets 54 slots, the default size becomes 20 and the title becomes "%player%'s
        // vault %number%", the doubled quote standing for one apostrophe in single-quoted YAML.
        config("vault-1: 27", "vault-2: 54", "default-vault-size: 27", "default-vault-size: 20",
                "'&8Private Vault #%number%'", "'&8%player%''s vault %number%'");
        start();
        run("join Alice op", "Alice /pv 2", "put Alice 53 DIAMONDx3", "close Alice");
        assertTrue(stored().contains("type: DIAMOND"));

        restart();
        String shown = run("join Alice op", "Alice /pv 2", "show Alice");
        assertTrue(shown.contains("Alice's vault 2:\n  53: DIAMONDx3"), shown);

        // 20 slots round down to two rows.
        run("Alice /pv 3", "put Alice 17 STONE");
        // With 20 slots rounded down to 18, slots run 0 to 17, so slot 18 does not exist and the
        // put throws.
        assertThrows(Exception.class, () -> run("put Alice 18 STONE"));
    }

    @Test
    void pvPicksLowestPermittedVaultAndRefusesOthers() throws Exception {
        start();
        run("join Bob privault.vault.2 privault.vault.3 privault.vault.6", "join Dan");

        // With no number given the lowest permitted vault opens, here 2 of 2, 3 and 6.
        assertTrue(run("Bob /pv").contains("Opened vault #2."));
        assertTrue(run("Bob /pv 1").contains(DENIED));
        assertTrue(run("Bob /pv 0").contains("Please enter a valid vault number."));
        assertTrue(run("Bob /pv two").contains("Please enter a valid vault number."));
        // Permission for vault 6 does not help, because the shipped max-vaults is 5.
        assertTrue(run("Bob /pv 6").contains("Maximum vault number is 5"));
        assertTrue(run("Dan /pv").contains(DENIED));
        assertTrue(run("console /pv 1").contains("Only players can use this command!"));
    }

    @Test
    void lockedVaultItemsMoveToOpenedVaultThenInventoryThenGround() throws Exception {
        // Vault 1 gets 9 slots, and slots 0 to 7 are filled below, so it has one slot free.
        config("vault-1: 27", "vault-1: 9");
        start();
        run("join Alice privault.vault.1 privault.vault.2", "Alice /pv 1");
        for (int slot = 0; slot < 8; slot++) {
            run("put Alice " + slot + " STONE");
        }
        run("Alice /pv 2", "put Alice 0 DIAMOND", "put Alice 1 DIRTx5", "put Alice 2 PAPER", "close Alice",
                "quit Alice", "join Alice privault.vault.1");
        Player alice = Bukkit.getPlayerExact("Alice");
        // Slots 1 to 35 are filled, so the inventory keeps only slot 0 free.
        for (int slot = 1; slot < 36; slot++) {
            alice.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        }

        String out = run("Alice /pv 1", "show Alice");
        assertTrue(out.contains("1 items moved to vault #1"), out);
        assertTrue(out.contains("1 items moved to your inventory"), out);
        assertTrue(out.contains("Dropped PAPERx1"), out);
        // Of the three items in locked vault 2, DIAMOND takes vault slot 8, DIRTx5 takes inventory
        // slot 0 and PAPER, with no room left, is dropped.
        assertTrue(out.contains("8: DIAMONDx1") && out.contains("0: DIRTx5"), out);
        assertFalse(stored().contains("'2':"));
        assertTrue(stored().contains("type: DIAMOND"));
    }

    @Test
    void adminViewsAndEditsOfflinePlayersVault() throws Exception {
        start();
        run("join Alice privault.vault.1", "Alice /pv 1", "put Alice 0 DIAMOND", "close Alice", "quit Alice",
                "join Admin op");

        String out = run("Admin /pv admin Alice 1", "show Admin");
        // Alice has quit, so the admin view loads her vault from storage and says she is offline.
        assertTrue(out.contains("Viewing Alice's vault #1 (offline)") && out.contains("0: DIAMONDx1"), out);
        run("put Admin 1 STONE", "close Admin");
        assertTrue(stored().contains("type: STONE"));

        assertTrue(run("Admin /pv admin Nobody 1").contains("Player not found: Nobody"));
        assertTrue(run("Admin /pv admin Alice 4").contains("That vault doesn't exist or has no stored data."));
    }

    @Test
    void allowListAndDisallowKeepTheExemptList() throws Exception {
        start();
        run("join Admin op");
        assertTrue(run("Admin /pv allow").contains("Hold the custom item"));
        // A plain stack has no display name, lore, model data or tag, so it cannot be exempted.
        assertTrue(run("hold Admin STONEx5", "Admin /pv allow").contains("only custom items can be exempted"));
        // The colour code is stripped from the name shown in the reply.
        assertTrue(run("hold Admin NETHER_STAR name=&bStar", "Admin /pv allow").contains("\"Star\" will now survive"));
        run("hold Admin PAPER tag=quest:key", "Admin /pv allow");

        restart();
        run("join Admin op");
        String list = run("Admin /pv list");
        // The PAPER has no display name, so the list shows it by its type.
        assertTrue(list.contains("Wipe-exempt items (2):") && list.contains(" - Star") && list.contains(" - PAPER"), list);

        // The lower-case "star" still removes the exemption named Star.
        assertTrue(run("Admin /pv disallow star").contains("Removed that item"));
        Matcher signature = Pattern.compile("[0-9a-f]{64}").matcher(Files.readString(data("allowed-items.yml")));
        assertTrue(signature.find());
        // The second exemption is removed by the 64-digit signature read from allowed-items.yml.
        assertTrue(run("Admin /pv disallow " + signature.group()).contains("Removed that item"));
        assertTrue(run("Admin /pv disallow Star").contains("No exemption matched \"Star\"."));
        assertTrue(run("Admin /pv list").contains("No items are currently exempt from wipes."));
    }

    @Test
    void wipeAllKeepsOnlyExemptItemsInLoadedAndStoredVaults() throws Exception {
        start();
        // The enchanted stack of five has the same signature as the held Star, since amount and
        // enchantments are left out, while Moon differs by name.
        run("join Alice privault.vault.1", "Alice /pv 1", "put Alice 0 NETHER_STAR name=Star",
                "put Alice 1 NETHER_STARx5 name=Star enchant=sharpness:2", "put Alice 2 NETHER_STAR name=Moon",
                "put Alice 3 DIRT", "close Alice");
        restart();
        // Bob's vault stays open, so the wipe must also change the loaded inventory, not only the
        // files.
        run("join Admin op", "join Bob privault.vault.1", "Bob /pv 1", "put Bob 0 DIRT", "put Bob 1 NETHER_STARx3 name=Star",
                "hold Admin NETHER_STAR name=Star", "Admin /pv allow");

        assertTrue(run("Admin /pv wipeall confirm").contains("Run /pv wipeall first"));
        // The first wipeall only warns; the files still hold Moon until confirm.
        assertTrue(run("Admin /pv wipeall").contains("except the 1 item(s)"));
        assertTrue(stored().contains("Moon"));

        // Three items go: Moon, Alice's DIRT and Bob's DIRT; the Star stacks of 5 and 3 stay.
        assertTrue(run("Admin /pv wipeall confirm").contains("Removed 3 non-exempt item(s)"));
        String stored = stored();
        assertFalse(stored.contains("Moon") || stored.contains("DIRT"), stored);
        assertTrue(stored.contains("amount: 5") && stored.contains("amount: 3"), stored);
        String bob = run("show Bob");
        assertTrue(bob.contains("1: NETHER_STARx3") && !bob.contains("DIRT"), bob);

        // A confirm is used once, so a second needs a new /pv wipeall.
        assertTrue(run("Admin /pv wipeall confirm").contains("Run /pv wipeall first"));
        // The console's confirm is taken without its own /pv wipeall, and nothing non-exempt is
        // left to remove.
        assertTrue(run("console /pv wipeall confirm").contains("Removed 0 non-exempt item(s)"));
    }

    @Test
    void reloadRereadsConfigAndKeepsVaults() throws Exception {
        start();
        run("join Alice op", "Alice /pv 1", "put Alice 0 DIAMOND", "close Alice");
        // max-vaults goes from 5 to 7 on disk while the server runs, so vault 7 opens only if
        // reload reads it.
        Files.writeString(data("config.yml"), Files.readString(data("config.yml")).replace("max-vaults: 5", "max-vaults: 7"));

        assertTrue(run("Alice /pv reload").contains("PriVault configuration reloaded!"));
        assertTrue(run("Alice /pv 7").contains("Opened vault #7."));
        assertTrue(run("Alice /pv 1", "show Alice").contains("0: DIAMONDx1"));
    }

    @Test
    void tabCompletesForAdminsAndPermittedVaults() throws Exception {
        start();
        run("join Admin op", "join Bob privault.vault.2 privault.vault.4");

        // An admin gets every subcommand, then the vault numbers 1 to max-vaults.
        assertEquals("[reload, admin, allow, disallow, list, wipeall, 1, 2, 3, 4, 5]\n", run("tab Admin /pv "));
        // The typed "WI" matches wipeall regardless of case.
        assertEquals("[wipeall]\n", run("tab Admin /pv WI"));
        assertEquals("[Bob]\n", run("tab Admin /pv admin B"));
        assertEquals("[1, 2, 3, 4, 5]\n", run("tab Admin /pv admin Bob "));
        assertEquals("[confirm]\n", run("tab Admin /pv wipeall "));
        // Bob gets only the numbers he has permission for.
        assertEquals("[2, 4]\n", run("tab Bob /pv "));
        assertEquals("[]\n", run("tab Bob /pv admin "));
    }

    @Test
    void autoSaveStoresOpenVaults() throws Exception {
        // The interval goes from 10 to 1, so the 1.5 second wait spans one auto-save of the
        // still-open vault.
        config("auto-save-interval: 10", "auto-save-interval: 1");
        start();
        run("join Alice op", "Alice /pv 1", "put Alice 0 DIAMOND", "wait 1.5");
        assertTrue(stored().contains("type: DIAMOND"));
    }

    @Test
    void adminSubcommandsAreRefused() throws Exception {
        start();
        run("join Bob privault.vault.1");
        // Every admin subcommand, wipeall confirm included, is denied to a player with vault
        // permission only.
        for (String args : new String[] {"reload", "admin Bob 1", "allow", "disallow x", "list", "wipeall", "wipeall confirm"}) {
            assertTrue(run("Bob /pv " + args).contains(DENIED), args);
        }
        assertTrue(run("console /pv admin Bob 1").contains("This command can only be used by players!"));
        assertTrue(run("console /pv allow").contains("This command can only be used by players!"));
        // From the console, admin and allow need a player, while disallow with no argument answers
        // with its usage.
        assertTrue(run("console /pv disallow").contains("Usage: /pv disallow"));
    }
}
