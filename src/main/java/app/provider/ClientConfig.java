package app.provider;

import android.content.Context;

/**
 * The three values a client is built from, as ClientFactory hands them over.
 */
public final class ClientConfig {
    private final Context context;
    private final String text;
    private final int value;

    public ClientConfig(Context context, String text, int value) {
        this.context = context;
        this.text = text;
        this.value = value;
    }
}
