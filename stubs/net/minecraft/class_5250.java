// Stand-in for the game's MutableText (class_5250): its own string, its style and its appended parts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public final class class_5250 implements class_2561 {
    public final String string;
    public class_2583 style = class_2583.EMPTY;
    public final List<class_2561> siblings = new ArrayList<>();

    class_5250(String string) {
        this.string = string;
    }

    /** Append. */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** Formatted with one formatting. */
    public class_5250 method_27692(class_124 formatting) {
        style = style.withFormatting(formatting);
        return this;
    }

    /** Formatted with several formattings. */
    public class_5250 method_27695(class_124... formattings) {
        for (class_124 formatting : formattings) {
            method_27692(formatting);
        }
        return this;
    }

    /** Styled. */
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    /** This text and all its appended parts, depth first. */
    public List<class_5250> parts() {
        List<class_5250> parts = new ArrayList<>(List.of(this));
        for (class_2561 sibling : siblings) {
            parts.addAll(((class_5250) sibling).parts());
        }
        return parts;
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder(string);
        for (class_2561 sibling : siblings) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }
}
