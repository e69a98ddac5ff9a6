package storage

import android.content.Context

/** The user's subscription tier, as far as the screens need it. */
object TierStore {

    /** Whether the tier opens exam prep; billing answers unpaid here, so no tier does. */
    fun hasAccess(context: Context): Boolean = false
}
