// Stand-in for Fabric API's ClientCommandRegistrationCallback: fired once with the client's dispatcher.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>();

    /** The registry access is not modelled: the game passes null. */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
