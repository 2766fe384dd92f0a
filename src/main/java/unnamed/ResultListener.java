/*
 * Callback that receives a result flag, a numeric code and optional data.
 */
package unnamed;

public interface ResultListener {
    /** 结果回调 */
    void onResult(boolean result, int code, Object data);
}
