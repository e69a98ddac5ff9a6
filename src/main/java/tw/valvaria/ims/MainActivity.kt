package tw.valvaria.ims

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import theme.ThemeManager
import tw.valvaria.ims.models.PracticeSettings
import tw.valvaria.ims.views.onboarding.OnboardingActivity

/**
 * The launcher: the nav graph's screens with a bottom bar for the four tabs. Until onboarding has
 * been completed, it opens OnboardingActivity over itself.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottom_nav)
        bottomNav.setOnItemSelectedListener { item ->
            val toTab = NavOptions.Builder().setLaunchSingleTop(true)
                .setPopUpTo(navController.graph.startDestinationId, false).build()
            navController.navigate(item.itemId, null, toTab)
            true
        }
        navController.addOnDestinationChangedListener { _, destination, _ ->
            bottomNav.menu.findItem(destination.id)?.isChecked = true
        }
        ThemeManager.currentTheme.observe(this) { theme ->
            findViewById<View>(R.id.main_root).setBackgroundColor(theme.background)
            bottomNav.setBackgroundColor(theme.card)
            val tint = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(theme.accent, theme.muted)
            )
            bottomNav.itemIconTintList = tint
            bottomNav.itemTextColor = tint
        }
        if (savedInstanceState == null && !PracticeSettings.getInstance(this).hasCompletedOnboarding) {
            startActivity(Intent(this, OnboardingActivity::class.java))
        }
    }
}
