// Stand-in for the card network's thin-client kernel (outside code, not served): it refuses to run,
// since its credentials cannot be checked here.
package com.visa.vac.tc;

import android.content.Context;
import android.util.ArrayMap;

import com.visa.vac.tc.emvconverter.Transaction;

public final class VACThinClient {
    private static final VACThinClient INSTANCE = new VACThinClient();

    private VACThinClient() {
    }

    public static VACThinClient getInstance() {
        return INSTANCE;
    }

    /**
     * Always throws and ignores every argument, so no thin-client transaction can start here.
     */
    public void init(Context context, String first, String second, Object options) {
        throw new IllegalStateException("thin client credentials cannot be verified");
    }

    public void startTransaction(Context context, Transaction transaction, TransactionCallback callback, ArrayMap input) {
        throw new IllegalStateException("thin client not initialised");
    }

    public void clearInternalData() {
    }

    public interface TransactionCallback {
        void onProgress(int code, Transaction transaction);

        void onCVM(int code, Transaction transaction);

        void onComplete(int code, Transaction transaction);

        void onFailure(int code, Transaction transaction);
    }
}
