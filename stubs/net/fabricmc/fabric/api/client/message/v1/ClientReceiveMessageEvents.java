// Stand-in for Fabric API's ClientReceiveMessageEvents: fired by the game for each incoming message.
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
    public static final Event<Game> GAME = new Event<>();
    public static final Event<Chat> CHAT = new Event<>();

    public interface Game {
        void onReceiveGameMessage(class_2561 message, boolean overlay);
    }

    /** The signed message, sender profile and message parameters are not modelled: the game passes null. */
    public interface Chat {
        void onReceiveChatMessage(class_2561 message, Object signedMessage, Object sender, Object params,
                                  Instant receptionTimestamp);
    }
}
