package de.fenmenex.enchanting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Drives the console host as its main does: start, then one line at a time; collects what it printed. */
final class Host {
    /**
     * The path is relative to the working directory, as is mods/ in fresh().
     */
    static final Path CONFIG = Path.of("mods/de.fenmenex_FenmenexEnchanting/config.json");

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Byte offset of output already handed out by run().
     */
    private int mark;
    /**
     * Autoflush makes each print reach the buffer before run() reads it.
     */
    final HytaleServer server = new HytaleServer(new PrintStream(printed, true, StandardCharsets.UTF_8));

    /** Starts the host over the mods/ folder as it is (a restart). */
    Host() throws Exception {
        server.start();
    }

    /** Starts the host on an empty mods/ folder. */
    static Host fresh() throws Exception {
        if (Files.exists(Path.of("mods"))) {
            try (Stream<Path> walk = Files.walk(Path.of("mods"))) {
                // Reverse order deletes files before their folders. Failed deletes are ignored.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        return new Host();
    }

    /** Runs the lines; returns what was printed since the last run (the first run: since start). */
    String run(String... lines) {
        for (String line : lines) server.handle(line);
        byte[] all = printed.toByteArray();
        String out = new String(all, mark, all.length - mark, StandardCharsets.UTF_8);
        mark = all.length;
        return out;
    }

    /** Gives item and books, puts them on the table and closes it: the enchanted item ends in slot 0. */
    String enchant(String item, String... books) {
        // This needs an empty inventory: the given item lands in slot 0 and goes to window slot 0.
        StringBuilder out = new StringBuilder(run("give " + item, "use FenmenexEnchantTable 1 64 1", "put 0 0"));
        // Each book lands in the inventory slot 0 that the previous put emptied.
        for (String book : books) out.append(run("give " + book, "put 0 1"));
        return out.append(run("close")).toString();
    }

    static JsonObject config() throws Exception {
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
    }

    /** Sets one config.json value (as JSON). */
    static void setConfig(String key, String json) throws Exception {
        // config.json must exist already. A started host writes it.
        JsonObject cfg = config();
        cfg.add(key, JsonParser.parseString(json));
        // Gson writes compact JSON, which is the form the tests compare against.
        Files.writeString(CONFIG, new Gson().toJson((JsonElement) cfg));
    }
}
