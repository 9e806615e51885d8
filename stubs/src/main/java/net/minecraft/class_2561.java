/*
 * A final class holding one string, where the game's Text is an interface.
 */
package net.minecraft;

/**
 * Stand-in for the game's Text: plain literal text.
 */
public final class class_2561 {
    private final String string;

    private class_2561(String string) {
        this.string = string;
    }

    public static class_2561 method_43470(String string) {
        return new class_2561(string == null ? "" : string);
    }

    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
