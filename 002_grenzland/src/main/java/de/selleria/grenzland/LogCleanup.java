/*
 * Deletes old, finished server log files from the game's logs folder on a background thread. It
 * runs once at server start, then whenever the tick number passed to tick() is a positive multiple
 * of a day's ticks. Nothing happens on non-dedicated servers or when logRetentionDays is 0 or
 * less.
 */
package de.selleria.grenzland;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/**
 * Hält logs/ auf dem dedizierten Server im Rahmen: einmal beim Start und dann alle 24 Stunden
 * werden abgeschlossene Protokolle (.log.gz sowie alte .log-Dateien) gelöscht, die älter sind
 * als grenzland.json "logRetentionDays" Tage. latest.log und debug.log bleiben.
 */
public final class LogCleanup {

    /**
     * 24 hours at 20 ticks per second: 20 × 86400 = 1728000.
     */
    private static final int DAY_TICKS = 1728000;

    private LogCleanup() {
    }

    public static void onStarted(MinecraftServer server) {
        run(server);
    }

    public static void tick(MinecraftServer server, int tick) {
        // The tick > 0 check skips tick 0, so the start-up run is not repeated at once; runs start
        // at 1728000, 3456000 and so on.
        if (tick > 0 && tick % DAY_TICKS == 0) {
            run(server);
        }
    }

    private static void run(MinecraftServer server) {
        // Read on every run, so a retention value changed by a reload applies to the next run.
        int days = GrenzlandConfig.get().logRetentionDays;
        if (days <= 0 || !server.isDedicatedServer()) {
            return;
        }
        Path dir = FabricLoader.getInstance().getGameDir().resolve("logs");
        // im Hintergrund-Thread, damit der Server-Thread nicht auf die Platte wartet
        Thread worker = new Thread(() -> clean(dir, days), "Grenzland-Protokolle");
        // Daemon, so an unfinished cleanup does not keep the JVM alive at shutdown.
        worker.setDaemon(true);
        worker.start();
    }

    static int clean(Path dir, int days) {
        if (!Files.isDirectory(dir)) {
            return 0;
        }
        // With days = 30, only files last modified more than 30 days before now are deleted.
        Instant cutoff = Instant.now().minus(Duration.ofDays(days));
        int deleted = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                // For example, server.log.gz and old.log qualify, while latest.log, debug.log and
                // files with other extensions are skipped.
                boolean finished = name.endsWith(".log.gz")
                        || (name.endsWith(".log") && !name.equals("latest.log") && !name.equals("debug.log"));
                if (!finished || !Files.isRegularFile(file)) {
                    continue;
                }
                try {
                    if (Files.getLastModifiedTime(file).toInstant().isBefore(cutoff)) {
                        Files.delete(file);
                        deleted++;
                    }
                } catch (IOException e) {
                    // A file that fails is logged and skipped, and the loop goes on with the rest.
                    Grenzland.LOGGER.warn("Altes Protokoll {} konnte nicht gelöscht werden: {}", name, e.getMessage());
                }
            }
        } catch (IOException e) {
            // If listing fails partway, files already deleted still count towards the returned
            // total.
            Grenzland.LOGGER.warn("Protokoll-Ordner konnte nicht gelesen werden: {}", e.getMessage());
        }
        if (deleted > 0) {
            Grenzland.LOGGER.info("{} alte Server-Protokolle gelöscht (älter als {} Tage)", deleted, days);
        }
        return deleted;
    }
}
