package viewmodel

import androidx.lifecycle.ViewModel
import services.BillingManager

/**
 * The settings screen's view model: it hands the screen the billing manager for restoring purchases.
 */
class SettingsViewModel : ViewModel() {
    val billingManager: BillingManager = BillingManager
}
