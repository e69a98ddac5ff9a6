/*
 * Shows a three-page introduction in a ViewPager2 built entirely in code, with dot indicators, a
 * skip button, and a start button that replaces skip on the last page. A page-change callback
 * swaps the buttons and logs each step reached. Both buttons log an analytics event, store the
 * completed flag in PracticeSettings and finish the activity. The nested adapter builds an icon,
 * title and description view for each page and binds that page's drawable and strings by position.
 */
package tw.valvaria.ims.views.onboarding

import services.Analytics
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import theme.ThemeColors
import theme.ThemeManager
import tw.valvaria.ims.R
import tw.valvaria.ims.models.PracticeSettings

class OnboardingActivity : AppCompatActivity() {

    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout
    private lateinit var startButton: Button
    private lateinit var skipButton: Button
    /**
     * onPageSelected uses this to find the last page, and it must match the length of the pages
     * list built in onCreate; stepIds is indexed by page position.
     */
    private val totalPages = 3
    private val stepIds = listOf("welcome", "how_to", "progress")

    /**
     * Skip and start both end here, so the completed flag is stored whichever button the user
     * chooses.
     */
    private fun finishOnboarding() {
        PracticeSettings.getInstance(this).hasCompletedOnboarding = true
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn edge to edge, and nothing here insets for system bars beyond the fixed
        // top padding set below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ThemeManager.applyTheme(this)

        // Read after applyTheme; the !! throws if currentTheme still holds null.
        val theme = ThemeManager.currentTheme.value!!

        val rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(theme.background)
            // Paddings and margins in this file are raw pixels, while the icon and dot sizes are
            // scaled by density.
            setPadding(0, 80, 0, 0)
        }

        skipButton = Button(this).apply {
            text = getString(R.string.onboarding_skip)
            setTextColor(theme.text)
            setBackgroundColor(Color.TRANSPARENT)
            textSize = 16f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.END
                marginEnd = 16
            }
        }
        rootLayout.addView(skipButton)

        viewPager = ViewPager2(this).apply {
            id = View.generateViewId()
            // Height 0 with weight 1 lets the pager take whatever height the skip button, tabs and
            // start button leave.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }
        rootLayout.addView(viewPager)

        tabLayout = TabLayout(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            tabGravity = TabLayout.GRAVITY_CENTER
            setSelectedTabIndicator(null)
            tabMode = TabLayout.MODE_FIXED
        }
        rootLayout.addView(tabLayout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        startButton = Button(this).apply {
            text = getString(R.string.onboarding_start)
            setTextColor(theme.background)
            setBackgroundColor(theme.accent)
            textSize = 18f
            // Starts hidden; onPageSelected shows it only on the last page.
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(80, 16, 80, 80)
            }
        }
        rootLayout.addView(startButton)

        setContentView(rootLayout)

        val pages = listOf(
            OnboardingPage(R.drawable.ic_wave, R.string.onboarding_title_welcome, R.string.onboarding_desc_welcome),
            OnboardingPage(R.drawable.ic_bolt, R.string.onboarding_title_how, R.string.onboarding_desc_how),
            OnboardingPage(R.drawable.ic_library, R.string.onboarding_title_progress, R.string.onboarding_desc_progress)
        )

        // The adapter keeps this theme, so page colours are fixed when the activity is created.
        viewPager.adapter = OnboardingAdapter(pages, theme)

        // 8 dp in pixels, for example 16 at density 2.0.
        val dot = (8 * resources.displayMetrics.density).toInt()
        // The mediator creates one tab per adapter item, so the adapter must be set before attach.
        TabLayoutMediator(tabLayout, viewPager) { tab, _ ->
            // no text on tabs: a dot each, in the accent colour on the current page
            tab.icon = GradientDrawable().apply { shape = GradientDrawable.OVAL; setSize(dot, dot) }
        }.attach()
        // Selected dots take the accent colour; the others take the text colour at alpha 77 of
        // 255.
        tabLayout.tabIconTint = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(theme.accent, ColorUtils.setAlphaComponent(theme.text, 77))
        )

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // With 3 pages, position 2 hides skip and shows start; going back to an earlier
                // page reverses the swap.
                val isLast = position == totalPages - 1
                skipButton.visibility = if (isLast) View.GONE else View.VISIBLE
                startButton.visibility = if (isLast) View.VISIBLE else View.GONE
                // Step 0 is logged once at the end of onCreate, so it is skipped here; returning
                // to a later page logs its step again.
                if (position in 1 until stepIds.size) {
                    Analytics.trackStep(position, stepIds[position])
                }
            }
        })

        skipButton.setOnClickListener {
            handleSkip()
        }

        startButton.setOnClickListener {
            handleComplete()
        }

        Analytics.firebase().logEvent("onboarding_start", null)
        Analytics.trackStep(0, stepIds[0])
    }

    private fun handleSkip() {
        Analytics.firebase().logEvent("onboarding_skip", null)
        finishOnboarding()
    }

    private fun handleComplete() {
        Analytics.firebase().logEvent("onboarding_complete", Bundle().apply {
            // Reports the fixed page total, not the number of pages actually viewed.
            putInt("page_count", totalPages)
        })
        finishOnboarding()
    }

    /**
     * Holds resource ids that are resolved when the page is bound.
     */
    data class OnboardingPage(
        val iconRes: Int,
        val titleRes: Int,
        val descRes: Int
    )

    class OnboardingAdapter(
        private val pages: List<OnboardingPage>,
        private val theme: ThemeColors
    ) : RecyclerView.Adapter<OnboardingAdapter.PageViewHolder>() {

        class PageViewHolder(
            view: View,
            val iconView: ImageView,
            val titleView: TextView,
            val descView: TextView
        ) : RecyclerView.ViewHolder(view)

        /**
         * Each page's layout fills the pager, because ViewPager2 requires its pages to match its
         * own size.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            val layout = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setPadding(80, 0, 80, 0)
            }

            val density = parent.context.resources.displayMetrics.density

            val iconView = ImageView(parent.context).apply {
                // Tints whatever drawable is bound later with the accent colour.
                setColorFilter(theme.accent)
                layoutParams = LinearLayout.LayoutParams(
                    (72 * density).toInt(),
                    (72 * density).toInt()
                ).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                }
            }
            layout.addView(iconView)

            val titleView = TextView(parent.context).apply {
                textSize = 26f
                gravity = Gravity.CENTER
                setTextColor(theme.title)
                setPadding(0, 48, 0, 16)
            }
            layout.addView(titleView)

            val descView = TextView(parent.context).apply {
                textSize = 16f
                gravity = Gravity.CENTER
                setTextColor(theme.text)
                setPadding(0, 0, 0, 0)
            }
            layout.addView(descView)

            return PageViewHolder(layout, iconView, titleView, descView)
        }

        /**
         * Views are reused across positions, so every view is set on each bind.
         */
        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            val page = pages[position]
            holder.iconView.setImageResource(page.iconRes)
            holder.titleView.text = holder.itemView.context.getString(page.titleRes)
            holder.descView.text = holder.itemView.context.getString(page.descRes)
        }

        /**
         * Counts the pages list, which is separate from the activity's totalPages constant.
         */
        override fun getItemCount(): Int = pages.size
    }
}
