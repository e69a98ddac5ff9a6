/*
 * Runs one exam practice session for an ExamLevel found from the "examSystem" and "examGrade"
 * arguments, and pops back if no level matches. onViewCreated binds the views, loads the level,
 * clef and note pool into the PracticeViewModel, registers LiveData observers and then calls
 * begin(). onKeyPressed grades each key press against currentNote and updates the counter
 * LiveData, then publishes answerResult and, once the pass count is reached, sessionCompleted. The
 * observers redraw the staff, progress and error count, play the correct-answer animation and move
 * to the next question. On completion they save a record, log analytics and show a result dialog
 * whose "retry" or "back_to_levels" result restarts the session or leaves the screen.
 */
package tw.valvaria.ims.views.practice;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.AutoSizeableTextView;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelLazy;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import effects.CelebrationLauncher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

import services.AchievementService;
import services.Analytics;
import services.FlameStreak;
import services.PracticeRecordRepository;
import services.ProgressStore;
import services.WeakNoteHolder;

import theme.ThemeColors;
import theme.ThemeManager;

import tw.valvaria.ims.R;
import tw.valvaria.ims.models.Achievement;
import tw.valvaria.ims.models.AchievementType;
import tw.valvaria.ims.models.ExamLevel;
import tw.valvaria.ims.models.ExamSystem;
import tw.valvaria.ims.models.MusicNote;
import tw.valvaria.ims.models.NoteDatabase;
import tw.valvaria.ims.models.PracticeRecord;
import tw.valvaria.ims.models.PracticeSettings;
import tw.valvaria.ims.views.challenge.LevelResultDialogFragment;
import tw.valvaria.ims.views.keyboard.PianoKey;
import tw.valvaria.ims.views.keyboard.PianoKeyboardView;
import tw.valvaria.ims.views.staff.StaffView;

import viewmodels.PracticeViewModel;

/**
 * Exam 練習模式畫面
 *
 *   • 題庫依 ExamLevel 的譜號、升記號設定與音域產生
 *   • 顯示考試標題與對應等級
 *   • 完成後顯示 LevelResultDialog，可重試或返回等級列表
 */
public final class ExamPracticeFragment extends Fragment implements PianoKeyboardView.OnKeyPressListener {
    private ImageButton btnBack;
    private PianoKeyboardView keyboardView;
    private TextView noteNameLabel;
    private ConstraintLayout rootLayout;
    private StaffView staffView;
    private TextView tvError;
    private TextView tvProgress;
    private TextView tvTitle;

    /**
     * Note of the most recent key press. It is null until the first press, and answer feedback
     * uses it to mark the key actually pressed next to the target note.
     */
    private MusicNote lastPressedNote;

    /**
     * Created by the constructor's producers. The ViewModel itself is only built on the first
     * getViewModel() call, and it lives in this fragment's own ViewModelStore.
     */
    private final Lazy viewModelDelegate;

    /**
     * FragmentOwnerProducer returns this fragment, so store, factory and extras all come from the
     * fragment itself. LazyThreadSafetyMode.NONE resolves the owner without locking, so the first
     * access must happen on a single thread.
     */
    public ExamPracticeFragment() {
        FragmentOwnerProducer ownerProducer = new FragmentOwnerProducer(this);
        Lazy ownerLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, new ViewModelStoreOwnerProducer(ownerProducer));
        KClass viewModelClass = Reflection.getOrCreateKotlinClass(PracticeViewModel.class);
        ViewModelStoreProducer storeProducer = new ViewModelStoreProducer(ownerLazy);
        CreationExtrasProducer extrasProducer = new CreationExtrasProducer(null, ownerLazy);
        ViewModelFactoryProducer factoryProducer = new ViewModelFactoryProducer(this, ownerLazy);
        viewModelDelegate = new ViewModelLazy(viewModelClass, storeProducer, factoryProducer, extrasProducer);
    }

    private final PracticeViewModel getViewModel() {
        return (PracticeViewModel) viewModelDelegate.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed only for layout params; the view is not attached to it here,
        // because the fragment manager does that.
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_level_challenge, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);

        // Each view reference must be assigned here before any observer or theme callback runs,
        // since every later access throws UninitializedPropertyAccessException while the field is
        // still null.
        this.rootLayout = view.findViewById(R.id.challRoot);
        this.btnBack = view.findViewById(R.id.challBack);
        this.tvTitle = view.findViewById(R.id.challLevelName);
        this.tvProgress = view.findViewById(R.id.challProgress);
        this.tvError = view.findViewById(R.id.challErrorText);
        this.staffView = view.findViewById(R.id.challStaff);
        this.noteNameLabel = view.findViewById(R.id.challNoteName);

        PianoKeyboardView keyboard = view.findViewById(R.id.challKeyboard);
        this.keyboardView = keyboard;
        if (keyboard == null) {
            Intrinsics.throwUninitializedPropertyAccessException("keyboardView");
        }
        keyboard.setOnKeyPressListener(this);

        // 從 arguments 取得 ExamLevel
        ExamLevel level = null;
        Bundle arguments = getArguments();
        // The argument holds an ExamSystem constant's name and is matched by exact name. A missing
        // bundle, a missing key or an unknown name leaves system null.
        String examSystemName = arguments != null ? arguments.getString("examSystem") : null;
        ExamSystem system = null;
        List<ExamSystem> list = ExamSystem.getEntries();
        int length = list.size();
        for (int i = 0; i < length; i++) {
            ExamSystem examSystem = list.get(i);
            if (Intrinsics.areEqual(examSystem.name(), examSystemName)) {
                system = examSystem;
                break;
            }
        }
        if (system != null) {
            // When "examGrade" is absent, getInt returns 0, so find is asked for grade 0.
            level = ExamLevel.Companion.find(system, arguments != null ? arguments.getInt("examGrade") : 0);
        }

        // Without a matching level the screen leaves before touching the ViewModel, so no
        // observers are registered and no session starts.
        if (level == null) {
            NavHostFragment.findNavController(this).popBackStack();
            return;
        }

        PracticeViewModel viewModel = getViewModel();
        viewModel.level = level;
        viewModel.clef = level.getClef();
        // The question pool is derived entirely from the level: its clef, whether sharps are
        // included, and its note range.
        viewModel.notes = NoteDatabase.INSTANCE.notes(level.getClef(), level.getIncludeSharps(), level.getNoteRange());

        TextView textView = this.tvTitle;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvTitle");
        }
        textView.setText(examTitle(level));
        // fitTitle runs after the text is set so the two-line autosize applies to the full exam
        // title.
        fitTitle();

        StaffView staffView = this.staffView;
        if (staffView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("staffView");
        }
        staffView.setClefType(getViewModel().clef);

        // The config string has the form system key plus grade; for example, ABRSM grade 5 gives
        // "abrsm_grade5".
        Analytics.logChallengeStarted("exam_practice", analyticsConfig(level));
        Analytics.logScreenView("exam_practice");

        ImageButton imageButton = this.btnBack;
        if (imageButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnBack");
        }
        imageButton.setOnClickListener(clicked -> onBackClicked(this, clicked));

        // Observers are attached and begin() is called only after level, clef and notes are
        // stored, so the session starts from a fully configured ViewModel.
        setupObservers();
        getViewModel().begin();
    }

    private static void onBackClicked(ExamPracticeFragment fragment, View view) {
        fragment.onBackPressed();
    }

    private void setupObservers() {
        // Every observer is tied to the view lifecycle owner, so it stops receiving values when
        // the view is destroyed and is attached again when the view is recreated.
        Function1<MusicNote, Unit> onNote = note -> onCurrentNoteChanged(this, note);
        getViewModel().currentNote.observe(getViewLifecycleOwner(), new LifecycleObserverAdapter(onNote));
        Function1<Integer, Unit> onCorrect = count -> onCorrectCountChanged(this, count);
        getViewModel().correctCount.observe(getViewLifecycleOwner(), new LifecycleObserverAdapter(onCorrect));
        Function1<Integer, Unit> onError = count -> onErrorCountChanged(this, count);
        getViewModel().errorCount.observe(getViewLifecycleOwner(), new LifecycleObserverAdapter(onError));
        Function1<Pair<Boolean, MusicNote>, Unit> onAnswer = answer -> onAnswerEvent(this, answer);
        getViewModel().answerResult.observe(getViewLifecycleOwner(), new LifecycleObserverAdapter(onAnswer));
        Function1<Boolean, Unit> onCompleted = completed -> onSessionCompleted(this, completed);
        getViewModel().sessionCompleted.observe(getViewLifecycleOwner(), new LifecycleObserverAdapter(onCompleted));
        Function1<ThemeColors, Unit> onTheme = theme -> onThemeChanged(this, theme);
        ThemeManager.currentTheme.observe(getViewLifecycleOwner(), new LifecycleObserverAdapter(onTheme));
    }

    /**
     * A null value is posted by onKeyPressed right after a correct answer. It is ignored here, so
     * the answered note stays on the staff while the correct animation plays.
     */
    private static Unit onCurrentNoteChanged(ExamPracticeFragment fragment, MusicNote note) {
        Unit unit = Unit.INSTANCE;
        if (note == null) {
            return unit;
        }
        StaffView staffView = fragment.staffView;
        if (staffView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("staffView");
        }
        staffView.showNote(note, fragment.getViewModel().clef, true);
        TextView label = fragment.noteNameLabel;
        if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("noteNameLabel");
        }
        // Clears the name revealed for the previous correct answer so the new question is shown
        // without it.
        label.setText("");
        return unit;
    }

    private static Unit onCorrectCountChanged(ExamPracticeFragment fragment, Integer count) {
        // The posted count is not used; updateProgressText reads correctCount and the required
        // total from the ViewModel again.
        fragment.updateProgressText();
        return Unit.INSTANCE;
    }

    private static Unit onErrorCountChanged(ExamPracticeFragment fragment, Integer count) {
        // The icon is rebuilt on every change. mutate() keeps the tint from leaking into other
        // users of the same drawable resource.
        Drawable drawable = ContextCompat.getDrawable(fragment.requireContext(), R.drawable.ic_error_x);
        Drawable icon;
        if (drawable != null) {
            icon = drawable.mutate();
        } else {
            icon = null;
        }
        if (icon != null) {
            float size = 18;
            // Bounds are needed because setCompoundDrawablesRelative draws with the drawable's own
            // bounds. 18dp at density 2.0 gives a 36×36 px icon.
            icon.setBounds(0, 0, (int) (fragment.getResources().getDisplayMetrics().density * size),
                    (int) (size * fragment.getResources().getDisplayMetrics().density));
        }
        ThemeColors theme = ThemeManager.currentTheme.getValue();
        if (theme == null) {
            theme = ThemeColors.DEFAULT;
        }
        if (icon != null) {
            DrawableCompat.setTint(icon, theme.getError());
        }
        TextView textView = fragment.tvError;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvError");
        }
        textView.setCompoundDrawablesRelative(icon, null, null, null);
        TextView textView2 = fragment.tvError;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvError");
        }
        // Gap of 4dp between icon and count, for example 8 px at density 2.0.
        textView2.setCompoundDrawablePadding((int) (4 * fragment.getResources().getDisplayMetrics().density));
        TextView textView3 = fragment.tvError;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvError");
        }
        textView3.setText(String.valueOf(count));
        return Unit.INSTANCE;
    }

    /**
     * The pair is (answer was correct, target note). onKeyPressed publishes it after updating the
     * counters, so the counts read here already include this answer.
     */
    private static Unit onAnswerEvent(ExamPracticeFragment fragment, Pair<Boolean, MusicNote> answer) {
        Unit unit = Unit.INSTANCE;
        if (answer == null) {
            return unit;
        }
        boolean correct = answer.getFirst();
        MusicNote note = answer.getSecond();
        ExamLevel level = fragment.getViewModel().level;
        if (level == null) {
            return unit;
        }
        if (correct) {
            TextView label = fragment.noteNameLabel;
            if (label == null) {
                Intrinsics.throwUninitializedPropertyAccessException("noteNameLabel");
            }
            Context context = fragment.requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
            label.setText(note.displayNameForNaming(PracticeSettings.Companion.getInstance(context).getNoteNaming()));
            PianoKeyboardView keyboard = fragment.keyboardView;
            if (keyboard == null) {
                Intrinsics.throwUninitializedPropertyAccessException("keyboardView");
            }
            MusicNote pressed = fragment.lastPressedNote;
            // If no press has been recorded, the target note stands in as the pressed key so the
            // correct key is highlighted.
            keyboard.showAnswerFeedback(pressed == null ? note : pressed, note, true);
            ThemeColors theme = ThemeManager.currentTheme.getValue();
            if (theme == null) {
                theme = ThemeColors.DEFAULT;
            }
            Integer count = fragment.getViewModel().correctCount.getValue();
            // 尚未達到通過題數時，動畫結束後出下一題
            boolean continueExam = (count != null ? count.intValue() : 0) < level.getRequiredCorrect();
            StaffView staffView = fragment.staffView;
            if (staffView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("staffView");
            }
            int correctColor = theme.getCorrect();
            Function0<Unit> onAnimationEnd = () -> onCorrectAnimationEnd(continueExam, fragment);
            // The animation colours are the correct colour, the secondary colour and the primary
            // colour at fixed alpha 178; nextQuestion runs only from the animation's end callback.
            staffView.animateCorrect(correctColor,
                    CollectionsKt.listOf(new Integer[]{correctColor, theme.getSecondary(), fragment.adjustAlpha(theme.getPrimary(), 0.7F)}),
                    onAnimationEnd);
        } else {
            MusicNote pressed = fragment.lastPressedNote;
            if (pressed != null) {
                PianoKeyboardView keyboard = fragment.keyboardView;
                if (keyboard == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("keyboardView");
                }
                keyboard.showAnswerFeedback(pressed, note, false);
            }
        }
        // Consumes the event. LiveData hands its latest value to a newly attached observer, so
        // without this a recreated view would replay the last answer.
        fragment.getViewModel().answerResult.setValue(null);
        return unit;
    }

    private static Unit onCorrectAnimationEnd(boolean continueExam, ExamPracticeFragment fragment) {
        if (continueExam) {
            fragment.getViewModel().nextQuestion();
        }
        return Unit.INSTANCE;
    }

    /**
     * Any non-null value finishes the session; onKeyPressed only ever posts TRUE.
     */
    private static Unit onSessionCompleted(ExamPracticeFragment fragment, Boolean completed) {
        Unit unit = Unit.INSTANCE;
        if (completed != null) {
            fragment.saveRecord();
            Integer correctValue = fragment.getViewModel().correctCount.getValue();
            int correct = correctValue != null ? correctValue.intValue() : 0;
            Integer errorValue = fragment.getViewModel().errorCount.getValue();
            int errors = errorValue != null ? errorValue.intValue() : 0;
            int total = correct + errors;
            // Accuracy is a percentage of all counted answers; for example, 18 correct and 2
            // errors give 90.0. With no answers it reports 0.0 to avoid dividing by zero.
            Analytics.logChallengeCompleted("exam_practice", true, correct, errors, total > 0 ? (double) correct / total * 100.0 : 0.0);
            fragment.showResultDialog();
            // Reset after handling so that re-observing after view recreation does not save a
            // second record or show a second dialog.
            fragment.getViewModel().sessionCompleted.setValue(null);
        }
        return unit;
    }

    private static Unit onThemeChanged(ExamPracticeFragment fragment, ThemeColors theme) {
        // Throws if the theme LiveData ever posts null.
        Intrinsics.checkNotNull(theme);
        fragment.applyTheme(theme);
        return Unit.INSTANCE;
    }

    /**
     * Colours every bound view from the theme. It also runs when the observer is first attached if
     * a theme is already set, so the screen is themed from the start.
     */
    private final void applyTheme(ThemeColors theme) {
        View view = this.rootLayout;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
        }
        view.setBackgroundColor(theme.getBackground());
        ImageButton imageButton = this.btnBack;
        if (imageButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnBack");
        }
        imageButton.setColorFilter(theme.getPrimary());
        TextView textView = this.tvTitle;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvTitle");
        }
        textView.setTextColor(theme.getPrimary());
        TextView textView2 = this.tvProgress;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvProgress");
        }
        textView2.setTextColor(theme.getSecondary());
        TextView textView3 = this.tvError;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvError");
        }
        textView3.setTextColor(theme.getError());
        TextView textView4 = this.noteNameLabel;
        if (textView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("noteNameLabel");
        }
        textView4.setTextColor(theme.getText());
        StaffView staffView = this.staffView;
        if (staffView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("staffView");
        }
        staffView.setStaffLineColor(theme.getStaffLine());
        StaffView staffView2 = this.staffView;
        if (staffView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("staffView");
        }
        staffView2.setNoteColor(theme.getSecondary());
        PianoKeyboardView pianoKeyboardView = this.keyboardView;
        if (pianoKeyboardView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("keyboardView");
        }
        pianoKeyboardView.setWhiteKeyColor(theme.getWhiteKey());
        PianoKeyboardView pianoKeyboardView2 = this.keyboardView;
        if (pianoKeyboardView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("keyboardView");
        }
        pianoKeyboardView2.setBlackKeyColor(theme.getBlackKey());
        PianoKeyboardView pianoKeyboardView3 = this.keyboardView;
        if (pianoKeyboardView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("keyboardView");
        }
        pianoKeyboardView3.setCorrectColor(theme.getCorrect());
        PianoKeyboardView pianoKeyboardView4 = this.keyboardView;
        if (pianoKeyboardView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("keyboardView");
        }
        pianoKeyboardView4.setErrorColor(theme.getError());
    }

    /**
     * The press goes to keyPressRecorder before any check, so presses are recorded even when no
     * question is active or the session is over.
     */
    @Override
    public void onKeyPressed(PianoKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.lastPressedNote = key.getNote();
        PracticeViewModel viewModel = getViewModel();
        MusicNote note = key.getNote();
        MusicNote target = viewModel.currentNote.getValue();
        viewModel.keyPressRecorder.record(note, target);

        // 判斷答案並更新計分
        PracticeViewModel examViewModel = getViewModel();
        MusicNote pressed = key.getNote();
        MutableLiveData currentNote = examViewModel.currentNote;
        MusicNote current = (MusicNote) currentNote.getValue();
        // Presses are not graded when no target is set (between a correct answer and
        // nextQuestion), when no level is loaded, or after the session has completed.
        if (current == null) {
            return;
        }
        ExamLevel level = examViewModel.level;
        if (level == null) {
            return;
        }
        MutableLiveData sessionCompleted = examViewModel.sessionCompleted;
        if (sessionCompleted.getValue() != null) {
            return;
        }
        // Only note name and accidental are compared, with ==.
        boolean correct = pressed.getNoteName() == current.getNoteName()
                && pressed.getAccidental() == current.getAccidental();
        WeakNoteHolder.Companion.getInstance(examViewModel.getApplication()).recordAnswer(current, examViewModel.clef, correct);
        MutableLiveData errorCount = examViewModel.errorCount;
        MutableLiveData correctCount = examViewModel.correctCount;
        if (correct) {
            Integer count = (Integer) correctCount.getValue();
            correctCount.setValue((count != null ? count.intValue() : 0) + 1);
            examViewModel.consecutiveCorrect++;
            examViewModel.lastWrongNote = null;
            // Clearing the target stops further presses from being graded until nextQuestion posts
            // a new note.
            currentNote.setValue(null);
            WeakNoteHolder.Companion.getInstance(examViewModel.getApplication()).recordCorrect(current, examViewModel.clef);
            CelebrationLauncher.checkCombo(examViewModel.getApplication(), examViewModel.consecutiveCorrect);
        } else {
            examViewModel.consecutiveCorrect = 0;
            MusicNote lastWrong = examViewModel.lastWrongNote;
            // 連續按同一個錯誤鍵只計一次錯誤
            boolean sameAsLastWrong = pressed.getNoteName() == (lastWrong != null ? lastWrong.getNoteName() : null)
                    && pressed.getAccidental() == (lastWrong != null ? lastWrong.getAccidental() : null);
            if (!sameAsLastWrong) {
                Integer count = (Integer) errorCount.getValue();
                errorCount.setValue((count != null ? count.intValue() : 0) + 1);
                examViewModel.lastWrongNote = pressed;
                // The target is added once per counted error, so it can appear several times;
                // showResultDialog removes duplicates by name.
                examViewModel.missedNotes.add(current);
            }
        }
        // Published after the counters change so the answer observer reads the updated correct
        // count.
        examViewModel.answerResult.setValue(new Pair<>(correct, current));
        Integer correctValue = (Integer) correctCount.getValue();
        int correctTotal = correctValue != null ? correctValue.intValue() : 0;
        if (correctTotal >= level.getRequiredCorrect()) {
            Application application = examViewModel.getApplication();
            PracticeSettings settings = PracticeSettings.Companion.getInstance(application);
            // Adds this session's whole correct count to the lifetime total once, when the pass
            // threshold is reached.
            settings.setTotalLifetimeCorrect(settings.getTotalLifetimeCorrect() + correctTotal);
            AchievementService achievements = AchievementService.Companion.getInstance(application);
            ExamLevel currentLevel = examViewModel.level;
            int grade = currentLevel != null ? currentLevel.getGrade() : 0;
            Set emptySet = EmptySet.INSTANCE;
            SharedPreferences prefs = achievements.prefs;
            Set stringSet = prefs.getStringSet("exam_completed_grades", emptySet);
            // Builds a new set that includes "grade_N" instead of editing the set returned by
            // getStringSet, which SharedPreferences does not allow to be modified. Passing the
            // same grade again adds no new entry.
            Set grades = SetsKt.plus(stringSet != null ? CollectionsKt.toSet(stringSet) : emptySet, "grade_" + grade);
            prefs.edit().putStringSet("exam_completed_grades", grades).apply();
            ArrayList unlocked = new ArrayList<>();
            // The thresholds stack. For example, passing grade 6 attempts both EXAM_GRADE_1 and
            // EXAM_GRADE_5, and only non-null results from unlock are collected.
            if (grade >= 1) {
                Achievement achievement = achievements.unlock(AchievementType.EXAM_GRADE_1);
                if (achievement != null) {
                    unlocked.add(achievement);
                }
            }
            if (grade >= 5) {
                Achievement achievement = achievements.unlock(AchievementType.EXAM_GRADE_5);
                if (achievement != null) {
                    unlocked.add(achievement);
                }
            }
            if (grade >= 10) {
                Achievement achievement = achievements.unlock(AchievementType.EXAM_GRADE_10);
                if (achievement != null) {
                    unlocked.add(achievement);
                }
            }
            // Counts distinct stored grade keys; ten of them attempt EXAM_ALL_GRADES.
            if (grades.size() >= 10) {
                Achievement achievement = achievements.unlock(AchievementType.EXAM_ALL_GRADES);
                if (achievement != null) {
                    unlocked.add(achievement);
                }
            }
            Integer errorValue = (Integer) errorCount.getValue();
            achievements.checkAchievements(correctTotal, errorValue != null ? errorValue.intValue() : 0,
                    FlameStreak.Companion.getInstance(application).getCurrentStreak(), examViewModel.clef, null);
            // Set last, after progress and achievements are stored, so the completion observer
            // sees the saved state.
            sessionCompleted.setValue(Boolean.TRUE);
        }
    }

    /**
     * Leaving mid-session needs confirmation; the negative button has no listener and only
     * dismisses the dialog.
     */
    private final void onBackPressed() {
        ThemeColors theme = ThemeManager.currentTheme.getValue();
        if (theme == null) {
            theme = ThemeColors.DEFAULT;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(R.string.level_challenge_exit_title);
        builder.setMessage(R.string.level_challenge_exit_message);
        DialogInterface.OnClickListener exitListener = (dialog, which) -> onExitConfirmed(this, dialog, which);
        builder.setPositiveButton(R.string.level_challenge_exit_confirm, exitListener);
        builder.setNegativeButton(R.string.level_challenge_exit_cancel, null);
        AlertDialog exitDialog = builder.create();
        exitDialog.show();
        // Buttons are coloured after show() because AlertDialog.getButton returns null until the
        // dialog is shown.
        TextView positiveButton = exitDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(theme.getSecondary());
        }
        TextView negativeButton = exitDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(theme.getText());
        }
    }

    private static void onExitConfirmed(ExamPracticeFragment fragment, DialogInterface dialog, int which) {
        NavHostFragment.findNavController(fragment).popBackStack();
    }

    private final void showResultDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // ProgressStore is told about the completed session only while the fragment is still
            // attached to an activity.
            ProgressStore.Companion.getInstance(requireContext()).onSessionCompleted(activity);
        }
        ExamLevel level = getViewModel().level;
        if (level == null) {
            return;
        }
        // The listener sits on the child fragment manager because the result dialog is shown
        // there. Binding it to the view lifecycle drops it when the view is destroyed.
        getChildFragmentManager().setFragmentResultListener("level_result_request", getViewLifecycleOwner(),
                (requestKey, bundle) -> onLevelResult(this, requestKey, bundle));

        String title = examTitle(level);
        Integer correctValue = getViewModel().correctCount.getValue();
        int correct = correctValue != null ? correctValue.intValue() : 0;
        int requiredCorrect = level.getRequiredCorrect();
        Integer errorValue = getViewModel().errorCount.getValue();
        int errors = errorValue != null ? errorValue.intValue() : 0;
        Iterable iterable = CollectionsKt.toList(getViewModel().missedNotes);
        ArrayList missedNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            missedNames.add(((MusicNote) it.next()).getDisplayName());
        }
        // Missed notes are mapped to display names and made distinct while keeping order, so a
        // note missed three times is listed once.
        LevelResultDialogFragment.Companion.newInstance(title, correct, requiredCorrect, errors, true, false, CollectionsKt.toList(CollectionsKt.toSet(missedNames))).show(getChildFragmentManager(), "exam_result");
    }

    private static void onLevelResult(ExamPracticeFragment fragment, String requestKey, Bundle bundle) {
        Intrinsics.checkNotNullParameter(requestKey, "<unused var>");
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        String action = bundle.getString("action");
        if (action != null) {
            switch (action) {
                case "back_to_levels":
                    NavHostFragment.findNavController(fragment).popBackStack();
                    break;
                case "retry":
                    // "retry" restarts the session on the same level, clef and note pool. Unknown
                    // or missing actions are ignored.
                    fragment.getViewModel().begin();
                    break;
                default:
                    break;
            }
        }
    }

    private final void saveRecord() {
        Integer correctValue = getViewModel().correctCount.getValue();
        int correct = correctValue != null ? correctValue.intValue() : 0;
        Integer errorValue = getViewModel().errorCount.getValue();
        int errors = errorValue != null ? errorValue.intValue() : 0;
        // Nothing is saved for a session with no counted answers.
        if (correct + errors <= 0) {
            return;
        }
        // Each record gets a random UUID, the current time in milliseconds, the clef's enum name
        // and the two counts.
        PracticeRecord practiceRecord = new PracticeRecord(java.util.UUID.randomUUID().toString(), System.currentTimeMillis(), getViewModel().clef.name(), correct, errors, 0L);
        Context context = requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
        PracticeRecordRepository.Companion.getInstance(context).addRecord(practiceRecord);
    }

    private final void updateProgressText() {
        ExamLevel level = getViewModel().level;
        if (level == null) {
            return;
        }
        TextView textView = this.tvProgress;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvProgress");
        }
        Integer count = getViewModel().correctCount.getValue();
        // Shows the correct count against the required total, for example 3 of 20; a missing count
        // shows as 0.
        textView.setText(getString(R.string.level_correct_progress, Integer.valueOf(count != null ? count.intValue() : 0),
                Integer.valueOf(level.getRequiredCorrect())));
    }

    private final void fitTitle() {
        TextView textView = this.tvTitle;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvTitle");
        }
        // Stretching the title to the parent's height and centring it vertically lets the text
        // wrap to two lines within the header.
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setMaxLines(2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Uniform autosize from 10 to 16 in steps of 1; unit 2 is TypedValue.COMPLEX_UNIT_SP.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 10, 16, 1, 2);
        } else if (textView instanceof AutoSizeableTextView) {
            ((AutoSizeableTextView) textView).setAutoSizeTextTypeUniformWithConfiguration(10, 16, 1, 2);
        }
    }

    private final String examTitle(ExamLevel level) {
        // The string resource is looked up by the name the system provides. getIdentifier returns
        // 0 when no resource has that name, and the enum constant's name is used instead.
        int identifier = getResources().getIdentifier(level.getSystem().getDisplayNameKey(), "string", requireContext().getPackageName());
        String systemName = identifier != 0 ? getString(identifier) : level.getSystem().name();
        Intrinsics.checkNotNull(systemName);
        return systemName + " " + getString(R.string.exam_track_heading, Integer.valueOf(level.getGrade()));
    }

    private final int adjustAlpha(int color, float factor) {
        // Replaces the alpha rather than scaling it: a factor of 0.7 gives alpha 178 whatever the
        // colour's original alpha was.
        return Color.argb((int) (factor * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    private final String analyticsConfig(ExamLevel level) {
        String systemKey;
        ExamSystem system = level.getSystem();
        // Only two systems are mapped; any other ExamSystem throws NoWhenBranchMatchedException.
        // For example, CENTRAL_CONSERVATORY grade 3 gives "centralConservatory_grade3".
        if (system == ExamSystem.CENTRAL_CONSERVATORY) {
            systemKey = "centralConservatory";
        } else {
            if (system != ExamSystem.ABRSM) {
                throw new NoWhenBranchMatchedException();
            }
            systemKey = "abrsm";
        }
        return systemKey + "_grade" + level.getGrade();
    }

}
