/*
 * Stateless singleton of geometry helpers for notes on a five-line staff, all working in integer
 * staff positions where one step is a line or the neighbouring space. referenceStaffPosition gives
 * the middle line for a clef (6 for treble and mixed, −6 for bass). The ledger-line,
 * stem-direction and Y-coordinate helpers all measure from that line, with the outer staff lines
 * four steps either side. The key-signature tables list accidental positions in writing order.
 * flagPath builds stacked curved flags from a stem tip.
 */
package tw.valvaria.ims.views.staff;

import kotlin.NoWhenBranchMatchedException;

import kotlin.Pair;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import tw.valvaria.ims.models.ClefType;

public final class NoteRenderer {
   public static final NoteRenderer INSTANCE = new NoteRenderer();
   // staff positions of key signature accidentals, in the order they are written
   private static final int[] sharpPositionsTreble = {10, 7, 11, 8, 5, 9, 6};
   /**
    * Each bass entry is its treble counterpart minus 14, in both the sharp and flat tables.
    */
   private static final int[] sharpPositionsBass = {-4, -7, -3, -6, -9, -5, -8};
   private static final int[] flatPositionsTreble = {6, 9, 5, 8, 4, 7, 3};
   private static final int[] flatPositionsBass = {-8, -5, -9, -6, -10, -7, -11};

   private NoteRenderer() {
   }

   public final boolean isSecondInterval(int position, int otherPosition) {
      // True only when the two positions differ by exactly one step, in either order.
      return Math.abs(otherPosition - position) == 1;
   }

   // staff position of the middle line for the given clef
   public final int referenceStaffPosition(ClefType clef) {
      int position;
      switch(clef) {
      case TREBLE:
      case MIXED:
         position = 6;
         break;
      case BASS:
         position = -6;
         break;
      default:
         throw new NoWhenBranchMatchedException();
      }

      return position;
   }

   // number of ledger lines above and below the staff
   public final Pair<Integer, Integer> ledgerLineCount(int position, ClefType clef) {
      int reference = this.referenceStaffPosition(clef);
      // Lines beyond the outer staff lines are counted with integer division; e.g. treble position
      // 14 gives (14 − 10) / 2 = 2 above and 0 below, packed into a Pair in that order.
      int topLine = reference + 4;
      int bottomLine = reference - 4;
      int above;
      if(position > topLine) {
         above = (position - topLine) / 2;
      } else {
         above = 0;
      }

      int below;
      if(position < bottomLine) {
         below = (bottomLine - position) / 2;
      } else {
         below = 0;
      }

      return new Pair<>(Integer.valueOf(above), Integer.valueOf(below));
   }

   public final float noteY(int position, ClefType clef, float staffTop, float lineSpacing) {
      // The middle line lies two spacings below staffTop and each step moves half a spacing,
      // higher positions going up; e.g. treble position 10, staffTop 100, spacing 10 gives 100 +
      // 20 − 4 × 5 = 100, the top line.
      return staffTop + lineSpacing * 2.0F - ((float)position - (float)this.referenceStaffPosition(clef)) * (lineSpacing / 2.0F);
   }

   public final float secondNoteXOffset(float noteWidth) {
      return noteWidth * 1.4F;
   }

   public final List<Integer> ledgerLinePositions(int position, ClefType clef) {
      int reference = this.referenceStaffPosition(clef);
      int topLine = reference + 4;
      int bottomLine = reference - 4;
      List<Integer> positions = new ArrayList<>();
      int linePosition;
      if(position > topLine) {
         // Ledger lines start two steps past the outer staff line (reference ± 6) and advance by 2
         // while they do not pass the note; e.g. treble position 15 yields 12 and 14, and position
         // 11 yields none.
         for(linePosition = reference + 6; linePosition <= position; linePosition += 2) {
            positions.add(Integer.valueOf(linePosition));
         }
      } else if(position < bottomLine) {
         for(linePosition = reference - 6; linePosition >= position; linePosition -= 2) {
            positions.add(Integer.valueOf(linePosition));
         }
      }

      return positions;
   }

   public final int[] keySignaturePositions(int accidentals, ClefType clef) {
      int[] positions;
      // Positive counts use the sharp tables and negative ones the flat tables with the count
      // negated; every clef but BASS uses the treble tables, and zero returns an empty array.
      if(accidentals > 0) {
         positions = CollectionsKt.toIntArray(ArraysKt.take(clef == ClefType.BASS ? sharpPositionsBass : sharpPositionsTreble, accidentals));
      } else if(accidentals < 0) {
         positions = CollectionsKt.toIntArray(ArraysKt.take(clef == ClefType.BASS ? flatPositionsBass : flatPositionsTreble, -accidentals));
      } else {
         positions = new int[0];
      }

      return positions;
   }

   public final List<Integer> ledgerLinePositionsForInterval(int position, int otherPosition, ClefType clef) {
      List<Integer> first = this.ledgerLinePositions(position, clef);
      List<Integer> second = this.ledgerLinePositions(otherPosition, clef);
      return CollectionsKt.sorted(CollectionsKt.toList(CollectionsKt.toMutableSet(CollectionsKt.plus(first, second))));
   }

   public final StemDirection stemDirectionForInterval(int position, int otherPosition, ClefType clef) {
      int reference = this.referenceStaffPosition(clef);
      // Uses the integer average of the two positions, truncated; e.g. treble 5 and 8 average 6,
      // equal to the reference, so the stem points down.
      return (position + otherPosition) / 2 >= reference ? StemDirection.DOWN : StemDirection.UP;
   }

   public final StemDirection stemDirection(int position, ClefType clef) {
      // Notes on or above the middle line get downward stems, lower notes upward ones.
      return position >= this.referenceStaffPosition(clef) ? StemDirection.DOWN : StemDirection.UP;
   }

   public final int[] getFlatPositionsBass() {
      return flatPositionsBass;
   }

   public final Path flagPath(int flagCount, StemDirection direction, PointF stemTip, float size) {
      // Returns null rather than an empty path when there are no flags, so callers must check for
      // null.
      if(flagCount <= 0) {
         return null;
      } else {
         Path path = new Path();
         float flagLength = size * 1.8F;
         float flagSpacing = size * 0.8F;

         for(int i = 0; i < flagCount; ++i) {
            // Each extra flag starts 0.8 × size further along the stem toward the note head:
            // downward from an up-stem tip, upward from a down-stem tip.
            float offset = (float)i * flagSpacing;
            switch(direction) {
            case UP: {
               float startY = stemTip.y + offset;
               path.moveTo(stemTip.x, startY);
               float x = stemTip.x;
               float halfLength = 0.5F * flagLength;
               // The curve ends 1.8 × size below its start and 0.6 × size to the right, bulging
               // out through control points at 0.5 and 0.7 × size.
               path.cubicTo(x + halfLength, startY, 0.7F * flagLength + x, halfLength + startY, 0.6F * flagLength + x, startY + flagLength);
               break;
            }
            case DOWN: {
               float startY = stemTip.y - offset;
               path.moveTo(stemTip.x, startY);
               float x = stemTip.x;
               float halfLength = 0.5F * flagLength;
               // Mirrors the UP case with the vertical offsets negated, so the flag curls upward.
               path.cubicTo(x + halfLength, startY, 0.7F * flagLength + x, startY - halfLength, 0.6F * flagLength + x, startY - flagLength);
               break;
            }
            default:
               throw new NoWhenBranchMatchedException();
            }
         }

         return path;
      }
   }

   public final int[] getFlatPositionsTreble() {
      return flatPositionsTreble;
   }

   public final int[] getSharpPositionsBass() {
      return sharpPositionsBass;
   }

   public final int[] getSharpPositionsTreble() {
      return sharpPositionsTreble;
   }

   public enum StemDirection {
      UP,
      DOWN;
   }
}
