package functions;

/**
 * Turns one element into the text that joinTo appends for it.
 */
public interface Transformer<T> {
    CharSequence transform(T element);
}
