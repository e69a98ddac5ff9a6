/*
 * Runs one level of the note-reading challenge. It reads the level number from the "level"
 * argument, resolves its LevelConfig, and stores a clef and note pool in LevelChallengeViewModel.
 * onKeyPressed then grades each piano key press against the target note on the staff and writes
 * the results into the ViewModel's LiveData. The observers registered in setupObservers react to
 * those writes: they update the progress and error texts, play key and staff feedback, draw a new
 * target after the correct-answer animation, and, once levelResult is set, save a record and show
 * LevelResultDialogFragment. The dialog's chosen action comes back as a fragment result, which
 * retries, opens the next level or leaves.
 */
package tw.valvaria.ims.views.challenge;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelLazy;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import data.LevelUnlockStore;

import effects.CelebrationLauncher;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Reflection;

import services.Analytics;
import services.PracticeRecordRepository;
import services.ProgressStore;
import services.WeakNoteHolder;

import theme.ThemeColors;
import theme.ThemeManager;

import tw.valvaria.ims.R;
import tw.valvaria.ims.models.ClefType;
import tw.valvaria.ims.models.LevelConfig;
import tw.valvaria.ims.models.MusicNote;
import tw.valvaria.ims.models.NoteDatabase;
import tw.valvaria.ims.models.PracticeRecord;
import tw.valvaria.ims.models.PracticeSettings;
import tw.valvaria.ims.views.keyboard.PianoKey;
import tw.valvaria.ims.views.keyboard.PianoKeyboardView;
import tw.valvaria.ims.views.staff.StaffView;

import viewmodel.LevelChallengeViewModel;

/**
 * 關卡挑戰畫面——答對達到關卡要求的題數後結算，通過時解鎖下一關。
 */
public final class LevelChallengeFragment extends Fragment implements PianoKeyboardView.OnKeyPressListener {

    /**
     * Level being played; it defaults to 1 and is replaced in onViewCreated by the "level"
     * argument, which also falls back to 1 when absent.
     */
    private int levelNumber = 1;

    /**
     * Kotlin Lazy holding the ViewModel; it is built in the constructor and read only through
     * getViewModel.
     */
    private final Lazy viewModelLazy;

    /**
     * View references are assigned in onViewCreated, so every method that touches them must run
     * after that point.
     */
    private ConstraintLayout rootLayout;
    private ImageButton btnBack;
    private TextView tvLevelName;
    private TextView tvProgress;
    private TextView tvError;
    private StaffView staffView;
    private TextView noteNameLabel;
    private PianoKeyboardView keyboardView;
    /**
     * Set at the start of every onKeyPressed call, before any guard; handleAnswerFeedback uses it
     * to highlight the key actually pressed, which may differ from the target.
     */
    private MusicNote lastPressedNote;

    /**
     * Scopes the ViewModel to this fragment, because FragmentOwnerProducer returns the fragment
     * itself as the store owner. That owner lookup, held as one Lazy, feeds the store, factory and
     * creation-extras producers. Nothing is created here; the ViewModel is made on the first
     * getValue call.
     */
    public LevelChallengeFragment() {
        FragmentOwnerProducer ownerProducer = new FragmentOwnerProducer(this);
        Lazy owner = LazyKt.lazy(LazyThreadSafetyMode.NONE, new StoreOwnerProducer(ownerProducer));
        this.viewModelLazy = new ViewModelLazy(Reflection.getOrCreateKotlinClass(LevelChallengeViewModel.class), new ViewModelStoreProducer(owner), new ViewModelFactoryProducer(this, owner), new CreationExtrasProducer(null, owner));
    }

    /**
     * Resolves the ViewModel on first use through this fragment's ViewModelStore, so it is only
     * called from onViewCreated onward, when the fragment is attached.
     */
    private final LevelChallengeViewModel getViewModel() {
        return (LevelChallengeViewModel) this.viewModelLazy.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_level_challenge, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All views are bound first, since the key listener, the theme and the observers below
        // write to them.
        this.rootLayout = view.findViewById(R.id.challRoot);
        this.btnBack = view.findViewById(R.id.challBack);
        this.tvLevelName = view.findViewById(R.id.challLevelName);
        this.tvProgress = view.findViewById(R.id.challProgress);
        this.tvError = view.findViewById(R.id.challErrorText);
        this.staffView = view.findViewById(R.id.challStaff);
        this.noteNameLabel = view.findViewById(R.id.challNoteName);
        this.keyboardView = view.findViewById(R.id.challKeyboard);

        PianoKeyboardView keyboardView = this.keyboardView;
        keyboardView.setOnKeyPressListener(this);

        Bundle arguments = getArguments();
        // A missing arguments bundle and a missing "level" key both give level 1.
        this.levelNumber = arguments != null ? arguments.getInt("level", 1) : 1;
        // Config, clef and note pool are written into the ViewModel on every view creation; when
        // forLevel returns null they are left as they were.
        LevelConfig config = LevelConfig.Companion.forLevel(this.levelNumber);
        if (config != null) {
            // With a range whose a is 55 and b is 72, the clef test below yields MIXED; with 60
            // and 72 it yields TREBLE; with 40 and 59 it yields BASS.
            getViewModel().levelConfig = config;
            // 音域全在中央 C（60）以上用高音譜號，全在其下用低音譜號，跨越則混合
            ClefType clefType = config.getNoteRange().getFirst() >= 60 ? ClefType.TREBLE : (config.getNoteRange().getLast() >= 60 ? ClefType.MIXED : ClefType.BASS);
            getViewModel().clefType = clefType;
            // The pool depends on the clef and on whether the level includes sharps;
            // advanceTargetNote draws every later target from it.
            List notes = NoteDatabase.INSTANCE.notes(clefType, config.getIncludeSharps(), config.getNoteRange());
            getViewModel().notePool = notes;
        }
        // Start and screen-view events are logged before the config check, so they are sent even
        // for a level number that has no config.
        Analytics.logChallengeStarted("level", "level_" + this.levelNumber);
        Analytics.logScreenView("level_challenge");
        // The config is read back from the ViewModel, not taken from the local variable, so a
        // config the ViewModel already holds is still used when forLevel returned null.
        LevelConfig levelConfig = getViewModel().levelConfig;
        if (levelConfig != null) {
            // The level name is a string resource looked up by name; when getIdentifier returns 0,
            // the raw key is shown instead.
            int identifier = getResources().getIdentifier(levelConfig.getNameKey(), "string", requireContext().getPackageName());
            this.tvLevelName.setText(identifier != 0 ? getString(identifier) : levelConfig.getNameKey());
            this.staffView.setClefType(getViewModel().clefType);
            this.btnBack.setOnClickListener(clicked -> onBackClicked(this, clicked));
            // The observers are bound to the view lifecycle, so values published by startLevel are
            // delivered once the view is started.
            setupObservers();
            getViewModel().startLevel();
            return;
        }
        // Reached only when no LevelConfig is available. In that case no back listener, observer
        // or level start is set up, and the fragment pops itself off the back stack.
        NavHostFragment.findNavController(this).popBackStack();
    }

    /**
     * Grades one key press. The tracker sees every press, but scoring returns early in three
     * cases: there is no target (between a correct answer and the next target, or after the final
     * one), there is no config, or a level result is pending. Only note name and accidental are
     * compared, so other fields of the two notes play no part in correctness.
     */
    @Override
    public void onKeyPressed(PianoKey key) {
        this.lastPressedNote = key.getNote();
        LevelChallengeViewModel viewModel = getViewModel();
        MusicNote pressedNote = key.getNote();
        MusicNote targetNote = (MusicNote) viewModel.targetNote.getValue();
        viewModel.keyPressTracker.record(pressedNote, targetNote);
        LevelChallengeViewModel viewModel2 = getViewModel();
        MusicNote pressedNote2 = key.getNote();
        MutableLiveData targetNoteLd = viewModel2.targetNote;
        MusicNote targetNote2 = (MusicNote) targetNoteLd.getValue();
        if (targetNote2 == null) {
            return;
        }
        LevelConfig levelConfig = viewModel2.levelConfig;
        if (levelConfig == null) {
            return;
        }
        MutableLiveData levelResultLd = viewModel2.levelResult;
        if (levelResultLd.getValue() != null) {
            return;
        }
        boolean isCorrect = pressedNote2.getNoteName() == targetNote2.getNoteName() && pressedNote2.getAccidental() == targetNote2.getAccidental();
        // Every graded answer is recorded against its target and clef, right or wrong; a correct
        // one is also passed to recordCorrect below.
        WeakNoteHolder weakNoteHolder = WeakNoteHolder.Companion.getInstance(viewModel2.getApplication());
        ClefType clef = viewModel2.clefType;
        weakNoteHolder.recordAnswer(targetNote2, clef, isCorrect);
        MutableLiveData correctCountLd = viewModel2.correctCount;
        if (isCorrect) {
            Integer currentCorrect = (Integer) correctCountLd.getValue();
            correctCountLd.setValue((currentCorrect != null ? currentCorrect.intValue() : 0) + 1);
            viewModel2.streak++;
            viewModel2.lastWrongNote = null;
            // Clearing the target blocks further grading until advanceTargetNote sets a new one
            // after the staff animation. showTargetNote ignores null, so the answered note stays
            // drawn in the meantime.
            targetNoteLd.setValue(null);
            WeakNoteHolder.Companion.getInstance(viewModel2.getApplication()).recordCorrect(targetNote2, clef);
            CelebrationLauncher.checkCombo(viewModel2.getApplication(), viewModel2.streak);
        } else {
            // A wrong answer resets the streak even when it repeats the last wrong key and
            // therefore is not counted as an error.
            viewModel2.streak = 0;
            MusicNote musicNote = viewModel2.lastWrongNote;
            // 連續按同一個錯誤音只記一次錯
            if (pressedNote2.getNoteName() != (musicNote != null ? musicNote.getNoteName() : null) || pressedNote2.getAccidental() != (musicNote != null ? musicNote.getAccidental() : null)) {
                // Each counted error appends the target to missedNotes, so a target can appear
                // there more than once. For example, target C with presses D, D, E adds two errors
                // and adds C twice.
                MutableLiveData errorCountLd = viewModel2.errorCount;
                Integer currentErrors = (Integer) errorCountLd.getValue();
                errorCountLd.setValue((currentErrors != null ? currentErrors.intValue() : 0) + 1);
                viewModel2.lastWrongNote = pressedNote2;
                viewModel2.missedNotes.add(targetNote2);
            }
        }
        // Published after the counters are updated, so handleAnswerFeedback sees the new correct
        // count when it decides whether another target is needed.
        viewModel2.answerResult.setValue(new Pair(isCorrect, targetNote2));
        Integer finalCorrect = (Integer) correctCountLd.getValue();
        int correct = finalCorrect != null ? finalCorrect.intValue() : 0;
        // With requiredCorrect 10, only the tenth correct answer reaches the pass check; earlier
        // answers skip everything below.
        if (correct >= levelConfig.getRequiredCorrect()) {
            int level = levelConfig.getLevel();
            LevelUnlockStore unlockStore = viewModel2.unlockStore;
            // The config is looked up again by level number; if that lookup fails, the result is
            // published as false.
            LevelConfig config = LevelConfig.Companion.forLevel(level);
            boolean passed = false;
            if (config != null) {
                if (correct >= config.getRequiredCorrect()) {
                    passed = true;
                    int nextLevel = level + 1;
                    // Unlocks only forward and only within the known levels. Passing level 3 with
                    // highest unlocked 3 and at least 4 levels stores 4; replaying an earlier
                    // level or passing the last level writes nothing.
                    if (nextLevel > unlockStore.getHighestUnlocked() && nextLevel <= LevelConfig.Companion.getAllLevels().size()) {
                        unlockStore.prefs.edit().putInt("level_highest_unlocked", nextLevel).apply();
                        // The unlock event carries the newly unlocked level under "level_id".
                        FirebaseAnalytics analytics = Analytics.firebase();
                        Bundle bundle = new Bundle();
                        bundle.putInt("level_id", nextLevel);
                        analytics.logEvent("level_unlock", bundle);
                    }
                }
            }
            // A non-null result triggers handleLevelFinished and, until it is cleared there, makes
            // the guard above ignore key presses.
            levelResultLd.setValue(passed);
            if (passed) {
                CelebrationLauncher.celebrateLevelCleared(viewModel2.getApplication());
            }
        }
    }

    /**
     * Asks for confirmation before leaving. The title, message, confirm and cancel texts come from
     * string resources; the confirm text is paired with exitLevel and the cancel text with no
     * listener. Button colours come from the current theme, or from ThemeColors.DEFAULT when none
     * is set.
     */
    private final void onBackPressed() {
        ThemeColors themeColors = ThemeManager.currentTheme.getValue();
        if (themeColors == null) {
            themeColors = ThemeColors.DEFAULT;
        }
        Context context = requireContext();
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context);
        materialAlertDialogBuilder.setTitle(R.string.level_challenge_exit_title);
        materialAlertDialogBuilder.setMessage(R.string.level_challenge_exit_message);
        DialogInterface.OnClickListener exitListener = this::exitLevel;
        materialAlertDialogBuilder.setPositiveButton(R.string.level_challenge_exit_confirm, exitListener);
        materialAlertDialogBuilder.setNegativeButton(R.string.level_challenge_exit_cancel, null);
        AlertDialog exitDialog = materialAlertDialogBuilder.create();
        exitDialog.show();
        // Tinting is done after show(), and only on non-null views returned for the positive and
        // negative buttons.
        TextView positiveButton = exitDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(themeColors.accentColor);
        }
        TextView negativeButton = exitDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(themeColors.secondaryTextColor);
        }
    }

    /**
     * Subscribes to the ViewModel's five LiveData streams and to the global theme, each Kotlin
     * lambda wrapped by ObserverFunctionWrapper. All are bound to the view lifecycle, so the
     * subscriptions end with the view and are made again if the view is recreated. The theme
     * observer is what first applies colours, once the view is started and currentTheme holds a
     * value.
     */
    private final void setupObservers() {
        Function1 targetNoteObserver = value -> showTargetNote(this, (MusicNote) value);
        getViewModel().targetNote.observe(getViewLifecycleOwner(), new ObserverFunctionWrapper(targetNoteObserver));
        Function1 correctCountObserver = value -> handleCorrectCountChanged(this, (Integer) value);
        getViewModel().correctCount.observe(getViewLifecycleOwner(), new ObserverFunctionWrapper(correctCountObserver));
        Function1 errorCountObserver = value -> handleErrorCountChanged(this, (Integer) value);
        getViewModel().errorCount.observe(getViewLifecycleOwner(), new ObserverFunctionWrapper(errorCountObserver));
        Function1 answerObserver = value -> handleAnswerFeedback(this, (Pair) value);
        getViewModel().answerResult.observe(getViewLifecycleOwner(), new ObserverFunctionWrapper(answerObserver));
        Function1 levelResultObserver = value -> handleLevelFinished(this, (Boolean) value);
        getViewModel().levelResult.observe(getViewLifecycleOwner(), new ObserverFunctionWrapper(levelResultObserver));
        Function1 themeObserver = value -> handleThemeChanged(this, (ThemeColors) value);
        ThemeManager.currentTheme.observe(getViewLifecycleOwner(), new ObserverFunctionWrapper(themeObserver));
    }

    /**
     * Formats level_correct_progress with the correct count (0 when unset) and the requirement,
     * e.g. 3 and 10; it does nothing when there is no config.
     */
    private final void updateProgressText() {
        LevelConfig levelConfig = getViewModel().levelConfig;
        if (levelConfig == null) {
            return;
        }
        Integer correctCount = (Integer) getViewModel().correctCount.getValue();
        int correct = correctCount != null ? correctCount.intValue() : 0;
        String correctProgress = getString(R.string.level_correct_progress, Integer.valueOf(correct), Integer.valueOf(levelConfig.getRequiredCorrect()));
        TextView textView = this.tvProgress;
        textView.setText(correctProgress);
    }

    /**
     * Ends the session and shows the result dialog. The progress store is told the session
     * finished only when an activity is attached. A next-level option is offered only when the
     * level was passed and a config exists for the level after this one.
     */
    private final void showResultDialog(boolean passed) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Context context = requireContext();
            ProgressStore.Companion.getInstance(context).onSessionCompleted(activity);
        }
        LevelConfig levelConfig = getViewModel().levelConfig;
        if (levelConfig == null) {
            return;
        }
        int identifier = getResources().getIdentifier(levelConfig.getNameKey(), "string", requireContext().getPackageName());
        String levelName = identifier != 0 ? getString(identifier) : levelConfig.getNameKey();
        LevelConfig configForLevel = LevelConfig.Companion.forLevel(levelConfig.getLevel() + 1);
        // Registered before the dialog is shown and bound to the view lifecycle, so the dialog's
        // action under "level_result_request" reaches dispatchResultAction. It captures the next
        // level's config, which is null on the last level.
        getChildFragmentManager().setFragmentResultListener("level_result_request", getViewLifecycleOwner(), (requestKey, result) -> dispatchResultAction(configForLevel, this, requestKey, result));
        // Missed notes are turned into their display names before they are handed to the dialog.
        List missedNotes = CollectionsKt.toList(getViewModel().missedNotes);
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(missedNotes, 10));
        Iterator it = missedNotes.iterator();
        while (it.hasNext()) {
            arrayList.add(((MusicNote) it.next()).getDisplayName());
        }
        List missedNames = CollectionsKt.toList(CollectionsKt.toSet(arrayList));
        Integer correctCount = (Integer) getViewModel().correctCount.getValue();
        Integer errorCount = (Integer) getViewModel().errorCount.getValue();
        // Null counters are passed as 0.
        LevelResultDialogFragment resultDialog = LevelResultDialogFragment.Companion.newInstance(levelName, correctCount != null ? correctCount.intValue() : 0, levelConfig.getRequiredCorrect(), errorCount != null ? errorCount.intValue() : 0, passed, passed && configForLevel != null, missedNames);
        resultDialog.show(getChildFragmentManager(), "level_result");
    }

    /**
     * Acts on the "action" string from the result dialog. "back_to_levels" pops back to the
     * level map; "retry" calls startLevel on the same ViewModel; "next_level"
     * navigates with the next level number in a "level" argument. A missing action, any other
     * string, or "next_level" with no next config does nothing.
     */
    private static final void dispatchResultAction(LevelConfig config, LevelChallengeFragment fragment, String requestKey, Bundle bundle) {
        String result = bundle.getString("action");
        if (result == null) {
            return;
        }
        // The hash comparisons only choose a branch; each branch still confirms the string with
        // equals before acting.
        int hashCode = result.hashCode();
        if (hashCode != -928233672) {
            if (hashCode != 108405416) {
                if (hashCode == 1279123035 && result.equals("back_to_levels")) {
                    NavHostFragment.findNavController(fragment).popBackStack();
                    return;
                }
                return;
            }
            if (result.equals("retry")) {
                fragment.getViewModel().startLevel();
                return;
            }
            return;
        }
        if (!result.equals("next_level") || config == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt("level", config.getLevel());
        NavHostFragment.findNavController(fragment).navigate(R.id.action_levelChallenge_to_next, args, null);
    }

    /**
     * Stores one practice record with the clef name and the correct and error counts. A session
     * with no answers at all (0 correct and 0 errors) is skipped.
     */
    private final void saveRecord() {
        Integer correctCount = (Integer) getViewModel().correctCount.getValue();
        int correct = correctCount != null ? correctCount.intValue() : 0;
        Integer errorCount = (Integer) getViewModel().errorCount.getValue();
        int errors = errorCount != null ? errorCount.intValue() : 0;
        if (correct + errors <= 0) {
            return;
        }
        PracticeRecord practiceRecord = new PracticeRecord(java.util.UUID.randomUUID().toString(), System.currentTimeMillis(), getViewModel().clefType.name(), correct, errors, 0L);
        Context context = requireContext();
        PracticeRecordRepository.Companion.getInstance(context).addRecord(practiceRecord);
    }

    /**
     * Pushes theme colours onto every view. The accent colour is shared by the progress text and
     * the staff notes, and the error colour by the error text and the keyboard's error highlight.
     */
    private final void applyTheme(ThemeColors theme) {
        ConstraintLayout rootLayout = this.rootLayout;
        rootLayout.setBackgroundColor(theme.backgroundColor);
        ImageView btnBack = this.btnBack;
        btnBack.setColorFilter(theme.primaryTextColor);
        TextView textView = this.tvLevelName;
        textView.setTextColor(theme.primaryTextColor);
        TextView textView2 = this.tvProgress;
        int i = theme.accentColor;
        textView2.setTextColor(i);
        TextView textView3 = this.tvError;
        int i2 = theme.errorColor;
        textView3.setTextColor(i2);
        TextView textView4 = this.noteNameLabel;
        textView4.setTextColor(theme.secondaryTextColor);
        StaffView staffView = this.staffView;
        staffView.setStaffLineColor(theme.staffLineColor);
        StaffView staffView2 = this.staffView;
        staffView2.setNoteColor(i);
        PianoKeyboardView keyboardView = this.keyboardView;
        keyboardView.setWhiteKeyColor(theme.whiteKeyColor);
        PianoKeyboardView keyboardView2 = this.keyboardView;
        keyboardView2.setBlackKeyColor(theme.blackKeyColor);
        PianoKeyboardView keyboardView3 = this.keyboardView;
        keyboardView3.setCorrectColor(theme.correctColor);
        PianoKeyboardView keyboardView4 = this.keyboardView;
        keyboardView4.setErrorColor(i2);
    }

    /**
     * Keeps the RGB of baseColor and replaces its alpha with factor times 255, truncated, ignoring
     * the original alpha; with factor 0.7 the alpha becomes 178.
     */
    private final int adjustAlpha(int baseColor, float factor) {
        return Color.argb((int) (factor * 255), Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }

    /**
     * Refreshes the progress text on every change to the correct count.
     */
    private static final Unit handleCorrectCountChanged(LevelChallengeFragment fragment, Integer it) {
        fragment.updateProgressText();
        return Unit.INSTANCE;
    }

    /**
     * Redraws the error counter: an 18 dp error icon tinted with the theme's error colour, 4 dp of
     * padding, then the count as text. On a display with density 2.0, the icon is 36 by 36 pixels
     * and the padding is 8 pixels.
     */
    private static final Unit handleErrorCountChanged(LevelChallengeFragment fragment, Integer it) {
        Context context = fragment.requireContext();
        Drawable errorIcon = ContextCompat.getDrawable(context, R.drawable.ic_error_x);
        // mutate() gives this drawable instance its own state, so tinting it does not change other
        // users of the same resource.
        Drawable mutatedIcon = errorIcon != null ? errorIcon.mutate() : null;
        if (mutatedIcon != null) {
            // Bounds are set here because setCompoundDrawablesRelative draws with the drawable's
            // own bounds.
            mutatedIcon.setBounds(0, 0, (int) (18 * fragment.getResources().getDisplayMetrics().density), (int) (18 * fragment.getResources().getDisplayMetrics().density));
        }
        ThemeColors themeColors = ThemeManager.currentTheme.getValue();
        if (themeColors == null) {
            themeColors = ThemeColors.DEFAULT;
        }
        if (mutatedIcon != null) {
            DrawableCompat.setTint(mutatedIcon, themeColors.errorColor);
        }
        TextView textView = fragment.tvError;
        textView.setCompoundDrawablesRelative(mutatedIcon, null, null, null);
        TextView textView2 = fragment.tvError;
        textView2.setCompoundDrawablePadding((int) (4 * fragment.getResources().getDisplayMetrics().density));
        TextView textView3 = fragment.tvError;
        textView3.setText(String.valueOf(it));
        return Unit.INSTANCE;
    }

    /**
     * Plays feedback for the Pair published by onKeyPressed: the first value says whether the
     * answer was right, and the second is the target note.
     */
    private static final Unit handleAnswerFeedback(LevelChallengeFragment fragment, Pair answerResult) {
        if (answerResult == null) {
            return Unit.INSTANCE;
        }
        boolean isCorrect = ((Boolean) answerResult.getFirst()).booleanValue();
        MusicNote targetNote = (MusicNote) answerResult.getSecond();
        LevelConfig levelConfig = fragment.getViewModel().levelConfig;
        if (levelConfig == null) {
            return Unit.INSTANCE;
        }
        // On a correct answer, the note's name is revealed using the naming setting and the
        // pressed key (or the target, when none was recorded) is marked correct. The staff
        // animation then runs, and its completion callback decides whether a new target follows.
        if (isCorrect) {
            TextView textView = fragment.noteNameLabel;
            Context context = fragment.requireContext();
            PracticeSettings settings = PracticeSettings.Companion.getInstance(context);
            textView.setText(targetNote.displayNameForNaming(settings.getNoteNaming()));
            PianoKeyboardView keyboardView = fragment.keyboardView;
            MusicNote musicNote = fragment.lastPressedNote;
            if (musicNote == null) {
                musicNote = targetNote;
            }
            keyboardView.showAnswerFeedback(musicNote, targetNote, true);
            ThemeColors themeColors = ThemeManager.currentTheme.getValue();
            if (themeColors == null) {
                themeColors = ThemeColors.DEFAULT;
            }
            Integer correctCount = (Integer) fragment.getViewModel().correctCount.getValue();
            // hasMore is fixed now, before the animation ends. With 10 required, 9 correct gives
            // true and 10 gives false, so after the last answer no new target is drawn and key
            // presses stay ignored.
            boolean hasMore = (correctCount != null ? correctCount.intValue() : 0) < levelConfig.getRequiredCorrect();
            StaffView staffView = fragment.staffView;
            // The animation colours are the correct colour, the accent colour, and the primary
            // text colour at 0.7 alpha.
            staffView.animateCorrect(themeColors.correctColor, CollectionsKt.listOf(new Integer[]{Integer.valueOf(themeColors.correctColor), Integer.valueOf(themeColors.accentColor), Integer.valueOf(fragment.adjustAlpha(themeColors.primaryTextColor, 0.7f))}), () -> advanceTargetNote(fragment, hasMore, targetNote));
        } else {
            // On a wrong answer only the keyboard is updated; the staff keeps showing its target.
            MusicNote musicNote2 = fragment.lastPressedNote;
            if (musicNote2 != null) {
                PianoKeyboardView keyboardView2 = fragment.keyboardView;
                keyboardView2.showAnswerFeedback(musicNote2, targetNote, false);
            }
        }
        // Clearing the value stops LiveData from replaying this feedback to a new observer, such
        // as after the view is recreated.
        fragment.getViewModel().answerResult.setValue(null);
        return Unit.INSTANCE;
    }

    /**
     * Runs when the correct-answer animation ends. A new random target, other than the note just
     * answered, is drawn from the pool only when more answers are needed. If randomNote returns
     * null, the target stays null and onKeyPressed keeps ignoring presses.
     */
    private static final Unit advanceTargetNote(LevelChallengeFragment fragment, boolean generateNext, MusicNote answered) {
        if (generateNext) {
            LevelChallengeViewModel viewModel = fragment.getViewModel();
            MusicNote next = NoteDatabase.INSTANCE.randomNote(viewModel.notePool, answered);
            if (next != null) {
                viewModel.targetNote.setValue(next);
                // Resetting lastWrongNote means a wrong key repeated on the new target counts as
                // an error again.
                viewModel.lastWrongNote = null;
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Ends the level once for each non-null result. It saves the record, logs the result with a
     * percentage, and shows the dialog.
     */
    private static final Unit handleLevelFinished(LevelChallengeFragment fragment, Boolean it) {
        if (it == null) {
            return Unit.INSTANCE;
        }
        fragment.saveRecord();
        if (fragment.getViewModel().levelConfig == null) {
            return Unit.INSTANCE;
        }
        Integer correctCount = (Integer) fragment.getViewModel().correctCount.getValue();
        int correct = correctCount != null ? correctCount.intValue() : 0;
        Integer errorCount = (Integer) fragment.getViewModel().errorCount.getValue();
        int errors = errorCount != null ? errorCount.intValue() : 0;
        // For example, 10 correct and 2 errors give 10 / 12 × 100 ≈ 83.3; with no answers the rate
        // is 0 rather than a division by zero.
        int answered = correct + errors;
        double correctRate = answered > 0 ? ((double) correct / answered) * 100.0d : 0.0d;
        Analytics.logChallengeCompleted("level", it, correct, errors, correctRate);
        fragment.showResultDialog(it.booleanValue());
        // Clearing the result keeps a recreated view from showing the dialog again. After this,
        // input stays blocked only because the final correct answer left the target null.
        fragment.getViewModel().levelResult.setValue(null);
        return Unit.INSTANCE;
    }

    /**
     * Confirm handler for the exit dialog; it uses neither the dialog nor the button argument.
     */
    private final void exitLevel(DialogInterface dialog, int which) {
        NavHostFragment.findNavController(this).popBackStack();
    }

    /**
     * Back button click handler; it only opens the confirmation dialog.
     */
    private static final void onBackClicked(LevelChallengeFragment fragment, View view) {
        fragment.onBackPressed();
    }

    /**
     * Draws a new target with the level's clef and blanks the note name label, which is filled
     * only after a correct answer. The null published while waiting for the next target is
     * ignored, so the answered note stays visible.
     */
    private static final Unit showTargetNote(LevelChallengeFragment fragment, MusicNote targetNote) {
        if (targetNote == null) {
            return Unit.INSTANCE;
        }
        StaffView staffView = fragment.staffView;
        staffView.showNote(targetNote, fragment.getViewModel().clefType, true);
        TextView textView = fragment.noteNameLabel;
        textView.setText("");
        return Unit.INSTANCE;
    }

    /**
     * Reapplies colours whenever the global theme changes.
     */
    private static final Unit handleThemeChanged(LevelChallengeFragment fragment, ThemeColors it) {
        fragment.applyTheme(it);
        return Unit.INSTANCE;
    }
}
