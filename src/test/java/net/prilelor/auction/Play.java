package net.prilelor.auction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Console;

/** The console start in a test folder: runs console lines and returns what they printed. */
final class Play implements AutoCloseable {
    /**
     * Collects all console output; seen is how many characters earlier calls already returned.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final Console console;
    /**
     * Only what the current run call printed is returned; `seen` marks where the previous call's
     * output ended.
     */
    private int seen;

    /** Settings are written to config.yml before the start when given. */
    Play(Path folder, String... settings) throws Exception {
        if (settings.length > 0) {
            Path config = folder.resolve("plugins/NiosAuction/config.yml");
            Files.createDirectories(config.getParent());
            Files.writeString(config, String.join("\n", settings));
        }
        // Auto-flush pushes each print into bytes before run reads them.
        console = new Console(folder.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
    }

    String run(String... lines) {
        for (String line : lines) {
            console.run(line);
        }
        // The whole buffer is decoded each time, so seen stays a character index into the same
        // text.
        String all = bytes.toString(StandardCharsets.UTF_8);
        String printed = all.substring(seen);
        seen = all.length();
        return printed;
    }

    /** Runs the lines and checks that what they printed holds every part. */
    String expect(String lines, String... parts) {
        // One console line per newline.
        String printed = run(lines.split("\n"));
        for (String part : parts) {
            assertTrue(printed.contains(part), "missing «" + part + "» in:\n" + printed);
        }
        return printed;
    }

    NiosAuction plugin() {
        return (NiosAuction) console.server().getPluginManager().getPlugin("NiosAuction");
    }

    @Override
    public void close() {
        // Stops the server; tests may still read server and plugin state afterwards.
        console.run("stop");
    }
}
