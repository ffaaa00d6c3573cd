package de.selleria.grenzland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The website jobs, against the website stand-in started as its own process. */
class WebJobsTest {
    /**
     * The name-based (MD5) UUID that offline-mode Minecraft gives a player named Alice.
     */
    private static final String ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8))
            .toString();

    @Test
    void stateIsPushedWithTilesOnDemandAndOnChange() throws Exception {
        try (Site site = new Site()) {
            String out = new Start().config(site.config("TOK")).lines("join Alice op", "tick 11", "wait 3000",
                    "grenzland web", "grenzland web senden", "tick 20", "wait 3000",
                    "Alice /grenzland unlock 4", "tick 200", "wait 3000");
            // The console command grenzland web reports the configured URL with an OK status when
            // pushes use the token TOK.
            assertTrue(out.contains("[server] chat: Website: " + site.url + " · Status: OK"), out);
            assertTrue(site.log().contains("version 26.1, 1 dimensions, 25 columns, 1 players [Anonym "), site.log());
            assertTrue(site.log().contains("0 tiles (0 in this push), asking for resend_tiles"), site.log());
            assertTrue(Pattern.compile("tiles \\([1-9]\\d* in this push\\)").matcher(site.log()).find(), site.log());
            assertTrue(site.log().contains("1 dimensions, 81 columns"), site.log());
        }
    }

    @Test
    void wrongTokenAndMissingSettingsAreReported() throws Exception {
        try (Site site = new Site()) {
            Start start = new Start().config(site.config("FALSCH"));
            String out = start.lines("join Alice", "tick 11", "wait 3000", "grenzland web");
            assertTrue(out.contains("Status: Fehler: HTTP 401 {\"error\":\"unauthorized\"}"), out);
            out = start.config("{\"configVersion\": 5, \"webUrl\": \"" + site.url + "\"}").lines("grenzland web senden");
            assertTrue(out.contains("Die Website-Anbindung ist aus (webUrl oder webToken fehlt"), out);
            assertFalse(out.contains("Sende an die Website"), out);
        }
    }

    @Test
    void consentDecidesNameOrAnonymousIdOnTheMap() throws Exception {
        try (Site site = new Site()) {
            Start start = new Start().config(site.config("TOK"));
            String out = start.lines("join Alice", "tick 11", "wait 3000", "Alice /live", "Alice /live an", "tick 20",
                    "wait 3000", "Alice /live aus", "tick 20", "wait 3000");
            assertTrue(out.contains("[Alice] chat: [✔ Name anzeigen]   [✘ Anonym bleiben]"), out);
            assertTrue(out.contains("[Alice] chat: Du wirst auf der Live-Karte anonym gezeigt. Ändern: /live an"), out);
            assertTrue(out.contains("[Alice] chat: ✔ Dein Name wird ab jetzt auf der Live-Karte angezeigt."), out);
            List<String> players = new ArrayList<>();
            Matcher m = Pattern.compile("players \\[(.*?)]").matcher(site.log());
            while (m.find()) {
                players.add(m.group(1));
            }
            // The first push shows Alice anonymously: the four-character tag must equal the start
            // of the shown id in upper case, and that id must not be her UUID.
            Matcher anonymous = Pattern.compile("Anonym (\\w{4}) (\\S+)").matcher(players.getFirst());
            assertTrue(anonymous.matches(), players.toString());
            assertEquals(anonymous.group(1), anonymous.group(2).substring(0, 4).toUpperCase());
            assertNotEquals(ALICE, anonymous.group(2));
            assertTrue(players.contains("Alice " + ALICE), players.toString());
            // The last push, after /live aus, shows the same anonymous entry as the first, so the
            // anonymous id stays stable.
            assertEquals(players.getFirst(), players.getLast());

            // A new run in the same folder must not ask again, so her answer is kept between runs.
            out = start.lines("join Alice");
            assertFalse(out.contains("Soll dein Name auf der Live-Karte"), out);
        }
    }

    @Test
    void selectionDrawnOnTheWebsiteComesBackIntoTheDraft() throws Exception {
        try (Site site = new Site()) {
            Start start = new Start().config(site.config("TOK"));
            // Runs on another thread because the test must answer the website while the program is
            // still running.
            FutureTask<String> run = new FutureTask<>(() -> start.lines("join Alice", "tick 5", "Alice /verkaufen markt",
                    "Alice click 17", "wait 5000", "tick 100", "wait 3000", "tick 1"));
            new Thread(run).start();
            String token = site.await(Pattern.compile("draw page \\.\\.\\./verkaufen/(\\S+)"));
            // Posts the drawn rows as a form; + encodes a space, so the body reads rows=2 1 2.
            HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create(site.url + "/streamer/verkaufen/" + token))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("rows=2+1+2")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode(), page.body());
            String out = run.get();
            assertTrue(out.contains("[Alice] chat: 🗺 Hier klicken: Fläche auf der Website einzeichnen"), out);
            assertTrue(out.contains("[Alice] chat: ✔ Deine Auswahl von der Website ist da: 2 Blöcke."), out);
        }
    }

    /** The website stand-in, run as its own process (README) on a free port of this machine. */
    private static final class Site implements AutoCloseable {
        final String url;
        private final Process process;
        /**
         * A StringBuffer, because the reader thread appends while the test thread reads.
         */
        private final StringBuffer log = new StringBuffer();

        Site() throws Exception {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            url = "http://127.0.0.1:" + port;
            process = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp",
                    System.getProperty("java.class.path"), "website.Website", String.valueOf(port), "TOK")
                    .redirectErrorStream(true).start();
            BufferedReader in = process.inputReader(StandardCharsets.UTF_8);
            log.append(in.readLine()).append('\n');
            Thread reader = new Thread(() -> in.lines().forEach(line -> log.append(line).append('\n')));
            reader.setDaemon(true);
            reader.start();
        }

        String config(String token) {
            return "{\"configVersion\": 5, \"startDistanceMax\": 0, \"webIntervalSeconds\": 10, \"webUrl\": \"" + url
                    + "\", \"webToken\": \"" + token + "\"}";
        }

        String log() {
            return log.toString();
        }

        /**
         * Polls the whole log every 50 ms, 600 times (about 30 seconds), and returns the pattern's
         * first group, so each pattern passed in must have one.
         */
        String await(Pattern pattern) throws InterruptedException {
            for (int i = 0; i < 600; i++) {
                Matcher m = pattern.matcher(log);
                if (m.find()) {
                    return m.group(1);
                }
                Thread.sleep(50);
            }
            throw new AssertionError("website never logged " + pattern + ":\n" + log);
        }

        @Override
        public void close() {
            process.destroy();
        }
    }
}
