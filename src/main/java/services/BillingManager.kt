package services

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Google Play Billing: init builds the client at app start, connects it and takes the purchases
 * the store already holds.
 */
object BillingManager : PurchasesUpdatedListener {

    lateinit var billingClient: BillingClient

    fun init(app: Application) {
        billingClient = BillingClient.newBuilder(app)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                val subs = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
                billingClient.queryPurchasesAsync(subs) { _, purchases -> handlePurchases(purchases) }
            }
            override fun onBillingServiceDisconnected() {}
        })
    }

    /** The premium subscription that the paywall sells. */
    private const val PREMIUM_ID = "ims_premium"

    /** True once the store reports a bought purchase. */
    var isPremium = false
        private set

    /** Asks the store for the premium subscription: its details, then the store's purchase screen. */
    fun launchPurchase(activity: Activity) {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PREMIUM_ID).setProductType(BillingClient.ProductType.SUBS).build()
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()) { _, list ->
            val details = list.firstOrNull() ?: return@queryProductDetailsAsync
            val offer = details.subscriptionOfferDetails?.firstOrNull() ?: return@queryProductDetailsAsync
            billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).setOfferToken(offer.offerToken).build()
            )).build())
        }
    }

    /** Takes the purchases the store reports, bought or restored. */
    fun handlePurchases(purchases: List<Purchase>) {
        if (purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) isPremium = true
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        purchases?.let { handlePurchases(it) }
    }
}
