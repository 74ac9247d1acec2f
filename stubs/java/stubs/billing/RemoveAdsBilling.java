/*
 * STAND-IN for the app store's billing service, for the remove-ads purchase. There is no store
 * here: every purchase answers unpaid. Only a test's own call to setPaidForTest(true) makes it
 * answer paid.
 */
package stubs.billing;

import android.app.Activity;

public final class RemoveAdsBilling {
    private static boolean paidForTest = false;

    private RemoveAdsBilling() {
    }

    /** For tests only: whether the next purchases answer paid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /** Asks the store to buy remove-ads; true only when it is paid. */
    public static boolean purchaseRemoveAds(Activity activity) {
        return paidForTest;
    }
}
