/*
 * Renders a shareable certification card for a player as a 1080x1440 bitmap, drawing directly on a
 * Canvas. generateCard fills the background, then draws the watermark and the border, which sit
 * underneath everything drawn later. It then calls the section drawers in turn, passing a running
 * y coordinate: each drawer takes the current top, returns the bottom it used, and generateCard
 * adds fixed spacing before the next section. The player info row is placed from that running y,
 * but the QR footer uses absolute coordinates and ignores it. The object holds no mutable state,
 * and each call builds its own paints and bitmap.
 */
package tw.valvaria.ims.views.components

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tw.valvaria.ims.R
import tw.valvaria.ims.models.PlayerLevel

/**
 * 認證卡片產生器
 *
 * 使用 Canvas 繪製為 Bitmap，適用於分享功能。
 * 尺寸為 1080x1440 (3:4)。
 *
 * 包含：
 * - 品牌識別 (iMS 標題 + 子標題)
 * - 等級徽章 (3 級以上有光暈)
 * - 金色邊框
 * - 數據區塊
 * - 底部資訊 (名稱、日期、Google Play QR Code 本地生成)
 */
object CertificationCardView {

    // ===== 卡片尺寸 =====
    private const val CARD_WIDTH = 1080
    /**
     * Several drawers hard-code positions derived from these sizes, such as 540 and 720 for the
     * centre and icon x positions 500/580, so changing either dimension also means updating those
     * literals.
     */
    private const val CARD_HEIGHT = 1440

    // ===== 配色表 =====
    private const val BG_COLOR = 0xFF1A1A2E.toInt()
    private const val GOLD_COLOR = 0xFFFFD700.toInt()
    private const val GOLD_40 = 0x66FFD700
    private const val GOLD_30 = 0x4DFFD700
    private const val GOLD_20 = 0x33FFD700
    private const val GOLD_50 = 0x80FFD700.toInt()
    private const val GOLD_60 = 0x99FFD700.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val WHITE_35 = 0x59FFFFFF
    private const val WHITE_40 = 0x66FFFFFF
    private const val WHITE_50 = 0x80FFFFFF.toInt()
    private const val WHITE_60 = 0x99FFFFFF.toInt()
    private const val WHITE_70 = 0xB3FFFFFF.toInt()
    private const val WHITE_05 = 0x0DFFFFFF
    private const val WHITE_02 = 0x05FFFFFF

    /** Google Play URL */
    private const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=tw.valvaria.ims"

    // ===== 公開 API =====

    /**
     * 產生認證卡片 Bitmap
     * @param context Android Context
     * @param levelNumber 等級數字
     * @param levelTitle 玩家等級
     * @param totalXp 總點數
     * @param notesRead 音符數
     * @param displayName 暱稱
     * @param date 認證日期（預設當天）
     * @param topPercentage 百分比（可為 null）
     * @return 認證卡片 Bitmap (1080x1440)
     */
    fun generateCard(
        context: Context,
        levelNumber: Int,
        levelTitle: PlayerLevel,
        totalXp: Int,
        notesRead: Int,
        displayName: String,
        date: Date = Date(),
        topPercentage: Int? = null
    ): Bitmap {
        // ARGB_8888 keeps an alpha channel, so the translucent colours blend over the background.
        // At 4 bytes per pixel the card holds 1080*1440*4 = 6,220,800 bytes, and the caller owns
        // the returned bitmap.
        val bitmap = Bitmap.createBitmap(CARD_WIDTH, CARD_HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(BG_COLOR)

        // With y starting at 50 and two stats rows, the trace runs: header ends at 78, badge at
        // 298, title at 396, stats at 606, divider at 664, and the name baseline lands at 720. A
        // third stats row shifts everything after the stats down by 50.
        var y = 50f

        // 0. Staff 浮水印（藏在背景）
        drawStaffWatermark(canvas)

        // 0.5. 金色邊框
        drawGoldBorder(canvas)

        // 1. 品牌識別
        y = drawBrandHeader(context, canvas, y)
        y += 60f

        // 2. 等級徽章 (含光暈)
        y = drawBadge(canvas, levelTitle, y)
        y += 30f

        // 3. 等級與稱號
        y = drawLevelTitle(context, canvas, levelNumber, levelTitle, y)
        y += 50f

        // 4. 數據區塊
        y = drawStatsSection(context, canvas, totalXp, notesRead, topPercentage, y)
        y += 40f

        // 5. 金色裝飾線與圖示
        y = drawNoteDivider(context, canvas, y)
        y += 30f

        // 6. 名稱 + 日期
        drawPlayerInfo(canvas, displayName, date, y)

        // 7. 底部 QR Code - 使用本地 QRCodeGenerator
        drawQRSection(context, canvas)

        return bitmap
    }

    // ===== 品牌識別 =====

    /**
     * 繪製品牌標題 "iMS" + 子標題
     * @return 下一個 y 座標
     */
    private fun drawBrandHeader(context: Context, canvas: Canvas, y: Float): Float {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE_50
            textSize = 28f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // The "iMS" baseline sits 28px below the incoming y, and that same offset is the value
        // returned, so the next section starts at that baseline.
        canvas.drawText("iMS", 60f, y + 28f, paint)

        // 子標題，接在 "iMS" 右側
        val subPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE_35
            textSize = 22f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        // The subtitle's x is the measured width of "iMS" plus the 60px left margin and a 12px
        // gap, so it follows the title whatever its rendered width.
        canvas.drawText(
            context.getString(R.string.cert_card_subtitle),
            paint.measureText("iMS") + 60f + 12f,
            y + 28f,
            subPaint
        )

        return y + 28f
    }

    // ===== 金色邊框 =====

    /**
     * 繪製金色邊框 (stroke + 圓角 + 線性漸變)
     */
    private fun drawGoldBorder(canvas: Canvas) {
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            // The gradient runs diagonally from the top-left corner to the bottom-right corner of
            // the inset rectangle, fading from the main gold to the secondary gold at alpha 77.
            shader = LinearGradient(
                12f, 12f,
                (CARD_WIDTH - 12f), (CARD_HEIGHT - 12f),
                GOLD_60,
                withAlpha(GOLD_SECONDARY, 77),
                Shader.TileMode.CLAMP
            )
        }
        // The 12px inset keeps the 3px stroke and its 20px rounded corners inside the bitmap
        // edges.
        val rect = RectF(12f, 12f, (CARD_WIDTH - 12f), (CARD_HEIGHT - 12f))
        canvas.drawRoundRect(rect, 20f, 20f, borderPaint)
    }

    /**
     * 金色次要色碼 (#DAA520)
     */
    private const val GOLD_SECONDARY = 0xFFDAA520.toInt()

    /**
     * 以指定的 alpha 值 (0-255) 取代顏色的透明度
     */
    private fun withAlpha(color: Int, alpha: Int): Int {
        // Clears the top byte of the colour, keeps the RGB bits, and shifts the new alpha into
        // bits 24-31. For example, withAlpha(colour, 38) keeps the hue but makes it mostly
        // transparent. Alpha values above 255 would overflow into nothing meaningful, so callers
        // pass 0-255.
        return (alpha shl 24) or (color and 0x00FFFFFF)
    }

    // ===== 等級徽章 (含光暈) =====

    /**
     * 繪製等級徽章 (複用 BadgeConfig，3 級以上自帶光暈)
     * 徽章中心位於 (540, y+80)，尺寸 160
     * @return 下一個 y 座標
     */
    private fun drawBadge(canvas: Canvas, level: PlayerLevel, y: Float): Float {
        val centerX = CARD_WIDTH / 2f
        // The badge centre sits 80px below the top. The outer ring (radius 89.6 plus half its 6.4
        // stroke) therefore reaches about 13px past the returned y + 160, and generateCard's
        // following 30px gap absorbs that overhang.
        val centerY = y + 80f
        val badgeSize = 160f

        // The second argument to forLevel is passed as null here.
        drawBadgeOnCanvas(canvas, centerX, centerY, badgeSize, BadgeConfig.forLevel(level, null))

        return y + badgeSize
    }

    /**
     * 在 Canvas 上繪製徽章 (BadgeConfig 套用版)
     *
     * 圓環 stroke 使用線性漸變（Shader.TileMode.CLAMP）。
     */
    private fun drawBadgeOnCanvas(canvas: Canvas, cx: Float, cy: Float, size: Float, config: BadgeConfig) {
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
        }
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
        val iconPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }

        // 光暈 (3 級以上)
        if (config.rings >= 3) {
            val glowRadius = size * 0.60f
            val glowAlpha = withAlpha(config.glowColor, 38)
            glowPaint.shader = RadialGradient(
                cx, cy, glowRadius,
                glowAlpha, Color.TRANSPARENT, Shader.TileMode.CLAMP
            )
            canvas.drawCircle(cx, cy, glowRadius, glowPaint)
            glowPaint.shader = null
        }

        // 第三圈 (3 圈以上)
        if (config.rings >= 3 && config.ring3Colors.size >= 2) {
            val r = size * 0.56f
            ringPaint.strokeWidth = size * 0.04f
            // Ring 3's gradient runs diagonally, whereas rings 2 and 1 below use vertical
            // top-to-bottom gradients.
            ringPaint.shader = LinearGradient(
                cx - r, cy - r, cx + r, cy + r,
                config.ring3Colors[0], config.ring3Colors[1], Shader.TileMode.CLAMP
            )
            canvas.drawCircle(cx, cy, r, ringPaint)
        }

        // 第二圈 (2 圈以上)
        if (config.rings >= 2 && config.ring2Colors.size >= 2) {
            val r = size * 0.51f
            ringPaint.strokeWidth = size * 0.05f
            ringPaint.shader = LinearGradient(
                cx, cy - r, cx, cy + r,
                config.ring2Colors[0], config.ring2Colors[1], Shader.TileMode.CLAMP
            )
            canvas.drawCircle(cx, cy, r, ringPaint)
        }

        // 第一圈 (1 圈以上)
        if (config.rings >= 1 && config.ring1Colors.size >= 2) {
            val r = size * 0.50f
            ringPaint.strokeWidth = size * 0.03f
            ringPaint.shader = LinearGradient(
                cx, cy - r, cx, cy + r,
                config.ring1Colors[0], config.ring1Colors[1], Shader.TileMode.CLAMP
            )
            canvas.drawCircle(cx, cy, r, ringPaint)
        }
        // The shared ring paint is reused for every ring, and its shader is replaced before each
        // draw and cleared here afterwards.
        ringPaint.shader = null

        // 背景主體
        val bodyRadius = size * 0.425f
        // Unlike the rings, the body reads bgColors[0] and [1] with no size check, so the config
        // must supply at least two background colours.
        bgPaint.shader = LinearGradient(
            cx - bodyRadius, cy - bodyRadius,
            cx + bodyRadius, cy + bodyRadius,
            config.bgColors[0], config.bgColors[1], Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, bodyRadius, bgPaint)
        bgPaint.shader = null

        // 圖示文字 (含漸層填充)
        iconPaint.textSize = size * config.iconScale
        if (config.iconGradient.size >= 2) {
            // The icon gradient spans 0.4 of the text size above and below the badge centre,
            // roughly covering the glyph height.
            val textRadius = size * config.iconScale * 0.4f
            iconPaint.shader = LinearGradient(
                cx, cy - textRadius, cx, cy + textRadius,
                config.iconGradient[0], config.iconGradient[1], Shader.TileMode.CLAMP
            )
        } else {
            iconPaint.color = Color.WHITE
        }
        val textBounds = Rect()
        iconPaint.getTextBounds(config.iconText, 0, config.iconText.length, textBounds)
        // drawText positions text by its baseline. Adding half the measured glyph height moves the
        // baseline down so the text appears vertically centred on cy.
        val textY = cy + textBounds.height() / 2f
        canvas.drawText(config.iconText, cx, textY, iconPaint)
        iconPaint.shader = null
    }

    // ===== 等級與稱號 =====

    /**
     * 繪製等級稱號 (兩側金色短線) 與 "Level N"
     * @return 下一個 y 座標
     */
    private fun drawLevelTitle(
        context: Context,
        canvas: Canvas,
        levelNumber: Int,
        level: PlayerLevel,
        y: Float
    ): Float {
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GOLD_30
            style = Paint.Style.FILL
        }
        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE
            textSize = 48f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val title = context.getString(level.displayNameRes)
        val accentPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GOLD_COLOR
            textSize = 36f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        // The title is centre-aligned at x = 540. Its left and right edges are therefore 540 minus
        // or plus half its measured width, and the 40px accent bars sit 12px outside those edges.
        val halfTitleWidth = titlePaint.measureText(title) / 2f
        val titleLeft = CARD_WIDTH / 2f - halfTitleWidth
        // The bars are 1.5px tall, 12-13.5px below the top, and the title baseline is at y + 24.
        val lineTop = y + 12f
        val lineBottom = y + 13.5f

        // 左短線
        canvas.drawRect(titleLeft - 40f - 12f, lineTop, titleLeft - 12f, lineBottom, linePaint)
        canvas.drawText(title, CARD_WIDTH / 2f, y + 24f, titlePaint)

        // 右短線
        val titleRight = halfTitleWidth + CARD_WIDTH / 2f
        canvas.drawRect(titleRight + 12f, lineTop, titleRight + 40f + 12f, lineBottom, linePaint)

        val levelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE_70
            textSize = 32f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
        }
        // "Level N" is drawn 68px below the section top, and its baseline is returned as the
        // section bottom.
        val levelY = y + 68f
        canvas.drawText("Level $levelNumber", CARD_WIDTH / 2f, levelY, levelPaint)

        return levelY
    }

    // ===== 數據區塊 =====

    /**
     * 繪製數據區塊 (點數 / 音符數 / 百分比)
     * @return 下一個 y 座標
     */
    private fun drawStatsSection(
        context: Context,
        canvas: Canvas,
        totalXp: Int,
        notesRead: Int,
        topPercentage: Int?,
        y: Float
    ): Float {
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE_05
            style = Paint.Style.FILL
        }

        // 計算數據項數 (至少 2 列，百分比可選)
        val statsCount = if (topPercentage != null && topPercentage > 0) 3 else 2
        // Each row takes 50px, plus 30px padding at the top and bottom. Two rows give 160px, and
        // three give 210px.
        val statsHeight = statsCount * 50f + 30f + 30f  // 行距 + padding

        // 背景圓角矩形
        val boxLeft = 100f
        val boxRight = (CARD_WIDTH - 100f)
        val boxRect = RectF(boxLeft, y, boxRight, y + statsHeight)
        canvas.drawRoundRect(boxRect, 16f, 16f, bgPaint)

        // 文字
        val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE_60
            textSize = 26f
        }
        val valuePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE
            textSize = 30f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.RIGHT
        }

        val labelX = boxLeft + 40f
        val valueX = boxRight - 40f
        // Row baselines fall at y + 50, y + 100 and y + 150. Labels are left-aligned at x = 140,
        // and values are right-aligned at x = 940, so long numbers grow leftwards.
        var rowY = y + 50f

        // 點數
        canvas.drawText(context.getString(R.string.cert_card_stats_label_s), labelX, rowY, labelPaint)
        canvas.drawText(formatNumber(totalXp), valueX, rowY, valuePaint)
        rowY += 50f

        // 音符數
        canvas.drawText(context.getString(R.string.cert_card_stats_label_merchants), labelX, rowY, labelPaint)
        // notesRead is formatted through the string resource rather than formatNumber, so any
        // grouping or units come from that resource.
        canvas.drawText(context.getString(R.string.cert_card_merchant_count, notesRead), valueX, rowY, valuePaint)
        rowY += 50f

        // 百分比 (若有)
        if (topPercentage != null && topPercentage > 0) {
            canvas.drawText(context.getString(R.string.cert_card_stats_label_top_percent), labelX, rowY, labelPaint)
            canvas.drawText("${topPercentage}%", valueX, rowY, valuePaint)
        }

        return y + statsHeight
    }

    /**
     * 繪製 Staff 浮水印（藏在背景）
     */
    private fun drawStaffWatermark(canvas: Canvas) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE_02  // 極低透明度白色，若隱若現
            style = Paint.Style.FILL
        }

        // 以細線組成段落狀的旋轉浮水印
        canvas.save()

        val paragraphCount = 5
        val linesPerParagraph = 5
        var lineY = 100f
        // The rotation of -5 degrees is about the card centre (540, 720), so the striped block
        // tilts without drifting sideways.
        canvas.rotate(-5f, 540f, 720f)  // 輕微旋轉

        // Each paragraph is five 1px lines spaced 8px apart, followed by an extra 28px gap. A
        // paragraph therefore advances 68px, and the last line lands at y = 404 before rotation.
        for (i in 0 until paragraphCount) {
            for (j in 0 until linesPerParagraph) {
                canvas.drawRect(40f, lineY, (CARD_WIDTH - 40f), lineY + 1f, paint)
                lineY += 8f
            }
            lineY += 28f  // 段落間距
        }

        canvas.restore()
    }

    // ===== 金色裝飾線 =====

    /**
     * 繪製金色裝飾線與中間的三個圖示
     * @return 下一個 y 座標
     */
    private fun drawNoteDivider(context: Context, canvas: Canvas, y: Float): Float {
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GOLD_20
            style = Paint.Style.FILL
        }

        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GOLD_40
            textSize = 18f
            textAlign = Paint.Align.CENTER
        }

        // The two 400px lines leave an 80px gap on each side of centre. This places them at x
        // 60-460 and 620-1020, and the icons fill the middle.
        val lineWidth = 400f
        val gapWidth = 80f
        val centerX = CARD_WIDTH / 2f

        // 左線
        canvas.drawRect(centerX - gapWidth - lineWidth, y, centerX - gapWidth, y + 1f, linePaint)

        // 中間三個圖示 (染成金色)
        val iconIds = listOf(
            R.drawable.ic_note_divider_left,
            R.drawable.ic_note_divider_center,
            R.drawable.ic_note_divider_right
        )
        val iconCenters = listOf(500f, 540f, 580f)
        val iconSize = 16
        for (i in iconIds.indices) {
            // mutate() gives this drawable its own state, so tinting it does not change other
            // users of the same resource. A resource that fails to resolve is simply skipped.
            val icon: Drawable? = ContextCompat.getDrawable(context, iconIds[i])?.mutate()
            if (icon != null) {
                DrawableCompat.setTint(icon, GOLD_40)
                val halfSize = iconSize / 2f
                val left = (iconCenters[i] - halfSize).toInt()
                // Each 16px icon is centred on its x position and on y + 2. For example, the
                // centre icon spans x 532-548 and y - 6 to y + 10.
                val top = (y - halfSize + 2f).toInt()
                icon.setBounds(left, top, left + iconSize, top + iconSize)
                icon.draw(canvas)
            }
        }

        // 右線
        canvas.drawRect(centerX + gapWidth, y, centerX + gapWidth + lineWidth, y + 1f, linePaint)

        return y + 18f
    }

    // ===== 名稱 + 日期 =====

    /**
     * 繪製玩家資訊 (名稱、日期)
     */
    private fun drawPlayerInfo(canvas: Canvas, displayName: String, date: Date, y: Float) {
        // 使用者暱稱
        val namePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE_70
            textSize = 26f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
        }
        // Baselines are fixed offsets from the incoming y. The name sits at y + 26 and the date at
        // y + 56, and the method returns nothing because nothing is drawn after it in the flow.
        canvas.drawText(displayName, CARD_WIDTH / 2f, y + 26f, namePaint)

        // 日期
        val datePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE_40
            textSize = 22f
            textAlign = Paint.Align.CENTER
        }
        // Locale.US fixes the digits and separators to the pattern as written, regardless of the
        // device language.
        val dateFormat = SimpleDateFormat("yyyy.MM.dd", Locale.US)
        canvas.drawText(dateFormat.format(date), CARD_WIDTH / 2f, y + 56f, datePaint)
    }

    // ===== 底部資訊 (QR Code + 文字) =====

    /**
     * 繪製底部資訊 (QR Code 連結 + 標籤)
     * QR Code 使用本地 QRCodeGenerator 生成。
     */
    private fun drawQRSection(context: Context, canvas: Canvas) {
        // 生成 QR Code
        val qrSize = 100
        // The QR block is anchored absolutely to y = 1200-1300, independent of the running layout,
        // so a tall stats section could approach it but never move it.
        val qrTop = 1300f - qrSize
        // If generation returns null, the QR image is omitted but the caption and hashtag are
        // still drawn in place.
        val qrBitmap = QRCodeGenerator.INSTANCE.generate(PLAY_STORE_URL, qrSize)
        if (qrBitmap != null) {
            val qrLeft = 60
            canvas.drawBitmap(qrBitmap, qrLeft.toFloat(), qrTop, null)
        }

        // QR Code 右側的說明文字
        val actionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE_60
            textSize = 22f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        // The text column starts 24px to the right of the 100px QR image, at x = 184. The caption
        // baseline is at 1230 and the hashtag at 1260.
        val textX = 60f + qrSize + 24f
        canvas.drawText(context.getString(R.string.cert_card_action), textX, qrTop + 30f, actionPaint)

        // "#iMS" 標籤
        val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GOLD_50
            textSize = 20f
        }
        val hashtag = "#iMS" + context.getString(R.string.cert_card_hashtag)
        canvas.drawText(hashtag, textX, qrTop + 60f, labelPaint)
    }

    // ===== 工具函式 =====

    /**
     * 格式化數字（依預設語系加上千分位）
     */
    private fun formatNumber(number: Int): String {
        // The formatter uses the default locale, so grouping varies by device. For example, 12345
        // becomes "12,345" in an English locale but may use a different separator elsewhere.
        return NumberFormat.getNumberInstance().format(number)
    }
}
