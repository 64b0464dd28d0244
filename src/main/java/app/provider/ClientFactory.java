/*
 * Builds a ClientConfig on each get() call from the current values of three providers: a Context,
 * a String and an Integer. newClient is the static construction path that needs no providers.
 * create is a static equivalent of the constructor.
 */
package app.provider;

import android.content.Context;

import javax.inject.Provider;
import dagger.internal.Factory;

public final class ClientFactory implements Factory<ClientConfig> {
    private final Provider<Context> contextProvider;

    private final Provider<String> stringProvider;

    private final Provider<Integer> integerProvider;

    public ClientFactory(Provider<Context> contextProvider, Provider<String> stringProvider,
                         Provider<Integer> integerProvider) {
        this.contextProvider = contextProvider;
        this.stringProvider = stringProvider;
        this.integerProvider = integerProvider;
    }

    public static ClientFactory create(Provider<Context> contextProvider,
                                       Provider<String> stringProvider, Provider<Integer> integerProvider) {
        return new ClientFactory(contextProvider, stringProvider, integerProvider);
    }

    public static ClientConfig newClient(Context context, String text, int value) {
        return new ClientConfig(context, text, value);
    }

    @Override public ClientConfig get() {
        // The Integer is unboxed to int, so a provider that returns null throws
        // NullPointerException here.
        return newClient(contextProvider.get(), stringProvider.get(),
                integerProvider.get());
    }
}
