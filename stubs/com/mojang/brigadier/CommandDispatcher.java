// Stand-in for Brigadier's CommandDispatcher: walks the literal tree word by word and runs the deepest
// node's command.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public final class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Throws IllegalArgumentException "Unknown or incomplete command" for input that matches no command. */
    public int execute(String input, S source) {
        List<LiteralArgumentBuilder<S>> nodes = roots;
        LiteralArgumentBuilder<S> node = null;

        for (String word : input.trim().split(" +")) {
            node = nodes.stream().filter(n -> n.literal.equals(word)).findFirst().orElse(null);

            if (node == null) {
                break;
            }

            nodes = node.children;
        }

        if (node == null || node.command == null) {
            throw new IllegalArgumentException("Unknown or incomplete command");
        }

        return node.command.run(new CommandContext<>(source));
    }
}
