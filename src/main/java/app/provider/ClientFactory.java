package app.provider;

import android.content.Context;

import providers.ValueProvider;
import factories.InstanceFactory;

/**
 * Produces a new ClientConfig on every get call. Each of the three providers is read again each
 * time, and nothing is cached.
 */
public final class ClientFactory implements InstanceFactory<ClientConfig> {
    private final ValueProvider<Context> contextProvider;

    private final ValueProvider<String> stringProvider;

    private final ValueProvider<Integer> integerProvider;

    public ClientFactory(ValueProvider<Context> contextProvider, ValueProvider<String> stringProvider,
                         ValueProvider<Integer> integerProvider) {
        this.contextProvider = contextProvider;
        this.stringProvider = stringProvider;
        this.integerProvider = integerProvider;
    }

    public static ClientFactory create(ValueProvider<Context> contextProvider,
                                       ValueProvider<String> stringProvider, ValueProvider<Integer> integerProvider) {
        return new ClientFactory(contextProvider, stringProvider, integerProvider);
    }

    /**
     * Builds a config straight from the given values, without going through the providers.
     */
    public static ClientConfig newClient(Context context, String text, int value) {
        return new ClientConfig(context, text, value);
    }

    @Override public ClientConfig get() {
        // Provider values are passed in newClient's parameter order: context, then text, then
        // integer.
        return newClient(contextProvider.get(), stringProvider.get(),
                integerProvider.get());
    }
}
