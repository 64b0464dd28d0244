package app.operation;

/**
 * The operation that owns a bridged callback.
 */
public interface Operation {
}
