/*
 * Shows the outcome of a finished level and reports the player's choice back to the caller.
 * newInstance packs the level name, counts, pass flag, next-level flag and wrong note names into
 * the arguments Bundle, and onCreate copies them into fields. onViewCreated then fills and themes
 * the inflated layout, adds a weak-note line when there are wrong notes, and shows only the
 * buttons that fit the result. Each button dismisses the dialog and posts a fragment result under
 * REQUEST_KEY on the parent FragmentManager, carrying one of the ACTION_ strings under
 * RESULT_ACTION, so a listener registered there with that key receives the choice.
 */
package tw.valvaria.ims.views.challenge

import services.Analytics
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ui.BaseDialogFragment
import theme.ThemeColors
import theme.ThemeManager
import tw.valvaria.ims.R

/** 關卡結果對話框 */
class LevelResultDialogFragment : BaseDialogFragment() {

    /**
     * A listener reads RESULT_ACTION from the result Bundle and compares it with the three ACTION_
     * values; these strings form the contract with that listener.
     */
    companion object {
        const val REQUEST_KEY = "level_result_request"
        const val RESULT_ACTION = "action"
        const val ACTION_NEXT_LEVEL = "next_level"
        const val ACTION_RETRY = "retry"
        const val ACTION_BACK_TO_LEVELS = "back_to_levels"

        /**
         * Only newInstance writes these keys and only onCreate reads them, so the two must stay in
         * step.
         */
        private const val ARG_LEVEL_NAME = "levelName"
        private const val ARG_CORRECT = "correct"
        private const val ARG_REQUIRED = "required"
        private const val ARG_ERROR = "error"
        private const val ARG_PASSED = "passed"
        private const val ARG_HAS_NEXT = "hasNext"
        private const val ARG_INCORRECT_NOTES = "incorrectNotes"

        /** 建立結果 dialog */
        fun newInstance(
            levelName: String,
            correctCount: Int,
            requiredCount: Int,
            errorCount: Int,
            passed: Boolean,
            hasNext: Boolean,
            incorrectNoteNames: List<String> = emptyList()
        ): LevelResultDialogFragment {
            // Fragment arguments are kept when the system recreates the fragment, so the dialog
            // rebuilds its state from this Bundle rather than from constructor parameters.
            return LevelResultDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_LEVEL_NAME, levelName)
                    putInt(ARG_CORRECT, correctCount)
                    putInt(ARG_REQUIRED, requiredCount)
                    putInt(ARG_ERROR, errorCount)
                    putBoolean(ARG_PASSED, passed)
                    putBoolean(ARG_HAS_NEXT, hasNext)
                    // putStringArrayList takes an ArrayList, so the list is copied into one.
                    putStringArrayList(ARG_INCORRECT_NOTES, ArrayList(incorrectNoteNames))
                }
            }
        }
    }

    /**
     * These defaults stay in place when arguments is null: an empty name, a 0/0 score and the
     * failed layout.
     */
    private var levelName: String = ""
    private var correctCount: Int = 0
    private var requiredCorrect: Int = 0
    private var errorCount: Int = 0
    private var passed: Boolean = false
    private var hasNextLevel: Boolean = false
    private var incorrectNoteNames: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            levelName = it.getString(ARG_LEVEL_NAME, "")
            correctCount = it.getInt(ARG_CORRECT)
            requiredCorrect = it.getInt(ARG_REQUIRED)
            errorCount = it.getInt(ARG_ERROR)
            passed = it.getBoolean(ARG_PASSED)
            hasNextLevel = it.getBoolean(ARG_HAS_NEXT)
            // A missing list becomes empty, and an empty list skips the weak-note line.
            incorrectNoteNames = it.getStringArrayList(ARG_INCORRECT_NOTES) ?: emptyList()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_level_result, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Uses the default colours while no theme has been emitted yet.
        val c = ThemeManager.currentTheme.value ?: ThemeColors.DEFAULT
        // Density converts dp to pixels; at density 2.0 the 12dp button corners become 24px.
        val density = resources.displayMetrics.density

        val container = view.findViewById<LinearLayout>(R.id.resultContainer)
        val titleIcon = view.findViewById<ImageView>(R.id.titleIcon)
        val titleText = view.findViewById<TextView>(R.id.titleText)
        val levelNameText = view.findViewById<TextView>(R.id.levelNameText)
        val scoreText = view.findViewById<TextView>(R.id.scoreText)
        val scoreLabel = view.findViewById<TextView>(R.id.scoreLabel)
        val errorText = view.findViewById<TextView>(R.id.errorText)
        val errorLabel = view.findViewById<TextView>(R.id.errorLabel)
        val resultHintText = view.findViewById<TextView>(R.id.resultHintText)
        val nextLevelButton = view.findViewById<Button>(R.id.nextLevelButton)
        val retryButton = view.findViewById<Button>(R.id.retryButton)
        val backButton = view.findViewById<Button>(R.id.backButton)

        // 背景
        container.setBackgroundColor(c.background)

        // Title icon
        if (passed) {
            // Passing shows a star tinted with the correct colour, and failing shows a rotate icon
            // tinted with the error colour.
            titleIcon.setImageResource(android.R.drawable.btn_star_big_on)
            titleIcon.setColorFilter(c.correctColor)
        } else {
            titleIcon.setImageResource(android.R.drawable.ic_menu_rotate)
            titleIcon.setColorFilter(c.errorColor)
        }

        // Title text
        titleText.text = getString(if (passed) R.string.result_passed else R.string.result_keep_trying)
        titleText.setTextColor(c.primaryText)

        // Level name
        levelNameText.text = levelName
        levelNameText.setTextColor(c.secondaryText)

        // Score
        scoreText.text = "$correctCount/$requiredCorrect"
        // The score reads correct over required, such as 8/10, and keeps the correct colour even
        // on a failed run.
        scoreText.setTextColor(c.correctColor)
        scoreLabel.setTextColor(c.secondaryText)

        // Errors
        errorText.text = "$errorCount"
        errorText.setTextColor(c.errorColor)
        errorLabel.setTextColor(c.secondaryText)

        // Result hint
        val hint = if (passed) R.string.result_hint_passed else R.string.result_hint_failed
        resultHintText.text = getString(hint)
        resultHintText.setTextColor(c.secondaryText)

        // 弱點音符回饋
        val uniqueNoteNames = incorrectNoteNames.distinct()
        if (uniqueNoteNames.isNotEmpty()) {
            val weakNoteText = getString(R.string.result_weak_notes, uniqueNoteNames.joinToString(", "))
            val weakNoteTextView = TextView(requireContext()).apply {
                text = weakNoteText
                setTextColor(c.errorColor)
                textSize = 13f
                gravity = android.view.Gravity.CENTER
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // At density 3.0 this gives a 24px top margin and 96px side margins.
                    topMargin = (8 * density).toInt()
                    marginStart = (32 * density).toInt()
                    marginEnd = (32 * density).toInt()
                }
                layoutParams = lp
            }
            // The line is built in code and inserted directly after the hint text, so the layout
            // file has no slot for it.
            container.addView(weakNoteTextView, container.indexOfChild(resultHintText) + 1)
            // The event counts the raw list, so [C4, E4, C4] logs note_count 3 even though only
            // two names are shown.
            Analytics.firebase().logEvent("weak_note_shown", Bundle().apply {
                putInt("note_count", incorrectNoteNames.size)
            })
        }

        // Buttons
        if (passed && hasNextLevel) {
            nextLevelButton.visibility = View.VISIBLE
            val bg = GradientDrawable().apply {
                cornerRadius = 12 * density
                setColor(c.accent)
            }
            nextLevelButton.background = bg
            nextLevelButton.setTextColor(Color.WHITE)
            nextLevelButton.setOnClickListener {
                // Every button dismisses first and then posts its action on the parent
                // FragmentManager under REQUEST_KEY.
                dismiss()
                parentFragmentManager.setFragmentResult(REQUEST_KEY, Bundle().apply {
                    putString(RESULT_ACTION, ACTION_NEXT_LEVEL)
                })
            }
        } else {
            nextLevelButton.visibility = View.GONE
        }

        // Retry depends only on failure, so it never appears alongside Next.
        if (!passed) {
            retryButton.visibility = View.VISIBLE
            val bg = GradientDrawable().apply {
                cornerRadius = 12 * density
                setColor(c.accent)
            }
            retryButton.background = bg
            retryButton.setTextColor(Color.WHITE)
            retryButton.setOnClickListener {
                dismiss()
                parentFragmentManager.setFragmentResult(REQUEST_KEY, Bundle().apply {
                    putString(RESULT_ACTION, ACTION_RETRY)
                })
            }
        } else {
            retryButton.visibility = View.GONE
        }

        // The Back button is always visible and uses buttonBackground, not the accent colour used
        // for Next and Retry.
        val backBg = GradientDrawable().apply {
            cornerRadius = 12 * density
            setColor(c.buttonBackground)
        }
        backButton.background = backBg
        backButton.setTextColor(c.primaryText)
        // Back is the one action offered in every outcome, which lets the player leave the dialog
        // from any result.
        backButton.setOnClickListener {
            dismiss()
            parentFragmentManager.setFragmentResult(REQUEST_KEY, Bundle().apply {
                putString(RESULT_ACTION, ACTION_BACK_TO_LEVELS)
            })
        }
    }
}
