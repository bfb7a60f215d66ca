/*
 * Drives PlayBillingClient against the in-memory PlayStore, and each test starts from a reset
 * store and a stored subscribed status of true. Helpers add the offered product, add an owned
 * purchase, read the ad flag and gather the messages a buy passes to its failure callback. The
 * tests then check whether a status check, a buy or a purchase result leaves the stored status
 * true, or turns it false and switches ads on.
 */
package com.torralix.util

import android.app.Activity
import android.app.Application
import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayBillingClientTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).create().get()

    @Before
    fun storeSubscribed() {
        PlayStore.reset()
        // Starting from true makes any switch to false visible in the asserts.
        CustomizationHelper.setSubStatus(true, app)
    }

    private fun offerProduct() = PlayStore.offered.add(SkuDetails(PlayBillingClient.SKU, BillingClient.SkuType.INAPP))

    private fun ownProduct(acknowledged: Boolean): Purchase {
        val purchase = Purchase(
            """{"productIds":["onetime_br"],"purchaseToken":"token-1","purchaseState":1,"acknowledged":$acknowledged}""",
            "c2lnbmF0dXJl")
        PlayStore.owned[BillingClient.SkuType.INAPP] = mutableListOf(purchase)
        return purchase
    }

    /**
     * The default of false means this reads true only once something has written the ad flag as
     * true.
     */
    private fun showsAds() =
        app.getSharedPreferences(AdmobHelper.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(AdmobHelper.SHOW_ADS, false)

    private fun buyFailures(): List<String> {
        val failures = mutableListOf<String>()
        // An empty list means the buy reported no failure.
        PlayBillingClient(app).buySubscription(activity) { failures.add(it) }
        return failures
    }

    // The placeholder key never verifies, so an owned purchase turns a stored true false.
    @Test
    fun checkStatusRefusesUnverifiedPurchaseAndRefreshesAds() {
        offerProduct()
        ownProduct(acknowledged = true)

        PlayBillingClient(app).checkSubscriptionStatus()

        assertFalse(CustomizationHelper.getSubStatus(app))
        assertTrue(showsAds())
    }

    @Test
    fun buyStartsFlowThatNobodyPaysAndKeepsStatus() {
        offerProduct()

        // PlayStore's billing flow answers USER_CANCELED with no purchases, so nothing is paid and
        // the stored true survives.
        assertEquals(emptyList<String>(), buyFailures())
        assertTrue(CustomizationHelper.getSubStatus(app))
    }

    @Test
    fun buyFailuresReachOnFail() {
        // Each step changes one condition: no connection, then a connection with nothing offered,
        // then the product offered and already owned.
        PlayStore.connects = false
        assertEquals(listOf("Failed to connect"), buyFailures())

        PlayStore.connects = true
        assertEquals(listOf("Cannot find iap onetime_br"), buyFailures())

        offerProduct()
        ownProduct(acknowledged = true)
        assertEquals(listOf("Item already owned"), buyFailures())
    }

    @Test
    fun purchaseResultAcknowledgesThenRefusesUnverifiedPurchase() {
        // The purchase is not acknowledged, and its token is among the owned purchases, so
        // PlayStore would answer OK to an acknowledgement; the status still has to end false.
        val purchase = ownProduct(acknowledged = false)

        PlayBillingClient(app).onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(purchase))

        assertFalse(CustomizationHelper.getSubStatus(app))
        assertTrue(showsAds())
    }

    @Test
    fun emptyPurchaseResultKeepsStatus() {
        // An empty list gives no purchase to check, so the stored true is left alone.
        PlayBillingClient(app).onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf())

        assertTrue(CustomizationHelper.getSubStatus(app))
    }
}
