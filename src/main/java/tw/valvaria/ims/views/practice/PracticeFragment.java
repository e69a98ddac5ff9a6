/*
 * Runs a note-reading drill: a note is drawn on the staff, the user answers on the on-screen
 * piano, and each answer updates session counts, daily usage time, weak-note stats, the
 * spaced-repetition schedule, XP and level, daily streak counters and achievements. onKeyPressed
 * does all of this bookkeeping synchronously. It then passes results to the UI through the view
 * model's LiveData fields, which setupObservers turns into label updates, animations and one-shot
 * prompts. The view model holds the state shared between the two halves, and its counters outlive
 * a rotation, while the view fields here are rebound in onViewCreated. onResume re-syncs the clef
 * and refreshes the displays; onPause closes any review session, shows a summary, then saves and
 * resets the session.
 */
package tw.valvaria.ims.views.practice;

import viewmodels.PracticeViewModel;

import effects.CelebrationLauncher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.IntRange;

import tw.valvaria.ims.R;
import tw.valvaria.ims.models.Accidental;
import tw.valvaria.ims.models.Achievement;
import tw.valvaria.ims.models.ClefType;
import tw.valvaria.ims.models.FlameLevel;
import tw.valvaria.ims.models.MusicNote;
import tw.valvaria.ims.models.NoteName;
import tw.valvaria.ims.models.PlayerLevel;
import tw.valvaria.ims.models.PracticeRecord;
import tw.valvaria.ims.models.PracticeSettings;
import tw.valvaria.ims.services.WeakNoteService;
import tw.valvaria.ims.views.components.ShareCertificationView;
import tw.valvaria.ims.views.components.XPProgressPanel;
import tw.valvaria.ims.views.keyboard.KeyboardLayout;
import tw.valvaria.ims.views.keyboard.PianoKey;
import tw.valvaria.ims.views.keyboard.PianoKeyboardView;
import tw.valvaria.ims.views.staff.StaffView;

import services.Analytics;
import services.AchievementService;
import core.DailyUsageStore;
import managers.ExperienceProgress;
import services.FlameStreak;
import services.LeaderboardService;
import services.PracticeRecordRepository;
import services.ProgressStore;
import core.ScoreSnapshot;
import managers.ShieldStore;
import core.SrsCard;
import core.SrsRepository;
import services.WeakNoteHolder;

import theme.ThemeColors;
import theme.ThemeManager;

/**
 * 練習頁 Fragment：五線譜 + 鋼琴鍵盤 + 分數顯示。
 */
public final class PracticeFragment extends Fragment implements PianoKeyboardView.OnKeyPressListener {

    /**
     * The ViewModelProvider is built only on first use. Because it is scoped to this fragment, the
     * same PracticeViewModel instance, with its counters and SRS session flags, comes back after a
     * configuration change.
     */
    private final kotlin.Lazy<PracticeViewModel> viewModelDelegate = kotlin.LazyKt.lazy(new Function0<PracticeViewModel>() {
        @Override
        public PracticeViewModel invoke() {
            androidx.lifecycle.ViewModelStoreOwner owner = PracticeFragment.this;
            ViewModelProvider provider = new ViewModelProvider(owner);
            return provider.get(PracticeViewModel.class);
        }
    });

    /**
     * Every access in this class goes through this getter, so the view model is created at the
     * first call, which happens in onViewCreated or in a click handler.
     */
    private PracticeViewModel getViewModel() {
        return viewModelDelegate.getValue();
    }

    /**
     * These view references are bound in onViewCreated and point only at the current view
     * hierarchy; they are replaced each time the view is recreated.
     */
    private StaffView staffView;
    private PianoKeyboardView keyboardView;
    private Button clefButton;
    private TextView correctLabel;
    private TextView errorLabel;
    private TextView noteNameLabel;
    private TextView streakLabel;
    private TextView srsReviewCard;
    private TextView tvLevel;
    private ProgressBar progressLevel;
    /**
     * Holds the key most recently pressed, so the answerResult observer can highlight the actual
     * key even though the pair it receives holds only the target note.
     */
    private MusicNote lastPressedNote;
    /**
     * Wall-clock start of the current session, set in onViewCreated and onResume. The summary
     * dialog and the saved record take the duration as now minus this value.
     */
    private long sessionStartTime;
    private ConstraintLayout rootLayout;
    private View levelContainer;
    private View dailyGoalBg;
    private View dailyGoalFill;
    private TextView achievementProgressLabel;
    /**
     * A per-instance guard, so the daily-goal celebration fires at most once while this fragment
     * lives, even though updateDailyGoalProgress runs after every answer.
     */
    private boolean dailyGoalCelebrated = false;

    /**
     * Replaces the color's alpha rather than scaling it: a factor of 0.7 gives (int)(0.7 × 255) =
     * 178, whatever the original alpha was. Factors outside 0–1 are not clamped.
     */
    private int adjustAlpha(int color, float factor) {
        return Color.argb((int) (factor * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Converts dp to pixels using the display density and truncates the result; for example, 18 dp
     * at density 2.75 gives 49.5, which is stored as 49.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_practice, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootLayout = view.findViewById(R.id.rootLayout);
        clefButton = view.findViewById(R.id.clefButton);
        correctLabel = view.findViewById(R.id.correctLabel);
        errorLabel = view.findViewById(R.id.errorLabel);
        noteNameLabel = view.findViewById(R.id.noteNameLabel);
        staffView = view.findViewById(R.id.staffView);
        keyboardView = view.findViewById(R.id.keyboardView);
        streakLabel = view.findViewById(R.id.streakLabel);
        dailyGoalBg = view.findViewById(R.id.dailyGoalBg);
        dailyGoalFill = view.findViewById(R.id.dailyGoalFill);
        achievementProgressLabel = view.findViewById(R.id.achievementProgressLabel);
        srsReviewCard = view.findViewById(R.id.srsReviewCard);
        tvLevel = view.findViewById(R.id.tvLevel);
        progressLevel = view.findViewById(R.id.progressLevel);
        levelContainer = view.findViewById(R.id.levelContainer);

        // The fragment itself receives key presses, so every answer enters through onKeyPressed.
        keyboardView.setOnKeyPressListener(this);

        // Devices whose smallest width is at least 600 dp get a different keyboard layout and a
        // staff drawn 1.5 times larger; smaller screens keep the view defaults.
        boolean isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        if (isTablet) {
            keyboardView.setLayout(new tw.valvaria.ims.views.keyboard.KeyboardLayout(new IntRange(3, 4)));
            staffView.setTabletScaleFactor(1.5f);
        }

        clefButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PracticeViewModel vm = PracticeFragment.this.getViewModel();
                // 依序切換到下一個譜號
                List<ClefType> entries = ClefType.getEntries();
                MutableLiveData<ClefType> clefLiveData = vm.clefType;
                ClefType from = clefLiveData.getValue();
                if (from == null) {
                    from = ClefType.TREBLE;
                }
                // Steps to the next clef in entry order, and the modulo wraps the last entry back
                // to the first. A null current value is treated as TREBLE before the index lookup.
                ClefType to = entries.get((entries.indexOf(from) + 1) % entries.size());
                FirebaseAnalytics clefAnalytics = Analytics.firebase();
                Bundle clefBundle = new Bundle();
                clefBundle.putString("from", from.name());
                clefBundle.putString("to", to.name());
                clefAnalytics.logEvent("clef_change", clefBundle);
                // The order of these steps matters. The LiveData change makes the observer redraw
                // the clef. The settings write keeps onResume from seeing a mismatch and resetting
                // again. The session is reset before a new note is picked for the new clef.
                clefLiveData.setValue(to);
                vm.settings.setClefType(to);
                vm.resetSession();
                vm.pickNextNote();
            }
        });

        levelContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PracticeFragment.this.showXpPanel();
            }
        });

        srsReviewCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PracticeViewModel vm = PracticeFragment.this.getViewModel();
                // Starts a review session. The three counters are zeroed so that the
                // srs_review_session_end bundle built in onPause reports only this session's
                // answers.
                vm.srsSessionActive = true;
                vm.srsReviewedCount = 0;
                vm.srsCorrectCount = 0;
                vm.srsErrorCount = 0;
                ClefType clef = vm.clefType.getValue();
                if (clef == null) {
                    clef = ClefType.TREBLE;
                }
                // The due count is read once at the start of the session and goes into the start
                // bundle together with the clef name.
                int dueCount = SrsRepository.Companion.getInstance(vm.getAppContext()).getDueCount();
                String clefName = clef.name();
                FirebaseAnalytics startAnalytics = Analytics.firebase();
                Bundle startBundle = new Bundle();
                startBundle.putString("platform", "android");
                startBundle.putInt("schema_version", 1);
                startBundle.putInt("due_count", dueCount);
                startBundle.putString("clef", clefName);
                startAnalytics.logEvent("srs_review_session_start", startBundle);
                vm.pickNextNote();
                // The card is hidden at once, and updateSrsReviewCard keeps it hidden for as long
                // as srsSessionActive stays true.
                srsReviewCard.setVisibility(View.GONE);
            }
        });

        // The listener sits on a shared ExperienceProgress instance and is replaced each time the
        // view is created. It is called synchronously from the XP code in onKeyPressed, so the
        // celebration is posted to the main looper and runs after the current answer has been
        // fully processed.
        ExperienceProgress.Companion.getInstance(requireContext()).levelUpListener = new Function2<Integer, PlayerLevel, Unit>() {
            @Override
            public Unit invoke(Integer newLevel, PlayerLevel playerLevel) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        PracticeFragment.this.showLevelUpCelebration(newLevel, playerLevel);
                    }
                });
                return Unit.INSTANCE;
            }
        };

        ProgressStore.install(ProgressStore.Companion.getInstance(requireContext()));

        // Observers are registered before the first pickNextNote, so the first note reaches the
        // staff through the currentNote observer; the displays are then filled from stored values.
        setupObservers();
        updateLevelDisplay();
        updateStreakDisplay();
        updateDailyGoalProgress();

        // Marks the start of the timed session used by the summary and the saved record.
        sessionStartTime = System.currentTimeMillis();
        getViewModel().pickNextNote();

        // Builds the practice_start bundle from the current clef (TREBLE if unset) and the
        // include-sharps preference.
        ClefType vmClefType = getViewModel().clefType.getValue();
        if (vmClefType == null) {
            vmClefType = ClefType.TREBLE;
        }
        PracticeSettings settings = PracticeSettings.Companion.getInstance(requireContext());
        boolean includeSharps = settings.getIncludeSharps();
        FirebaseAnalytics analytics = Analytics.firebase();
        Bundle startParams = new Bundle();
        startParams.putString("clef", vmClefType.name());
        startParams.putBoolean("include_sharps", includeSharps);
        analytics.logEvent("practice_start", startParams);
    }

    @Override
    public void onKeyPressed(PianoKey key) {
        // Saved before anything else so the feedback observer can light the key that was actually
        // pressed.
        lastPressedNote = key.getNote();
        PracticeViewModel viewModel = getViewModel();
        MusicNote pressed = key.getNote();
        MusicNote expected = viewModel.currentNote.getValue();
        // The raw press is recorded even when no note is on screen; the null check that stops the
        // rest of the handling comes after it.
        viewModel.keyPressRecorder.record(pressed, expected);

        MusicNote answered = key.getNote();
        MusicNote target = viewModel.currentNote.getValue();
        // currentNote is cleared after a correct answer and stays null until the next note is
        // picked. Presses made during the correct-answer animation therefore end here and score
        // nothing.
        if (target == null) {
            return;
        }
        Context appContext = viewModel.getAppContext();
        // Only the note name and the accidental are compared; no other property of the MusicNote
        // takes part.
        boolean correct = answered.getNoteName() == target.getNoteName()
            && answered.getAccidental() == target.getAccidental();

        // 累計今日練習秒數（以 GMT+8 的日期換日）
        if (viewModel.usageTimerStart == 0L) {
            // The first press of a session only starts the timer. It has run for zero seconds at
            // that point, so nothing is credited yet.
            viewModel.usageTimerStart = System.currentTimeMillis();
        }
        if (viewModel.usageTimerStart > 0L) {
            // Counts whole seconds since the timer last moved, so 12.7 s gives 12. When at least
            // one second is credited, the timer restarts from now and the 0.7 s remainder is
            // dropped. Below one second it keeps running and carries over to the next press.
            int elapsedSeconds = (int) ((System.currentTimeMillis() - viewModel.usageTimerStart) / 1000);
            if (elapsedSeconds > 0) {
                DailyUsageStore usage = DailyUsageStore.Companion.getInstance(appContext);
                DateFormat usageFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                usageFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                String usageDate = usageFormat.format(new Date());
                SharedPreferences usagePrefs = usage.prefs;
                // If the GMT+8 date differs from the stored date, the day's session count and
                // seconds are zeroed and the new date is stored before the elapsed seconds are
                // added.
                if (!usageDate.equals(usagePrefs.getString("daily_date", null))) {
                    usagePrefs.edit().putInt("daily_session_count", 0).putInt("daily_used_seconds", 0)
                        .putString("daily_date", usageDate).apply();
                }
                int usedSeconds = usagePrefs.getInt("daily_used_seconds", 0);
                usagePrefs.edit().putInt("daily_used_seconds", usedSeconds + elapsedSeconds).apply();
                viewModel.usageTimerStart = System.currentTimeMillis();
            }
        }

        ClefType clef = viewModel.clefType.getValue();
        if (clef == null) {
            clef = ClefType.TREBLE;
        }
        // Every answer, right or wrong, goes into the weak-note stats for the target note under
        // the current clef.
        WeakNoteHolder.Companion.getInstance(appContext).recordAnswer(target, clef, correct);

        // The schedule changes only while a review session started from the card is active and SRS
        // is enabled. A target that has no card in the schedule still counts toward the session
        // tallies below.
        if (viewModel.srsSessionActive && viewModel.srsEnabled) {
            SrsRepository srs = SrsRepository.Companion.getInstance(appContext);
            String noteKey = SrsRepository.keyFor(target, clef);
            // The whole schedule is loaded, one card is changed, and the whole map is written back
            // as JSON under srs_schedule.
            LinkedHashMap<String, SrsCard> cards = new LinkedHashMap<>(srs.loadCards());
            SrsCard card = cards.get(noteKey);
            if (card != null) {
                int intervalBefore = card.intervalDays;
                // A correct answer grows the interval: 1 day on the first success, 3 days on the
                // second, and after that the previous interval times ease, rounded and kept within
                // 1–60. For example, reaching reps 3 from a 3-day interval with ease 2.5 gives
                // round(7.5) = 8 days.
                if (correct) {
                    int reps = card.reps + 1;
                    card.reps = reps;
                    int nextInterval;
                    if (reps == 1) {
                        nextInterval = 1;
                    } else if (reps == 2) {
                        nextInterval = 3;
                    } else {
                        nextInterval = Math.min(60, Math.max(1, (int) Math.round(intervalBefore * card.ease)));
                    }
                    card.intervalDays = nextInterval;
                } else {
                    // A miss restarts the card: reps go back to 0, a lapse is counted, and ease
                    // drops by 0.2 but never below 1.3 (2.5 becomes 2.3). The card then comes due
                    // again after one day.
                    card.reps = 0;
                    card.lapses++;
                    card.ease = Math.max(1.3, card.ease - 0.2);
                    card.intervalDays = 1;
                }
                // 日期以 yyyyMMdd 整數保存
                Calendar dueCal = Calendar.getInstance();
                // The due date is today plus the interval, and a negative interval is never used
                // to move it backwards.
                dueCal.add(Calendar.DAY_OF_YEAR, Math.max(0, card.intervalDays));
                card.dueDate = SrsRepository.dateNumber(dueCal);
                card.lastReviewed = SrsRepository.today();
                cards.put(noteKey, card);
                srs.prefs.edit().putString("srs_schedule", srs.gson.toJson(cards)).apply();

                // Ease is sent as a whole number scaled by 100, so 2.3 becomes 230.
                int easeX100 = (int) Math.round(card.ease * 100);
                int intervalAfter = card.intervalDays;
                int repsAfter = card.reps;
                String cardClef = card.clef;
                FirebaseAnalytics reviewAnalytics = Analytics.firebase();
                Bundle reviewBundle = new Bundle();
                reviewBundle.putString("platform", "android");
                reviewBundle.putInt("schema_version", 1);
                reviewBundle.putBoolean("correct", correct);
                reviewBundle.putInt("interval_days_before", intervalBefore);
                reviewBundle.putInt("interval_days_after", intervalAfter);
                reviewBundle.putInt("reps", repsAfter);
                reviewBundle.putInt("ease_x100", easeX100);
                reviewBundle.putString("clef", cardClef);
                reviewAnalytics.logEvent("srs_card_reviewed", reviewBundle);
                // The graduation bundle is built only when this review lifts the interval from
                // below 7 days to 7 or more, for example from 3 to 8.
                if (intervalBefore < 7) {
                    int graduatedInterval = card.intervalDays;
                    if (graduatedInterval >= 7) {
                        FirebaseAnalytics graduatedAnalytics = Analytics.firebase();
                        Bundle graduatedBundle = new Bundle();
                        graduatedBundle.putString("platform", "android");
                        graduatedBundle.putInt("schema_version", 1);
                        graduatedBundle.putInt("interval_days", graduatedInterval);
                        graduatedBundle.putInt("ease_x100", easeX100);
                        graduatedBundle.putString("clef", cardClef);
                        graduatedAnalytics.logEvent("srs_note_graduated", graduatedBundle);
                    }
                }
            }
            // These session tallies count every answer given during a review session, including
            // answers whose target had no card.
            viewModel.srsReviewedCount++;
            if (correct) {
                viewModel.srsCorrectCount++;
            } else {
                viewModel.srsErrorCount++;
            }
        }

        if (correct) {
            MutableLiveData<Integer> correctLiveData = viewModel.correctCount;
            Integer currentCorrect = correctLiveData.getValue();
            // The session and lifetime correct counts both rise by one, and a null session count
            // starts from 0.
            correctLiveData.setValue((currentCorrect != null ? currentCorrect : 0) + 1);
            PracticeSettings settings = viewModel.settings;
            settings.setTotalLifetimeCorrect(settings.getTotalLifetimeCorrect() + 1);
            // The run of consecutive correct answers drives combo checks and the challenge prompt.
            // Clearing lastWrongNote lets the next wrong key count again, even if it repeats an
            // earlier mistake.
            viewModel.consecutiveCorrect++;
            viewModel.lastWrongNote = null;
            // The target is cleared before the next note is picked so the same note cannot be
            // scored twice; see the null check at the top of this method.
            viewModel.currentNote.setValue(null);
            WeakNoteHolder.Companion.getInstance(appContext).recordCorrect(target, clef);
            CelebrationLauncher.checkCombo(appContext, viewModel.consecutiveCorrect);
            FlameStreak.Companion.getInstance(appContext).recordPractice();

            ExperienceProgress xp = ExperienceProgress.Companion.getInstance(appContext);
            // XP for a correct answer depends on the combo after this answer: 10 XP for combos
            // 1–4, 15 from 5, and 20 from 10.
            int combo = xp.currentCombo + 1;
            xp.currentCombo = combo;
            int xpGain = (int) (10 * (combo >= 10 ? 2.0 : combo >= 5 ? 1.5 : 1.0));
            Locale locale = Locale.US;
            DateFormat xpFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
            xpFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            String xpDate = xpFormat.format(new Date());
            SharedPreferences xpPrefs = xp.prefs;
            // 每日第一次答對加 50 XP
            if (!xpDate.equals(xpPrefs.getString("xp_firstPracticeDate", null))) {
                // The day is judged in GMT+8. For example, combo 6 on the first correct answer of
                // such a day earns 15 + 50 = 65 XP.
                xpPrefs.edit().putString("xp_firstPracticeDate", xpDate).apply();
                xpGain += 50;
            }
            // The level is read before and after the new total is written to prefs, so a level-up
            // is detected only when this gain crosses a threshold. The listener and the level_up
            // bundle then receive the new level.
            int levelBefore = xp.getCurrentLevel();
            int totalXp = xp.getTotalXp() + xpGain;
            xp.prefs.edit().putInt("xp_totalXP", totalXp).apply();
            int levelAfter = xp.getCurrentLevel();
            if (levelAfter > levelBefore) {
                PlayerLevel level = PlayerLevel.Companion.forLevel(levelAfter);
                // Invoked synchronously here. The fragment's listener only posts the overlay, so
                // the overlay appears after this method returns.
                Function2<? super Integer, ? super PlayerLevel, Unit> listener = xp.levelUpListener;
                if (listener != null) {
                    listener.invoke(levelAfter, level);
                }
                int totalAfter = xp.getTotalXp();
                FirebaseAnalytics levelAnalytics = Analytics.firebase();
                Bundle levelBundle = new Bundle();
                levelBundle.putInt("new_level", levelAfter);
                levelBundle.putInt("total_xp", totalAfter);
                levelAnalytics.logEvent("level_up", levelBundle);
                Analytics.setUserLevel(levelAfter, level.name());
            }
            // xp_earned carries the full gain, including the daily bonus.
            FirebaseAnalytics xpAnalytics = Analytics.firebase();
            Bundle xpBundle = new Bundle();
            xpBundle.putInt("amount", xpGain);
            xpBundle.putString("source", "correct_answer");
            xpAnalytics.logEvent("xp_earned", xpBundle);

            ShieldStore shieldStore = ShieldStore.Companion.getInstance(appContext);
            // The read-increment-write of the daily correct counter happens while holding the
            // store's monitor, so two updates cannot interleave. The day here is judged in the
            // device's default time zone, unlike the GMT+8 dates above.
            synchronized (shieldStore) {
                DateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
                localFormat.setTimeZone(TimeZone.getDefault());
                String localDate = localFormat.format(new Date());
                int dailyCorrect;
                if (localDate.equals(shieldStore.prefs.getString("flame_dailyCorrectDate", null))) {
                    dailyCorrect = shieldStore.prefs.getInt("flame_dailyCorrect", 0) + 1;
                } else {
                    shieldStore.prefs.edit().putString("flame_dailyCorrectDate", localDate).apply();
                    dailyCorrect = 1;
                }
                shieldStore.prefs.edit().putInt("flame_dailyCorrect", dailyCorrect).apply();
                // Only the fifth correct answer of a local day calls recordPractice again; the
                // fourth or sixth does nothing extra.
                if (dailyCorrect == 5) {
                    FlameStreak.Companion.getInstance(ShieldStore.appContext).recordPractice();
                }
            }

            // Exactly twenty consecutive correct answers raise the challenge prompt, once per view
            // model; challengePromptShown stops a later run of twenty from raising it again.
            if (viewModel.consecutiveCorrect == 20 && !viewModel.challengePromptShown) {
                viewModel.challengePromptShown = true;
                viewModel.challengeModePrompt.setValue(Boolean.TRUE);
            }
        } else {
            // Any miss drops both the local run and the XP combo to zero and empties the combo
            // history, so the next correct answer earns the base 10 XP.
            viewModel.consecutiveCorrect = 0;
            ExperienceProgress xp = ExperienceProgress.Companion.getInstance(appContext);
            xp.currentCombo = 0;
            xp.comboHistory.clear();
            // 連續按同一個錯誤音符只算一次錯誤
            NoteName noteName = answered.getNoteName();
            MusicNote lastWrong = viewModel.lastWrongNote;
            boolean repeatedWrong = false;
            // A miss counts as a repeat when both its name and accidental match the previous
            // counted miss. With no previous miss, the comparison against null fails and the miss
            // counts.
            if (noteName == (lastWrong != null ? lastWrong.getNoteName() : null)) {
                Accidental accidental = answered.getAccidental();
                MusicNote lastWrongAgain = viewModel.lastWrongNote;
                repeatedWrong = accidental == (lastWrongAgain != null ? lastWrongAgain.getAccidental() : null);
            }
            // Only a new wrong note raises errorCount and wrongAnswerCount and becomes
            // lastWrongNote, so pressing the same wrong key three times in a row counts as one
            // error.
            if (!repeatedWrong) {
                MutableLiveData<Integer> errorLiveData = viewModel.errorCount;
                Integer currentError = errorLiveData.getValue();
                errorLiveData.setValue((currentError != null ? currentError : 0) + 1);
                viewModel.wrongAnswerCount++;
                viewModel.lastWrongNote = answered;
            }
        }

        // New users get a request after 30 counted wrong answers or under the timer condition.
        // Other users get one on every 15th counted wrong answer (15, 30, 45…), but not within
        // 120000 ms (two minutes) of the last prompt actually shown. The flag is only a request:
        // the permissionRequest observer decides whether anything appears.
        if (viewModel.settings.isNewUser()) {
            if (viewModel.wrongAnswerCount >= 30
                || viewModel.usageTimerStart != 0L && System.currentTimeMillis() - viewModel.usageTimerStart > 300000L) {
                viewModel.permissionRequest.setValue(Boolean.TRUE);
            }
        } else {
            int wrongCount = viewModel.wrongAnswerCount;
            if (!correct && wrongCount > 0 && wrongCount % 15 == 0
                && (viewModel.lastPromptShownAt == 0L || System.currentTimeMillis() - viewModel.lastPromptShownAt >= 120000L)) {
                viewModel.permissionRequest.setValue(Boolean.TRUE);
            }
        }

        FlameStreak streak = FlameStreak.Companion.getInstance(appContext);
        AchievementService achievements = AchievementService.Companion.getInstance(appContext);
        Integer correctValue = viewModel.correctCount.getValue();
        int correctTotal = correctValue != null ? correctValue : 0;
        Integer errorValue = viewModel.errorCount.getValue();
        // Achievements are checked after every answer using the session's correct and error
        // counts, the current flame streak and the clef. A non-empty result publishes one of the
        // unlocked achievements as a one-shot event.
        ArrayList<Achievement> unlocked = achievements.checkAchievements(correctTotal,
            errorValue != null ? errorValue : 0, streak.getCurrentStreak(), clef, null);
        if (!unlocked.isEmpty()) {
            viewModel.achievementEvent.setValue(CollectionsKt.first(unlocked));
        }
        // Published last, so the observer sees counts and state that are already updated. The pair
        // holds the result and the target note.
        viewModel.answerResult.setValue(new Pair<>(correct, target));
    }

    /**
     * Every observer is tied to the view lifecycle owner. Each one stops when the view is
     * destroyed and is added again on the next onViewCreated, without piling up duplicates.
     */
    private void setupObservers() {
        // A null note, set after a correct answer, is ignored, so the old note stays drawn during
        // the correct animation. A new note also clears the name label left by the previous
        // answer.
        getViewModel().currentNote.observe(getViewLifecycleOwner(), new ClickActionObserver(new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object p1) {
                MusicNote it = (MusicNote) p1;
                ClefType clef = PracticeFragment.this.getViewModel().clefType.getValue();
                if (it != null && clef != null) {
                    PracticeFragment.this.staffView.showNote(it, clef, true);
                    PracticeFragment.this.noteNameLabel.setText("");
                }
                return Unit.INSTANCE;
            }
        }));

        getViewModel().correctCount.observe(getViewLifecycleOwner(), new ClickActionObserver(new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object p1) {
                Integer it = (Integer) p1;
                // The drawable is mutated before tinting so the tint does not leak into other
                // users of the same resource. Icons here are 18 dp with 4 dp padding.
                Drawable checkmark = ContextCompat.getDrawable(PracticeFragment.this.requireContext(), R.drawable.ic_checkmark);
                checkmark = checkmark != null ? checkmark.mutate() : null;
                if (checkmark != null) {
                    checkmark.setBounds(0, 0, PracticeFragment.this.dp(18), PracticeFragment.this.dp(18));
                }

                // Falls back to ThemeColors.DEFAULT when no theme has been set; every theme read
                // in this class uses the same fallback.
                ThemeColors colors = ThemeManager.currentTheme.getValue();
                if (colors == null) {
                    colors = ThemeColors.DEFAULT;
                }
                if (checkmark != null) {
                    DrawableCompat.setTint(checkmark, colors.correctColor);
                }
                correctLabel.setCompoundDrawablesRelative(checkmark, null, null, null);
                correctLabel.setCompoundDrawablePadding(PracticeFragment.this.dp(4));
                correctLabel.setText(String.valueOf(it));
                return Unit.INSTANCE;
            }
        }));

        getViewModel().errorCount.observe(getViewLifecycleOwner(), new ClickActionObserver(new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object p1) {
                Integer it = (Integer) p1;
                Drawable crossmark = ContextCompat.getDrawable(PracticeFragment.this.requireContext(), R.drawable.ic_crossmark);
                crossmark = crossmark != null ? crossmark.mutate() : null;
                if (crossmark != null) {
                    crossmark.setBounds(0, 0, PracticeFragment.this.dp(18), PracticeFragment.this.dp(18));
                }

                ThemeColors colors = ThemeManager.currentTheme.getValue();
                if (colors == null) {
                    colors = ThemeColors.DEFAULT;
                }
                if (crossmark != null) {
                    DrawableCompat.setTint(crossmark, colors.errorColor);
                }
                errorLabel.setCompoundDrawablesRelative(crossmark, null, null, null);
                errorLabel.setCompoundDrawablePadding(PracticeFragment.this.dp(4));
                errorLabel.setText(String.valueOf(it));
                return Unit.INSTANCE;
            }
        }));

        getViewModel().clefType.observe(getViewLifecycleOwner(), new ClickActionObserver(new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object p1) {
                ClefType it = (ClefType) p1;
                // The display name is looked up by resource name at run time from the clef's key.
                // The staff also switches clef here, so a clefType change from the button or from
                // onResume redraws both the button and the staff.
                int resId = PracticeFragment.this.getResources().getIdentifier(it.getDisplayNameKey(), "string", PracticeFragment.this.requireContext().getPackageName());
                String clefName = PracticeFragment.this.getString(resId);
                Drawable musicNote = ContextCompat.getDrawable(PracticeFragment.this.requireContext(), R.drawable.ic_music_note);
                musicNote = musicNote != null ? musicNote.mutate() : null;
                if (musicNote != null) {
                    musicNote.setBounds(0, 0, PracticeFragment.this.dp(18), PracticeFragment.this.dp(18));
                }

                ThemeColors colors = ThemeManager.currentTheme.getValue();
                if (colors == null) {
                    colors = ThemeColors.DEFAULT;
                }
                if (musicNote != null) {
                    DrawableCompat.setTint(musicNote, colors.clefTextColor);
                }
                clefButton.setCompoundDrawablesRelative(musicNote, null, null, null);
                clefButton.setCompoundDrawablePadding(PracticeFragment.this.dp(4));
                clefButton.setText(clefName);
                staffView.setClefType(it);
                return Unit.INSTANCE;
            }
        }));

        getViewModel().answerResult.observe(getViewLifecycleOwner(), new ClickActionObserver(new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object p1) {
                Pair<?, ?> answer = (Pair<?, ?>) p1;
                // Null is the cleared state written at the end of this handler, so that change
                // re-enters here and returns at once.
                if (answer == null) {
                    return Unit.INSTANCE;
                }
                boolean isCorrect = (Boolean) answer.getFirst();
                MusicNote note = (MusicNote) answer.getSecond();
                if (isCorrect) {
                    TextView nameLabel = PracticeFragment.this.noteNameLabel;
                    PracticeSettings prefs = PracticeSettings.Companion.getInstance(PracticeFragment.this.requireContext());
                    // On a correct answer, the note name is shown in the naming system chosen in
                    // settings, and the pressed key gets positive feedback; the target is used if
                    // no key was recorded.
                    nameLabel.setText(note.displayNameForNaming(prefs.getNoteNaming()));
                    keyboardView.showAnswerFeedback(lastPressedNote != null ? lastPressedNote : note, note, true);

                    // The floating amount is recomputed from the combo already raised in
                    // onKeyPressed, using the same 10/15/20 steps. The daily 50 XP bonus is not
                    // part of this figure.
                    ExperienceProgress progressTracker = ExperienceProgress.Companion.getInstance(PracticeFragment.this.requireContext());
                    int combo = progressTracker.currentCombo;
                    int baseXp = 10;
                    int xpGain;
                    if (combo >= 10) {
                        xpGain = (int) (baseXp * 2.0);
                    } else if (combo >= 5) {
                        xpGain = (int) (baseXp * 1.5);
                    } else {
                        xpGain = baseXp;
                    }
                    showXPFloat(xpGain);
                    updateLevelDisplay();

                    ThemeColors correctTheme = ThemeManager.currentTheme.getValue();
                    if (correctTheme == null) {
                        correctTheme = ThemeColors.DEFAULT;
                    }
                    // The next note is picked only when the staff's correct animation finishes, so
                    // the user sees the hit before the note changes.
                    staffView.animateCorrect(correctTheme.correctColor, CollectionsKt.listOf(new Integer[]{correctTheme.correctColor, correctTheme.noteColor, adjustAlpha(correctTheme.clefTextColor, 0.7f)}), new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            getViewModel().pickNextNote();
                            return Unit.INSTANCE;
                        }
                    });
                } else {
                    // A wrong answer only shows key feedback; the same note stays on the staff so
                    // the user can try again.
                    if (lastPressedNote != null) {
                        keyboardView.showAnswerFeedback(lastPressedNote, note, false);
                    }
                }
                // Cleared so the event is handled only once; the refreshes below run for both
                // outcomes.
                getViewModel().answerResult.setValue(null);
                updateStreakDisplay();
                updateDailyGoalProgress();
                updateAchievementProgress();
                return Unit.INSTANCE;
            }
        }));

        getViewModel().permissionRequest.observe(getViewLifecycleOwner(), new ClickActionObserver(new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object p1) {
                // Set by onKeyPressed. The time is recorded only when canRequestPermission returns
                // true, which feeds the two-minute spacing for returning users. The flag is reset
                // either way, so each request is handled once.
                boolean shouldRequest = (Boolean) p1;
                if (shouldRequest) {
                    FragmentActivity activity = PracticeFragment.this.getActivity();
                    boolean shouldShowPrompt = false;
                    if (activity != null) {
                        shouldShowPrompt = ProgressStore.Companion.getInstance(PracticeFragment.this.requireContext()).canRequestPermission(activity);
                    }
                    if (shouldShowPrompt) {
                        getViewModel().lastPromptShownAt = System.currentTimeMillis();
                    }
                    getViewModel().permissionRequest.setValue(Boolean.FALSE);
                }
                return Unit.INSTANCE;
            }
        }));

        getViewModel().achievementEvent.observe(getViewLifecycleOwner(), new ClickActionObserver(new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object p1) {
                Achievement achievement = (Achievement) p1;
                if (achievement != null) {
                    showAchievementToast(achievement);
                    // Reset to null after showing, so a re-delivery of the last value does not
                    // show the toast twice.
                    getViewModel().achievementEvent.setValue(null);
                }
                return Unit.INSTANCE;
            }
        }));

        getViewModel().challengeModePrompt.observe(getViewLifecycleOwner(), new ClickActionObserver(new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object p1) {
                boolean shouldPrompt = (Boolean) p1;
                if (shouldPrompt) {
                    // Shown over the root layout; the flag then goes back to FALSE so the prompt
                    // appears once.
                    ChallengeModePrompt.INSTANCE.show(rootLayout);
                    getViewModel().challengeModePrompt.setValue(Boolean.FALSE);
                }
                return Unit.INSTANCE;
            }
        }));

        ThemeManager.currentTheme.observe(getViewLifecycleOwner(), new ClickActionObserver(new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object p1) {
                ThemeColors colors = (ThemeColors) p1;
                // A theme change recolors the fixed views at once. Icons and bars built elsewhere
                // read the theme again whenever they are rebuilt.
                applyTheme(colors);
                return Unit.INSTANCE;
            }
        }));
    }

    private void applyTheme(ThemeColors colors) {
        rootLayout.setBackgroundColor(colors.backgroundColor);

        clefButton.setTextColor(colors.clefTextColor);
        correctLabel.setTextColor(colors.correctColor);
        errorLabel.setTextColor(colors.errorColor);
        noteNameLabel.setTextColor(colors.noteNameColor);

        staffView.setStaffLineColor(colors.staffLineColor);
        staffView.setNoteColor(colors.noteColor);

        keyboardView.setWhiteKeyColor(colors.whiteKeyColor);
        keyboardView.setBlackKeyColor(colors.blackKeyColor);
        keyboardView.setCorrectColor(colors.correctColor);
        keyboardView.setErrorColor(colors.errorColor);

        // The level bar uses the note color for progress and a 15%-alpha note-name color for the
        // track behind it.
        tvLevel.setTextColor(colors.noteColor);
        ProgressBar progressBar = progressLevel;
        Drawable progressDrawable = progressBar.getProgressDrawable();
        if (progressDrawable != null) {
            progressDrawable.setTint(colors.noteColor);
        }
        Drawable progressBg = progressBar.getBackground();
        if (progressBg != null) {
            progressBg.setTint(adjustAlpha(colors.noteNameColor, 0.15f));
        }
    }

    /**
     * Floating "+N XP" label. It is skipped when the fragment is no longer attached to a context.
     */
    private void showXPFloat(int points) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        ThemeColors colors = ThemeManager.currentTheme.getValue();
        if (colors == null) {
            colors = ThemeColors.DEFAULT;
        }
        TextView xpLabel = new TextView(context);
        xpLabel.setText("+" + points + " XP");
        xpLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        xpLabel.setTextColor(colors.noteColor);
        xpLabel.setTypeface(null, Typeface.BOLD);
        xpLabel.setShadowLayer(4.0f, 0.0f, 2.0f, adjustAlpha(colors.clefTextColor, 0.3f));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        // The label starts 30 px above the staff's top edge, but never less than 60 px from the
        // top of the root.
        float startY = (float) staffView.getTop() - 30.0f;
        if (startY < 60.0f) startY = 60.0f;
        xpLabel.setTranslationY(startY);

        ViewGroup container = rootLayout;
        container.addView(xpLabel, params);
        // Horizontal centering waits for a post because the label's width is still 0 until it has
        // been measured.
        xpLabel.post(new Runnable() {
            @Override
            public void run() {
                xpLabel.setTranslationX(container.getWidth() / 2.0f - (float) xpLabel.getWidth() / 2.0f);
            }
        });

        // The label rises 80 px while fading out over 800 ms, after a 100 ms delay. It is removed
        // when the animation ends, so repeated answers do not leave labels behind in the root
        // layout.
        ObjectAnimator moveUp = ObjectAnimator.ofFloat(xpLabel, "translationY",
            xpLabel.getTranslationY(), xpLabel.getTranslationY() - 80.0f);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(xpLabel, "alpha", 1.0f, 0.0f);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(moveUp, fadeOut);
        animSet.setDuration(800L);
        animSet.setStartDelay(100L);
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                container.removeView(xpLabel);
            }
        });
        animSet.start();
    }

    private void showAchievementToast(Achievement achievement) {
        String msg;
        // The name key is looked up as a string resource. A missing resource (id 0) or any
        // exception during lookup falls back to the raw key.
        try {
            int resId = getResources().getIdentifier(achievement.getNameKey(), "string", requireContext().getPackageName());
            if (resId != 0) {
                msg = getString(resId);
            } else {
                msg = achievement.getNameKey();
            }
        } catch (Exception ignored) {
            msg = achievement.getNameKey();
        }
        ThemeColors tc = ThemeManager.currentTheme.getValue();
        if (tc == null) {
            tc = ThemeColors.DEFAULT;
        }
        Snackbar sb = Snackbar.make(rootLayout, msg, Snackbar.LENGTH_SHORT);
        sb.getView().setBackgroundTintList(ColorStateList.valueOf(tc.noteColor));
        sb.show();
    }

    /**
     * Nothing is shown when the view model's session count is below 1; null counts are passed as
     * 0.
     */
    private void showSessionSummaryIfNeeded() {
        Integer correctVal = getViewModel().correctCount.getValue();
        if (getViewModel().getSessionCount() < 1) {
            return;
        }
        long totalMs = System.currentTimeMillis() - sessionStartTime;
        SessionSummaryDialog dialog = SessionSummaryDialog.Companion.newInstance(
            correctVal != null ? correctVal : 0,
            getViewModel().errorCount.getValue() != null ? getViewModel().errorCount.getValue() : 0,
            totalMs
        );
        dialog.show(getParentFragmentManager(), "session_summary");
    }

    /**
     * Nothing is saved when the session count is 0. The record holds the clef name (TREBLE when
     * unset), both counts with null read as 0, and the time since sessionStartTime.
     */
    private void saveCurrentSession() {
        if (getViewModel().getSessionCount() <= 0) {
            return;
        }
        ClefType currentClef = getViewModel().clefType.getValue();
        String clefName = currentClef != null ? currentClef.name() : ClefType.TREBLE.name();
        Integer correctCount = getViewModel().correctCount.getValue();
        Integer errorCount = getViewModel().errorCount.getValue();
        long duration = System.currentTimeMillis() - sessionStartTime;
        // id 與時間戳使用預設值（新 UUID、現在時間）
        PracticeRecord record = new PracticeRecord(
            UUID.randomUUID().toString(), System.currentTimeMillis(), clefName,
            correctCount != null ? correctCount : 0,
            errorCount != null ? errorCount : 0,
            duration
        );
        PracticeRecordRepository.Companion.getInstance(requireContext()).addRecord(record);
        ClefType endClef = getViewModel().clefType.getValue();
        if (endClef == null) endClef = ClefType.TREBLE;
        FirebaseAnalytics endAnalytics = Analytics.firebase();
        Bundle endBundle = new Bundle();
        endBundle.putString("clef", endClef.name());
        endBundle.putInt("correct", record.getCorrectCount());
        endBundle.putInt("errors", record.getErrorCount());
        // The duration is truncated to whole seconds, so 95400 ms gives 95.
        endBundle.putLong("duration_seconds", record.getDuration() / 1000);
        endAnalytics.logEvent("practice_session_end", endBundle);

        Context boardContext = requireContext();
        LeaderboardService board = LeaderboardService.Companion.getInstance(boardContext);
        int sessionCorrect = record.getCorrectCount();
        // The week check runs before the weekly total is read. This session's correct count is
        // then added and the result is uploaded.
        board.checkWeekReset();
        SharedPreferences boardPrefs = board.prefs;
        int weeklyCorrect = boardPrefs.getInt("leaderboard_weeklyCorrect", 0);
        boardPrefs.edit().putInt("leaderboard_weeklyCorrect", weeklyCorrect + sessionCorrect).apply();
        board.upload(boardContext);

        // Reset last, after the record, the end bundle and the leaderboard have all read the
        // counts.
        getViewModel().resetSession();
    }

    /**
     * The label is hidden when the streak is 0 or less. Otherwise the fire icon and the text take
     * the color of the current flame level.
     */
    private void updateStreakDisplay() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FlameStreak streak = FlameStreak.Companion.getInstance(context);
        // The reset check runs before the streak is read, so a lapsed streak is not shown.
        streak.checkAndResetStreak();
        int streakDays = streak.getCurrentStreak();
        ShieldStore.Companion.getInstance(context);
        FlameLevel currentLevel = ShieldStore.getCurrentFlameLevel();

        if (streakDays <= 0) {
            streakLabel.setVisibility(View.GONE);
            return;
        }

        int color = ContextCompat.getColor(context, currentLevel.getColorRes());
        Drawable fireIcon = ContextCompat.getDrawable(context, R.drawable.ic_fire);
        fireIcon = fireIcon != null ? fireIcon.mutate() : null;
        if (fireIcon != null) {
            fireIcon.setBounds(0, 0, dp(18), dp(18));
        }
        if (fireIcon != null) {
            DrawableCompat.setTint(fireIcon, color);
        }
        streakLabel.setCompoundDrawablesRelative(fireIcon, null, null, null);
        streakLabel.setCompoundDrawablePadding(dp(4));
        streakLabel.setText(String.valueOf(streakDays));
        streakLabel.setTextColor(color);
        streakLabel.setVisibility(View.VISIBLE);
    }

    /**
     * A goal of 0 or less hides both bars and skips everything else.
     */
    private void updateDailyGoalProgress() {
        PracticeSettings settings = PracticeSettings.Companion.getInstance(requireContext());
        int goal = settings.getDailyGoal();
        if (goal <= 0) {
            dailyGoalBg.setVisibility(View.GONE);
            dailyGoalFill.setVisibility(View.GONE);
            return;
        }
        dailyGoalBg.setVisibility(View.VISIBLE);
        dailyGoalFill.setVisibility(View.VISIBLE);

        ThemeColors tc = ThemeManager.currentTheme.getValue();
        if (tc == null) {
            tc = ThemeColors.DEFAULT;
        }
        dailyGoalBg.setBackgroundColor(adjustAlpha(tc.noteNameColor, 0.25f));
        dailyGoalFill.setBackgroundColor(tc.correctColor);

        ScoreSnapshot snapshot = PracticeRecordRepository.Companion.getInstance(requireContext()).getSnapshot();
        // Today's total adds the stored snapshot count to the current, unsaved session's correct
        // answers. For example, 5 stored plus 7 now against a goal of 20 gives 0.6, and the ratio
        // is capped at 1.
        int todayTotal = snapshot.todayCount + (getViewModel().correctCount.getValue() != null ? getViewModel().correctCount.getValue() : 0);
        float progress = (float) todayTotal / goal;
        if (progress > 1.0f) progress = 1.0f;

        // 等版面量好寬度後再設定填充長度
        float finalProgress = progress;
        // Posted so the background bar has a measured width; before layout that width is 0 and the
        // fill would get width 0.
        dailyGoalFill.post(new Runnable() {
            @Override
            public void run() {
                int parentWidth = dailyGoalBg.getWidth();
                ViewGroup.LayoutParams params = dailyGoalFill.getLayoutParams();
                params.width = (int) (parentWidth * finalProgress);
                dailyGoalFill.setLayoutParams(params);
            }
        });

        // The celebration fires only the first time the total reaches the goal in this fragment
        // instance.
        if (todayTotal >= goal && !dailyGoalCelebrated) {
            dailyGoalCelebrated = true;
            ThemeColors celebTheme = ThemeManager.currentTheme.getValue();
            if (celebTheme == null) {
                celebTheme = ThemeColors.DEFAULT;
            }
            dailyGoalFill.setBackgroundColor(celebTheme.correctColor);
            showDailyGoalCelebration();
        }
    }

    private void showDailyGoalCelebration() {
        ThemeColors colors = ThemeManager.currentTheme.getValue();
        if (colors == null) {
            colors = ThemeColors.DEFAULT;
        }
        Snackbar snackbar = Snackbar.make(rootLayout,
            getString(R.string.daily_goal_celebration), Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundTintList(ColorStateList.valueOf(colors.correctColor));
        snackbar.show();
    }

    /**
     * Shows a hint for a still-locked achievement that is at least 80% reached. For example, a
     * 6-day streak toward STREAK_7 gives 6/7 ≈ 0.857, shown as 85%. Only one such achievement is
     * shown at a time.
     */
    private void updateAchievementProgress() {
        AchievementService achievementService = AchievementService.Companion.getInstance(requireContext());
        FlameStreak streak = FlameStreak.Companion.getInstance(requireContext());
        Integer correctVal = getViewModel().correctCount.getValue();
        if (correctVal == null) {
            correctVal = 0;
        }
        Integer errorVal = getViewModel().errorCount.getValue();
        if (errorVal == null) {
            errorVal = 0;
        }
        int currentStreak = streak.getCurrentStreak();
        // 找出尚未解鎖、進度已達 80% 以上的成就
        List<Pair<Achievement, Double>> progressList = new ArrayList<>();
        for (Achievement achievement : AchievementService.ALL_ACHIEVEMENTS) {
            String key = AchievementService.keyFor(achievement.getType());
            // A stored time of 0 or more marks an achievement as unlocked and skips it; a missing
            // key reads as -1 and the achievement stays a candidate.
            if (achievementService.prefs.getLong(key, -1L) >= 0L) continue;
            double progress = 1.0;
            switch (achievement.getType()) {
                // With at least one correct answer, FIRST_CORRECT keeps the initial 1.0.
                case FIRST_CORRECT:
                    if (correctVal >= 1) break;
                    // 尚未答對時與 ALL_CLEFS 同為 0%
                case ALL_CLEFS: progress = 0.0; break;
                case STREAK_3: progress = Math.min((double) currentStreak / 3, 1.0); break;
                case STREAK_7: progress = Math.min((double) currentStreak / 7, 1.0); break;
                case STREAK_30: progress = Math.min((double) currentStreak / 30, 1.0); break;
                // Perfect runs count the session's correct answers only while the session has no
                // errors, so a single error drops their progress to 0.
                case PERFECT_10: progress = Math.min((double) (errorVal == 0 ? correctVal : 0) / 10, 1.0); break;
                case PERFECT_25: progress = Math.min((double) (errorVal == 0 ? correctVal : 0) / 25, 1.0); break;
                // The speed and note-count achievements here are measured against the session's
                // correct count only.
                case SPEED_30: progress = Math.min((double) correctVal / 30, 1.0); break;
                case SPEED_60: progress = Math.min((double) correctVal / 60, 1.0); break;
                case NOTES_100: progress = Math.min((double) correctVal / 100, 1.0); break;
                case NOTES_500: progress = Math.min((double) correctVal / 500, 1.0); break;
                case NOTES_1000: progress = Math.min((double) correctVal / 1000, 1.0); break;
                case LEVEL_5: progress = Math.min(0 / 5.0, 1.0); break;
                case LEVEL_10: progress = Math.min(0 / 10.0, 1.0); break;
                case LEVEL_MASTER: progress = Math.min(0 / 10.0, 1.0); break;
                case EXAM_GRADE_1:
                case EXAM_GRADE_5:
                case EXAM_GRADE_10:
                case EXAM_ALL_GRADES:
                    // Exam achievements take their progress ratio directly from the service.
                    progress = achievementService.getExamProgress(achievement.getType()); break;
            }
            if (progress >= 0.8) {
                progressList.add(new Pair<>(achievement, progress));
            }
        }

        if (!progressList.isEmpty()) {
            Pair<Achievement, Double> entry = CollectionsKt.first(progressList);
            Achievement achievement = entry.getFirst();
            double progress = entry.getSecond();
            String nameKey;
            try {
                int resId = getResources().getIdentifier(achievement.getNameKey(), "string", requireContext().getPackageName());
                if (resId != 0) {
                    nameKey = getString(resId);
                } else {
                    nameKey = achievement.getNameKey();
                }
            } catch (Exception ignored) {
                nameKey = achievement.getNameKey();
            }
            // The percentage is truncated, not rounded, so 0.857 is shown as 85.
            int percentage = (int) (progress * 100);
            ThemeColors tc = ThemeManager.currentTheme.getValue();
            if (tc == null) tc = ThemeColors.DEFAULT;
            String label = getString(R.string.achievement_progress_hint) + " " + nameKey + " " + percentage + "%";
            achievementProgressLabel.setText(label);
            achievementProgressLabel.setTextColor(tc.noteColor);
            achievementProgressLabel.setVisibility(View.VISIBLE);
        } else {
            achievementProgressLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Called only from onResume, so the card's visibility and due count are refreshed each time
     * the page comes back.
     */
    private void updateSrsReviewCard() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        SrsRepository srs = SrsRepository.Companion.getInstance(context);
        // 第一次啟用 SRS 時，把累積的 WeakNote 灌進 SRS（未排程的才補，不動既有課表）
        SharedPreferences srsPrefs = srs.prefs;
        // Seeding runs once: the version is stored even when no card was added, so it never
        // repeats.
        int seededVersion = srsPrefs.getInt("srs_seededVersion", 0);
        if (seededVersion < 1) {
            LinkedHashMap<String, SrsCard> seedCards = new LinkedHashMap<>(srs.loadCards());
            int seedToday = SrsRepository.today();
            WeakNoteHolder weakHolder = WeakNoteHolder.Companion.getInstance(srs.context);
            int seeded = 0;
            for (ClefType cType : ClefType.getEntries()) {
                for (WeakNoteService.WeakNote wn : weakHolder.getWeakNotes(cType)) {
                    if (seedCards.get(wn.getKey()) == null) {
                        // The starting interval depends on the weak note's error count: 5 or more
                        // gives 1 day, 3–4 gives 2 days, and fewer gives 3 days.
                        int interval = SrsRepository.firstInterval(wn.getErrorCount());
                        seedCards.put(wn.getKey(), new SrsCard(wn.getKey(), wn.getClefStr(), interval, seedToday));
                        seeded++;
                    }
                }
            }
            // The schedule is written back whole; entries that already had a key are kept
            // unchanged.
            srsPrefs.edit().putString("srs_schedule", srs.gson.toJson(seedCards)).apply();
            srsPrefs.edit().putInt("srs_seededVersion", 1).apply();
            if (seeded > 0) {
                FirebaseAnalytics seedAnalytics = Analytics.firebase();
                Bundle seedBundle = new Bundle();
                seedBundle.putString("platform", "android");
                seedBundle.putInt("schema_version", 1);
                seedBundle.putInt("seeded_card_count", seeded);
                seedAnalytics.logEvent("srs_seeded", seedBundle);
            }
        }
        int dueCount = srs.getDueCount();
        boolean isNewUser = PracticeSettings.Companion.getInstance(context).isNewUser();
        // 新使用者、複習進行中或沒有到期卡片時不顯示
        if (getViewModel().srsSessionActive || isNewUser || dueCount <= 0) {
            srsReviewCard.setVisibility(View.GONE);
            return;
        }
        ThemeColors tc = ThemeManager.currentTheme.getValue();
        if (tc == null) {
            tc = ThemeColors.DEFAULT;
        }
        // The due count is formatted into the card text, and a shown bundle is built every time
        // the card becomes visible.
        srsReviewCard.setText(getString(R.string.srs_review_card, dueCount));
        srsReviewCard.setTextColor(tc.noteColor);
        srsReviewCard.setVisibility(View.VISIBLE);
        ClefType clef = getViewModel().clefType.getValue();
        String clefName = clef != null ? clef.name() : ClefType.TREBLE.name();
        FirebaseAnalytics shownAnalytics = Analytics.firebase();
        Bundle shownBundle = new Bundle();
        shownBundle.putString("platform", "android");
        shownBundle.putInt("schema_version", 1);
        shownBundle.putInt("due_count", dueCount);
        shownBundle.putString("clef", clefName);
        shownAnalytics.logEvent("srs_review_card_shown", shownBundle);
    }

    private void updateLevelDisplay() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        ExperienceProgress xpProgress = ExperienceProgress.Companion.getInstance(context);
        tvLevel.setText("Lv." + xpProgress.getCurrentLevel());
        // Assumes getProgress is a fraction, which is scaled to a percentage, so 0.42 becomes 42.
        progressLevel.setProgress((int) (xpProgress.getProgress() * 100));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new timing window opens on every resume, since onPause saved and reset the previous
        // session.
        sessionStartTime = System.currentTimeMillis();
        // 同步設定中的譜號，有變更時重新開始
        PracticeViewModel resumeVm = getViewModel();
        ClefType savedClef = resumeVm.settings.getClefType();
        MutableLiveData<ClefType> clefLiveData = resumeVm.clefType;
        // The clef in settings may have changed while the fragment was paused. A mismatch resets
        // the session and picks a note in the stored clef; a match keeps the current session.
        if (clefLiveData.getValue() != savedClef) {
            clefLiveData.setValue(savedClef);
            resumeVm.resetSession();
            resumeVm.pickNextNote();
        }
        // 同步裝置端選擇的音名制度，並重新整理鍵盤與升級顯示
        // The keyboard labels follow the current naming setting, and the SRS card is refreshed
        // only here.
        keyboardView.updateNoteNaming();
        updateLevelDisplay();
        updateStreakDisplay();
        updateDailyGoalProgress();
        updateSrsReviewCard();
    }

    @Override
    public void onPause() {
        super.onPause();
        // SRS 複習會話結束記錄（排除 configuration change）
        Activity activity = getActivity();
        // Skipped during a configuration change, so a rotation keeps the review session open in
        // the surviving view model. A null activity is treated as a real pause.
        if (activity == null || !activity.isChangingConfigurations()) {
            PracticeViewModel seVm = getViewModel();
            if (seVm.srsSessionActive) {
                ClefType seClef = seVm.clefType.getValue();
                String seClefName = (seClef != null ? seClef : ClefType.TREBLE).name();
                FirebaseAnalytics seAnalytics = Analytics.firebase();
                Bundle seBundle = new Bundle();
                seBundle.putString("platform", "android");
                seBundle.putInt("schema_version", 1);
                seBundle.putInt("reviewed_count", seVm.srsReviewedCount);
                seBundle.putInt("correct", seVm.srsCorrectCount);
                seBundle.putInt("errors", seVm.srsErrorCount);
                seBundle.putString("clef", seClefName);
                seAnalytics.logEvent("srs_review_session_end", seBundle);
                seVm.srsSessionActive = false;
            }
        }
        // Order matters: the summary reads the counts before saveCurrentSession stores and resets
        // them. Both calls also run during a configuration change.
        showSessionSummaryIfNeeded();
        saveCurrentSession();
    }

    /**
     * Reached through a posted runnable, so the fragment may already have lost its context; in
     * that case nothing is shown.
     */
    private void showLevelUpCelebration(int newLevel, PlayerLevel playerLevel) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        ThemeColors tc = ThemeManager.currentTheme.getValue();
        if (tc == null) {
            tc = ThemeColors.DEFAULT;
        }
        String levelName = getString(playerLevel.getDisplayNameRes());

        FrameLayout overlay = new FrameLayout(context);
        // The translucent black overlay covers the whole root, and because it is clickable it
        // absorbs touches so the keyboard cannot be played underneath.
        overlay.setBackgroundColor(Color.argb(180, 0, 0, 0));
        overlay.setClickable(true);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(32), dp(48), dp(32), dp(48));

        TextView congrats = new TextView(context);
        congrats.setText(getString(R.string.level_up_congrats));
        congrats.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        congrats.setTextColor(Color.WHITE);
        congrats.setGravity(Gravity.CENTER);
        congrats.setTypeface(null, Typeface.BOLD);
        card.addView(congrats);

        TextView levelNum = new TextView(context);
        levelNum.setText("Lv." + newLevel);
        levelNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48.0f);
        levelNum.setTextColor(tc.noteColor);
        levelNum.setGravity(Gravity.CENTER);
        levelNum.setTypeface(Typeface.create("sans-serif", Typeface.BOLD), Typeface.BOLD);
        levelNum.setPadding(0, dp(12), 0, dp(8));
        card.addView(levelNum);

        TextView titleText = new TextView(context);
        titleText.setText(levelName);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
        titleText.setTextColor(tc.noteColor);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTypeface(null, Typeface.BOLD);
        card.addView(titleText);

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.gravity = 17;
        overlay.addView(card, cardParams);

        card.setScaleX(0.5f);
        card.setScaleY(0.5f);
        card.setAlpha(0.0f);
        // The card grows from half size to full size while fading in over 300 ms.
        card.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(300L).start();

        ViewGroup container = rootLayout;
        container.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // After 2 s the overlay fades out over 300 ms and is removed; only then does the
        // certification card open, so the two never overlap.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                overlay.animate().alpha(0.0f).setDuration(300L).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(overlay);
                        // A fragment already destroyed has no fragment manager to show the card.
                        if (isAdded()) showCertificationCard(newLevel, playerLevel);
                    }
                }).start();
            }
        }, 2000L);
    }

    private void showCertificationCard(int newLevel, PlayerLevel playerLevel) {
        // The dialog receives the new level and the source value "auto_level_up"; playerLevel is
        // not passed to it.
        ShareCertificationView card = ShareCertificationView.Companion.newInstance(newLevel, "auto_level_up");
        // Allowing state loss lets the card open when the user comes back to an app left during
        // the overlay; show() would throw once the state is saved.
        getParentFragmentManager().beginTransaction().add(card, "certification_card").commitAllowingStateLoss();
    }

    private void showXpPanel() {
        // Opened by a tap on the level container; the panel is shown as a separate dialog.
        XPProgressPanel panel = new XPProgressPanel();
        panel.show(getParentFragmentManager(), "xp_progress_panel");
    }
}
