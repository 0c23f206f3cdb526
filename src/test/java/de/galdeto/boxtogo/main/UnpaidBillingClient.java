package de.galdeto.boxtogo.main;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only billing stand-in: the store connects, and nothing has been bought (unpaid). Without
 * Play services the real library answers BILLING_UNAVAILABLE before the screen fills.
 */
@Implements(className = "com.android.billingclient.api.BillingClientImpl")
public class UnpaidBillingClient {

    @Implementation
    protected void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build());
    }
}
