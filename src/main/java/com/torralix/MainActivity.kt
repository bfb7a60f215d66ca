package com.torralix

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import com.torralix.util.PlayBillingClient

/**
 * The launcher: checks the stored subscription status on launch and offers a Buy button whose
 * failures are shown to the user.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val billingClient = PlayBillingClient.getInstance(application)
        billingClient.checkSubscriptionStatus()

        val buyButton = Button(this)
        buyButton.text = "Buy"
        buyButton.setOnClickListener {
            billingClient.buySubscription(this) { message ->
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        }
        setContentView(buyButton)
    }
}
