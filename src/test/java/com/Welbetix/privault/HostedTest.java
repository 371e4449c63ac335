package com.Welbetix.privault;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import stub.Host;

/** Runs PriVault from target/classes in the stand-in server, in a new server folder for each test. */
abstract class HostedTest {

    /**
     * JUnit gives each test a new empty folder, so no data leaks between tests.
     */
    @TempDir
    Path server;
    Host host;

    /** Starts the server and returns its log. */
    String start() throws Exception {
        // Each start builds a new Host on the same folder, so stored vaults outlast a restart.
        host = new Host(server.toFile());
        return host.load(new File("target/classes"));
    }

    String restart() throws Exception {
        host.stop();
        return start();
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    /** Runs console lines and returns all that they printed. */
    String run(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(host.exec(line));
        }
        return out.toString();
    }

    Path data(String name) {
        return server.resolve("plugins/PriVault").resolve(name);
    }

    /** Writes config.yml as shipped, with each of the given pairs of text replaced. */
    void config(String... replacements) throws Exception {
        // Needs a build first, since it reads config.yml from target/classes.
        String text = Files.readString(Path.of("target/classes/config.yml"));
        // Pairs are (old, new) and replace every occurrence; an odd count throws, and an old text
        // that is absent changes nothing.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.createDirectories(data(""));
        Files.writeString(data("config.yml"), text);
    }

    /** Every vault file's text. */
    String stored() throws Exception {
        // No vaults folder yet gives empty text, not an exception.
        if (!Files.isDirectory(data("vaults"))) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        try (Stream<Path> files = Files.list(data("vaults"))) {
            // Files come in no set order, so callers only test with contains.
            for (Path file : files.toList()) {
                text.append(Files.readString(file));
            }
        }
        return text.toString();
    }
}
