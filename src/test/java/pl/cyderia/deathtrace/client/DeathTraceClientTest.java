/*
 * Runs the client scripted from text lines fed to standard input, then checks what it printed
 * (chat, screens, HUD draw calls, clipboard) and the files it left in the config folder. play
 * starts each run on a new class loader, so static state of the loaded classes starts empty while
 * the temporary game folder persists; a test can therefore play twice to check that saved files
 * are read back. The helpers write saved files in the mod's line formats before a run, and count
 * repeated output. Positions in the assertions rely on the 427 x 240 scaled window and the player
 * name passed to main.
 */
package pl.cyderia.deathtrace.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test plays the stand-in game from its standard input, as a player runs it, with the mod loaded
 * through fabric.mod.json. Every play starts on a fresh class loader, so the mod's state starts anew and
 * only the game folder carries over.
 */
class DeathTraceClientTest {

    /** The death block of this position is 100 64 -50. */
    private static final String DEATH = "pos 100.5 64 -49.5";

    /**
     * JUnit makes a new empty folder for each test, so saved files never leak between tests, while
     * every play within one test shares it.
     */
    @TempDir
    Path gameDir;

    /**
     * Returns everything the game printed during this run. Each argument is one input line; they
     * are joined with newlines, so the game reads them in the given order.
     */
    private String play(String... lines) throws Exception {
        List<URL> urls = new ArrayList<>();
        // Rebuilds the test's own class path as URLs, so the new loader can find the game and mod
        // classes by itself.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry).toUri().toURL());
        }

        // Kept so the finally block can restore the real streams even when main throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // The parent is the platform loader, not the application one, so class path classes are
        // loaded again here and their static fields (event listeners, key bindings, the client
        // instance) start fresh on each play.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes(UTF_8)));
            // Autoflush is on, and the encoding is UTF-8 to match the decoding below, so
            // characters such as ☠ and ━ come through intact.
            System.setOut(new PrintStream(output, true, UTF_8));
            // The cast to Object passes the string array as main's single argument; without it,
            // invoke would spread the array into four arguments and fail.
            loader.loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class)
                    .invoke(null, (Object) new String[] {"--username", "Steve", "--gameDir", gameDir.toString()});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }

        return output.toString(UTF_8);
    }

    /**
     * Creates the config folder first, so tests can write saved files before any play has run.
     */
    private Path config(String name) throws Exception {
        return Files.createDirectories(gameDir.resolve("config")).resolve(name);
    }

    /** A death at 100 64 -50 in the overworld, as an earlier run saved it. */
    private void saveDeathMillisAgo(long age) throws Exception {
        // Fields are x|y|z|dimension|epoch millis; for example, 10 * 60_000 gives a death ten
        // minutes old.
        Files.writeString(config("deathtrace_last.txt"),
                "100|64|-50|minecraft:overworld|" + (System.currentTimeMillis() - age));
    }

    /**
     * A limit of -1 keeps trailing empty pieces, so a match at the very end still counts: "a;b;"
     * split on ";" gives three pieces, so the count is 2.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void loadsThroughFabricModJsonAndRegistersEveryPart() throws Exception {
        // Runs every command and key once, then a death followed by a respawn; from 0.5 64 0.5 to
        // 100.5 64 -49.5 is √(100² + 50²) ≈ 111.8, printed as 112m.
        String out = play("/deathtrace", "/deathtrace track", "/deathtrace copy", "/deathtrace stop", "/deathtrace clear",
                "/deathtrace items", "/deathtrace history", "esc", "key K", "esc", "key N", "key \\",
                "game Steve was slain by Zombie", DEATH, "die", "pos 0.5 64 0.5", "respawn", "render", "key H", "render");

        // No config existed beforehand, so this is the file the run wrote with the default
        // positions.
        assertEquals("infoHud=BOTTOM_RIGHT\narrowHud=CENTER_BOTTOM", Files.readString(config("deathtrace_config.txt")));
        assertFalse(out.contains("Unknown or incomplete command"));
        assertEquals(4, count(out, "No death location saved yet."));
        assertTrue(out.contains("No death location to copy.") && out.contains("Last death cleared."));
        // Opened once by /deathtrace history and once by key H.
        assertEquals(2, count(out, "[screen] DeathTrace Death History"));
        assertTrue(out.contains("[screen] DeathTrace HUD Settings"));
        assertFalse(out.contains("Detected Items"));
        assertTrue(out.contains("Death location saved"));
        assertTrue(out.contains("\"Distance: 112m\""));
        assertTrue(out.contains("\"Steve was slain by Zombie\""));
    }

    @Test
    void savedStateIsReadBackByTheNextRun() throws Exception {
        // The first run saves a death and moves the main HUD once; the second run, on fresh
        // classes, must read both back from the config folder.
        play(DEATH, "die", "pos 0.5 64 0.5", "respawn", "key K", "click Main HUD");
        String out = play("/deathtrace", "render", "key H", "render");

        assertTrue(out.contains("Location: X: 100  Y: 64  Z: -50"));
        // The box is 140 wide (283 - 143), leaving 143 on its left and 144 on its right of the
        // 427-wide window.
        assertTrue(out.contains("fill 143 8 283 61 #AA050505"), "info box at Center Top");
        assertTrue(out.contains("\"Overworld | X: 100 Y: 64 Z: -50\""));
    }

    @Test
    void savedFilesThatDoNotParse() throws Exception {
        // NOWHERE is no position, the last death lacks its time field, and the history mixes a
        // good Base64 entry with a three-field line.
        Files.writeString(config("deathtrace_config.txt"), "infoHud=TOP_LEFT\narrowHud=NOWHERE");
        Files.writeString(config("deathtrace_last.txt"), "100|64|-50|minecraft:overworld");
        String entry = base64("2026-01-02 03:04:05") + "|1|2|3|" + base64("minecraft:overworld") + "|" + base64("Steve died");
        Files.writeString(config("deathtrace_history.txt"), entry + "\n" + "a|b|c\n");

        String out = play("/deathtrace", "key H", "render");
        // The whole config is rewritten with both defaults, so the valid TOP_LEFT is dropped too.
        assertEquals("infoHud=BOTTOM_RIGHT\narrowHud=CENTER_BOTTOM", Files.readString(config("deathtrace_config.txt")));
        assertTrue(out.contains("No death location saved yet."));
        // Only the three-field line is skipped; the good entry still shows, alone on page 1 of 1.
        assertTrue(out.contains("\"Overworld | X: 1 Y: 2 Z: 3\"") && out.contains("\"Page 1 / 1\""));

        // A non-number in the Y field empties the whole history, whereas a line with the wrong
        // field count was only skipped.
        Files.writeString(config("deathtrace_history.txt"), entry + "\n" + entry.replace("|2|", "|x|"));
        assertTrue(play("key H", "render").contains("No deaths saved yet."));
    }

    @Test
    void recordsADeathOnceUntilTheNextOne() throws Exception {
        // Ticks, leaving and joining after the death must not record it again; a second death in
        // another dimension is recorded even with tracking stopped.
        String out = play(DEATH, "die", "tick 3", "leave", "join", "pos 0.5 64 0.5", "respawn", "/deathtrace stop",
                "dim mymod:caves", "pos 8.5 70 8.5", "die", "render", "/deathtrace");

        assertEquals(3, count(out, "Death location saved"));
        assertEquals(2, count(out, "Dimension: Overworld"));
        assertTrue(out.contains("Location: X: 100  Y: 64  Z: -50") && out.contains("[click [Copy Coords]] copy 100 64 -50"));
        assertTrue(out.contains("Items: Unknown - return nearby to scan"));
        assertTrue(out.contains("Dimension: mymod:caves") && out.contains("X: 8  Y: 70  Z: 8"));
        assertTrue(out.contains("\"Distance: 1m\""), "a new death turns tracking back on");
        assertTrue(out.matches("(?s).*Age: \\d+s ago.*"));
    }

    @Test
    void causeOfDeathComesFromOwnDeathMessages() throws Exception {
        // Of the two game messages after the first death, only the first becomes its cause; the
        // second death takes its cause from a chat message.
        String out = play(DEATH, "die", "game Steve was shot by Skeleton", "game Steve fell from a high place",
                "pos 0.5 64 0.5", "respawn", "chat Steve was slain by Zombie", "die", "key H", "render");

        int newest = out.indexOf("\"Steve was slain by Zombie\"");
        int older = out.indexOf("\"Steve was shot by Skeleton\"");
        // The history lists the newest first, so the later cause must come before the earlier one;
        // an index above 0 also proves it is present.
        assertTrue(newest > 0 && older > newest);
        assertFalse(out.contains("\"Steve fell") || out.contains("\"Steve died\""));
    }

    @Test
    void messagesThatAreNotOwnDeathMessagesAreNotTaken() throws Exception {
        // Each message fails one check (overlay, another name, not a death, text before the name,
        // or the mod's own prefix), so the cause stays at the fallback.
        String out = play(DEATH, "die", "overlay Steve drowned", "game Alex drowned", "game Steve joined the game",
                "chat ☠ Steve burned to death", "game DeathTrace: Steve starved", "key H", "render");

        assertTrue(out.contains("text 30 83 #FFE6E6E6 \"Steve died\""));
    }

    @Test
    void hudShowsTheWayToTheDeathPoint() throws Exception {
        // Dies in the Nether and respawns in the overworld, so the first render is in the wrong
        // dimension; then two renders follow in the Nether at 110.5, ten blocks from 100.5.
        String out = play("dim minecraft:the_nether", DEATH, "die", "dim minecraft:overworld", "respawn", "render",
                "pos 110.5 64 -49.5 0", "dim minecraft:the_nether", "render", "render");

        assertTrue(out.contains("\"Death in: Nether\"") && out.contains("\"Go to the correct dimension\""));
        assertTrue(out.contains("\"Items: Unknown\""));
        assertTrue(out.contains("\"Distance: 10m\""));
        assertTrue(out.contains("\"X: 100  Y: 64  Z: -50\"") && out.contains("\"Items: No items detected\""));
        assertEquals(2, count(out, "\"▲\""), "no arrow in another dimension");
        // Easing from 0 towards 90 gives 0 + 0.18 × 90 = 16.2 on the first frame, then 16.2 + 0.18
        // × (90 - 16.2) ≈ 29.5.
        assertTrue(out.contains("rotated 16.2") && out.contains("rotated 29.5"), "eases 18% a frame towards 90°");
        assertTrue(out.contains("\"10m\""));
    }

    @Test
    void hudIsHiddenWithF1WithTrackingOffOrWithNoDeath() throws Exception {
        String out = play("render", DEATH, "die", "pos 0.5 64 0.5", "respawn", "f1", "render", "f1",
                "/deathtrace stop", "render", "/deathtrace track", "render");

        // Four renders: before any death, with F1 hiding the HUD, with tracking stopped, and with
        // tracking back on; only the last one draws.
        assertEquals(4, count(out, "fill "), "only the last render draws both boxes");
    }

    @Test
    void scansForTheDroppedItems() throws Exception {
        // The first /deathtrace is sent about 112 blocks away and the second 10 blocks away; then
        // picking up the Cobblestone and ticking change the status.
        String out = play(DEATH, "die", "drop 64 101 64 -50 Cobblestone", "drop 10 88 56 -62 Cobblestone",
                "drop 5 113 64 -50 Dirt", "pos 0.5 64 0.5", "respawn", "/deathtrace",
                "pos 110.5 64 -49.5", "/deathtrace", "pickup Cobblestone", "tick 3", "/deathtrace");

        // The trailing newline excludes the longer "Unknown - return nearby to scan" form.
        assertTrue(out.contains("Items: Unknown\n"), "not scanned from afar");
        assertTrue(out.contains("Items: Detected nearby (2)"));
        assertTrue(out.contains("Items: Possibly picked up"));
    }

    @Test
    void itemsAreProbablyGoneFiveMinutesAfterTheDeath() throws Exception {
        // Ten minutes old, which is past the five-minute mark named by the test.
        saveDeathMillisAgo(10 * 60_000);

        String out = play("pos 0.5 64 0.5", "/deathtrace", DEATH);
        assertTrue(out.contains("Age: 10m ago"));
        assertTrue(out.contains("Items: Probably gone"));
    }

    @Test
    void reachingTheDeathPointHidesTheHudOnce() throws Exception {
        // Steps to two blocks and then one block from 100.5; the later return to the death point
        // must not announce it a second time.
        String out = play(DEATH, "die", "drop 3 100 64 -50 Bone", "pos 0.5 64 0.5", "respawn", "pos 102.5 64 -49.5",
                "pos 101.5 64 -49.5", "render", "pos 0.5 64 0.5", DEATH);

        assertEquals(1, count(out, "Death location reached"));
        assertTrue(out.contains("Detected nearby (1)\n[chat] HUD hidden automatically"));
        assertTrue(out.contains("[click Detected nearby (1)] run /deathtrace items"));
        assertFalse(out.contains("fill "));
    }

    @Test
    void infoCommandShowsTheSavedDeath() throws Exception {
        // 2 * 3_600_000 ms is two hours, shown as 2h.
        saveDeathMillisAgo(2 * 3_600_000);

        String out = play("/deathtrace");
        assertTrue(out.contains("Dimension: Overworld\n[chat] Location: X: 100  Y: 64  Z: -50\n[chat] Age: 2h ago"));
        assertTrue(out.contains("Items: Unknown") && out.contains("[click [Copy Coords]] copy 100 64 -50"));
    }

    @Test
    void trackTurnsTheHudOffAndOn() throws Exception {
        String out = play(DEATH, "die", "pos 0.5 64 0.5", "respawn", "/deathtrace track", "render",
                "/deathtrace track", "render", DEATH, "render", "pos 0.5 64 0.5", "/deathtrace track", "render");

        assertTrue(out.contains("HUD: OFF\n[chat] ☠ DeathTrace HUD: ON\n"));
        assertTrue(out.contains("HUD hidden automatically\n[chat] ━━━━━━━━━━━━━━━━━━━━\n[chat] ☠ DeathTrace HUD: ON"));
        // The render after OFF draws nothing, the one after ON draws 4 fills, the one after
        // reaching the point draws nothing, and the one after the last ON draws 4, making 8.
        assertEquals(8, count(out, "fill "), "drawn after each ON only");
    }

    @Test
    void stopTrackingByCommandAndKey() throws Exception {
        // stop stops, key N finds it stopped, track restarts, then key N stops and key N finds it
        // stopped: two of each message.
        String out = play(DEATH, "die", "/deathtrace stop", "key N", "/deathtrace track", "key N", "key N");

        assertEquals(2, count(out, "Tracking stopped."));
        assertEquals(2, count(out, "Tracking is already stopped."));
    }

    @Test
    void copiesTheCoordinates() throws Exception {
        String out = play(DEATH, "die", "chatclick [Copy Coords]", "/deathtrace copy", "clipboard");

        // The chat click, the command and the clipboard line each print the coordinates.
        assertEquals(3, count(out, "[clipboard] 100 64 -50"));
        assertTrue(out.contains("Coordinates copied."));
    }

    @Test
    void clearForgetsTheLastDeathButKeepsTheHistory() throws Exception {
        // After clear, the file for the last death is gone and no distance is drawn, yet the
        // history still lists the death.
        String out = play(DEATH, "die", "pos 0.5 64 0.5", "respawn", "/deathtrace clear", "/deathtrace", "render",
                "key H", "render");

        assertTrue(out.contains("Last death cleared.") && out.contains("No death location saved yet."));
        assertFalse(out.contains("Distance:"));
        assertFalse(Files.exists(config("deathtrace_last.txt")));
        assertTrue(out.contains("\"Overworld | X: 100 Y: 64 Z: -50\""));
    }

    @Test
    void itemsScreenListsTheDetectedItems() throws Exception {
        // Cobblestone from two drops merges into 64 + 10 = 74. There are eight kinds in all: page
        // 1 holds seven, ending with Flint, and Gravel is alone on page 2.
        String out = play(DEATH, "die", "drop 64 101 64 -50 Cobblestone", "drop 10 99 64 -50 Cobblestone",
                "drop 1 100 64 -51 Apple", "drop 1 100 64 -51 Bone", "drop 1 100 64 -51 Carrot", "drop 1 100 64 -51 Dirt",
                "drop 1 100 64 -51 Egg", "drop 1 100 64 -51 Flint", "drop 1 100 64 -51 Gravel",
                "pos 0.5 64 0.5", "respawn", "/deathtrace items", "key \\", "pos 110.5 64 -49.5", "render",
                "key \\", "key H", "render 80 80", "click Next", "render", "click Done",
                "/deathtrace items", "esc", "/deathtrace", "chatclick Detected nearby");

        assertTrue(out.contains("\"Press \\ to view items\""));
        assertEquals(3, count(out, "[screen] DeathTrace Detected Items"));
        assertFalse(out.contains("Death History"));
        assertTrue(out.contains("\"Location: X: 100  Y: 64  Z: -50\""));
        assertTrue(out.contains("item Cobblestone 75 73\ncount Cobblestone 75 73 \"74\"\ntext 99 77 #FFE6E6E6 \"Cobblestone x74\""));
        assertTrue(out.contains("tooltip Cobblestone 80 80"));
        assertTrue(out.contains("\"Flint x1\"\n"));
        // Prev is inactive on the first page and Next on the last; both buttons are 75 wide.
        assertTrue(out.contains("\"Page 1 / 2\"\nbutton 93 206 75 20 \"< Prev\" inactive\nbutton 258 206 75 20 \"Next >\"\n"));
        assertTrue(out.contains("text 99 77 #FFE6E6E6 \"Gravel x1\""));
        assertTrue(out.contains("\"Page 2 / 2\"\nbutton 93 206 75 20 \"< Prev\"\nbutton 258 206 75 20 \"Next >\" inactive"));
        assertEquals(2, count(out, "[screen] closed"));
    }

    @Test
    void historyScreenPagesTheDeathsNewestFirst() throws Exception {
        String long_ = "Steve was blown up by Creeper while running away from the blazing nether fortress";
        // Opens the history before any death, then dies at x 10, 20, 30, 40 and 50, the last death
        // with a long cause.
        String out = play("key H", "render", "esc", "pos 10.5 64 0.5", "die", "respawn", "pos 20.5 64 0.5", "die",
                "respawn", "pos 30.5 64 0.5", "die", "respawn", "pos 40.5 64 0.5", "die", "respawn",
                "pos 50.5 64 0.5", "die " + long_, "key H", "render", "click Next", "render");

        assertTrue(out.contains("\"No deaths saved yet.\""));
        // The long cause is cut after "the" and ends in "..."; the newest death, at x 50, comes
        // first on page 1.
        assertTrue(out.matches("(?s).*text 30 61 #FFFFC247 \"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\"\n"
                + "text 30 72 #FFFFFFAA \"Overworld \\| X: 50 Y: 64 Z: 0\"\n"
                + "text 30 83 #FFE6E6E6 \"Steve was blown up by Creeper while running away from the ...\".*"));
        // Four deaths fit on a page: page 1 runs from x 50 down to 20, and page 2 holds only x 10.
        assertTrue(out.contains("\"Page 1 / 2\"") && out.contains("\"Overworld | X: 20 Y: 64 Z: 0\""));
        assertTrue(out.contains("\"Page 2 / 2\"") && out.contains("text 30 72 #FFFFFFAA \"Overworld | X: 10 Y: 64 Z: 0\""));
    }

    @Test
    void historyKeepsFiftyDeaths() throws Exception {
        // 51 die and respawn pairs, one more than the 50 lines the file keeps.
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 51; i++) {
            lines.add("die");
            lines.add("respawn");
        }
        play(lines.toArray(String[]::new));

        assertEquals(50, Files.readAllLines(config("deathtrace_history.txt")).size());
    }

    @Test
    void hudSettingsMoveTheBoxes() throws Exception {
        String out = play(DEATH, "die", "pos 0.5 64 0.5", "respawn", "key K", "render", "click Main HUD",
                "click Arrow HUD", "click Arrow HUD", "click Arrow HUD", "click Arrow HUD", "click Arrow HUD",
                "click Arrow HUD", "click Arrow HUD", "render", "click Done", "render");

        assertTrue(out.contains("\"Main HUD: Bottom Right\"") && out.contains("\"Arrow HUD: Center Bottom\""));
        // One click moves the main HUD from Bottom Right to Center Top; seven clicks move the
        // arrow HUD from Center Bottom to Top Left.
        assertTrue(out.contains("\"Main HUD: Center Top\"") && out.contains("\"Arrow HUD: Top Left\""));
        assertEquals("infoHud=CENTER_TOP\narrowHud=TOP_LEFT", Files.readString(config("deathtrace_config.txt")));
        assertTrue(out.contains("[screen] closed\nfill 143 8 283 61 #AA050505"));
        // The Top Left arrow box sits 8 from both edges and is 48 by 44.
        assertTrue(out.contains("fill 8 8 56 52 #AA050505"));

        // A new run reads the saved positions; Reset restores both defaults and saves them.
        out = play("key K", "click Reset", "render");
        assertTrue(out.contains("\"Main HUD: Bottom Right\"") && out.contains("\"Arrow HUD: Center Bottom\""));
        assertEquals("infoHud=BOTTOM_RIGHT\narrowHud=CENTER_BOTTOM", Files.readString(config("deathtrace_config.txt")));
    }

    /**
     * Encodes text the same way as the text fields of the history file.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
    }
}
