/*
 * Single-method mapping from one value to a result.
 */
package app.functional;

@FunctionalInterface
public interface Function<T, R> {
    R apply(T value);
}
