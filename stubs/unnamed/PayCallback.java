package unnamed;

/**
 * The billing SDK's result listener.
 */
public interface PayCallback {
    void onPayResult(boolean success);
}
