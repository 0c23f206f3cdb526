/*
 * Shows a subscription offer for the single SKU named in the "sku" intent extra, and also provides
 * a static check() that syncs purchase state. onCreate opens a BillingClient connection, and only
 * when setup succeeds does updateView fill the screen from intent extras and from price and period
 * values that check() cached in preferences. The free-trial button returns RESULT_OK with a
 * decremented trial count. The subscribe button queries SKU details and launches the billing flow,
 * whose outcome reaches onPurchasesUpdated. Both paths share the preference keys "price_",
 * "subscriptionPeriod_", "freeTrialPeriod_" and "subscribed_" followed by the SKU.
 */
package de.galdeto.boxtogo.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Period;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class InApp extends BoxToGoActivity implements PurchasesUpdatedListener {
	/**
	 * Alias of this activity, so the anonymous listener and lambdas can pass it as a Context.
	 */
	private Context context;
	/**
	 * Built in setupBilling and used again by subscribe, so subscribe relies on the connection
	 * started in onCreate.
	 */
	private BillingClient billingClient;
	/**
	 * Null when the intent carries no "sku" extra, and then every preference key below ends in
	 * "null".
	 */
	private String sku;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so whatever it changes is already in
		// place when the layout is inflated.
		Settings.refreshThemeAndLanguage(this);

		super.onCreate(savedInstanceState);
		this.context = this;

		setContentView(R.layout.inapp);
		sku = getIntent().getStringExtra("sku");
		Log.d("InApp.onCreate: sku = " + sku);

		// The view is filled only after billing setup reports OK; until then neither button has a
		// click listener.
		setupBilling();
	}

	private void setupBilling() {
		billingClient = BillingClient
			.newBuilder(this)
			.setListener(this)
			.enablePendingPurchases()
			.build();

		// The billing callbacks hand their work to runOnUiThread because views and dialogs must be
		// touched on the UI thread.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Log.d("Main.setupBilling.onBillingSetupFinished: billingResult = " + billingResult.getResponseCode());
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					runOnUiThread(() ->
						updateView()
					);
				} else {
					runOnUiThread(() ->
						Tools.dialogError(context, "InApp.onBillingSetupFinished", "Billing setup finished", billingResponseToString(billingResult.getResponseCode()))
					);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				Log.d("Main.setupBilling.onBillingServiceDisconnected");
				runOnUiThread(() ->
					Tools.dialogError(context, "InApp.onBillingServiceDisconnected", "Billing service disconnected", "Please try again later")
				);
			}
		});
	}

	/**
	 * The price and period values come from preferences written by check(); they are null until
	 * check() has stored them.
	 */
	private void updateView() {
		String price = Settings.getPreference(context, "price_" + sku, (String) null);
		String subscriptionPeriod = Settings.getPreference(context, "subscriptionPeriod_" + sku, (String) null);
		String freeTrialPeriod = Settings.getPreference(context, "freeTrialPeriod_" + sku, (String) null);
		Log.d("InApp.updateView: price = " + price + ", subscriptionPeriod = " + subscriptionPeriod + ", freeTrialPeriod = " + freeTrialPeriod);

		TextView textViewTitle = findViewById(R.id.textViewTitle);
		textViewTitle.setText(getIntent().getStringExtra("title"));

		TextView textViewMessage = findViewById(R.id.textViewMessage);
		textViewMessage.setText(getIntent().getStringExtra("message"));

		String subMessage = getIntent().getStringExtra("subMessage");
		if (Tools.isNotEmpty(subMessage)) {
			TextView textViewSubMessage = findViewById(R.id.textViewSubMessage);
			textViewSubMessage.setText(HtmlCompat.fromHtml(subMessage, HtmlCompat.FROM_HTML_MODE_LEGACY));
		}

		// Without a cached price the price line is not set and keeps the text from the layout.
		if (Tools.isNotEmpty(price)) {
			TextView textViewPrice = findViewById(R.id.textViewPrice);
			textViewPrice.setText(getString(R.string.voiceMessagesToTextPrice, price, Period.periodToString(context, subscriptionPeriod), Period.periodToString(context, freeTrialPeriod)));
		}

		Button buttonFreeTrial = findViewById(R.id.buttonFreeTrial);
		int freeTrials = getIntent().getIntExtra("freeTrials", 0);
		Log.d("InApp.updateView: freeTrials = " + freeTrials);
		// Example: with a "freeTrials" extra of 3 the button is labelled with 3, and a tap returns
		// RESULT_OK with freeTrials 2. An extra of 0, or none at all, hides the button.
		if (freeTrials > 0) {
			buttonFreeTrial.setText(getString(R.string.freeTrial, freeTrials));
			buttonFreeTrial.setOnClickListener(view -> {
				Intent intent = new Intent();
				intent.putExtra("freeTrials", freeTrials - 1);
				setResult(RESULT_OK, intent);
				finish();
			});
		} else {
			buttonFreeTrial.setVisibility(View.GONE);
		}

		Button buttonSubcribe = findViewById(R.id.buttonSubcribe);
		// The tap starts a purchase only when the "action" extra equals "buy"; any other value,
		// including null, makes the button do nothing.
		buttonSubcribe.setOnClickListener(view -> {
			if ("buy".equals(getIntent().getStringExtra("action")))
				subscribe(sku);
		});
	}

	/**
	 * Reads the flag written by onPurchasesUpdated or check(), and defaults to false when neither
	 * has run.
	 */
	public static boolean isSubcribed(Context context, String sku) {
		boolean result = Settings.getPreference(context, "subscribed_" + sku, false);
		Log.d("InApp.isSubcribed: result = " + result);
		return result;
	}

	/**
	 * Runs asynchronously: it queries details for the SKU and launches the purchase screen for the
	 * matching entry. The result then arrives in onPurchasesUpdated. If the query response is not
	 * OK, nothing is shown.
	 */
	private void subscribe(String sku) {
		List<String> skuList = new ArrayList<>();
		skuList.add(sku);
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
		billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
			Log.d("InApp.subscribe: billingResult = " + billingResult.getResponseCode() + ", skuDetailsList = " + skuDetailsList);
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				for (SkuDetails skuDetails : skuDetailsList) {
					String foundSku = skuDetails.getSku();
					Log.d("InApp.subscribec: foundSku = " + foundSku);
					if (sku.equals(foundSku)) {
						BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
						billingClient.launchBillingFlow(this, billingFlowParams);
					}
				}
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Sets CANCELED first, so every exit that finds no matching purchase reports canceled. For
		// example, USER_CANCELED shows a dialog and leaves the result canceled.
		setResult(RESULT_CANCELED);

		Log.d("InApp.onPurchasesUpdated: billingResult = " + billingResult.getResponseCode() + ", purchases = " + purchases);
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if (purchases != null) {
				for (Purchase purchase: purchases) {
					List<String> purchasedSkus = purchase.getSkus();
					// Only the PURCHASED state counts; a pending purchase leaves the result
					// canceled. The purchase is not acknowledged here; check() acknowledges the
					// ones it finds.
					if (purchasedSkus.contains(sku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						Settings.setPreference(context, "subscribed_" + sku, true);
						setResult(RESULT_OK);
						finish();
					}
				}
			} else {
				Tools.dialogError(context, "InApp.onPurchasesUpdated", "Billing purchase update", "empty purchase");
			}
		} else {
			Tools.dialogError(context, "InApp.onPurchasesUpdated", "Billing purchase update", billingResponseToString(billingResult.getResponseCode()));
		}
	}

	/**
	 * Turns a billing response code into its constant name for dialogs and logs; any code not
	 * listed gives "UNKNOWN_RESPONSE_CODE".
	 */
	public static String billingResponseToString(int responseCode) {
		String result;
		switch (responseCode) {
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				result = "BILLING_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				result = "DEVELOPER_ERROR";
				break;
			case BillingClient.BillingResponseCode.ERROR:
				result = "ERROR";
				break;
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				result = "FEATURE_NOT_SUPPORTED";
				break;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				result = "ITEM_ALREADY_OWNED";
				break;
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				result = "ITEM_NOT_OWNED";
				break;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				result = "ITEM_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.OK:
				result = "OK";
				break;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				result = "SERVICE_DISCONNECTED";
				break;
			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
				result = "SERVICE_TIMEOUT";
				break;
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				result = "SERVICE_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				result = "USER_CANCELED";
				break;
			default:
				result = "UNKNOWN_RESPONSE_CODE";
		}
		return result;
	}

	/**
	 * Creates its own BillingClient, whose purchase listener only logs. After a successful setup
	 * it starts two independent async queries, one for owned subscriptions and one for SKU
	 * details, and their callbacks may finish in either order.
	 */
	public static void check(final Context context, final String sku) {
		final BillingClient billingClient = BillingClient
			.newBuilder(context)
		    .enablePendingPurchases()
		    .setListener((billingResult, purchases) ->
		       Log.d("InApp.check.onPurchasesUpdated: billingResult = " + billingResult.getResponseCode())
		    )
		    .build();

		billingClient.startConnection(new BillingClientStateListener() {
		    @Override
		    public void onBillingSetupFinished(BillingResult billingResult) {
		        Log.d("InApp.check.onBillingSetupFinished: billingResult = " + billingResult);
		        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
		        	billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult purchaseResult, List<Purchase> list) {
							Log.d("InApp.check.queryPurchases: purchaseResult = " + purchaseResult.getResponseCode() + ", list = " + list);
							if (purchaseResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
								boolean subscribed = false;
								// Acknowledges each unacknowledged purchase it meets. The loop
								// stops at the first PURCHASED entry containing the SKU, so
								// entries after that one are not examined.
								for (Purchase purchase: list) {
									List<String> purchasedSkus = purchase.getSkus();
									Log.d("InApp.chec.queryPurchasesk: purchasedSkus = " + purchasedSkus);
									if (!purchase.isAcknowledged()) {
										Log.d("InApp.chec.queryPurchasesk.acknowledgePurchase");
										AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
									           .setPurchaseToken(purchase.getPurchaseToken()).build();
									    billingClient.acknowledgePurchase(params, billingResult ->
									    	Log.d("InApp.chec.queryPurchasesk.acknowledgePurchase: response = " + billingResponseToString(billingResult.getResponseCode()))
									    );
									}

									if (purchasedSkus.contains(sku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
										subscribed = true;
										break;
									}
								}
								Log.d("InApp.check.queryPurchase: subscribed = " + subscribed);
								// Overwrites the stored flag in both directions. When the SKU is
								// not owned, voiceMessagesToText is also switched off for every
								// box id. If the query response is not OK, the stored flag stays
								// unchanged.
								Settings.setPreference(context, "subscribed_" + sku, subscribed);
								if (!subscribed) {
									for (int boxId: BoxChoose.getBoxIdSet(context)) {
										Settings.setPreference(context, boxId, "voiceMessagesToText", false);
									}
								}
							}
						}
					});

					// Caches price, subscription period and free-trial period under SKU-suffixed
					// keys; updateView later reads these values.
					List<String> skuList = new ArrayList<>();
					skuList.add(sku);
					SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
					params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
					billingClient.querySkuDetailsAsync(params.build(), (billingResult1, skuDetailsList) -> {
						Log.d("InApp.check.querySkuDetailsAsync: billingResult = " + billingResult1.getResponseCode() + ", skuDetailsList = " + skuDetailsList);
						if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							for (SkuDetails skuDetails : skuDetailsList) {
								String foundSku = skuDetails.getSku();
								Log.d("InApp.check.querySkuDetailsAsync: foundSku = " + foundSku);
								if (sku.equals(foundSku)) {
									String price = skuDetails.getPrice();
									String subscriptionPeriod = skuDetails.getSubscriptionPeriod();
									String freeTrialPeriod = skuDetails.getFreeTrialPeriod();
									Log.d("InApp.check.querySkuDetailsAsync: price = " + price + ", subscriptionPeriod = " + subscriptionPeriod + ", freeTrialPeriod = " + freeTrialPeriod);
									Settings.setPreference(context, "price_" + sku, price);
									Settings.setPreference(context, "subscriptionPeriod_" + sku, subscriptionPeriod);
									Settings.setPreference(context, "freeTrialPeriod_" + sku, freeTrialPeriod);
								}
							}
						}
					});
		        }
		    }
		    // Only logs; the stored subscription flag and cached price stay as they were.
		    @Override
		    public void onBillingServiceDisconnected() {
		        Log.d("InApp.check.onBillingServiceDisconnected");
		    }
		});
	}
}
