package managers

import android.app.Activity
import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.games.PlayGames
import com.google.android.gms.tasks.Task

/** The Play Games sign-in state, asked once and then read from the answered request. */
class GameServices private constructor(private val auth: Task<AuthenticationResult>) {

    val isSignedIn: Boolean
        get() = auth.isSuccessful && auth.result.isAuthenticated

    companion object {
        private var instance: GameServices? = null

        @Synchronized
        fun getInstance(activity: Activity): GameServices =
            instance ?: GameServices(PlayGames.getGamesSignInClient(activity).isAuthenticated).also { instance = it }
    }
}
