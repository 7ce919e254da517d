// Stand-in for the game's start (net.minecraft.client.main.Main). It loads the mods that fabric.mod.json names,
// as Fabric Loader does, then plays the player's actions from standard input, one a line, with a client tick
// after each, until end of input or "quit". Arguments: --username NAME (Player), --gameDir DIR (run).
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_5250;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9779;

public final class Main {
    private static final class_9779 TICK_COUNTER = new class_9779() {
    };

    private final class_310 client = new class_310();
    private final class_746 player;
    private final Map<String, class_638> worlds = new HashMap<>();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private String dimension = "minecraft:overworld";

    private Main(String username) {
        player = new class_746(username);
        client.field_1724 = player;
        client.field_1687 = world();
    }

    public static void main(String[] args) throws Exception {
        String username = "Player";

        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--username" -> username = args[i + 1];
                case "--gameDir" -> FabricLoader.gameDir = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }

        System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        Main game = new Main(username);
        game.loadMods();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            game.act(line.trim());
            game.tick();
        }
    }

    private void loadMods() throws Exception {
        JsonObject entrypoints;

        // Reads one fabric.mod.json from the classpath root, while Fabric Loader collects the
        // entrypoints of every mod it finds.
        try (Reader reader = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"),
                StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }

        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(name)).onInitialize();
        }

        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name)).onInitializeClient();
        }

        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.listeners) {
            // Commands are registered once at load with a null registry access; Fabric API passes
            // a real one and registers when the server's command tree arrives.
            callback.register(dispatcher, null);
        }
    }

    private static Object create(JsonElement className) throws Exception {
        // Only a class built through its no-argument constructor is supported, while Fabric
        // Loader's default adapter also takes Class::member references.
        return Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
    }

    /** Queued tasks first, then the end-of-tick listeners. */
    private void tick() {
        // Only END_CLIENT_TICK listeners fire here; the game's tick also fires START_CLIENT_TICK.
        for (int queued = client.tasks.size(); queued > 0; queued--) {
            client.tasks.poll().run();
        }

        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners) {
            listener.onEndTick(client);
        }
    }

    private void act(String line) {
        String[] words = line.split(" +");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";

        if (line.startsWith("/")) {
            runCommand(line);
            return;
        }

        switch (words[0]) {
            case "pos" -> {
                player.x = Double.parseDouble(words[1]);
                player.y = Double.parseDouble(words[2]);
                player.z = Double.parseDouble(words[3]);

                if (words.length > 4) {
                    player.yaw = Float.parseFloat(words[4]);
                }
            }
            case "dim" -> {
                dimension = words[1].contains(":") ? words[1] : "minecraft:" + words[1];

                if (client.field_1687 != null) {
                    client.field_1687 = world();
                }
            }
            case "leave" -> {
                client.field_1724 = null;
                client.field_1687 = null;
            }
            case "join" -> {
                client.field_1724 = player;
                client.field_1687 = world();
            }
            case "die" -> {
                player.health = 0.0f;
                player.damageTracker.deathMessage = class_2561.method_43470(rest.isEmpty() ? player.name + " died" : rest);
            }
            case "respawn" -> player.health = 20.0f;
            case "drop" -> world().items.add(new class_1542(
                    new class_1799(line.split(" +", 6)[5], Integer.parseInt(words[1])),
                    Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
            case "pickup" -> {
                for (class_1542 item : world().items) {
                    if (item.stack.name.equals(rest)) {
                        item.alive = false;
                    }
                }

                world().items.removeIf(item -> !item.alive);
            }
            case "game", "overlay" -> {
                class_5250 message = class_2561.method_43470(rest);
                boolean overlay = words[0].equals("overlay");

                for (ClientReceiveMessageEvents.Game listener : ClientReceiveMessageEvents.GAME.listeners) {
                    listener.onReceiveGameMessage(message, overlay);
                }

                if (!overlay) {
                    chat(message);
                }
            }
            case "chat" -> {
                class_5250 message = class_2561.method_43470(rest);

                for (ClientReceiveMessageEvents.Chat listener : ClientReceiveMessageEvents.CHAT.listeners) {
                    // The message parameters are passed as null here, where Fabric API gives the
                    // received ones.
                    listener.onReceiveChatMessage(message, null, null, null, Instant.now());
                }

                chat(message);
            }
            case "key" -> {
                for (class_304 binding : KeyBindingHelper.BINDINGS) {
                    if (binding.keyCode == Character.toUpperCase(rest.charAt(0))) {
                        binding.timesPressed++;
                    }
                }
            }
            case "click" -> {
                if (client.field_1755 != null) {
                    client.field_1755.buttons.stream()
                            .filter(button -> button.message.getString().startsWith(rest))
                            .findFirst()
                            .ifPresent(class_4185::click);
                }
            }
            case "chatclick" -> chatClick(rest);
            case "render" -> {
                class_332 context = new class_332();

                for (HudElement element : HudElementRegistry.ELEMENTS.values()) {
                    element.render(context, TICK_COUNTER);
                }

                if (client.field_1755 != null) {
                    int mouseX = words.length > 2 ? Integer.parseInt(words[1]) : 0;
                    int mouseY = words.length > 2 ? Integer.parseInt(words[2]) : 0;
                    client.field_1755.method_25394(context, mouseX, mouseY, 0.0f);
                }
            }
            case "f1" -> client.field_1690.field_1842 = !client.field_1690.field_1842;
            case "esc" -> {
                if (client.field_1755 != null) {
                    client.field_1755.method_25419();
                }
            }
            case "clipboard" -> System.out.println("[clipboard] " + client.field_1774.clipboard);
            case "tick" -> {
                for (int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1; ticks > 0; ticks--) {
                    tick();
                }
            }
            default -> System.out.println("Unknown action: " + line);
        }
    }

    /** The newest chat part with a click event whose text starts with the label: copies, or runs as typed. */
    private void chatClick(String label) {
        List<class_2561> messages = client.field_1705.method_1743().messages;

        for (int i = messages.size() - 1; i >= 0; i--) {
            for (class_5250 part : ((class_5250) messages.get(i)).parts()) {
                if (!part.string.startsWith(label)) {
                    continue;
                }

                if (part.style.clickEvent() instanceof class_2558.class_10606 copy) {
                    client.field_1774.method_1455(copy.value());
                    return;
                }

                if (part.style.clickEvent() instanceof class_2558.class_10609 run) {
                    runCommand(run.command());
                    return;
                }
            }
        }
    }

    private void runCommand(String typed) {
        try {
            dispatcher.execute(typed.substring(1), this::chat);
        } catch (IllegalArgumentException e) {
            chat(class_2561.method_43470(e.getMessage()).method_27692(class_124.field_1061));
        }
    }

    private void chat(class_2561 message) {
        client.field_1705.method_1743().method_1812(message);
    }

    private class_638 world() {
        return worlds.computeIfAbsent(dimension, id -> new class_638(
                class_2960.method_60655(id.substring(0, id.indexOf(':')), id.substring(id.indexOf(':') + 1))));
    }
}
