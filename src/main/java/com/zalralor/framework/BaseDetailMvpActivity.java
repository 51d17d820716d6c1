/*
 * Base activity for item detail screens that builds a collapsing app bar header with theme-colored
 * texts, an optional blurred header image and an action panel of share, favorite, like and comment
 * buttons. As the bar collapses, the toolbar switches between a transparent look and a themed one.
 * Subclasses supply getController, and the click listeners are created lazily by init or onStart
 * with this activity as the like callback. Comment actions find the comments tab in a
 * TabPagerAdapter by its upper-cased title. Activity results go either to TwitterHelper or to the
 * ActivityResultBus queue.
 */
package com.zalralor.framework;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultBus;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultEvent;
import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.devpackage.PhotoViewActivity;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.ga.GAScreen;
import com.zalralor.ga.GATrackingHelper;
import com.zalralor.helpers.App;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.TwitterHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.useractions.OnFavoriteClickListener;
import com.zalralor.useractions.OnLikeClickListener;
import com.zalralor.useractions.OnShareClickListener;
import com.zalralor.useractions.OnUserActionCommentPost;
import com.zalralor.useractions.OnUserActionFavorite;
import com.zalralor.useractions.OnUserActionLiked;
import com.zalralor.views.ActionButton;
import com.zalralor.views.ActionPanel;
import com.zalralor.views.ToolbarView;

import net.manageapps.app_68494.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDetailMvpActivity<V extends BaseMvpView, P extends BaseMvpPresenter<V>>
        extends BaseMvpActivity<V, P> implements OnUserActionLiked,
        OnUserActionCommentPost {

    protected ConfigManager confMan;
    protected PreferenceManager prefMan;
    protected AppBarLayout appBarLayout;

    /**
     * Integer arithmetic: 255 * 60 = 15300, and 15300 / 100 = 153, about 60% opacity for the
     * collapsing toolbar background.
     */
    public static final int BG_ALPHA = 255 * 60 / 100;
    /**
     * Alpha of 80 out of 255 applied to the blurred header drawable once it loads.
     */
    public static final int ALPHA = 80;
    public static final int BLUR_RADIUS = 5;
    protected RelativeLayout itemDataLayout;
    protected TextView titleTV;
    protected TextView additionalInfoTV;
    protected TextView descriptionTV;
    protected ImageView thumbnailIV;
    protected ViewPager viewPager;
    protected LinearLayout frameLayout;
    protected OnShareClickListener shareClickListener;
    protected OnFavoriteClickListener favoriteClickListener;
    protected OnLikeClickListener likeClickListener;
    protected CollapsingToolbarLayout collapsingToolBar;
    /**
     * Set once the hidden toolbar title starts fading in, so the 500 ms fade is started only once
     * per collapse.
     */
    private boolean isToolbarTextAppearing;
    protected ActionPanel actionPanel;
    protected ActionButton actionShare;
    protected ActionButton actionFavorite;
    protected ActionButton actionLike;
    protected ActionButton actionComment;
    protected TabLayout tabLayout;
    protected String guid;
    /**
     * Returned by getGuid and so used for the favorite preference key and for every click
     * listener.
     */
    protected String itemId;
    protected String commentType;
    /**
     * imageUrl and title are passed as extras to PhotoViewActivity when the thumbnail is tapped.
     */
    protected String imageUrl;
    protected String title;
    @BindView(R.id.toolbar_view)
    protected ToolbarView toolbar;

    protected View buyButton;

    /**
     * Fetches the preference and config singletons; setUpActionPanel calls this before reading
     * feature flags from confMan.
     */
    protected void initConfigManager() {
        prefMan = PreferenceManager.get();
        confMan = ConfigManager.get();
        if (confMan == null) {
            confMan = ConfigManager.get();
        }
    }

    /**
     * Needs the content view already set, since collapsingToolBar, appBarLayout and toolbar are
     * used without null checks. The thumbnail and text views are optional. isTitle true keeps the
     * toolbar title visible and only recolors it; false hides it until the bar is fully collapsed.
     */
    protected void initAppBar(boolean isTitle) {
        tabLayout = findViewById(R.id.tabs);
        appBarLayout = findViewById(R.id.appbar);
        collapsingToolBar = findViewById(R.id.collapsing_toolbar);

        // Keeps the themed RGB but replaces its alpha with BG_ALPHA, so any configured color is
        // drawn at 153/255 opacity.
        int color = ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR);
        collapsingToolBar.setBackgroundColor(Color.argb(BG_ALPHA, Color.red(color), Color.green(color), Color
                .blue(color)));
        itemDataLayout = findViewById(R.id.item_data_layout);
        thumbnailIV = findViewById(R.id.thumbnail_iv);
        if (thumbnailIV != null) {
            thumbnailIV.setOnClickListener(showPhotoClickListener);
        }
        titleTV = findViewById(R.id.news_title);
        descriptionTV = findViewById(R.id.news_date);
        additionalInfoTV = findViewById(R.id.add_info);
        if (titleTV != null) {
            titleTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_TITLE_COLOR));
            titleTV.setLinkTextColor(ThemeManager.get().getColor(R.string.K_ACCENT_TEXT_COLOR));
        }
        if (descriptionTV != null) {
            descriptionTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));
        }
        if (additionalInfoTV != null) {
            additionalInfoTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));
        }
        frameLayout = findViewById(R.id.linear_layout);
        // Runs after the header views are found; it also reads toolbar, so the ButterKnife binding
        // must already have happened.
        initCollapsingEffects(isTitle);
        initActionPanel();
    }

    /**
     * Called after a comment is posted: reloads the comments fragment with getComments(true,
     * false). Nothing happens when the pager has no TabPagerAdapter or no tab titled with the
     * upper-cased comments string.
     */
    @Override
    public void onCommentPostedSuccessfully(String result) {
        ViewPager viewPager = getViewPager();
        if (viewPager != null && viewPager.getAdapter() != null && viewPager.getAdapter() instanceof TabPagerAdapter) {
            final Fragment currentFragment = ((TabPagerAdapter) viewPager.getAdapter())
                    .getFragmentByTitle(getString(R.string.comments).toUpperCase());
            if (currentFragment != null && currentFragment instanceof CommentsListFragment) {
                ((CommentsListFragment) currentFragment).getComments(true, false);
            }
        }
    }

    /**
     * Buttons are created only when the layout contains an action panel; otherwise the action
     * fields stay null, which the null checks elsewhere allow for.
     */
    protected void initActionPanel() {
        actionPanel = findViewById(R.id.action_panel);
        if (actionPanel != null) {
            initGeneralButtons();
            setUpActionPanel();
        }
    }

    /**
     * The order is share, favorite, like, comment. Favorite and like are always added; share and
     * comment only when ConfigManager enables those features.
     */
    protected void setUpActionPanel() {
        initConfigManager();
        List<ActionButton> actionButtons = new ArrayList<>();
        if (confMan.isSharingFeatureEnabled()) {
            actionButtons.add(actionShare);
        }
        actionButtons.add(actionFavorite);
        actionButtons.add(actionLike);
        if (confMan.isCommentFeatureEnabled()) {
            actionButtons.add(actionComment);
        }
        actionPanel.setUpActionButtons(actionButtons.toArray(new ActionButton[0]));
    }

    /**
     * Each button captures the listener field's value at this moment, which is null if
     * initListeners has not yet run.
     */
    protected void initGeneralButtons() {
        actionShare = actionPanel.createDefaultActionButton(ActionButton.Type.SHARE, shareClickListener);
        actionFavorite = actionPanel.createDefaultActionButton(ActionButton.Type.FAVORITE, favoriteClickListener);
        actionLike = actionPanel.createDefaultActionButton(ActionButton.Type.LIKE, likeClickListener);
        actionComment = actionPanel.createDefaultActionButton(ActionButton.Type.COMMENT,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The comment button first records an analytics comment event for this
                        // controller's detail screen.
                        GAScreen detailScreen = GATrackingHelper.getDetailScreenByController(getController());

                        GATrackingHelper.trackComment(detailScreen);

                        ViewPager viewPager = getViewPager();

                        if (viewPager != null && viewPager.getAdapter() != null && viewPager.getAdapter() instanceof
                                TabPagerAdapter) {
                            int position = ((TabPagerAdapter) viewPager.getAdapter())
                                    .getPositionByTitle(BaseDetailMvpActivity.this.getString(R.string.comments)
                                            .toUpperCase());

                            // -1 means no tab has the comments title, so only the analytics event
                            // is recorded.
                            if (position == -1) {
                                return;
                            }

                            // Selected state is set on each custom tab view by hand so only the
                            // comments tab shows as selected; every tab must have a custom view
                            // here.
                            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                                tabLayout.getTabAt(i).getCustomView().setSelected(i == position);
                            }

                            tabLayout.getTabAt(position).select();
                            viewPager.setCurrentItem(position);

                            final Fragment currentFragment = ((TabPagerAdapter) viewPager.getAdapter())
                                    .getFragmentByTitle(BaseDetailMvpActivity.this.getString(R.string.comments)
                                            .toUpperCase());
                            // After switching to the comments page, the comments fragment opens
                            // the keyboard for typing.
                            if (currentFragment != null && currentFragment instanceof CommentsListFragment) {
                                ((CommentsListFragment) currentFragment).showKeyboard();
                            }
                        }
                    }
                });
    }

    private void initCollapsingEffects(final boolean visibleTitle) {
        // Scrims are cleared so the collapsed color comes only from the toolbar background swapped
        // in the offset listener.
        collapsingToolBar.setContentScrim(null);
        collapsingToolBar.setStatusBarScrim(null);
        final View fadingBackdrop = collapsingToolBar.findViewById(R.id.fading_backdrop);
        fadingBackdrop.setBackgroundColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR));
        final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        if (visibleTitle) {
            toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
        } else {
            toolbarTitle.setAlpha(0.0f);
            toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_TITLE_COLOR));
        }
        toolbar.setBg(new ColorDrawable(Color.TRANSPARENT));

        toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));

        // isShow records whether the collapsed styling is currently applied, so each style change
        // runs once per transition rather than on every scroll event.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(final AppBarLayout appBarLayout, int verticalOffset) {

                // Example: app bar 300 px, toolbar 100 px, so blurViewHeight is 200. Offset 0
                // gives percent 1, alpha 255, reversed 0; offset -100 gives 0.5, round(127.5) =
                // 128, reversed 127; offset -200 gives reversed 255.
                final int toolbarHeight = toolbar.getMeasuredHeight();
                final float blurViewHeight = appBarLayout.getMeasuredHeight() - toolbarHeight;
                final float percent = (verticalOffset + blurViewHeight) / blurViewHeight;
                final float alphaValue = percent * 255;
                final int alphaInt = Math.round(alphaValue);
                final int reversedAlphaInt = 255 - alphaInt;
                fadingBackdrop.getBackground().setAlpha(reversedAlphaInt);
                fadingBackdrop.setVisibility(View.GONE);

                scrollRange = appBarLayout.getTotalScrollRange();

                // The sum is zero only when verticalOffset equals minus the total scroll range,
                // that is, when the bar is fully collapsed.
                if (scrollRange + verticalOffset == 0) {
                    if (visibleTitle) {
                        isToolbarTextAppearing = false;
                        toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string
                                .K_NAVIGATION_BAR_TITLE_COLOR));
                    } else {
                        // Fades the hidden title in over 500 ms, but only on the first collapsed
                        // event, since this listener fires repeatedly while scrolling.
                        if (!isToolbarTextAppearing) {
                            toolbarTitle.animate().alpha(1.0f).setDuration(500);
                        }
                        isToolbarTextAppearing = true;
                    }
                    toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_ICON_COLOR));
                    // Collapsed state: themed icon color and the themed action bar background
                    // replace the transparent toolbar.
                    toolbar.setBg(ThemeManager.FACTORY.newActionBarBackground(false));

                    isShow = true;
                } else if (isShow) {
                    isToolbarTextAppearing = false;
                    if (visibleTitle) {
                        toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string
                                .K_ACTION_PANEL_ICON_COLOR));
                    } else {
                        toolbarTitle.animate().alpha(0.0f).setDuration(250);
                    }
                    toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
                    toolbar.setBg(new ColorDrawable(Color.TRANSPARENT));
                    isShow = false;
                }
            }
        });
    }

    /**
     * Opens the full photo viewer for the header thumbnail, using the current imageUrl and title.
     */
    private View.OnClickListener showPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intentPhoto = new Intent(App.get(), PhotoViewActivity.class);
            intentPhoto.putExtra("thumbnail", imageUrl);
            intentPhoto.putExtra("id", "");
            intentPhoto.putExtra("title", title);
            startActivity(intentPhoto);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Creates any missing listener before getLikesCount is called below; otherwise
        // likeClickListener could still be null.
        initListeners();
        // Favorite state is stored in preferences under a key combining the controller and the
        // item id, so each item remembers its own favorite flag.
        String key = Strings.build("favortie", "_", getController(), "_", getGuid());
        if (actionFavorite != null) {
            actionFavorite.setSelected(prefMan.getBoolean(key));
        }
        // This activity was given to the like listener as its OnUserActionLiked callback in
        // initListeners.
        likeClickListener.getLikesCount();
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 140 goes to TwitterHelper; every other result is queued on
        // ActivityResultBus for the fragments that listen there.
        if (requestCode == 140) {
            TwitterHelper.proceedTwitterOperation(requestCode, resultCode, data);
        } else {
            ActivityResultBus.getInstance().postQueue(
                    new ActivityResultEvent(requestCode, resultCode, data));
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Shrinks the app bar by the tab strip's height, e.g. 400 px minus 48 px gives 352 px, and
     * then hides the tabs. Both heights come from layout params.
     */
    protected void hideTabLayout() {
        int tabsHeight = tabLayout.getLayoutParams().height;
        int appBarHeight = appBarLayout.getLayoutParams().height;
        appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                appBarHeight - tabsHeight));
        tabLayout.setVisibility(View.GONE);
    }

    protected void showGradient() {
        findViewById(R.id.gradient_layout).setVisibility(View.VISIBLE);
    }


    /**
     * Loads a blurred copy of the image as the app bar background once layout has happened, so the
     * app bar and tab heights are known.
     */
    protected void setBlurredHeaderImage(final String url) {
        ViewTreeObserver vto = appBarLayout.getViewTreeObserver();

        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the image load runs a single time, not on every later
                    // layout pass.
                    appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int height = appBarLayout.getLayoutParams().height;
                    int tabsHeight = 0;

                    // A single tab does not count toward the strip's height; with 2 or more tabs,
                    // a 400 px bar and 48 px tabs give a 352 px blurred area.
                    if (tabLayout.getTabCount() > 1) {
                        tabsHeight = tabLayout.getLayoutParams().height;
                    }

                    final int drawableHeight = height - tabsHeight;
                    final int finalTabsHeight = tabsHeight;

                    // The memory cache is skipped and only the transformed result is stored on
                    // disk.
                    Glide.with(App.get()).load(url)
                            .centerCrop()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .bitmapTransform(new BitmapTransformation(App.get()) {
                                @Override
                                protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth,
                                                           int outHeight) {
                                    // Blurs to device width by drawableHeight, passing
                                    // finalTabsHeight as an offset so the blurred area matches the
                                    // bar's height without the tab strip.
                                    return GraphicsHelper.blur(App.get(), toTransform, BLUR_RADIUS,
                                            Utils.getDeviceWidth(), drawableHeight, 0, finalTabsHeight);
                                }

                                @Override
                                public String getId() {
                                    // The URL identifies this transformation in Glide's result
                                    // cache.
                                    return url;
                                }
                            })
                            .into(new SimpleTarget<GlideDrawable>() {

                                @Override
                                public void onResourceReady(GlideDrawable resource,
                                                            GlideAnimation<? super GlideDrawable> glideAnimation) {
                                    // Drawn at ALPHA (80/255) so the theme color behind it stays
                                    // visible through the image.
                                    resource.setAlpha(ALPHA);
                                    appBarLayout.setBackground(resource);
                                }
                            });
                }
            });
        }
    }

    /**
     * Animates the app bar to open when isExpand is true and to collapsed when it is false.
     */
    public void expandAppbarLayout(boolean isExpand) {
        appBarLayout.setExpanded(isExpand, true);
    }

    protected void init() {
        initListeners();
    }

    /**
     * Default item type 0; subclasses may override it.
     */
    public int getItemType() {
        return 0;
    }

    /**
     * Like result callback: for example, count 3 shows "3" and a visible counter, while count 0
     * hides the counter; isLiked sets the button's selected state.
     */
    @Override
    public void onLikedSuccess(int count, boolean isLiked) {
        if (actionLike != null) {
            actionLike.setCounterValue(count + "");
            actionLike.setSelected(isLiked);
            actionLike.setCounterVisible(count > 0);
        }
    }

    /**
     * Each listener is built only while its field is null, so both init and onStart can call this
     * without replacing existing listeners.
     */
    private void initListeners() {
        if (shareClickListener == null) {
            final GAScreen detailScreenByController = GATrackingHelper.getDetailScreenByController(getController());
            shareClickListener = new OnShareClickListener(this, getGuid(),
                    getShareType(), detailScreenByController);
        }
        if (favoriteClickListener == null) {
            favoriteClickListener = new OnFavoriteClickListener(this, getGuid(),
                    getController(), new OnUserActionFavorite() {
                @Override
                public void onFavoriteSuccess(boolean isFavorite) {
                    // Favorite result is shown by toggling the favorite button's selected state.
                    actionFavorite.setSelected(isFavorite);
                }
            });
        }
        if (likeClickListener == null) {
            likeClickListener = new OnLikeClickListener(this, getGuid(),
                    getController(), this);
        }
    }

    /**
     * Returns itemId, which every listener and the favorite key use as the item identifier.
     */
    public String getGuid() {
        return itemId;
    }

    public String getCommentType() {
        return commentType;
    }

    /**
     * Share type "app" goes to OnShareClickListener unless a subclass overrides it.
     */
    protected String getShareType() {
        return "app";
    }

    public abstract String getController();

    /**
     * Shows the comment count on the comment button, hiding the counter when the count is 0 or
     * less; this does nothing when no action panel exists.
     */
    public void updateCommentsCount(int count) {
        if (actionComment != null) {
            actionComment.setCounterValue(count + "");
            actionComment.setCounterVisible(count > 0);
        }
    }

    protected void getDetail() {
        // Nothing here. Override method as you need.
    }
}
