/*
 * Opens the paywall for a trigger passed by name in the intent: newIntent stores trigger.name
 * under EXTRA_KEY and onCreate turns it back with PaywallTrigger.fromString. The title string is
 * looked up by its resource name at run time, and the upgrade card's purchase and dismiss
 * callbacks go to BillingManager and finish.
 */
package tw.valvaria.ims.views.paywall

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import services.BillingManager

/**
 * The paywall: the title of the trigger that opened it and the upgrade card, whose button asks
 * billing for the purchase and whose dismiss mark closes the screen.
 */
class PaywallActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val trigger = PaywallTrigger.fromString(intent.getStringExtra(PaywallTrigger.EXTRA_KEY))
        val title = TextView(this).apply {
            // getIdentifier returns 0 when no string has that name, and getString then throws, so
            // each trigger's titleResName has to name an existing string resource.
            text = getString(resources.getIdentifier(trigger.titleResName, "string", packageName))
            textSize = 20f
            gravity = Gravity.CENTER
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        val upgrade = UpgradePromptView(this, { BillingManager.launchPurchase(this) }, { finish() })
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            addView(title)
            addView(upgrade)
        })
    }

    companion object {
        fun newIntent(context: Context, trigger: PaywallTrigger): Intent =
            Intent(context, PaywallActivity::class.java).putExtra(PaywallTrigger.EXTRA_KEY, trigger.name)
    }
}
