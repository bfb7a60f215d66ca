/*
 * Wraps the Play Billing library to sell one in-app product, check a monthly subscription, and
 * store whether the user is entitled. Every public path first loads product details through
 * loadSkuDetails, which connects on demand through withConnectedBillingClient. Results come back
 * through the two listener methods this class implements: onPurchasesUpdated for a purchase flow
 * and onQueryPurchasesResponse for status queries. Each purchase found is checked against an RSA
 * signature before the result reaches changeSubStatus. That method stores the flag through
 * CustomizationHelper and refreshes ad settings only when the flag changes.
 */
package com.torralix.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * The instance is its own listener for both purchase updates and purchase queries, so results from
 * every billing call arrive at methods of this object.
 */
class PlayBillingClient(application: Application) : PurchasesUpdatedListener, PurchasesResponseListener {
    private val mBillingClient: BillingClient
    private val mContext: Context = application.applicationContext

    /**
     * The client is built with this instance as its PurchasesUpdatedListener but is not connected
     * here; withConnectedBillingClient starts the connection on first use.
     */
    init {
        mBillingClient = BillingClient.newBuilder(application.applicationContext)
            .setListener(this).enablePendingPurchases().build()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Other codes, such as USER_CANCELED, do nothing and leave the stored status unchanged.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                handlePurchases(purchases)
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(TAG, "Item is already owned")
            }
        }
    }

    /**
     * Product details are loaded first so the client is connected and the product is known to
     * exist before any purchases are queried.
     */
    fun checkSubscriptionStatus() {
        loadSkuDetails(SKU,
            { details ->
                if (details.isNotEmpty()) {
                    // Both queries report to onQueryPurchasesResponse, and each OK reply with a
                    // non-empty list calls changeSubStatus, so whichever reply is handled last
                    // decides the stored flag.
                    checkStatus(BillingClient.SkuType.SUBS, SUBSCRIPTION_SKU_NAME)
                    checkStatus(SKU_TYPE, PURCHASE_SKU_NAME)
                } else {
                    Log.e(TAG, "Cannot find iap $SKU")
                }
            },
            { Log.e(TAG, it) })
    }

    /**
     * Nothing is returned here; the result arrives asynchronously in onQueryPurchasesResponse.
     */
    private fun checkStatus(skuType: String, skuName: String) {
        mBillingClient.queryPurchasesAsync(skuType, this)
    }

    /**
     * onFail receives a readable message on every failure path; a flow that starts only logs, and
     * its outcome arrives later in onPurchasesUpdated.
     */
    fun buySubscription(activity: Activity, onFail: (String) -> Unit) {
        val skuName = SKU
        loadSkuDetails(skuName,
        { details -> if (details.isNotEmpty()) {
                // Only one product name is requested, so the first entry is the product to buy.
                val skuDetails = details[0]
                val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()


                // This response code only says whether the purchase screen could be started, not
                // whether the user paid.
                val responseCode = mBillingClient.launchBillingFlow(activity, billingFlowParams)
                    .responseCode
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Start billing flow - OK")
                } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    onFail("Item already owned")
                    Log.d(TAG, "Item already owned")
                } else {
                    onFail("Cannot purchase this subscription")
                    Log.e(TAG, "Cannot purchase subscription: $responseCode")
                }
            } else {
                onFail("Cannot find iap $skuName")
                Log.e(TAG, "Cannot find iap $skuName")
            }
        },
        { errorMessage ->
            onFail(errorMessage)
            Log.e(TAG, errorMessage)
        })
    }

    /**
     * If the client is already connected, onSuccess runs at once; otherwise exactly one callback
     * runs when setup finishes. A disconnect after a successful setup also calls onFailed, so a
     * caller can see onSuccess and then onFailed.
     */
    private fun withConnectedBillingClient(onSuccess: () -> Unit, onFailed: () -> Unit) {
        if (mBillingClient.isReady) {
            onSuccess()
        } else {
            mBillingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        onSuccess()
                    } else {
                        Log.e(TAG, "Failed to finish billing client setup: " + billingResult.responseCode + ", " + billingResult.debugMessage)
                        onFailed()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    Log.e(TAG, "Billing service disconnected")
                    onFailed()
                }
            })
        }
    }

    /**
     * A null or empty details list is reported through onFail just like an error code, so
     * onSuccess always receives at least one entry. For example, a product name the store does not
     * know gives OK with an empty list, and the caller gets "Cannot find iap" plus that name.
     */
    private fun loadSkuDetails(skuName: String, onSuccess: (List<SkuDetails>) -> Unit, onFail: (String) -> Unit) {
        val skuNames = ArrayList<String>()
        skuNames.add(skuName)

        val params = SkuDetailsParams.newBuilder()
        // The query always uses SKU_TYPE, whatever product name is passed.
        params.setSkusList(skuNames).setType(SKU_TYPE)

        withConnectedBillingClient(
            {
                mBillingClient.querySkuDetailsAsync(params.build()
                ) { billingResult, skuDetailsList ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        if (skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                            onSuccess(skuDetailsList)
                        } else {
                            Log.e(TAG, "Cannot find iap $SKU")
                            onFail("Cannot find iap $skuName")
                        }
                    } else {
                        Log.e(TAG, "Cannot find iap $SKU")
                        onFail("Cannot find iap $skuName")
                    }
                }
            }, { onFail("Failed to connect") }
        )
    }

    /**
     * A null or empty list returns without touching the stored status. When several items match
     * the same product, the last one in the list is used.
     */
    private fun handlePurchases(purchases: List<Purchase>?) {
        if (purchases != null && purchases.isNotEmpty()) {
            var purchase: Purchase? = null
            var subscription: Purchase? = null
            var hasSubscription = false
            for (item in purchases) {
                // The else-if means an item listing both product names counts only as the one-time
                // purchase.
                if (item.skus.contains(PURCHASE_SKU_NAME)) {
                    purchase = item

                } else if (item.skus.contains(SUBSCRIPTION_SKU_NAME)) {
                    subscription = item
                    // check subscription previous state
                }
            }

            // The subscription counts only if it is already acknowledged and its signature
            // verifies; it is never acknowledged here. Its result becomes the fallback status when
            // the one-time purchase is absent or fails.
            if (subscription != null && subscription.isAcknowledged) {
                val signedData = subscription.originalJson
                val signature = subscription.signature
                hasSubscription = verifyPurchase(signedData, signature)
            }

            // A pending one-time purchase takes the else branch, so the status falls back to the
            // subscription result.
            if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // The purchase is acknowledged first, and its signature is verified only inside
                // the callback after acknowledgement succeeds, so the status is set
                // asynchronously.
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken).build()

                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams
                    ) { billingResult ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "Purchase was acknowledged")
                            val signedData = purchase.originalJson
                            val signature = purchase.signature
                            if (verifyPurchase(signedData, signature)) {
                                changeSubStatus(true)
                                Log.d(TAG, "Purchase is verified")
                            } else {
                                // For example, if this signature fails but an acknowledged
                                // subscription verified, hasSubscription is true and the status
                                // stays true.
                                changeSubStatus(hasSubscription)
                                // invalid purchase
                                Log.d(TAG, "Purchase is not verified")
                            }
                        } else {
                            Log.e(TAG, "Cannot acknowledge purchase")
                            changeSubStatus(hasSubscription)
                        }
                    }

                } else {
                    val signedData = purchase.originalJson
                    val signature = purchase.signature
                    if (verifyPurchase(signedData, signature)) {
                        changeSubStatus(true)
                        Log.d(TAG, "Purchase is verified")
                    } else {
                        changeSubStatus(hasSubscription)
                        Log.d(TAG, "Purchase is not verified") // invalid purchase
                    }
                }
            } else {
                changeSubStatus(hasSubscription)
            }
        }
    }

    /**
     * The flag is written every time, but the ad preferences refresh only when it changes. Going
     * from false to true calls updateAdmobPrefs; writing true over true does not.
     */
    private fun changeSubStatus(flag: Boolean) {
        val prevStatus = CustomizationHelper.getSubStatus(mContext)
        CustomizationHelper.setSubStatus(flag, mContext)
        if (prevStatus != flag) { // Change ads
            AdmobHelper.getInstance(mContext)?.updateAdmobPrefs(mContext)
        }
    }

    /**
     * Every exception from verify is logged and turned into false, so callers only ever see a
     * boolean. For example, an empty signature makes verify throw IllegalArgumentException, which
     * logs "missing data" and returns false.
     */
    private fun verifyPurchase(signedData: String, signature: String): Boolean {
        val base64Key = "YOUR_BASE64_PLAY_PUBLIC_KEY"
        try {
            return verify(base64Key, signedData, signature)
        } catch (ioe: IllegalArgumentException) {
            Log.e(TAG, "Purchase verification failed: missing data")
            ioe.printStackTrace()
        } catch (ioe: NoSuchAlgorithmException) {
            Log.e(TAG, "Wrong algorithm")
            ioe.printStackTrace()
        } catch (ioe: InvalidKeySpecException) {
            Log.e(TAG, "Invalid key specification")
            ioe.printStackTrace()
        } catch (ioe: InvalidKeyException) {
            Log.e(TAG, "Invalid key specification")
            ioe.printStackTrace()
        } catch (ioe: SignatureException) {
            Log.e(TAG, "Signature exception")
            ioe.printStackTrace()
        } catch (ioe: Exception) {
            ioe.printStackTrace()
        }
        return false
    }

    private fun verify(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // TextUtils.isEmpty is true for both null and "", so any empty input throws before any key
        // work starts.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            throw IllegalArgumentException("Purchase verification failed: missing data")
        }
        val key = generatePublicKey(base64PublicKey)
        return verifySignature(key, signedData, signature)
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        // Malformed Base64 throws IllegalArgumentException, and bytes that are not an X.509
        // SubjectPublicKeyInfo structure make generatePublic throw InvalidKeySpecException;
        // verifyPurchase catches both.
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        val keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
        // generate a public key
        return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
    }

    /**
     * The four named exception types are rethrown so verifyPurchase can log each one by type; any
     * other exception is printed and gives false.
     */
    private fun verifySignature(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes: ByteArray
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT)
            val sig = Signature.getInstance(SIGNATURE_ALGORITHM)
            sig.initVerify(publicKey)
            // The bytes must be exactly the JSON string that was signed, so originalJson is passed
            // unchanged rather than parsed and rebuilt.
            sig.update(signedData.toByteArray(Charsets.UTF_8))
            if (!sig.verify(signatureBytes)) {
                Log.e(TAG, "Signature verification failed")
                return false
            }
            return true
        } catch (e: IllegalArgumentException) {
            throw e
        } catch (e: NoSuchAlgorithmException) {
            throw e
        } catch (e: InvalidKeyException) {
            throw e
        } catch (e: SignatureException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * An OK reply with an empty list leaves the stored status unchanged. A first purchase that is
     * not both PURCHASED and acknowledged sets the status to false. Unlike handlePurchases,
     * nothing is acknowledged here.
     */
    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases.isNotEmpty()) {
                var subscription = false
                // only the first purchase is checked
                for (purchase in purchases) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged) {
                        val signedData = purchase.originalJson
                        val signature = purchase.signature
                        subscription = verifyPurchase(signedData, signature)
                    }
                    // The break makes the loop run only once, whatever the first purchase's state.
                    break
                }
                changeSubStatus(subscription)
            }
        } else {
            Log.e(TAG, "Cannot check purchases status")
        }
    }

    companion object {
        const val TAG = "PlayBillingClient"
        private const val KEY_FACTORY_ALGORITHM = "RSA"
        /**
         * This must match the algorithm the signature was made with, or verify returns false.
         */
        private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

        private const val TEST_INAPP_1 = "android.test.purchased"
        private const val TEST_INAPP_2 = "android.test.canceled"
        private const val TEST_INAPP_3 = "android.test.item_unavailable"
        private const val PURCHASE_SKU_NAME = "onetime_br"
        private const val SUBSCRIPTION_SKU_NAME = "monthly_subs_br"
        const val SKU = "onetime_br"
        /**
         * SKU_TYPE is used both for the details query and for the second purchase query in
         * checkSubscriptionStatus.
         */
        const val SKU_TYPE = BillingClient.SkuType.INAPP // Use INAPP for otd

        /**
         * The first call creates the single instance; later calls return it and ignore their
         * application argument.
         */
        private var mInstance: PlayBillingClient? = null
        fun getInstance(application: Application): PlayBillingClient {
            if (mInstance == null) {
                mInstance = PlayBillingClient(application)
            }
            return mInstance!!
        }

    }
}
