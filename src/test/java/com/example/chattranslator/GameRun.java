/*
 * Runs the client or server main class in a child JVM on the test's own class path, working in a
 * fresh temporary folder. It feeds the typed lines to standard input and returns everything the
 * child printed. Files written before a run are what the game finds at start, and read() checks
 * what it left. jvmOptions must be filled before client() or server() is called.
 */
package com.example.chattranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Starts the stand-in game in a process and folder of its own, types the lines, and returns all it printed. */
final class GameRun {
    /** Opens the chat and translates the 20-character line on row 0 EN -> PT, then lets answers arrive. */
    static final String TRANSLATE = "open\nmouse 130 195\nclick 130 195\nclick 130 175\nwait 2000\n";

    final Path dir;
    /**
     * These go before the main class, so they are JVM flags such as -D properties, not game
     * arguments.
     */
    final List<String> jvmOptions = new ArrayList<>();

    GameRun() throws IOException { dir = Files.createTempDirectory("ct-game"); }

    String client(String typed, String... options) throws Exception {
        return run("net.minecraft.client.main.Main", typed, options);
    }

    String server(String typed) throws Exception { return run("net.minecraft.server.Main", typed); }

    private String run(String mainClass, String typed, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(jvmOptions);
        command.add(mainClass);
        command.addAll(List.of(options));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing the stream marks the end of the typed lines. The output is read only after that,
        // and readAllBytes returns once the child closes its output.
        try (OutputStream in = process.getOutputStream()) { in.write(typed.getBytes(StandardCharsets.UTF_8)); }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    String read(String file) throws IOException { return Files.readString(dir.resolve(file)); }

    void write(String file, String content) throws IOException {
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), content);
    }

    /** The key files as ct-setkey writes them. */
    void writeKey(String key) throws IOException {
        // For a 12-character key the cuts are 4 and 8, giving three 4-character parts.
        int cut1 = key.length() / 3, cut2 = key.length() * 2 / 3;
        write("config/ct/k1.dat", key.substring(0, cut1));
        write("logs/ct/k2.dat", key.substring(cut1, cut2));
        write("world/ct/k3.dat", key.substring(cut2));
    }
}
