package tw.valvaria.ims.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;
import kotlin.ranges.IntRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.valvaria.ims.models.ClefType;
import tw.valvaria.ims.views.keyboard.KeyboardLayout;
import tw.valvaria.ims.views.keyboard.PianoKey;
import tw.valvaria.ims.views.keyboard.PianoKeyboardView;
import tw.valvaria.ims.views.staff.NoteRenderer;

@RunWith(RobolectricTestRunner.class)
public class KeyboardAndStaffTest {

    @Test
    public void keyboardReportsTheKeyUnderTheFinger() {
        PianoKeyboardView keyboard = new PianoKeyboardView(RuntimeEnvironment.getApplication(), null, 0);
        List<PianoKey> pressed = new ArrayList<>();
        keyboard.setOnKeyPressListener(pressed::add);
        keyboard.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        keyboard.layout(0, 0, 700, 200);

        touch(keyboard, MotionEvent.ACTION_DOWN, 50, 190);   // bottom of the first white key
        touch(keyboard, MotionEvent.ACTION_MOVE, 55, 180);   // same key: not pressed again
        touch(keyboard, MotionEvent.ACTION_MOVE, 100, 40);   // top, between C and D: the black key
        touch(keyboard, MotionEvent.ACTION_UP, 100, 40);

        assertEquals(2, pressed.size());
        assertEquals("C4", pressed.get(0).getNote().getDisplayName());
        assertEquals("C#4", pressed.get(1).getNote().getDisplayName());
        assertTrue(pressed.get(1).isBlack());

        // a new layout at the same size: two octaves, so the first key is now C3
        keyboard.setLayout(new KeyboardLayout(new IntRange(3, 4)));
        touch(keyboard, MotionEvent.ACTION_DOWN, 25, 190);
        assertEquals("C3", pressed.get(2).getNote().getDisplayName());
    }

    @Test
    public void ledgerLinesAndKeySignatures() {
        NoteRenderer r = NoteRenderer.INSTANCE;
        // treble: top line 10; G5 (11) sits on it with no ledger line, A5 (12) and B5 (13) need one
        assertEquals(new Pair<>(0, 0), r.ledgerLineCount(11, ClefType.TREBLE));
        assertEquals(new Pair<>(1, 0), r.ledgerLineCount(13, ClefType.TREBLE));
        assertEquals(Arrays.asList(12), r.ledgerLinePositions(13, ClefType.TREBLE));
        // middle C (0) below the treble staff: one line; on the bass staff it is above it
        assertEquals(new Pair<>(0, 1), r.ledgerLineCount(0, ClefType.TREBLE));
        assertEquals(new Pair<>(1, 0), r.ledgerLineCount(0, ClefType.BASS));
        assertEquals(Arrays.asList(-2, 0, 12), r.ledgerLinePositionsForInterval(12, -2, ClefType.TREBLE));

        assertArrayEquals(new int[]{10, 7, 11}, r.keySignaturePositions(3, ClefType.TREBLE));
        assertArrayEquals(new int[]{-8, -5}, r.keySignaturePositions(-2, ClefType.BASS));
        assertArrayEquals(new int[0], r.keySignaturePositions(0, ClefType.MIXED));
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.onTouchEvent(e);
        e.recycle();
    }
}
