/*
 * Callback taking one value; NO_OP forwards to Consumers.consume, which ignores it.
 */
package app.functional;

@FunctionalInterface
public interface Consumer<T> {
    Consumer<?> NO_OP = Consumers::consume;

    void accept(T value);
}
