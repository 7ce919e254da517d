// Stand-in for the game's Screen (class_437): keeps its buttons so that the game can click them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    public final class_2561 title;
    /** client */
    protected class_310 field_22787;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;
    /** textRenderer */
    protected class_327 field_22793;
    public final List<class_4185> buttons = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** Sets the screen up for the client, as the game does when it opens one, then calls method_25426. */
    public void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22789 = width;
        field_22790 = height;
        field_22793 = client.field_1772;
        buttons.clear();
        method_25426();
    }

    /** Init. */
    protected void method_25426() {
    }

    /** Add drawable child. */
    protected <T extends class_4185> T method_37063(T button) {
        buttons.add(button);
        return button;
    }

    /** Render: draws the buttons. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4185 button : buttons) {
            System.out.printf("button %d %d %d %d \"%s\"%s%n", button.x, button.y, button.width, button.height,
                    button.message.getString(), button.field_22763 ? "" : " inactive");
        }
    }

    /** Should pause. */
    public boolean method_25421() {
        return true;
    }

    /** Close. */
    public void method_25419() {
        field_22787.method_1507(null);
    }
}
