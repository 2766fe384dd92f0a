/*
 * Callback that reports whether a prompt was accepted (true) or cancelled (false).
 */
package unnamed;

public interface BoolCallback {
    void onConfirm(boolean whatever);
}
