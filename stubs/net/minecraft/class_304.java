// Stand-in for the game's KeyBinding (class_304) and its Category (class_11900).
package net.minecraft;

public final class class_304 {
    public final String translationKey;
    public final int keyCode;
    public final class_11900 category;
    public int timesPressed;

    public class_304(String translationKey, int keyCode, class_11900 category) {
        this.translationKey = translationKey;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** Was pressed: true once per press, counting down. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }

        timesPressed--;
        return true;
    }

    /** Get bound key localized text: the key's character. */
    public class_2561 method_16007() {
        return class_2561.method_43470(String.valueOf((char) keyCode));
    }

    public record class_11900(class_2960 id) {
        /** Create. */
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
