// Stand-in for the app store's billing service, which is not rebuilt here. It charges nothing: every
// payment answers unpaid, unless a test's own call has set it to answer paid.
package billing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class BillingStandIn {
    private static boolean answerPaid = false;

    private BillingStandIn() {
    }

    /** For tests only: what the next payments answer. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /** Asks the store to charge the monthly fee; the task completes with true once it is paid. */
    public static Task<Boolean> payMonthlyFee() {
        return Tasks.forResult(answerPaid);
    }
}
