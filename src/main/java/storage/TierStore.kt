package storage

import android.content.Context
import services.BillingManager

/** The user's subscription tier, as far as the screens need it. */
object TierStore {

    /** Whether the tier opens exam prep: the premium subscription has been bought. */
    fun hasAccess(context: Context): Boolean = BillingManager.isPremium
}
