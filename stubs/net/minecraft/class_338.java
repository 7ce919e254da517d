// Stand-in for the game's ChatHud (class_338): prints each message and keeps it for clicks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_338 {
    public final List<class_2561> messages = new ArrayList<>();

    /** Add message. */
    public void method_1812(class_2561 message) {
        // Keeps every message; the game's chat drops the oldest beyond a hundred.
        messages.add(message);

        for (String line : message.getString().split("\n", -1)) {
            System.out.println("[chat] " + line);
        }

        for (class_5250 part : ((class_5250) message).parts()) {
            if (part.style.clickEvent() instanceof class_2558.class_10606 copy) {
                System.out.println("  [click " + part.string + "] copy " + copy.value());
            } else if (part.style.clickEvent() instanceof class_2558.class_10609 run) {
                System.out.println("  [click " + part.string + "] run " + run.command());
            }
        }
    }
}
