// Stand-in for the game's Style (class_2583): colour, bold, underline, click and hover events.
package net.minecraft;

public record class_2583(class_124 color, boolean bold, boolean underline, class_2558 clickEvent,
                         class_2568 hoverEvent) {
    public static final class_2583 EMPTY = new class_2583(null, false, false, null, null);

    /** With colour. */
    public class_2583 method_10977(class_124 color) {
        return new class_2583(color, bold, underline, clickEvent, hoverEvent);
    }

    /** With bold. */
    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, underline, clickEvent, hoverEvent);
    }

    /** With underline. */
    public class_2583 method_30938(Boolean underline) {
        return new class_2583(color, bold, underline, clickEvent, hoverEvent);
    }

    /** With click event. */
    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, underline, clickEvent, hoverEvent);
    }

    /** With hover event. */
    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, underline, clickEvent, hoverEvent);
    }

    /** With a formatting: bold, or a colour. */
    public class_2583 withFormatting(class_124 formatting) {
        return formatting == class_124.field_1067 ? method_10982(true) : method_10977(formatting);
    }
}
