package ui

import androidx.fragment.app.DialogFragment

/** Base of the app's result dialogs (level, exam and timed challenge results). */
open class BaseDialogFragment : DialogFragment()
