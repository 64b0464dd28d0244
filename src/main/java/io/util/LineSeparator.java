/*
 * Two line endings, each holding its literal text: LF as "\n" and CRLF as "\r\n".
 */
package io.util;

public enum LineSeparator {
    LF("\n"),
    CRLF("\r\n");

    private final String string;

    LineSeparator(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }
}
