/*
 * Paints a miniature preview of a ThemeColors palette: a rounded card with a five-line staff and
 * one tilted note in the upper 58 percent and a seven-key piano strip below it, dimmed with a
 * centred lock icon when locked and outlined in the accent colour when selected. setTheme,
 * setLocked and setSelectedTheme only store state and call invalidate; onDraw reads that state on
 * every pass. onDraw clips to the rounded card, then gives the two regions to drawStaffArea and
 * drawKeyboardArea. Paint styles and all sizes are fixed in the constructor and scaled by screen
 * density, while colours are reapplied from the current theme on every draw.
 */
package tw.valvaria.ims.views.settings;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import theme.ThemeColors;
import tw.valvaria.ims.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.graphics.Color;

public final class ThemePreviewCard extends View {

   /**
    * Each paint gets its style once in the constructor and its colour on every draw, so swapping
    * the theme needs only a redraw.
    */
   private final Paint bgPaint;
   private final Paint borderPaint;
   private final Paint linePaint;
   private final Paint notePaint;
   private final Paint keyPaint;
   private final Paint keyStrokePaint;
   private final Paint lockOverlayPaint;
   private final Paint lockIconPaint;
   private final Path clipPath;
   private final RectF cardRect;
   private final float density;
   private final float cornerRadius;
   private final float borderWidth;
   /**
    * Starts as ThemeColors.DEFAULT; every drawing step reads its fields without a null check, so
    * it must never be set to null.
    */
   private ThemeColors theme;
   private boolean isLocked;
   private boolean isSelectedTheme;


   public final boolean isLocked() {
      return this.isLocked;
   }

   /**
    * Sets a state description string only while locked and clears it to null when unlocked, then
    * redraws so the overlay appears or disappears.
    */
   public final void setLocked(boolean isLocked) {
      this.isLocked = isLocked;
      String description;
      if(isLocked) {
         description = this.getContext().getString(R.string.locked);
      } else {
         description = null;
      }

      // announce the locked state to accessibility services
      ViewCompat.setStateDescription(this, description);
      this.invalidate();
   }

   // draws a strip of seven white keys with five black keys below the staff
   private final void drawKeyboardArea(Canvas canvas, float width, float top, float bottom) {
      float density = this.density;
      float sidePadding = 12.0F * density;
      float verticalPadding = density * 6.0F;
      float keyHeight = bottom - top - verticalPadding * 2.0F;
      float keyTop = top + verticalPadding;
      float keyGap = density * 1.5F;
      // Seven keys share the width left after both side paddings and the six gaps; e.g. width 300
      // px at density 2 gives (300 − 48 − 18) / 7 ≈ 33.4 px per key.
      float keyWidth = (width - sidePadding * 2.0F - 6.0F * keyGap) / 7.0F;
      float keyRadius = density * 2.0F;

      for(int i = 0; i < 7; ++i) {
         // Each key starts one step (key width plus gap) after the previous one, shifted right by
         // the side padding.
         float keyLeft = (keyWidth + keyGap) * (float)i + sidePadding;
         RectF keyRect = new RectF(keyLeft, keyTop, keyWidth + keyLeft, keyTop + keyHeight);
         this.keyPaint.setColor(this.theme.keyColor);
         canvas.drawRoundRect(keyRect, keyRadius, keyRadius, this.keyPaint);
         // Keeps the low 24 colour bits of lineColor and ORs in a fixed top byte, so the outline
         // follows the line hue with its own alpha.
         this.keyStrokePaint.setColor(this.theme.lineColor & 16777215 | 1073741824);
         canvas.drawRoundRect(keyRect, keyRadius, keyRadius, this.keyStrokePaint);
      }

      // Black keys are 60 percent of a white key's width and 62 percent of its height; they are
      // drawn after all white keys so they sit on top.
      float blackKeyWidth = 0.6F * keyWidth;
      float blackKeyHeight = 0.62F * keyHeight;
      float blackKeyRadius = this.density * 1.5F;
      float keyStep = keyWidth + keyGap;

      // black keys are centred on the left edges of these white keys
      for(int i = 0; i < 5; ++i) {
         float slot = (float)new int[]{1, 2, 4, 5, 6}[i];
         // Subtracting half the width centres the key on the slot boundary; with padding 24, step
         // 35.4 and black width 20 px, slot 1 starts at 24 + 35.4 − 10 = 49.4 px.
         float blackKeyLeft = sidePadding + slot * keyStep - blackKeyWidth / 2.0F;
         RectF blackKeyRect = new RectF(blackKeyLeft, keyTop, blackKeyLeft + blackKeyWidth, keyTop + blackKeyHeight);
         this.keyPaint.setColor(this.theme.blackKeyColor);
         canvas.drawRoundRect(blackKeyRect, blackKeyRadius, blackKeyRadius, this.keyPaint);
      }

   }

   // draws five staff lines with a single tilted note in the middle
   private final void drawStaffArea(Canvas canvas, float width, float height) {
      float density = this.density;
      float sidePadding = density * 16.0F;
      float lineSpacing = density * 7.0F;
      // Centres the four gaps of the staff in the given height; a height of 174 with spacing 14
      // puts the first line at (174 − 56) / 2 = 59.
      float firstLineY = (height - lineSpacing * 4.0F) / 2.0F;
      this.linePaint.setColor(this.theme.lineColor);

      for(int i = 0; i < 5; ++i) {
         float lineY = firstLineY + (float)i * lineSpacing;
         this.linePaint.setStrokeWidth(this.density * 1.0F);
         canvas.drawLine(sidePadding, lineY, width - sidePadding, lineY, this.linePaint);
      }

      float noteDensity = this.density;
      // Places the note head on the middle line (index 2), raised by 4 dp.
      float noteY = firstLineY + lineSpacing * 2.0F - 4.0F * noteDensity;
      float noteX = width / 2.0F;
      this.notePaint.setColor(this.theme.accentColor);
      // The save, rotate and restore keep the −15 degree tilt on the oval alone; the stem is drawn
      // upright afterwards.
      canvas.save();
      canvas.rotate(-15.0F, noteX, noteY);
      float halfNoteWidth = noteDensity * 12.0F / 2.0F;
      float halfNoteHeight = noteDensity * 10.0F / 2.0F;
      canvas.drawOval(noteX - halfNoteWidth, noteY - halfNoteHeight, noteX + halfNoteWidth, noteY + halfNoteHeight, this.notePaint);
      canvas.restore();
      float stemDensity = this.density;
      float stemX = noteX + 5.5F * stemDensity;
      float halfStemWidth = 1.5F * stemDensity / 2.0F;
      // The stem sits 5.5 dp right of the head centre and runs from 19 dp to 2 dp above it.
      canvas.drawRect(stemX - halfStemWidth, noteY - stemDensity * 24.0F + stemDensity * 5.0F, stemX + halfStemWidth, noteY - stemDensity * 2.0F, this.notePaint);
   }

   public final ThemeColors getTheme() {
      return this.theme;
   }

   public final void setTheme(ThemeColors value) {
      this.theme = value;
      this.invalidate();
   }

   @Override
   public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float width = (float)this.getWidth();
      float height = (float)this.getHeight();
      // Nothing is drawn until layout has given the view a non-zero size.
      if(width > 0.0F && height > 0.0F) {
         this.cardRect.set(0.0F, 0.0F, width, height);
         // The clip path is rebuilt on every pass because the size may have changed since the last
         // draw.
         this.clipPath.reset();
         this.clipPath.addRoundRect(this.cardRect, this.cornerRadius, this.cornerRadius, Path.Direction.CW);
         // Only the background and the two preview regions are clipped; after the restore, the
         // overlay and border rely on their own rounded shapes.
         canvas.save();
         canvas.clipPath(this.clipPath);
         this.bgPaint.setColor(this.theme.backgroundColor);
         canvas.drawRect(this.cardRect, this.bgPaint);
         // The staff gets the top 58 percent of the height and the keyboard runs from there to the
         // bottom.
         this.drawStaffArea(canvas, width, height * 0.58F);
         this.drawKeyboardArea(canvas, width, height * 0.58F, height);
         canvas.restore();
         if(this.isLocked) {
            this.lockOverlayPaint.setColor(1711276032);
            RectF overlayRect = this.cardRect;
            float overlayRadius = this.cornerRadius;
            canvas.drawRoundRect(overlayRect, overlayRadius, overlayRadius, this.lockOverlayPaint);
            Drawable lockDrawable = ContextCompat.getDrawable(this.getContext(), R.drawable.ic_lock);
            Drawable lockIcon = null;
            if(lockDrawable != null) {
               // mutate gives this drawable its own state, so the tint applied next does not
               // spread to other users of the same resource.
               lockIcon = lockDrawable.mutate();
            }

            if(lockIcon != null) {
               DrawableCompat.setTint(lockIcon, Color.WHITE);
               // The icon is a 20 dp square centred in the card; integer truncation can shift it
               // by less than a pixel.
               int iconSize = (int)(20.0F * this.density);
               float halfIconSize = (float)iconSize / 2.0F;
               int iconLeft = (int)(0.5F * width - halfIconSize);
               int iconTop = (int)(0.5F * height - halfIconSize);
               lockIcon.setBounds(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize);
               lockIcon.draw(canvas);
            }
         }

         if(this.isSelectedTheme) {
            this.borderPaint.setColor(this.theme.accentColor);
            this.borderPaint.setStrokeWidth(this.borderWidth);
            // Insetting by half the stroke width keeps the whole border inside the view bounds
            // instead of half of it falling past the edges.
            float inset = this.borderWidth / 2.0F;
            RectF borderRect = new RectF(inset, inset, width - inset, height - inset);
            float borderRadius = this.cornerRadius;
            canvas.drawRoundRect(borderRect, borderRadius, borderRadius, this.borderPaint);
            return;
         }
      }

   }

   public ThemePreviewCard(Context context) {
      this(context, null, 0);
   }

   public ThemePreviewCard(Context context, AttributeSet set) {
      this(context, set, 0);
   }

   public ThemePreviewCard(Context context, AttributeSet set, int defStyleAttr) {
      super(context, set, defStyleAttr);
      ThemeColors defaultTheme = ThemeColors.DEFAULT;
      this.theme = defaultTheme;
      // Density must be read before the corner radius, border width and key outline width, which
      // all scale from it; Paint.ANTI_ALIAS_FLAG turns on anti-aliasing for every paint.
      this.density = this.getResources().getDisplayMetrics().density;
      this.cornerRadius = this.density * 14.0F;
      this.borderWidth = 2.5F * this.density;
      Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      Paint.Style fillStyle = Paint.Style.FILL;
      backgroundPaint.setStyle(fillStyle);
      this.bgPaint = backgroundPaint;
      Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      Paint.Style strokeStyle = Paint.Style.STROKE;
      selectionPaint.setStyle(strokeStyle);
      this.borderPaint = selectionPaint;
      Paint staffLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      staffLinePaint.setStyle(fillStyle);
      this.linePaint = staffLinePaint;
      Paint noteHeadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      noteHeadPaint.setStyle(fillStyle);
      this.notePaint = noteHeadPaint;
      Paint keyFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      keyFillPaint.setStyle(fillStyle);
      this.keyPaint = keyFillPaint;
      Paint keyOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      keyOutlinePaint.setStyle(strokeStyle);
      keyOutlinePaint.setStrokeWidth(this.density * 0.5F);
      this.keyStrokePaint = keyOutlinePaint;
      Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      overlayPaint.setStyle(fillStyle);
      this.lockOverlayPaint = overlayPaint;
      this.lockIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.clipPath = new Path();
      this.cardRect = new RectF();
   }

   public final boolean isSelectedTheme() {
      return this.isSelectedTheme;
   }

   public final void setSelectedTheme(boolean isSelectedTheme) {
      this.isSelectedTheme = isSelectedTheme;
      // Mirrors the flag into the standard View selected state, then redraws so the border appears
      // or disappears.
      this.setSelected(isSelectedTheme);
      this.invalidate();
   }

}
