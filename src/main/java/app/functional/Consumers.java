package app.functional;

public final class Consumers<T> {
    static {
        // Reads Consumer.NO_OP so the interface is initialized together with this class.
        Consumer<?> noOp = Consumer.NO_OP;
    }

    /**
     * Does nothing; Consumer.NO_OP points here.
     */
    public static void consume(Object value) {
    }

    /**
     * The shared no-op, cast to the caller's type; it ignores every value.
     */
    public static <T> Consumer<T> emptyConsumer() {
        return (Consumer<T>) Consumer.NO_OP;
    }
}
