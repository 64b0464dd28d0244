/*
 * A single-method callback that receives one result as a plain Object.
 */
package app.callback;

public interface ResultCallback {
    void onResult(Object result);
}
