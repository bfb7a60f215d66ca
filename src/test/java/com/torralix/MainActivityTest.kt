/*
 * Launches MainActivity against a PlayStore that both offers and already owns the product, clicks
 * its button and expects the already-owned failure to appear as a toast.
 */
package com.torralix

import android.view.ViewGroup
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.torralix.util.PlayBillingClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchesAndShowsBuyFailure() {
        // PlayStore is a shared object, so it is cleared before this test sets its own offer and
        // purchase.
        PlayStore.reset()
        PlayStore.offered.add(SkuDetails(PlayBillingClient.SKU, BillingClient.SkuType.INAPP))
        PlayStore.owned[BillingClient.SkuType.INAPP] = mutableListOf(
            Purchase("""{"productIds":["onetime_br"],"purchaseToken":"token-1","purchaseState":1}""", "c2lnbmF0dXJl"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The Buy button is the only view passed to setContentView, so it is child 0 of
        // android.R.id.content.
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()

        assertEquals("com.torralix", activity.packageName)
        assertEquals("Item already owned", ShadowToast.getTextOfLatestToast())
    }
}
