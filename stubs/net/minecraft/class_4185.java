// Stand-in for the game's ButtonWidget (class_4185), its PressAction (class_4241) and Builder (class_7840).
package net.minecraft;

public final class class_4185 {
    public class_2561 message;
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    private final class_4241 onPress;
    /** active */
    public boolean field_22763 = true;

    private class_4185(class_2561 message, class_4241 onPress, int x, int y, int width, int height) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Builder. */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    /** Set message. */
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** A click calls onPress only while the button is active. */
    public void click() {
        if (field_22763) {
            onPress.onPress(this);
        }
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static final class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        /**
         * Width and height stay 0 unless method_46434 is called, while the game's builder defaults
         * to 150 by 20.
         */
        private int width;
        private int height;

        private class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** Dimensions. */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** Build. */
        public class_4185 method_46431() {
            return new class_4185(message, onPress, x, y, width, height);
        }
    }
}
