/*
 * Implements PayCallback by printing one of two fixed messages to standard output, chosen by the
 * success flag.
 */
package unnamed;

public final class PayResultHandler
implements PayCallback {
    public final void onPayResult(boolean success) {
        if (success) {
            System.out.println("callback-----\u652f\u4ed8\u6210\u529f");
        } else {
            System.out.println("callback-----\u672a\u5b8c\u6210\u652f\u4ed8");
        }
    }
}
