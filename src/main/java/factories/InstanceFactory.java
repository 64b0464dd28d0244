package factories;

public interface InstanceFactory<T> {
    T get();
}
