package de.selleria.grenzland;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program's start (start.sh's command: the loader stand-in with the server stand-in's console) in its own
 * process with the test's class path, types the given lines and returns everything it printed.
 */
final class Start {
    final Path run;
    private final List<String> args = new ArrayList<>();

    Start() throws IOException {
        run = Files.createTempDirectory("grenzland-run");
    }

    /** Starts with the mod {@code id[=version]} present (a stand-in mod). */
    Start mod(String mod) {
        args.add("--mod");
        args.add(mod);
        return this;
    }

    /** Writes the config file before the start (only the given keys; the rest keep their defaults). */
    Start config(String json) throws IOException {
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/borderland_se.json"), json);
        return this;
    }

    /** One run from start to stop; {@code stop} is typed after the lines. */
    String lines(String... lines) throws Exception {
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.Launch",
                "--run", run.toString()));
        command.addAll(args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(60, TimeUnit.SECONDS);
        return out;
    }
}
