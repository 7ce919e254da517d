/*
 * Records where field_1724 first reports death and keeps that spot as the single tracked target.
 * It guides back to it with a HUD text box and a turning arrow until within one block. Each
 * end-of-tick callback detects the death edge, and while alive it rescans the area around the spot
 * for item entities and grades them into an ItemStatus. The HUD, chat messages, commands and three
 * screens all read the same static fields that the tick writes. Death causes come from chat text
 * captured just before or after the death, and up to fifty deaths are kept as history. The last
 * death, the history and the HUD positions are plain-text files in the Fabric config directory,
 * loaded once at init and rewritten after each change.
 */
package pl.cyderia.deathtrace.client;

import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_9779;

import org.lwjgl.glfw.GLFW;

/**
 * Fabric calls onInitializeClient once; every other member is static, so the fields below act as
 * one shared state for the whole client session.
 */
@Environment(EnvType.CLIENT)
public class DeathTraceClient implements ClientModInitializer {

    /**
     * The one tracked death; null until the first death or a successful load, and set back to null
     * by /deathtrace clear. Almost every method returns early, or shows a "no death" reply, while
     * it is null.
     */
    private static DeathEntry lastDeath = null;
    /**
     * Death state seen at the end of the previous tick, so saveDeath runs once on the change from
     * alive to dead rather than on every tick spent dead.
     */
    private static boolean wasDead = false;

    /**
     * trackingEnabled switches the HUD on and off; reachedLocation is set once within
     * REACHED_DISTANCE and also hides the HUD. Each new death restores tracking. Neither flag is
     * written to disk, so tracking starts enabled and unreached after a restart.
     */
    private static boolean trackingEnabled = true;
    private static boolean reachedLocation = false;

    /**
     * Result of the latest scan near the death spot, with the number of item entities found and
     * their per-name totals; all three are reset together on a new death, a clear or a load.
     */
    private static ItemStatus itemStatus = ItemStatus.UNKNOWN;
    private static int detectedItemStacks = 0;
    private static List<ItemSnapshot> detectedItemSnapshots = new ArrayList<>();

    /**
     * Newest first and capped at MAX_HISTORY_ENTRIES; it is final, so it is cleared and refilled
     * in place rather than replaced.
     */
    private static final List<DeathHistoryEntry> deathHistory = new ArrayList<>();

    /**
     * Last chat line accepted as this player's death message, and the wall-clock time it arrived;
     * getDeathCause uses it only while it is at most 5000 ms old.
     */
    private static String latestOwnDeathMessage = null;
    private static long latestOwnDeathMessageTime = 0;

    /**
     * Arrow angle in degrees as currently drawn, moved a step toward the target on each HUD
     * render; reset to 0 whenever the target is replaced, loaded or cleared.
     */
    private static float displayedArrowRotation = 0.0f;

    /**
     * Where the two HUD boxes are drawn; these are the only values saved in CONFIG_FILE, and the
     * initial ones here are also the reset defaults.
     */
    private static HudPosition infoHudPosition = HudPosition.BOTTOM_RIGHT;
    private static HudPosition arrowHudPosition = HudPosition.CENTER_BOTTOM;

    /**
     * Registered in onInitializeClient and polled in onClientTick; they are null before init,
     * which getOpenItemsKeyText guards against for openItemsKey.
     */
    private static class_304 openConfigKey;
    private static class_304 openItemsKey;
    private static class_304 stopTrackingKey;
    private static class_304 openHistoryKey;

    /**
     * Shared category for all four key bindings, built from the deathtrace:main identifier.
     */
    private static final class_304.class_11900 KEY_CATEGORY =
            class_304.class_11900.method_74698(class_2960.method_60655("deathtrace", "main"));

    /**
     * The item scan box reaches SCAN_RADIUS blocks on each horizontal side of the death block and
     * SCAN_Y_RADIUS up and down; REACHED_DISTANCE is compared with the rounded 3D distance from
     * getDistanceToDeath.
     */
    private static final int SCAN_RADIUS = 12;
    private static final int SCAN_Y_RADIUS = 8;
    private static final int REACHED_DISTANCE = 1;
    /**
     * When a new death pushes the list past this count, the oldest entries are dropped from the
     * end of deathHistory.
     */
    private static final int MAX_HISTORY_ENTRIES = 50;

    /**
     * Five minutes, 300000 ms; past this age an empty scan is read as PROBABLY_DESPAWNED instead
     * of NO_ITEMS_DETECTED or POSSIBLY_LOOTED.
     */
    private static final long ITEM_DESPAWN_TIME_MS = 5 * 60 * 1000L;

    /**
     * Local date and time to the second; history entries store it as text, and the history screen
     * shows it unchanged.
     */
    private static final DateTimeFormatter HISTORY_TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Holds one line, x|y|z|dimension|timeMillis, for lastDeath.
     */
    private static final Path SAVE_FILE =
            FabricLoader.getInstance().getConfigDir().resolve("deathtrace_last.txt");

    /**
     * Holds key=value lines for the two HUD positions.
     */
    private static final Path CONFIG_FILE =
            FabricLoader.getInstance().getConfigDir().resolve("deathtrace_config.txt");

    /**
     * Holds one line per history entry: six |-separated fields, with the three text fields
     * Base64-encoded.
     */
    private static final Path HISTORY_FILE =
            FabricLoader.getInstance().getConfigDir().resolve("deathtrace_history.txt");

    @Override
    public void onInitializeClient() {
        // Loading comes first so the HUD, commands and screens see saved state from the first
        // tick; loadConfig also creates the config file with defaults when it is absent.
        loadConfig();
        loadLastDeath();
        loadDeathHistory();

        // Default keys are K for the HUD settings, backslash for the items screen, N to stop
        // tracking and H for the history; the HUD hint reads the current binding through
        // getOpenItemsKeyText.
        openConfigKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.deathtrace.open_config",
                GLFW.GLFW_KEY_K,
                KEY_CATEGORY
        ));

        openItemsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.deathtrace.open_items",
                GLFW.GLFW_KEY_BACKSLASH,
                KEY_CATEGORY
        ));

        stopTrackingKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.deathtrace.stop_tracking",
                GLFW.GLFW_KEY_N,
                KEY_CATEGORY
        ));

        openHistoryKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.deathtrace.open_history",
                GLFW.GLFW_KEY_H,
                KEY_CATEGORY
        ));

        // Game messages are checked only when not shown as overlay text, chat messages always;
        // both feed the same capture, which then filters by the player name prefix.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) {
                capturePossibleOwnDeathMessage(message);
            }
        });

        ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receptionTimestamp) -> {
            capturePossibleOwnDeathMessage(message);
        });

        // All death detection, item scanning and reach checks run from this end-of-tick callback.
        ClientTickEvents.END_CLIENT_TICK.register(DeathTraceClient::onClientTick);

        // Registers /deathtrace with six literal subcommands plus the bare form; every handler
        // returns 1 and reports a missing death as feedback text instead of failing.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(
                    ClientCommandManager.literal("deathtrace")
                            .executes(DeathTraceClient::showDeathInfo)
                            .then(ClientCommandManager.literal("track")
                                    .executes(DeathTraceClient::toggleTracking))
                            .then(ClientCommandManager.literal("copy")
                                    .executes(DeathTraceClient::copyCoords))
                            .then(ClientCommandManager.literal("items")
                                    .executes(DeathTraceClient::openItemsGui))
                            .then(ClientCommandManager.literal("history")
                                    .executes(DeathTraceClient::openHistoryGui))
                            .then(ClientCommandManager.literal("stop")
                                    .executes(DeathTraceClient::stopTrackingCommand))
                            .then(ClientCommandManager.literal("clear")
                                    .executes(DeathTraceClient::clearDeath))
            );
        });

        // Added after the other HUD elements; renderHud decides on every frame whether anything is
        // drawn.
        HudElementRegistry.addLast(
                class_2960.method_60655("deathtrace", "deathtrace_hud"),
                DeathTraceClient::renderHud
        );
    }

    /**
     * Each key is read in a while loop until method_1436 returns false, and acts only when
     * field_1755 is null, so the keys do nothing while another screen is open. Key handling comes
     * before the null check below, so the history and settings screens open even when field_1724
     * or field_1687 is null.
     */
    private static void onClientTick(class_310 client) {
        while (openConfigKey.method_1436()) {
            if (client.field_1755 == null) {
                client.method_1507(new DeathTraceHudConfigScreen());
            }
        }

        while (openItemsKey.method_1436()) {
            if (client.field_1755 == null && canOpenItemsGui()) {
                client.method_1507(new DeathTraceItemsScreen());
            }
        }

        while (stopTrackingKey.method_1436()) {
            if (client.field_1755 == null) {
                stopTrackingFromKeybind();
            }
        }

        while (openHistoryKey.method_1436()) {
            if (client.field_1755 == null) {
                client.method_1507(new DeathTraceHistoryScreen());
            }
        }

        // Losing field_1724 or field_1687 resets wasDead, so if they return with the dead state
        // already true, the next tick treats it as a new death and saves it.
        if (client.field_1724 == null || client.field_1687 == null) {
            wasDead = false;
            return;
        }

        // Either method_29504() returning true or a method_6032() value of 0 or less counts as
        // dead.
        boolean isDeadNow = client.field_1724.method_29504() || client.field_1724.method_6032() <= 0.0f;

        // Only the alive-to-dead edge saves; the following dead ticks fall through with nothing to
        // do.
        if (isDeadNow && !wasDead) {
            saveDeath(client);
        }

        // Scanning and the reach check run only while alive, so the item status stays as it was
        // while dead.
        if (!isDeadNow) {
            updateItemTracking(client);
            updateReachedState(client);
        }

        wasDead = isDeadNow;
    }

    /**
     * Captures the integer position from method_24515, the dimension id and the cause, starts a
     * fresh tracking session, then saves and announces it. getDeathCause runs before the history
     * entry is written, so a death message that arrived just before the death becomes the stored
     * cause.
     */
    private static void saveDeath(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        class_2338 pos = client.field_1724.method_24515();
        String dimension = client.field_1687.method_27983().method_29177().toString();
        String cause = getDeathCause(client);

        lastDeath = new DeathEntry(
                pos.method_10263(),
                pos.method_10264(),
                pos.method_10260(),
                dimension,
                System.currentTimeMillis()
        );

        addDeathToHistory(pos, dimension, cause);

        // A new death always turns tracking back on, even after /deathtrace stop or the stop key.
        trackingEnabled = true;
        reachedLocation = false;

        // Clearing the previous scan here is why sendDeathMessage always reports an unknown item
        // status.
        itemStatus = ItemStatus.UNKNOWN;
        detectedItemStacks = 0;
        detectedItemSnapshots = new ArrayList<>();

        displayedArrowRotation = 0.0f;

        // The file is written before the chat card is sent; a write failure is ignored.
        saveLastDeath();
        sendDeathMessage(lastDeath);
    }

    /**
     * Picks the cause text in this order: a fresh captured chat message, then the text from
     * method_6066().method_5548(), then the literal "Unknown cause" for null, blank text or any
     * exception. Example: a captured message 3000 ms old wins; at 6000 ms old the fallback path is
     * used.
     */
    private static String getDeathCause(class_310 client) {
        long now = System.currentTimeMillis();

        // Prefer a death message seen in chat within the last 5 seconds
        if (latestOwnDeathMessage != null && now - latestOwnDeathMessageTime <= 5000L) {
            return latestOwnDeathMessage;
        }

        try {
            if (client.field_1724 == null) {
                return "Unknown cause";
            }

            class_2561 deathText = client.field_1724.method_6066().method_5548();
            if (deathText == null) {
                return "Unknown cause";
            }

            String text = deathText.getString();
            if (text == null || text.isBlank()) {
                return "Unknown cause";
            }

            return text;
        } catch (Exception ignored) {
            return "Unknown cause";
        }
    }

    /**
     * A message is kept only if it is non-blank, starts with the local player's current name and a
     * space, and matches looksLikeDeathMessage. Nothing is captured while field_1724 is null.
     */
    private static void capturePossibleOwnDeathMessage(class_2561 message) {
        // class_310.method_1551() supplies the client instance, since the event callbacks pass
        // only the message and its flags.
        class_310 client = class_310.method_1551();

        if (client.field_1724 == null || message == null) {
            return;
        }

        String raw = message.getString();

        if (raw == null || raw.isBlank()) {
            return;
        }

        // Skip this mod's own chat output
        if (raw.contains("DeathTrace") || raw.startsWith("☠")) {
            return;
        }

        // Example: with the name "Player1", "Player1 fell from a high place" passes the prefix
        // test, while "Player12 fell from a high place" does not, because a space must follow the
        // name.
        String playerName = client.field_1724.method_5477().getString();

        if (!raw.startsWith(playerName + " ")) {
            return;
        }

        if (!looksLikeDeathMessage(raw)) {
            return;
        }

        // Each accepted message overwrites the previous one and restarts its 5-second window. It
        // is then offered to the newest history entry in case saveDeath ran before the message
        // arrived.
        latestOwnDeathMessage = raw;
        latestOwnDeathMessageTime = System.currentTimeMillis();

        updateLatestHistoryCause(raw);
    }

    // Matches English and Polish death message phrases
    private static boolean looksLikeDeathMessage(String message) {
        // Plain substring tests on the lowercased text, so a phrase can match anywhere after the
        // name. Example: "Player1 was slain by a zombie" matches "was slain", and any line
        // containing "fell" matches.
        String lower = message.toLowerCase();

        return lower.contains(" died")
                || lower.contains("died")
                || lower.contains("was slain")
                || lower.contains("was shot")
                || lower.contains("was killed")
                || lower.contains("was blown")
                || lower.contains("was fireballed")
                || lower.contains("was impaled")
                || lower.contains("was squashed")
                || lower.contains("was skewered")
                || lower.contains("was stung")
                || lower.contains("hit the ground")
                || lower.contains("fell")
                || lower.contains("burned")
                || lower.contains("went up in flames")
                || lower.contains("tried to swim in lava")
                || lower.contains("drowned")
                || lower.contains("suffocated")
                || lower.contains("starved")
                || lower.contains("withered")
                || lower.contains("froze")
                || lower.contains("zgin")
                || lower.contains("umar")
                || lower.contains("zabity")
                || lower.contains("zabita")
                || lower.contains("został zabity")
                || lower.contains("została zabita")
                || lower.contains("spad")
                || lower.contains("spłon")
                || lower.contains("splon")
                || lower.contains("utopi")
                || lower.contains("wysadzi");
    }

    /**
     * Lets a death message that arrives after saveDeath improve the stored cause. Only index 0 is
     * considered, with no time limit, and only when its cause takes one of the generic forms
     * below. Other causes, such as "Player1 was slain by a zombie", are left as they are.
     */
    private static void updateLatestHistoryCause(String cause) {
        if (deathHistory.isEmpty()) {
            return;
        }

        DeathHistoryEntry latest = deathHistory.get(0);
        String oldCause = latest.cause().toLowerCase();

        // Only replace generic causes with the more detailed chat message
        if (oldCause.equals("unknown cause")
                || oldCause.equals("died")
                || oldCause.endsWith(" died")
                || oldCause.contains(" died")) {

            // The record cannot be changed, so the entry is rebuilt with only the cause replaced,
            // and then the file is rewritten.
            deathHistory.set(0, new DeathHistoryEntry(
                    latest.dateTime(),
                    latest.x(),
                    latest.y(),
                    latest.z(),
                    latest.dimension(),
                    cause
            ));

            saveDeathHistory();
        }
    }

    /**
     * Inserts at the front so index 0 holds the newest entry, then trims the tail. Example: with
     * 50 entries, adding one makes 51, and the loop removes the entry at index 50, the oldest.
     */
    private static void addDeathToHistory(class_2338 pos, String dimension, String cause) {
        String dateTime = LocalDateTime.now().format(HISTORY_TIME_FORMAT);

        DeathHistoryEntry entry = new DeathHistoryEntry(
                dateTime,
                pos.method_10263(),
                pos.method_10264(),
                pos.method_10260(),
                dimension,
                cause
        );

        deathHistory.add(0, entry);

        while (deathHistory.size() > MAX_HISTORY_ENTRIES) {
            deathHistory.remove(deathHistory.size() - 1);
        }

        saveDeathHistory();
    }

    /**
     * Runs on each living tick. Outside the death dimension only the status and count are reset,
     * and the snapshots are kept. At a rounded distance of 21 or more nothing is scanned and any
     * known status is held, so ITEMS_DETECTED survives walking away; an UNKNOWN status also clears
     * stale counts there.
     */
    private static void updateItemTracking(class_310 client) {
        if (lastDeath == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        if (!isInSameDimension(client)) {
            itemStatus = ItemStatus.UNKNOWN;
            detectedItemStacks = 0;
            return;
        }

        int distance = getDistanceToDeath(client);

        if (distance > 20) {
            if (itemStatus == ItemStatus.UNKNOWN) {
                detectedItemStacks = 0;
                detectedItemSnapshots = new ArrayList<>();
            }
            return;
        }

        // previousStatus feeds the looted check below; SCANNING is overwritten on every path
        // before this method returns.
        ItemStatus previousStatus = itemStatus;
        itemStatus = ItemStatus.SCANNING;

        List<class_1542> items = getNearbyDeathItems(client);

        // This counts item entities, not items: two entities holding the same item count as two
        // here, while the snapshot list merges them.
        detectedItemStacks = items.size();
        updateDetectedItemSnapshots(items);

        if (detectedItemStacks > 0) {
            itemStatus = ItemStatus.ITEMS_DETECTED;
            return;
        }

        // Age uses wall-clock time since the death, including time spent offline, because
        // timeMillis is persisted. Items seen, then none 2 minutes later: POSSIBLY_LOOTED, kept on
        // later ticks. None at 5 minutes or later (300000 ms): PROBABLY_DESPAWNED, even if items had
        // been seen. Never seen and under 5 minutes: NO_ITEMS_DETECTED.
        long age = System.currentTimeMillis() - lastDeath.timeMillis();

        if ((previousStatus == ItemStatus.ITEMS_DETECTED || previousStatus == ItemStatus.POSSIBLY_LOOTED)
                && age < ITEM_DESPAWN_TIME_MS) {
            itemStatus = ItemStatus.POSSIBLY_LOOTED;
        } else if (age >= ITEM_DESPAWN_TIME_MS) {
            itemStatus = ItemStatus.PROBABLY_DESPAWNED;
        } else {
            itemStatus = ItemStatus.NO_ITEMS_DETECTED;
        }
    }

    /**
     * The box runs from 12 below to 13 above the death block on x and z, and from 8 below to 9
     * above on y, so it covers 25 by 17 by 25 block cells centered on that block. Only entities
     * whose method_5805() is true and whose method_6983() is not method_7960() are returned.
     * Callers must have checked lastDeath and field_1687 for null.
     */
    private static List<class_1542> getNearbyDeathItems(class_310 client) {
        class_238 scanBox = new class_238(
                lastDeath.x() - SCAN_RADIUS,
                lastDeath.y() - SCAN_Y_RADIUS,
                lastDeath.z() - SCAN_RADIUS,
                lastDeath.x() + SCAN_RADIUS + 1,
                lastDeath.y() + SCAN_Y_RADIUS + 1,
                lastDeath.z() + SCAN_RADIUS + 1
        );

        return client.field_1687.method_8390(
                class_1542.class,
                scanBox,
                item -> item.method_5805() && !item.method_6983().method_7960()
        );
    }

    /**
     * Groups stacks by their displayed name string, summing method_7947 counts and keeping the
     * method_7972 result of the first stack seen for the icon; LinkedHashMap keeps first-seen
     * order for the items screen. Example: entities holding 64 and 12 of an item with the same
     * displayed name become one snapshot with count 76.
     */
    private static void updateDetectedItemSnapshots(List<class_1542> items) {
        Map<String, Integer> itemTotals = new LinkedHashMap<>();
        Map<String, class_1799> itemIcons = new LinkedHashMap<>();

        for (class_1542 itemEntity : items) {
            class_1799 stack = itemEntity.method_6983();

            if (stack.method_7960()) {
                continue;
            }

            String itemName = stack.method_7964().getString();

            itemTotals.merge(itemName, stack.method_7947(), Integer::sum);
            itemIcons.putIfAbsent(itemName, stack.method_7972());
        }

        List<ItemSnapshot> snapshots = new ArrayList<>();

        for (Map.Entry<String, Integer> entry : itemTotals.entrySet()) {
            class_1799 iconStack = itemIcons.get(entry.getKey());

            if (iconStack != null && !iconStack.method_7960()) {
                snapshots.add(new ItemSnapshot(
                        entry.getKey(),
                        entry.getValue(),
                        iconStack.method_7972()
                ));
            }
        }

        detectedItemSnapshots = snapshots;
    }

    /**
     * Marks arrival once. It requires tracking on, not yet reached, the same dimension and a
     * rounded distance of 0 or 1. Example: 1.4 blocks rounds to 1 and counts; 1.5 rounds to 2 and
     * does not.
     */
    private static void updateReachedState(class_310 client) {
        if (lastDeath == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        if (!trackingEnabled || reachedLocation) {
            return;
        }

        if (!isInSameDimension(client)) {
            return;
        }

        int distance = getDistanceToDeath(client);

        if (distance <= REACHED_DISTANCE) {
            // Setting reachedLocation before the message stops this from firing again and hides
            // the HUD from the next render.
            reachedLocation = true;
            sendReachedMessage();
        }
    }

    /**
     * Chat card for a new death; its items line is fixed text because saveDeath has just reset the
     * scan.
     */
    private static void sendDeathMessage(DeathEntry entry) {
        class_5250 message = class_2561.method_43470("\n")
                .method_10852(class_2561.method_43470("━━━━━━━━━━━━━━━━━━━━\n").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470("☠ DeathTrace\n").method_27695(class_124.field_1065, class_124.field_1067))
                .method_10852(class_2561.method_43470("Death location saved\n").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("\nDimension: ").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470(formatDimension(entry.dimension())).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470("\nLocation: ").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470("X: " + entry.x() + "  Y: " + entry.y() + "  Z: " + entry.z())
                        .method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470("\nItems: ").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470("Unknown - return nearby to scan").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("\n\n"))
                .method_10852(copyButton(entry))
                .method_10852(class_2561.method_43470("\n━━━━━━━━━━━━━━━━━━━━").method_27692(class_124.field_1063));

        sendChat(message);
    }

    /**
     * Arrival card; its item status is read at this moment and, when items can be listed, it is
     * clickable.
     */
    private static void sendReachedMessage() {
        if (lastDeath == null) {
            return;
        }

        class_5250 message = class_2561.method_43470("\n")
                .method_10852(class_2561.method_43470("━━━━━━━━━━━━━━━━━━━━\n").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470("☠ DeathTrace\n").method_27695(class_124.field_1065, class_124.field_1067))
                .method_10852(class_2561.method_43470("Death location reached\n").method_27692(class_124.field_1060))
                .method_10852(class_2561.method_43470("\nItems: ").method_27692(class_124.field_1063))
                .method_10852(itemStatusButton())
                .method_10852(class_2561.method_43470("\nHUD hidden automatically").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("\n━━━━━━━━━━━━━━━━━━━━").method_27692(class_124.field_1063));

        sendChat(message);
    }

    /**
     * The click event carries the "x y z" text from formatCoords, and the hover text shows the
     * same coordinates.
     */
    private static class_2561 copyButton(DeathEntry entry) {
        String coords = formatCoords(entry);

        return class_2561.method_43470("[Copy Coords]")
                .method_27694(style -> style
                        .method_10977(class_124.field_1075)
                        .method_10982(true)
                        .method_10958(new class_2558.class_10606(coords))
                        .method_10949(new class_2568.class_10613(
                                class_2561.method_43470("Click to copy: " + coords)
                        ))
                );
    }

    /**
     * The click action that runs /deathtrace items is attached only if canOpenItemsGui is true
     * when the text is built; the chat line keeps that state after the status changes.
     */
    private static class_2561 itemStatusButton() {
        class_5250 text = class_2561.method_43470(getItemStatusText())
                .method_27692(getItemStatusColor());

        if (canOpenItemsGui()) {
            return text.method_27694(style -> style
                    .method_10958(new class_2558.class_10609("/deathtrace items"))
                    .method_10949(new class_2568.class_10613(
                            class_2561.method_43470("Click to view detected items")
                    ))
                    .method_30938(true)
            );
        }

        return text;
    }

    /**
     * Prints a full card from buildInfoText when a death is stored, or a single grey line when
     * none is.
     */
    private static int showDeathInfo(CommandContext<FabricClientCommandSource> context) {
        if (lastDeath == null) {
            context.getSource().sendFeedback(
                    class_2561.method_43470("☠ DeathTrace: No death location saved yet.")
                            .method_27692(class_124.field_1080)
            );
            return 1;
        }

        context.getSource().sendFeedback(buildInfoText(lastDeath));
        return 1;
    }

    /**
     * After arrival, /deathtrace track restarts tracking instead of turning it off; otherwise it
     * flips trackingEnabled. Example: reached and enabled gives ON; not reached and enabled gives
     * OFF.
     */
    private static int toggleTracking(CommandContext<FabricClientCommandSource> context) {
        if (lastDeath == null) {
            context.getSource().sendFeedback(
                    class_2561.method_43470("☠ DeathTrace: No death location saved yet.")
                            .method_27692(class_124.field_1080)
            );
            return 1;
        }

        if (reachedLocation) {
            reachedLocation = false;
            trackingEnabled = true;
        } else {
            trackingEnabled = !trackingEnabled;
        }

        context.getSource().sendFeedback(
                class_2561.method_43470("☠ DeathTrace HUD: ")
                        .method_27692(class_124.field_1065)
                        .method_10852(class_2561.method_43470(trackingEnabled ? "ON" : "OFF")
                                .method_27692(trackingEnabled ? class_124.field_1060 : class_124.field_1061))
        );

        return 1;
    }

    /**
     * Unlike the key binding, the command always stops and reports, even when tracking is already
     * off; both also clear reachedLocation.
     */
    private static int stopTrackingCommand(CommandContext<FabricClientCommandSource> context) {
        if (lastDeath == null) {
            context.getSource().sendFeedback(
                    class_2561.method_43470("☠ DeathTrace: No death location saved yet.")
                            .method_27692(class_124.field_1080)
            );
            return 1;
        }

        trackingEnabled = false;
        reachedLocation = false;

        context.getSource().sendFeedback(
                class_2561.method_43470("☠ DeathTrace: Tracking stopped.")
                        .method_27692(class_124.field_1080)
        );

        return 1;
    }

    /**
     * Key-binding form of stop; it runs from onClientTick and answers through sendChat, since
     * there is no command source.
     */
    private static void stopTrackingFromKeybind() {
        if (lastDeath == null) {
            sendChat(class_2561.method_43470("☠ DeathTrace: No death location saved yet.")
                    .method_27692(class_124.field_1080));
            return;
        }

        if (!trackingEnabled) {
            sendChat(class_2561.method_43470("☠ DeathTrace: Tracking is already stopped.")
                    .method_27692(class_124.field_1080));
            return;
        }

        trackingEnabled = false;
        reachedLocation = false;

        sendChat(class_2561.method_43470("☠ DeathTrace: Tracking stopped.")
                .method_27692(class_124.field_1080));
    }

    /**
     * Passes formatCoords text such as "10 64 -20" to field_1774.method_1455.
     */
    private static int copyCoords(CommandContext<FabricClientCommandSource> context) {
        if (lastDeath == null) {
            context.getSource().sendFeedback(
                    class_2561.method_43470("☠ DeathTrace: No death location to copy.")
                            .method_27692(class_124.field_1080)
            );
            return 1;
        }

        class_310 client = class_310.method_1551();
        client.field_1774.method_1455(formatCoords(lastDeath));

        context.getSource().sendFeedback(
                class_2561.method_43470("☠ DeathTrace: Coordinates copied.")
                        .method_27692(class_124.field_1075)
        );

        return 1;
    }

    /**
     * Opening is scheduled through client.execute, and canOpenItemsGui is checked when that task
     * runs, so nothing opens unless items are detected at that point; nothing is reported when it
     * stays closed.
     */
    private static int openItemsGui(CommandContext<FabricClientCommandSource> context) {
        class_310 client = class_310.method_1551();

        client.execute(() -> {
            if (canOpenItemsGui()) {
                client.method_1507(new DeathTraceItemsScreen());
            }
        });

        return 1;
    }

    /**
     * Always schedules the history screen, even with no saved deaths; the screen shows its own
     * empty message.
     */
    private static int openHistoryGui(CommandContext<FabricClientCommandSource> context) {
        class_310 client = class_310.method_1551();

        client.execute(() -> client.method_1507(new DeathTraceHistoryScreen()));

        return 1;
    }

    /**
     * Forgets the current target and deletes SAVE_FILE, ignoring delete failures. trackingEnabled
     * and the death history are left unchanged, and it behaves the same whether or not a death was
     * stored.
     */
    private static int clearDeath(CommandContext<FabricClientCommandSource> context) {
        lastDeath = null;
        itemStatus = ItemStatus.UNKNOWN;
        detectedItemStacks = 0;
        detectedItemSnapshots = new ArrayList<>();
        reachedLocation = false;

        displayedArrowRotation = 0.0f;

        try {
            Files.deleteIfExists(SAVE_FILE);
        } catch (IOException ignored) {
        }

        context.getSource().sendFeedback(
                class_2561.method_43470("☠ DeathTrace: Last death cleared.")
                        .method_27692(class_124.field_1080)
        );

        return 1;
    }

    /**
     * Same layout as the death card plus an age line and the current item status, built fresh on
     * each bare /deathtrace call.
     */
    private static class_5250 buildInfoText(DeathEntry entry) {
        return class_2561.method_43470("\n")
                .method_10852(class_2561.method_43470("━━━━━━━━━━━━━━━━━━━━\n").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470("☠ DeathTrace\n").method_27695(class_124.field_1065, class_124.field_1067))
                .method_10852(class_2561.method_43470("\nDimension: ").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470(formatDimension(entry.dimension())).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470("\nLocation: ").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470("X: " + entry.x() + "  Y: " + entry.y() + "  Z: " + entry.z())
                        .method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470("\nAge: ").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470(formatAge(entry.timeMillis())).method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("\nItems: ").method_27692(class_124.field_1063))
                .method_10852(itemStatusButton())
                .method_10852(class_2561.method_43470("\n\n"))
                .method_10852(copyButton(entry))
                .method_10852(class_2561.method_43470("\n━━━━━━━━━━━━━━━━━━━━").method_27692(class_124.field_1063));
    }

    /**
     * Draws nothing unless tracking is on and not reached, a death is stored, field_1724 and
     * field_1687 exist, and field_1690.field_1842 is false; these checks run on every frame.
     */
    private static void renderHud(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();

        if (!trackingEnabled || reachedLocation) {
            return;
        }

        if (lastDeath == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        if (client.field_1690.field_1842) {
            return;
        }

        renderInfoHud(context, client);
        renderDirectionHud(context, client);
    }

    private static void renderInfoHud(class_332 context, class_310 client) {
        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();

        String title = "☠ DeathTrace";
        String line1;
        String line2;
        String line3;
        String line4 = null;

        // In another dimension the distance is not shown, because the stored coordinates belong to
        // the saved dimension, not the current one.
        if (!isInSameDimension(client)) {
            line1 = "Death in: " + formatDimension(lastDeath.dimension());
            line2 = "Go to the correct dimension";
            line3 = "Items: Unknown";
        } else {
            int distance = getDistanceToDeath(client);
            line1 = "Distance: " + distance + "m";
            line2 = "X: " + lastDeath.x() + "  Y: " + lastDeath.y() + "  Z: " + lastDeath.z();
            line3 = "Items: " + getItemStatusText();

            if (canOpenItemsGui()) {
                line4 = "Press " + getOpenItemsKeyText() + " to view items";
            }
        }

        int textWidth = Math.max(
                Math.max(client.field_1772.method_1727(title), client.field_1772.method_1727(line1)),
                Math.max(client.field_1772.method_1727(line2), client.field_1772.method_1727(line3))
        );

        if (line4 != null) {
            textWidth = Math.max(textWidth, client.field_1772.method_1727(line4));
        }

        int boxWidth = textWidth + 14;
        // 53 leaves room for four rows at 12-pixel steps after the 7-pixel top padding; 65 adds a
        // fifth.
        int boxHeight = line4 == null ? 53 : 65;

        HudBox box = getHudBox(
                infoHudPosition,
                screenWidth,
                screenHeight,
                boxWidth,
                boxHeight,
                8
        );

        int x = box.x() + 7;
        int y = box.y() + 7;

        context.method_25294(
                box.x(),
                box.y(),
                box.x() + boxWidth,
                box.y() + boxHeight,
                0xAA050505
        );

        context.method_25294(
                box.x(),
                box.y(),
                box.x() + boxWidth,
                box.y() + 3,
                0xCCFFB000
        );

        // Text rows sit 0, 12, 24, 36 and 48 pixels below the padded top-left corner; the third
        // row takes its color from the item status.
        context.method_25303(client.field_1772, title, x, y, 0xFFFFC247);
        context.method_25303(client.field_1772, line1, x, y + 12, 0xFFE6E6E6);
        context.method_25303(client.field_1772, line2, x, y + 24, 0xFFFFFFAA);
        context.method_25303(client.field_1772, line3, x, y + 36, getItemStatusHudColor());

        if (line4 != null) {
            context.method_25303(client.field_1772, line4, x, y + 48, 0xFF55FFFF);
        }
    }

    /**
     * Shows the direction box only in the death dimension. The arrow is drawn under a pushed
     * matrix that moves the origin to the box center, rotates by the eased angle and scales by
     * 1.8. The matrix is popped before the distance text, so the text is neither turned nor
     * scaled.
     */
    private static void renderDirectionHud(class_332 context, class_310 client) {
        if (!isInSameDimension(client)) {
            return;
        }

        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();

        int distance = getDistanceToDeath(client);

        int boxWidth = 48;
        int boxHeight = 44;

        HudBox box = getHudBox(
                arrowHudPosition,
                screenWidth,
                screenHeight,
                boxWidth,
                boxHeight,
                8
        );

        int centerX = box.x() + boxWidth / 2;
        int centerY = box.y() + boxHeight / 2;

        float targetRotation = getTargetRotation(client);

        // Ease the arrow towards the target direction
        float rotationDiff = class_3532.method_15393(targetRotation - displayedArrowRotation);
        // Each frame closes 18 percent of the remaining gap, so the easing speed depends on frame
        // rate. Example: a 100-degree gap turns the arrow 18 degrees, then 14.76 on the next
        // frame.
        displayedArrowRotation += rotationDiff * 0.18f;

        String distanceText = distance + "m";
        int textWidth = client.field_1772.method_1727(distanceText);

        context.method_25294(
                box.x(),
                box.y(),
                box.x() + boxWidth,
                box.y() + boxHeight,
                0xAA050505
        );

        // A line one pixel tall and 40 pixels wide, centered at centerY + 14.
        context.method_25294(
                centerX - 20,
                centerY + 14,
                centerX + 20,
                centerY + 15,
                0x66FFB000
        );

        var matrices = context.method_51448();

        matrices.pushMatrix();
        matrices.translate(centerX, centerY - 3);
        matrices.rotate((float) Math.toRadians(displayedArrowRotation));
        matrices.scale(1.8f, 1.8f);

        String arrow = "▲";
        int arrowWidth = client.field_1772.method_1727(arrow);

        // Drawing half the glyph width to the left and 5 up places the arrow on the pivot, so it
        // turns about its own middle.
        context.method_25303(
                client.field_1772,
                arrow,
                -arrowWidth / 2,
                -5,
                0xFFFFD166
        );

        matrices.popMatrix();

        context.method_25303(
                client.field_1772,
                distanceText,
                centerX - textWidth / 2,
                centerY + 10,
                0xFFE6E6E6
        );
    }

    /**
     * Returns the top-left corner for a box of the given size. Edges use margin from the screen
     * border, except CENTER_BOTTOM, which sits 70 pixels above the bottom. Example: on a 480 by
     * 270 screen, a 134 by 53 box at BOTTOM_RIGHT with margin 8 lands at 338, 209, and the 48 by
     * 44 arrow box at CENTER_BOTTOM lands at 216, 156.
     */
    private static HudBox getHudBox(
            HudPosition position,
            int screenWidth,
            int screenHeight,
            int width,
            int height,
            int margin
    ) {
        int x;
        int y;

        switch (position) {
            case TOP_LEFT -> {
                x = margin;
                y = margin;
            }

            case TOP_RIGHT -> {
                x = screenWidth - width - margin;
                y = margin;
            }

            case BOTTOM_LEFT -> {
                x = margin;
                y = screenHeight - height - margin;
            }

            case BOTTOM_RIGHT -> {
                x = screenWidth - width - margin;
                y = screenHeight - height - margin;
            }

            case CENTER_TOP -> {
                x = screenWidth / 2 - width / 2;
                y = margin;
            }

            case CENTER_BOTTOM -> {
                x = screenWidth / 2 - width / 2;
                y = screenHeight - height - 70;
            }

            default -> {
                x = margin;
                y = margin;
            }
        }

        return new HudBox(x, y);
    }

    /**
     * Direction to the center of the death block from atan2(-dx, dz) in degrees, minus
     * method_36454, passed through class_3532.method_15393. Example: a target straight along +z
     * gives dx 0, so atan2(0, dz) is 0 degrees; a target along +x gives atan2(-dx, 0), which is
     * -90 degrees.
     */
    private static float getTargetRotation(class_310 client) {
        double dx = lastDeath.x() + 0.5 - client.field_1724.method_23317();
        double dz = lastDeath.z() + 0.5 - client.field_1724.method_23321();

        double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
        double playerYaw = client.field_1724.method_36454();

        return class_3532.method_15393((float) (targetYaw - playerYaw));
    }

    /**
     * Compares full identifier strings as saveDeath writes them, such as minecraft:overworld; the
     * result is false when either side is missing.
     */
    private static boolean isInSameDimension(class_310 client) {
        if (client.field_1687 == null || lastDeath == null) {
            return false;
        }

        String currentDimension = client.field_1687.method_27983().method_29177().toString();
        return currentDimension.equals(lastDeath.dimension());
    }

    private static int getDistanceToDeath(class_310 client) {
        double dx = client.field_1724.method_23317() - (lastDeath.x() + 0.5);
        double dy = client.field_1724.method_23318() - (lastDeath.y() + 0.5);
        double dz = client.field_1724.method_23321() - (lastDeath.z() + 0.5);

        return (int) Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
    }

    /**
     * The items screen, the HUD hint and the clickable status all depend on this: a positive scan
     * with at least one snapshot.
     */
    private static boolean canOpenItemsGui() {
        return itemStatus == ItemStatus.ITEMS_DETECTED && !detectedItemSnapshots.isEmpty();
    }

    /**
     * Text for the HUD hint. It falls back to a backslash when the key is missing or its text is
     * blank, and a single character is uppercased, so k becomes K.
     */
    private static String getOpenItemsKeyText() {
        if (openItemsKey == null) {
            return "\\";
        }

        String keyText = openItemsKey.method_16007().getString();

        if (keyText == null || keyText.isBlank()) {
            return "\\";
        }

        if (keyText.length() == 1) {
            return keyText.toUpperCase();
        }

        return keyText;
    }

    /**
     * Messages are dropped when field_1705 is null.
     */
    private static void sendChat(class_2561 message) {
        class_310 client = class_310.method_1551();

        if (client.field_1705 != null) {
            client.field_1705.method_1743().method_1812(message);
        }
    }

    private static String formatCoords(DeathEntry entry) {
        return entry.x() + " " + entry.y() + " " + entry.z();
    }

    /**
     * Maps the three standard dimension ids to short names and returns any other id unchanged.
     */
    private static String formatDimension(String dimension) {
        return switch (dimension) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "The End";
            default -> dimension;
        };
    }

    /**
     * Whole units only, truncated: 59 s gives "59s ago", and 3725000 ms gives 3725 s, then 62 min,
     * then "1h ago". A death time in the future is clamped to "0s ago".
     */
    private static String formatAge(long deathTimeMillis) {
        long seconds = Math.max(0L, (System.currentTimeMillis() - deathTimeMillis) / 1000L);

        if (seconds < 60L) {
            return seconds + "s ago";
        }

        long minutes = seconds / 60L;

        if (minutes < 60L) {
            return minutes + "m ago";
        }

        long hours = minutes / 60L;

        return hours + "h ago";
    }

    /**
     * Each switch below covers every ItemStatus, so a new constant needs a case in all three.
     */
    private static String getItemStatusText() {
        return switch (itemStatus) {
            case UNKNOWN -> "Unknown";
            case SCANNING -> "Scanning...";
            case ITEMS_DETECTED -> "Detected nearby (" + detectedItemStacks + ")";
            case NO_ITEMS_DETECTED -> "No items detected";
            case POSSIBLY_LOOTED -> "Possibly picked up";
            case PROBABLY_DESPAWNED -> "Probably gone";
        };
    }

    private static class_124 getItemStatusColor() {
        return switch (itemStatus) {
            case UNKNOWN -> class_124.field_1080;
            case SCANNING -> class_124.field_1075;
            case ITEMS_DETECTED -> class_124.field_1060;
            case NO_ITEMS_DETECTED -> class_124.field_1054;
            case POSSIBLY_LOOTED -> class_124.field_1065;
            case PROBABLY_DESPAWNED -> class_124.field_1061;
        };
    }

    private static int getItemStatusHudColor() {
        return switch (itemStatus) {
            case UNKNOWN -> 0xFFBDBDBD;
            case SCANNING -> 0xFF55FFFF;
            case ITEMS_DETECTED -> 0xFF55FF55;
            case NO_ITEMS_DETECTED -> 0xFFFFFF55;
            case POSSIBLY_LOOTED -> 0xFFFFAA00;
            case PROBABLY_DESPAWNED -> 0xFFFF5555;
        };
    }

    /**
     * Labels for the settings buttons; like the status switches, it must list every HudPosition.
     */
    private static String formatHudPosition(HudPosition position) {
        return switch (position) {
            case TOP_LEFT -> "Top Left";
            case TOP_RIGHT -> "Top Right";
            case BOTTOM_LEFT -> "Bottom Left";
            case BOTTOM_RIGHT -> "Bottom Right";
            case CENTER_TOP -> "Center Top";
            case CENTER_BOTTOM -> "Center Bottom";
        };
    }

    /**
     * Writes one line in the field order loadLastDeath expects; IO failures are ignored.
     */
    private static void saveLastDeath() {
        if (lastDeath == null) {
            return;
        }

        String data =
                lastDeath.x() + "|" +
                        lastDeath.y() + "|" +
                        lastDeath.z() + "|" +
                        lastDeath.dimension() + "|" +
                        lastDeath.timeMillis();

        try {
            Files.writeString(SAVE_FILE, data);
        } catch (IOException ignored) {
        }
    }

    /**
     * Accepts exactly five fields only. A wrong count leaves lastDeath unchanged, while a number
     * that fails to parse sets it to null. On success it resets the scan state, so the first ticks
     * start again from UNKNOWN.
     */
    private static void loadLastDeath() {
        if (!Files.exists(SAVE_FILE)) {
            return;
        }

        try {
            // trim() removes a trailing newline that an editor may add, which would otherwise
            // break parsing of the time field.
            String data = Files.readString(SAVE_FILE).trim();
            // The pipe is escaped because split takes a regular expression, in which a bare |
            // means alternation.
            String[] split = data.split("\\|");

            if (split.length != 5) {
                return;
            }

            lastDeath = new DeathEntry(
                    Integer.parseInt(split[0]),
                    Integer.parseInt(split[1]),
                    Integer.parseInt(split[2]),
                    split[3],
                    Long.parseLong(split[4])
            );

            itemStatus = ItemStatus.UNKNOWN;
            detectedItemStacks = 0;
            detectedItemSnapshots = new ArrayList<>();

            reachedLocation = false;
            displayedArrowRotation = 0.0f;
        } catch (Exception ignored) {
            lastDeath = null;
        }
    }

    /**
     * Example output: infoHud=BOTTOM_RIGHT and arrowHud=CENTER_BOTTOM on two lines.
     */
    private static void saveConfig() {
        String data =
                "infoHud=" + infoHudPosition.name() + "\n" +
                        "arrowHud=" + arrowHudPosition.name();

        try {
            Files.writeString(CONFIG_FILE, data);
        } catch (IOException ignored) {
        }
    }

    /**
     * A missing file is created with the current defaults. Keys match case-insensitively, but
     * values must be exact enum names: a value such as bottom_right makes valueOf throw, which
     * resets both positions to their defaults and rewrites the file.
     */
    private static void loadConfig() {
        if (!Files.exists(CONFIG_FILE)) {
            saveConfig();
            return;
        }

        try {
            List<String> lines = Files.readAllLines(CONFIG_FILE);

            for (String line : lines) {
                // split drops trailing empty parts, so a line such as "infoHud=" yields one part
                // and is skipped, as is a line with a second '='.
                String[] split = line.split("=");

                if (split.length != 2) {
                    continue;
                }

                String key = split[0].trim();
                String value = split[1].trim();

                if (key.equalsIgnoreCase("infoHud")) {
                    infoHudPosition = HudPosition.valueOf(value);
                }

                if (key.equalsIgnoreCase("arrowHud")) {
                    arrowHudPosition = HudPosition.valueOf(value);
                }
            }
        } catch (Exception ignored) {
            infoHudPosition = HudPosition.BOTTOM_RIGHT;
            arrowHudPosition = HudPosition.CENTER_BOTTOM;
            saveConfig();
        }
    }

    /**
     * Rewrites the whole file in list order, newest first, so loading restores the same order.
     */
    private static void saveDeathHistory() {
        List<String> lines = new ArrayList<>();

        for (DeathHistoryEntry entry : deathHistory) {
            String line =
                    encode(entry.dateTime()) + "|" +
                            entry.x() + "|" +
                            entry.y() + "|" +
                            entry.z() + "|" +
                            encode(entry.dimension()) + "|" +
                            encode(entry.cause());

            lines.add(line);
        }

        try {
            Files.write(HISTORY_FILE, lines);
        } catch (IOException ignored) {
        }
    }

    /**
     * Clears first so a reload never duplicates entries. Lines without six fields are skipped, but
     * one bad number or Base64 field throws and empties the whole list.
     */
    private static void loadDeathHistory() {
        deathHistory.clear();

        if (!Files.exists(HISTORY_FILE)) {
            return;
        }

        try {
            List<String> lines = Files.readAllLines(HISTORY_FILE);

            for (String line : lines) {
                String[] split = line.split("\\|");

                if (split.length != 6) {
                    continue;
                }

                DeathHistoryEntry entry = new DeathHistoryEntry(
                        decode(split[0]),
                        Integer.parseInt(split[1]),
                        Integer.parseInt(split[2]),
                        Integer.parseInt(split[3]),
                        decode(split[4]),
                        decode(split[5])
                );

                deathHistory.add(entry);
            }
        } catch (Exception ignored) {
            deathHistory.clear();
        }
    }

    // Base64 keeps '|' and line breaks out of the stored fields
    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reverses encode; input that is not valid Base64 throws IllegalArgumentException, which
     * loadDeathHistory catches.
     */
    private static String decode(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }

    /**
     * Integer coordinates, dimension identifier string and wall-clock time of a death; timeMillis
     * drives the despawn estimate and the age text.
     */
    @Environment(EnvType.CLIENT)
    private record DeathEntry(
            int x,
            int y,
            int z,
            String dimension,
            long timeMillis
    ) {
    }

    /**
     * SCANNING exists only inside updateItemTracking; the other states are what each tick leaves
     * behind.
     */
    @Environment(EnvType.CLIENT)
    private enum ItemStatus {
        UNKNOWN,
        SCANNING,
        ITEMS_DETECTED,
        NO_ITEMS_DETECTED,
        POSSIBLY_LOOTED,
        PROBABLY_DESPAWNED
    }

    /**
     * One merged row for the items screen: the displayed name, the summed count and a stack used
     * for the icon and tooltip.
     */
    @Environment(EnvType.CLIENT)
    private record ItemSnapshot(String name, int count, class_1799 stack) {
    }

    /**
     * A history row; dateTime is already formatted text, and cause is the captured or fallback
     * cause text.
     */
    @Environment(EnvType.CLIENT)
    private record DeathHistoryEntry(
            String dateTime,
            int x,
            int y,
            int z,
            String dimension,
            String cause
    ) {
    }

    /**
     * Declaration order is the cycle order of next() in the settings screen.
     */
    @Environment(EnvType.CLIENT)
    private enum HudPosition {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        CENTER_TOP,
        CENTER_BOTTOM;

        /**
         * Wraps from the last constant to the first: CENTER_BOTTOM, ordinal 5, gives (5 + 1) % 6 =
         * 0, which is TOP_LEFT.
         */
        private HudPosition next() {
            HudPosition[] positions = HudPosition.values();
            return positions[(this.ordinal() + 1) % positions.length];
        }
    }

    /**
     * Top-left corner only; callers keep the width and height they passed to getHudBox.
     */
    @Environment(EnvType.CLIENT)
    private record HudBox(int x, int y) {
    }

    /**
     * Paged list of detected item snapshots, read from the static list on every frame, so it
     * follows new scans while open.
     */
    @Environment(EnvType.CLIENT)
    private static class DeathTraceItemsScreen extends class_437 {

        /**
         * Seven rows of 19 pixels fit in the 170-pixel panel above the page counter.
         */
        private static final int ITEMS_PER_PAGE = 7;

        /**
         * Starts at 0 for each new screen instance.
         */
        private int page = 0;

        private class_4185 previousButton;
        private class_4185 nextButton;

        protected DeathTraceItemsScreen() {
            super(class_2561.method_43470("DeathTrace Detected Items"));
        }

        /**
         * Buttons sit 34 pixels above the bottom edge; updateButtons sets field_22763 on Prev and
         * Next to match the current page.
         */
        @Override
        protected void method_25426() {
            int centerX = this.field_22789 / 2;
            int bottomY = this.field_22790 - 34;

            this.previousButton = this.method_37063(
                    class_4185.method_46430(class_2561.method_43470("< Prev"), button -> {
                        if (page > 0) {
                            page--;
                            updateButtons();
                        }
                    }).method_46434(centerX - 120, bottomY, 75, 20).method_46431()
            );

            this.nextButton = this.method_37063(
                    class_4185.method_46430(class_2561.method_43470("Next >"), button -> {
                        // Next advances only while the next page would start inside the list.
                        // Example: with 15 snapshots, page index 1 shows indices 7 to 13, and
                        // index 2 is allowed because 14 is below 15.
                        if ((page + 1) * ITEMS_PER_PAGE < detectedItemSnapshots.size()) {
                            page++;
                            updateButtons();
                        }
                    }).method_46434(centerX + 45, bottomY, 75, 20).method_46431()
            );

            this.method_37063(
                    class_4185.method_46430(class_2561.method_43470("Done"), button -> this.method_25419())
                            .method_46434(centerX - 35, bottomY, 70, 20)
                            .method_46431()
            );

            updateButtons();
        }

        private void updateButtons() {
            if (this.previousButton != null) {
                this.previousButton.field_22763 = page > 0;
            }

            if (this.nextButton != null) {
                this.nextButton.field_22763 = (page + 1) * ITEMS_PER_PAGE < detectedItemSnapshots.size();
            }
        }

        @Override
        public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            // A full-screen fill comes first, then the title, location and panel, and
            // super.method_25394 is called after all the custom drawing.
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0x99000000);

            String title = "☠ DeathTrace - Detected Items";
            int titleWidth = this.field_22793.method_1727(title);

            context.method_25303(
                    this.field_22793,
                    title,
                    this.field_22789 / 2 - titleWidth / 2,
                    20,
                    0xFFFFC247
            );

            if (lastDeath != null) {
                String coords = "Location: X: " + lastDeath.x()
                        + "  Y: " + lastDeath.y()
                        + "  Z: " + lastDeath.z();

                int coordsWidth = this.field_22793.method_1727(coords);

                context.method_25303(
                        this.field_22793,
                        coords,
                        this.field_22789 / 2 - coordsWidth / 2,
                        38,
                        0xFFE6E6E6
                );
            }

            int panelWidth = 300;
            int panelHeight = 170;
            int panelX = this.field_22789 / 2 - panelWidth / 2;
            int panelY = 58;

            context.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xAA050505);
            context.method_25294(panelX, panelY, panelX + panelWidth, panelY + 3, 0xCCFFB000);

            if (detectedItemSnapshots.isEmpty()) {
                String empty = "No detected items to show.";
                int emptyWidth = this.field_22793.method_1727(empty);

                context.method_25303(
                        this.field_22793,
                        empty,
                        this.field_22789 / 2 - emptyWidth / 2,
                        panelY + 72,
                        0xFFBDBDBD
                );
            } else {
                // Rows cover indices start through end - 1; end is capped by the list size, so the
                // last page may be short.
                int start = page * ITEMS_PER_PAGE;
                int end = Math.min(start + ITEMS_PER_PAGE, detectedItemSnapshots.size());

                for (int i = start; i < end; i++) {
                    ItemSnapshot item = detectedItemSnapshots.get(i);

                    int row = i - start;
                    int itemX = panelX + 12;
                    int itemY = panelY + 15 + row * 19;
                    int textX = itemX + 24;
                    int textY = itemY + 4;

                    // Drawing uses a method_7972 result of the stored stack on every frame, and
                    // the count overlay text is passed only for counts above 1.
                    class_1799 iconStack = item.stack().method_7972();

                    context.method_51427(iconStack, itemX, itemY);
                    context.method_51432(
                            this.field_22793,
                            iconStack,
                            itemX,
                            itemY,
                            item.count() > 1 ? String.valueOf(item.count()) : null
                    );

                    String line = truncateText(item.name() + " x" + item.count(), panelWidth - 52);

                    context.method_25303(
                            this.field_22793,
                            line,
                            textX,
                            textY,
                            0xFFE6E6E6
                    );

                    // Shows the tooltip while the mouse is inside the 16-pixel icon square, bounds
                    // inclusive.
                    if (mouseX >= itemX && mouseX <= itemX + 16 && mouseY >= itemY && mouseY <= itemY + 16) {
                        context.method_51446(this.field_22793, iconStack, mouseX, mouseY);
                    }
                }

                // Example: 15 snapshots give ceil(15 / 7.0) = 3, shown as "Page 1 / 3" on the
                // first page.
                int maxPages = Math.max(1, (int) Math.ceil(detectedItemSnapshots.size() / (double) ITEMS_PER_PAGE));
                String pageText = "Page " + (page + 1) + " / " + maxPages;
                int pageTextWidth = this.field_22793.method_1727(pageText);

                context.method_25303(
                        this.field_22793,
                        pageText,
                        this.field_22789 / 2 - pageTextWidth / 2,
                        panelY + panelHeight - 17,
                        0xFFAAAAAA
                );
            }

            super.method_25394(context, mouseX, mouseY, delta);
        }

        /**
         * Removes one character at a time until the text plus "..." fits maxWidth or only three
         * characters remain; at three characters it stops and adds the ellipsis even if that is
         * still wider.
         */
        private String truncateText(String text, int maxWidth) {
            if (this.field_22793.method_1727(text) <= maxWidth) {
                return text;
            }

            String result = text;

            while (result.length() > 3 && this.field_22793.method_1727(result + "...") > maxWidth) {
                result = result.substring(0, result.length() - 1);
            }

            return result + "...";
        }

        @Override
        public boolean method_25421() {
            return false;
        }

        /**
         * Sets the screen to null through field_22787 instead of returning to an earlier screen.
         */
        @Override
        public void method_25419() {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(null);
            }
        }
    }

    /**
     * Paged view of deathHistory, newest first, with the page index kept per instance as in the
     * items screen.
     */
    @Environment(EnvType.CLIENT)
    private static class DeathTraceHistoryScreen extends class_437 {

        /**
         * Four rows of 42 pixels fill the 190-pixel panel; with the 50-entry cap there are at most
         * ceil(50 / 4.0) = 13 pages.
         */
        private static final int ENTRIES_PER_PAGE = 4;

        private int page = 0;

        private class_4185 previousButton;
        private class_4185 nextButton;

        protected DeathTraceHistoryScreen() {
            super(class_2561.method_43470("DeathTrace Death History"));
        }

        @Override
        protected void method_25426() {
            int centerX = this.field_22789 / 2;
            int bottomY = this.field_22790 - 34;

            this.previousButton = this.method_37063(
                    class_4185.method_46430(class_2561.method_43470("< Prev"), button -> {
                        if (page > 0) {
                            page--;
                            updateButtons();
                        }
                    }).method_46434(centerX - 120, bottomY, 75, 20).method_46431()
            );

            this.nextButton = this.method_37063(
                    class_4185.method_46430(class_2561.method_43470("Next >"), button -> {
                        // Same bound as the items screen: with 9 entries, page index 1 may advance
                        // because 8 is below 9, and page index 2 may not.
                        if ((page + 1) * ENTRIES_PER_PAGE < deathHistory.size()) {
                            page++;
                            updateButtons();
                        }
                    }).method_46434(centerX + 45, bottomY, 75, 20).method_46431()
            );

            this.method_37063(
                    class_4185.method_46430(class_2561.method_43470("Done"), button -> this.method_25419())
                            .method_46434(centerX - 35, bottomY, 70, 20)
                            .method_46431()
            );

            updateButtons();
        }

        private void updateButtons() {
            if (this.previousButton != null) {
                this.previousButton.field_22763 = page > 0;
            }

            if (this.nextButton != null) {
                this.nextButton.field_22763 = (page + 1) * ENTRIES_PER_PAGE < deathHistory.size();
            }
        }

        @Override
        public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0x99000000);

            String title = "☠ DeathTrace - Death History";
            int titleWidth = this.field_22793.method_1727(title);

            context.method_25303(
                    this.field_22793,
                    title,
                    this.field_22789 / 2 - titleWidth / 2,
                    20,
                    0xFFFFC247
            );

            int panelWidth = 390;
            int panelHeight = 190;
            int panelX = this.field_22789 / 2 - panelWidth / 2;
            int panelY = 48;

            context.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xAA050505);
            context.method_25294(panelX, panelY, panelX + panelWidth, panelY + 3, 0xCCFFB000);

            if (deathHistory.isEmpty()) {
                String empty = "No deaths saved yet.";
                int emptyWidth = this.field_22793.method_1727(empty);

                context.method_25303(
                        this.field_22793,
                        empty,
                        this.field_22789 / 2 - emptyWidth / 2,
                        panelY + 84,
                        0xFFBDBDBD
                );
            } else {
                int start = page * ENTRIES_PER_PAGE;
                int end = Math.min(start + ENTRIES_PER_PAGE, deathHistory.size());

                for (int i = start; i < end; i++) {
                    DeathHistoryEntry entry = deathHistory.get(i);
                    int row = i - start;
                    int rowY = panelY + 13 + row * 42;

                    String dateLine = entry.dateTime();
                    String locationLine = formatDimension(entry.dimension())
                            + " | X: " + entry.x()
                            + " Y: " + entry.y()
                            + " Z: " + entry.z();

                    // Only the cause is truncated, to the panel width minus 24 pixels of side
                    // padding; the date and location lines are drawn at full length.
                    String causeLine = truncateText(entry.cause(), panelWidth - 24);

                    context.method_25303(this.field_22793, dateLine, panelX + 12, rowY, 0xFFFFC247);
                    context.method_25303(this.field_22793, locationLine, panelX + 12, rowY + 11, 0xFFFFFFAA);
                    context.method_25303(this.field_22793, causeLine, panelX + 12, rowY + 22, 0xFFE6E6E6);

                    context.method_25294(panelX + 10, rowY + 35, panelX + panelWidth - 10, rowY + 36, 0x44FFFFFF);
                }

                int maxPages = Math.max(1, (int) Math.ceil(deathHistory.size() / (double) ENTRIES_PER_PAGE));
                String pageText = "Page " + (page + 1) + " / " + maxPages;
                int pageTextWidth = this.field_22793.method_1727(pageText);

                context.method_25303(
                        this.field_22793,
                        pageText,
                        this.field_22789 / 2 - pageTextWidth / 2,
                        panelY + panelHeight - 15,
                        0xFFAAAAAA
                );
            }

            super.method_25394(context, mouseX, mouseY, delta);
        }

        private String truncateText(String text, int maxWidth) {
            if (this.field_22793.method_1727(text) <= maxWidth) {
                return text;
            }

            String result = text;

            while (result.length() > 3 && this.field_22793.method_1727(result + "...") > maxWidth) {
                result = result.substring(0, result.length() - 1);
            }

            return result + "...";
        }

        @Override
        public boolean method_25421() {
            return false;
        }

        @Override
        public void method_25419() {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(null);
            }
        }
    }

    /**
     * Settings screen with one button per HUD box. Each click updates the static position, saves
     * CONFIG_FILE at once and relabels the button, and renderHud uses the new position from the
     * next frame.
     */
    @Environment(EnvType.CLIENT)
    private static class DeathTraceHudConfigScreen extends class_437 {

        protected DeathTraceHudConfigScreen() {
            super(class_2561.method_43470("DeathTrace HUD Settings"));
        }

        @Override
        protected void method_25426() {
            int centerX = this.field_22789 / 2;
            int startY = this.field_22790 / 2 - 45;

            class_4185 infoButton = this.method_37063(
                    class_4185.method_46430(
                            class_2561.method_43470("Main HUD: " + formatHudPosition(infoHudPosition)),
                            button -> {
                                // next() cycles through all six positions in declaration order.
                                infoHudPosition = infoHudPosition.next();
                                saveConfig();

                                button.method_25355(class_2561.method_43470(
                                        "Main HUD: " + formatHudPosition(infoHudPosition)
                                ));
                            }
                    ).method_46434(centerX - 110, startY, 220, 20).method_46431()
            );

            class_4185 arrowButton = this.method_37063(
                    class_4185.method_46430(
                            class_2561.method_43470("Arrow HUD: " + formatHudPosition(arrowHudPosition)),
                            button -> {
                                arrowHudPosition = arrowHudPosition.next();
                                saveConfig();

                                button.method_25355(class_2561.method_43470(
                                        "Arrow HUD: " + formatHudPosition(arrowHudPosition)
                                ));
                            }
                    ).method_46434(centerX - 110, startY + 26, 220, 20).method_46431()
            );

            this.method_37063(
                    class_4185.method_46430(
                            class_2561.method_43470("Reset Positions"),
                            button -> {
                                // Reset writes the same defaults as the field initializers and the
                                // loadConfig fallback, and it relabels both buttons through the
                                // captured locals.
                                infoHudPosition = HudPosition.BOTTOM_RIGHT;
                                arrowHudPosition = HudPosition.CENTER_BOTTOM;
                                saveConfig();

                                infoButton.method_25355(class_2561.method_43470(
                                        "Main HUD: " + formatHudPosition(infoHudPosition)
                                ));

                                arrowButton.method_25355(class_2561.method_43470(
                                        "Arrow HUD: " + formatHudPosition(arrowHudPosition)
                                ));
                            }
                    ).method_46434(centerX - 110, startY + 58, 220, 20).method_46431()
            );

            this.method_37063(
                    class_4185.method_46430(class_2561.method_43470("Done"), button -> this.method_25419())
                            .method_46434(centerX - 110, startY + 90, 220, 20)
                            .method_46431()
            );
        }

        /**
         * Title and subtitle are placed relative to the screen middle, above the first button at
         * middle minus 45.
         */
        @Override
        public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0x99000000);

            String title = "DeathTrace HUD Settings";
            String subtitle = "Click buttons to move HUD elements";

            int titleWidth = this.field_22793.method_1727(title);
            int subtitleWidth = this.field_22793.method_1727(subtitle);

            context.method_25303(
                    this.field_22793,
                    title,
                    this.field_22789 / 2 - titleWidth / 2,
                    this.field_22790 / 2 - 78,
                    0xFFFFC247
            );

            context.method_25303(
                    this.field_22793,
                    subtitle,
                    this.field_22789 / 2 - subtitleWidth / 2,
                    this.field_22790 / 2 - 62,
                    0xFFE6E6E6
            );

            super.method_25394(context, mouseX, mouseY, delta);
        }

        @Override
        public boolean method_25421() {
            return false;
        }

        @Override
        public void method_25419() {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(null);
            }
        }
    }
}
