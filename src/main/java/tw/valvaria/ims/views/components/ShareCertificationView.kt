/*
 * Shows a level's certificate card and lets the player share it as a PNG. onCreateView draws the
 * card bitmap once from the level argument and the XP, lifetime-correct and display-name
 * singletons, logs the shown event and lays out the image above a Share button. share writes that
 * same bitmap to a cache file, exposes it through FileProvider and opens a chooser whose pick is
 * broadcast back with the level and a fresh share id. Create it with newInstance, because
 * onCreateView requires the level and source arguments.
 */
package tw.valvaria.ims.views.components

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import managers.ExperienceProgress
import services.Analytics
import services.LeaderboardService
import tw.valvaria.ims.R
import tw.valvaria.ims.models.PlayerLevel
import tw.valvaria.ims.models.PracticeSettings
import tw.valvaria.ims.services.CertShareChosenReceiver

/**
 * The certificate for a level (CertificationCardView.generateCard) with a Share button. Sharing
 * sends the card image through a share chooser whose callback is CertShareChosenReceiver.
 */
class ShareCertificationView : DialogFragment() {

    companion object {
        /**
         * The bundle keys set here are the ones onCreateView reads back; requireArguments throws
         * when the fragment was built without arguments.
         */
        fun newInstance(level: Int, source: String) = ShareCertificationView().apply {
            arguments = Bundle().apply {
                putInt("level", level)
                putString("source", source)
            }
        }
    }

    /**
     * Set in onCreateView before the Share button exists, so share can read it without an
     * initialization check.
     */
    private lateinit var card: Bitmap

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val level = requireArguments().getInt("level")
        card = CertificationCardView.generateCard(
            ctx, level, PlayerLevel.forLevel(level),
            ExperienceProgress.getInstance(ctx).totalXp,
            PracticeSettings.getInstance(ctx).totalLifetimeCorrect,
            LeaderboardService.getInstance(ctx).displayName.orEmpty()
        )
        Analytics.firebase().logEvent("cert_card_shown", Bundle().apply {
            putInt("level", level)
            putString("source", requireArguments().getString("source"))
        })
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // The image is 400 dp tall, converted to pixels (density 2 gives 800 px), and
            // adjustViewBounds keeps the card's aspect ratio inside that height.
            addView(ImageView(ctx).apply { adjustViewBounds = true; setImageBitmap(card) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (400 * resources.displayMetrics.density).toInt()))
            addView(Button(ctx).apply {
                text = getString(R.string.cert_share)
                setOnClickListener { share(level) }
            })
        }
    }

    private fun share(level: Int) {
        val ctx = requireContext()
        // The file name is fixed, so every tap overwrites the previous PNG rather than adding
        // another file to the cache.
        val dir = File(ctx.cacheDir, "share_cards").apply { mkdirs() }
        val file = File(dir, "cert_card.png")
        FileOutputStream(file).use { card.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // getUriForFile throws unless a provider with this authority is declared and covers the
        // share_cards folder.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // A fresh id per tap names this share in the callback; with request code 0 and
        // FLAG_UPDATE_CURRENT the one pending intent is reused and carries the newest tap's
        // extras.
        val callback = Intent(ctx, CertShareChosenReceiver::class.java)
            .putExtra("tw.valvaria.ims.extra.SHARE_ID", UUID.randomUUID().toString())
            .putExtra("tw.valvaria.ims.extra.LEVEL", level)
            .putExtra("tw.valvaria.ims.extra.LEVEL_TIER", PlayerLevel.forLevel(level).name)
        // Mutable, so the chooser can add the chosen component to the callback.
        val pending = PendingIntent.getBroadcast(ctx, 0, callback,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        // Passing the IntentSender makes the system send the callback broadcast once the user
        // picks a target.
        startActivity(Intent.createChooser(send, getString(R.string.cert_share_title), pending.intentSender))
    }
}
