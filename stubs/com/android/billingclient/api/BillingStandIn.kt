/*
 * A plain stand-in for Google Play Billing (com.android.billingclient:billing 4.x), which no
 * registry here serves. It holds only the members that PlayBillingClient calls, and answers from
 * PlayStore, an in-memory store: whether the connection succeeds (yes), the products offered
 * (none) and the purchases owned (none). It answers unpaid: only a test's own call sets the store,
 * and every billing flow ends with nobody having paid.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject

/** The stand-in's store. Only a test's own call changes it. */
object PlayStore {
    var connects = true
    val offered = mutableListOf<SkuDetails>()
    /** The purchases owned, by SkuType. */
    val owned = mutableMapOf<String, MutableList<Purchase>>()

    fun reset() {
        connects = true
        offered.clear()
        owned.clear()
    }

    internal fun allOwned() = owned.values.flatten()
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class SkuDetails(val sku: String, val type: String)

/** A purchase, read from its original JSON: productIds, purchaseToken, purchaseState, acknowledged. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val skus: ArrayList<String>
        get() = json.getJSONArray("productIds").let { ids -> ArrayList((0 until ids.length()).map { ids.getString(it) }) }
    val purchaseToken: String get() = json.getString("purchaseToken")
    val purchaseState: Int get() = json.getInt("purchaseState")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class SkuDetailsParams(val skusList: List<String>, val skuType: String) {
    class Builder {
        private var skusList = listOf<String>()
        private var skuType = ""
        fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }
        fun setType(skuType: String) = apply { this.skuType = skuType }
        fun build() = SkuDetailsParams(skusList, skuType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private lateinit var skuDetails: SkuDetails
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private lateinit var purchaseToken: String
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = PlayStore.connects
        val code = if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_UNAVAILABLE
        listener.onBillingSetupFinished(BillingResult(code))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val found = PlayStore.offered.filter { it.type == params.skuType && it.sku in params.skusList }
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), found.toMutableList())
    }

    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), PlayStore.owned[skuType].orEmpty().toMutableList())
    }

    /** An owned product answers ITEM_ALREADY_OWNED; otherwise the flow starts, and nobody pays. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (PlayStore.allOwned().any { params.skuDetails.sku in it.skus }) {
            return BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED)
        }
        // The real library shows the purchase screen and reports the outcome later; here the
        // listener is called at once with USER_CANCELED and no purchases, before this method
        // returns.
        purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Unlike the real library, this only checks the token against owned purchases and never marks
     * the purchase acknowledged, so isAcknowledged keeps whatever its JSON says.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val held = PlayStore.allOwned().any { it.purchaseToken == params.purchaseToken }
        listener.onAcknowledgePurchaseResponse(BillingResult(if (held) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder {
        private lateinit var listener: PurchasesUpdatedListener
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * This does nothing here, whereas the real builder's build() throws if
         * enablePendingPurchases was not called.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }
}
