/**
 * Debug checks for TextRenderer: a failed assertion is reported, with the section it happened in,
 * and the caller goes on with what it has.
 */
public final class Debug {

    private static final java.util.Stack sections = new java.util.Stack();

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            System.err.println((sections.isEmpty() ? "" : sections.peek() + ": ") + message);
        }
    }

    public static void enter(String section) {
        sections.push(section);
    }

    public static void exit() {
        if (!sections.isEmpty()) {
            sections.pop();
        }
    }
}
