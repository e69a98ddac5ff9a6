package util

import android.app.Activity
import android.content.Context
import managers.GameServices

/** The Play Games sign-in state as the result dialog reads it. */
class SignInState(val signedIn: Boolean) {
    companion object {
        fun stateFor(context: Context): SignInState =
            SignInState((context as? Activity)?.let { GameServices.getInstance(it).isSignedIn } == true)
    }
}
