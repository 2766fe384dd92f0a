/*
 * Callback that receives loaded bytes together with the Notice task they belong to.
 */
package unnamed;

public interface Loadable {
    void onData(byte[] data, Notice task);
}
