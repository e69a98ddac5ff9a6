/*
 * Shows the challenge levels as a single column of cards, colors them from the current theme, and
 * opens a level when an unlocked card is tapped. onViewCreated finds the views, builds a
 * LevelAdapter over the level list with openLevel as its click callback, and subscribes applyTheme
 * to ThemeManager.currentTheme through ThemeObserver. Each row bind reads unlock progress from
 * LevelUnlockStore and the theme, so onResume and every theme change re-bind all rows with
 * notifyDataSetChanged. The view and adapter fields are set only in onViewCreated, so applyTheme
 * and onResume throw if they run before it.
 */
package tw.valvaria.ims.views.challenge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;

import tw.valvaria.ims.R;
import tw.valvaria.ims.models.LevelConfig;

import data.LevelUnlockStore;

import theme.ThemeColors;
import theme.ThemeManager;

public final class LevelSelectFragment extends Fragment {
   /**
    * Loaded once when the fragment is constructed; the same list object is handed to the adapter,
    * so the adapter and the fragment share it.
    */
   private final List<LevelConfig> levels = LevelConfig.Companion.getAllLevels();
   private ConstraintLayout rootLayout;
   private ImageButton btnBack;
   private TextView tvTitle;
   private RecyclerView recyclerView;
   private LevelAdapter adapter;

   /**
    * Replaces the color's alpha with factor times 255 and keeps its red, green and blue, so the
    * original alpha is discarded, not scaled. The value is truncated and clamped to 0..255, for
    * example 0.2 gives 51, 0.5 gives 127 (127.5 truncated) and 0.6 gives 153.
    */
   private final int adjustAlpha(int color, float factor) {
      int alpha = (int)(255.0F * factor);
      alpha = RangesKt.coerceIn(alpha, 0, 255);
      return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
      return inflater.inflate(R.layout.fragment_level_select, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(view, "view");
      super.onViewCreated(view, savedInstanceState);
      this.rootLayout = view.findViewById(R.id.levelSelectRoot);
      this.btnBack = view.findViewById(R.id.challBack);
      this.tvTitle = view.findViewById(R.id.levelSelectTitle);
      this.recyclerView = view.findViewById(R.id.levelList);
      // Each null check throws UninitializedPropertyAccessException, so a layout without one of
      // these ids fails here rather than later.
      ImageButton backButton = this.btnBack;
      if (backButton == null) {
         Intrinsics.throwUninitializedPropertyAccessException("btnBack");
      }

      backButton.setOnClickListener(clicked -> onBackClicked(this, clicked));
      List<LevelConfig> levelList = this.levels;
      this.adapter = new LevelSelectFragment.LevelAdapter(levelList, level -> openLevel(this, level));
      RecyclerView list = this.recyclerView;
      if (list == null) {
         Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
      }

      Context context = this.requireContext();
      // A span count of 1 lays the cards out as one vertical column.
      GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
      list.setLayoutManager(layoutManager);
      list = this.recyclerView;
      if (list == null) {
         Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
      }

      LevelSelectFragment.LevelAdapter levelAdapter = this.adapter;
      if (levelAdapter == null) {
         Intrinsics.throwUninitializedPropertyAccessException("adapter");
      }

      list.setAdapter(levelAdapter);
      // Observing with the view lifecycle owner stops delivery when the view is destroyed, and
      // LiveData hands the current value to the new observer once the view is started, so
      // applyTheme runs on creation if a theme is already set.
      LiveData themeColors = ThemeManager.currentTheme;
      LifecycleOwner owner = this.getViewLifecycleOwner();
      Function1<ThemeColors, Unit> themeListener = colors -> onThemeChanged(this, colors);
      themeColors.observe(owner, new ThemeObserver(themeListener));
   }

   /**
    * Colors the fixed views directly, then re-binds every row, because rows take their colors from
    * ThemeManager.currentTheme during bind rather than from this colors argument.
    */
   private final void applyTheme(ThemeColors colors) {
      ConstraintLayout root = this.rootLayout;
      if (root == null) {
         Intrinsics.throwUninitializedPropertyAccessException("rootLayout");
      }

      root.setBackgroundColor(colors.background);
      ImageButton backButton = this.btnBack;
      if (backButton == null) {
         Intrinsics.throwUninitializedPropertyAccessException("btnBack");
      }

      backButton.setColorFilter(colors.iconColor);
      TextView title = this.tvTitle;
      if (title == null) {
         Intrinsics.throwUninitializedPropertyAccessException("tvTitle");
      }

      title.setTextColor(colors.iconColor);
      LevelSelectFragment.LevelAdapter levelAdapter = this.adapter;
      if (levelAdapter == null) {
         Intrinsics.throwUninitializedPropertyAccessException("adapter");
      }

      levelAdapter.notifyDataSetChanged();
   }

   @Override
   public void onResume() {
      super.onResume();
      LevelSelectFragment.LevelAdapter levelAdapter = this.adapter;
      if (levelAdapter == null) {
         Intrinsics.throwUninitializedPropertyAccessException("adapter");
      }

      // Re-binding on resume makes rows pick up unlock progress that changed while this screen was
      // not showing, since lock state is computed only in onBindViewHolder.
      levelAdapter.notifyDataSetChanged();
   }

   private static final void onBackClicked(LevelSelectFragment fragment, View view) {
      // Pops back to the previous destination; the clicked view is not used.
      NavHostFragment.findNavController(fragment).navigateUp();
   }

   /**
    * Passes the level number under the key "level" to the challenge destination; returns Unit
    * because it serves as the adapter's Function1 callback.
    */
   private static final Unit openLevel(LevelSelectFragment fragment, LevelConfig level) {
      Intrinsics.checkNotNullParameter(level, "level");
      Bundle bundle = new Bundle();
      bundle.putInt("level", level.getLevel());
      NavHostFragment.findNavController(fragment).navigate(R.id.action_levelMap_to_levelChallenge, bundle, null);
      return Unit.INSTANCE;
   }

   private static final Unit onThemeChanged(LevelSelectFragment fragment, ThemeColors colors) {
      // Throws if the theme LiveData ever emits null, instead of applying a null theme.
      Intrinsics.checkNotNull(colors);
      fragment.applyTheme(colors);
      return Unit.INSTANCE;
   }

   /**
    * Binds each LevelConfig to a card and reports taps on unlocked cards through onClick; it keeps
    * no lock state of its own, so every bind recomputes it.
    */
   public final class LevelAdapter extends RecyclerView.Adapter<LevelSelectFragment.LevelAdapter.ViewHolder> {
      @NotNull
      private final List<LevelConfig> levels;
      @NotNull
      private final Function1<? super LevelConfig, Unit> onClick;

      public LevelAdapter(@NotNull List<LevelConfig> levels, @NotNull Function1<? super LevelConfig, Unit> onClick) {
         super();
         Intrinsics.checkNotNullParameter(levels, "levels");
         Intrinsics.checkNotNullParameter(onClick, "onClick");
         this.levels = levels;
         this.onClick = onClick;
      }

      @NotNull
      @Override
      public LevelSelectFragment.LevelAdapter.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
         Intrinsics.checkNotNullParameter(parent, "parent");
         LayoutInflater inflater = LayoutInflater.from(parent.getContext());
         View view = inflater.inflate(R.layout.item_level, parent, false);
         Intrinsics.checkNotNull(view);
         return new LevelSelectFragment.LevelAdapter.ViewHolder(view);
      }

      @Override
      public void onBindViewHolder(@NotNull LevelSelectFragment.LevelAdapter.ViewHolder holder, int position) {
         Intrinsics.checkNotNullParameter(holder, "holder");
         LevelConfig config = this.levels.get(position);
         Context context = holder.itemView.getContext();
         // Before any theme has been emitted, rows fall back to ThemeColors.DEFAULT.
         ThemeColors colors = ThemeManager.currentTheme.getValue();
         if (colors == null) {
            colors = ThemeColors.DEFAULT;
         }

         LevelUnlockStore.Companion companion = LevelUnlockStore.Companion;
         Intrinsics.checkNotNull(context);
         LevelUnlockStore progress = companion.getInstance(context);
         int level = config.getLevel();
         // The highest unlocked level is read afresh on every row bind.
         // With getHighestUnlocked() = 3, levels 1 to 3 are unlocked and only level 3 is current.
         // Higher levels are locked.
         boolean unlocked = level <= progress.getHighestUnlocked();
         boolean current = config.getLevel() == progress.getHighestUnlocked();

         holder.getTvNumber().setText(String.valueOf(config.getLevel()));
         // getIdentifier looks up a string resource by name and returns 0 when there is none, in
         // which case the raw key itself is shown.
         int nameId = context.getResources().getIdentifier(config.getNameKey(), "string", context.getPackageName());
         holder.getTvName().setText(nameId != 0 ? context.getString(nameId) : config.getNameKey());
         int descriptionId = context.getResources().getIdentifier(config.getDescriptionKey(), "string", context.getPackageName());
         holder.getTvDesc().setText(descriptionId != 0 ? context.getString(descriptionId) : config.getDescriptionKey());
         // Fills the level_required format string with this level's required correct count.
         holder.getTvRequired().setText(context.getString(R.string.level_required, Integer.valueOf(config.getRequiredCorrect())));
         // Holders are recycled across rows, so each branch resets the background, colors, lock
         // visibility, alpha, clickability and listener that the other branch may have left
         // behind.
         if (unlocked) {
            holder.getCard().setCardBackgroundColor(current ? LevelSelectFragment.this.adjustAlpha(colors.accentColor, 0.2F) : colors.cardBackground);
            holder.getTvNumber().setTextColor(current ? colors.accentColor : colors.iconColor);
            holder.getTvName().setTextColor(colors.iconColor);
            TextView tvDesc = holder.getTvDesc();
            int secondary = colors.textSecondary;
            tvDesc.setTextColor(secondary);
            holder.getTvRequired().setTextColor(secondary);
            // Unlocked rows hide the lock icon and leave no space for it.
            holder.getIvLock().setVisibility(View.GONE);
            holder.getCard().setAlpha(1.0F);
            holder.getCard().setClickable(true);
            if (current) {
               // The current level is outlined in the accent color
               GradientDrawable drawable = new GradientDrawable();
               // Converts 12dp to pixels, for example 24px at density 2.0.
               drawable.setCornerRadius(context.getResources().getDisplayMetrics().density * 12.0F);
               int accent = colors.accentColor;
               drawable.setColor(LevelSelectFragment.this.adjustAlpha(accent, 0.2F));
               // The stroke width is 2dp truncated to whole pixels, for example density 2.625
               // gives 5.25 and so 5px.
               drawable.setStroke((int)(2 * context.getResources().getDisplayMetrics().density), accent);
               holder.getCard().setBackground(drawable);
               holder.getCard().setCardBackgroundColor(Color.TRANSPARENT);
            } else {
               // Clearing the background drops the outline drawable a recycled holder may still
               // carry from the current level.
               holder.getCard().setBackground(null);
               holder.getCard().setCardBackgroundColor(colors.cardBackground);
            }

            // The listener is set on every bind so that it captures this row's config and not the
            // one a recycled holder last showed.
            holder.getCard().setOnClickListener(clicked -> onCardClicked(this, config, clicked));
         } else {
            holder.getCard().setBackground(null);
            // Locked cards are dimmed twice: the card color gets alpha 127 and the whole card gets
            // view alpha 0.6, so the color shows at about 76 of 255.
            holder.getCard().setCardBackgroundColor(LevelSelectFragment.this.adjustAlpha(colors.cardBackground, 0.5F));
            TextView tvNumber = holder.getTvNumber();
            int secondary = colors.textSecondary;
            tvNumber.setTextColor(secondary);
            holder.getTvName().setTextColor(secondary);
            holder.getTvDesc().setTextColor(LevelSelectFragment.this.adjustAlpha(secondary, 0.6F));
            holder.getTvRequired().setTextColor(LevelSelectFragment.this.adjustAlpha(secondary, 0.6F));
            holder.getIvLock().setVisibility(View.VISIBLE);
            holder.getIvLock().setColorFilter(secondary);
            holder.getCard().setAlpha(0.6F);
            holder.getCard().setClickable(false);
            // Removes the listener from a recycled holder so a locked card no longer opens the
            // level it showed before.
            holder.getCard().setOnClickListener(null);
         }

      }

      @Override
      public int getItemCount() {
         // Counts every level, locked or not, so locked levels still appear as dimmed rows.
         return this.levels.size();
      }

      /**
       * Forwards a card tap to the adapter's onClick callback with the row's config; the view
       * itself is not used.
       */
      private static final void onCardClicked(LevelSelectFragment.LevelAdapter adapter, LevelConfig config, View view) {
         adapter.onClick.invoke(config);
      }

      /**
       * Looks up the six child views once when the holder is created, so binds do no view lookups;
       * each lookup is checked, so item_level must contain all six ids or construction throws.
       */
      public final class ViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
         @NotNull
         private final CardView card;
         @NotNull
         private final TextView tvNumber;
         @NotNull
         private final TextView tvName;
         @NotNull
         private final TextView tvDesc;
         @NotNull
         private final TextView tvRequired;
         @NotNull
         private final ImageView ivLock;

         public ViewHolder(@NotNull View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            View found = view.findViewById(R.id.levelCard);
            Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
            this.card = (CardView)found;
            found = view.findViewById(R.id.levelNumber);
            Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
            this.tvNumber = (TextView)found;
            found = view.findViewById(R.id.challLevelName);
            Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
            this.tvName = (TextView)found;
            found = view.findViewById(R.id.levelDescription);
            Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
            this.tvDesc = (TextView)found;
            found = view.findViewById(R.id.levelRequired);
            Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
            this.tvRequired = (TextView)found;
            found = view.findViewById(R.id.levelLock);
            Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
            this.ivLock = (ImageView)found;
         }

         @NotNull
         public final CardView getCard() {
            return this.card;
         }

         @NotNull
         public final TextView getTvNumber() {
            return this.tvNumber;
         }

         @NotNull
         public final TextView getTvName() {
            return this.tvName;
         }

         @NotNull
         public final TextView getTvDesc() {
            return this.tvDesc;
         }

         @NotNull
         public final TextView getTvRequired() {
            return this.tvRequired;
         }

         @NotNull
         public final ImageView getIvLock() {
            return this.ivLock;
         }
      }
   }
}
