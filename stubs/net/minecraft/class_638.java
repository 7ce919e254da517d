// Stand-in for the game's ClientWorld (class_638): one dimension and its item entities.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class class_638 {
    private final class_5321 key;
    public final List<class_1542> items = new ArrayList<>();

    public class_638(class_2960 dimension) {
        this.key = new class_5321(dimension);
    }

    /** Get registry key. */
    public class_5321 method_27983() {
        return key;
    }

    /** Get entities by class: those of the class whose position is inside the box and that pass the predicate. */
    public <T> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1542 item : items) {
            if (type.isInstance(item) && box.contains(item.x, item.y, item.z) && predicate.test(type.cast(item))) {
                found.add(type.cast(item));
            }
        }
        return found;
    }
}
