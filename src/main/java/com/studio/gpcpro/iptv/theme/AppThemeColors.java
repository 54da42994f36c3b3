/*
 * Fetches three theme colors (accent, a darker accent and a translucent focus fill) as JSON from a
 * panel endpoint, keeps them in static fields, and repaints an activity's views with tints and
 * drawables built from them. A worker thread does the HTTP fetch, loadFromJson parses the body,
 * sets the loaded flag and drops the cached backgrounds, and applyToActivity then walks the layout
 * and styles known view ids on the UI thread. Until a parse succeeds, the hard-coded gold defaults
 * are used. Drawables take the colors current when they are built, so ones built before a load
 * keep the old colors.
 */
package com.studio.gpcpro.iptv.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.studio.gpcpro.R;
import com.studio.gpcpro.iptv.ui.login.LoginActivity;

import java.lang.reflect.Field;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Theme colors loaded from the panel's api/theme.php and applied to views.
 */
public class AppThemeColors {
    /**
     * Set only by loadFromJson after every present color has parsed, and never reset, so it also
     * stays true across later fetches that fail.
     */
    private static boolean loaded = false;
    /**
     * Default opaque accent; its RGB is also one of the two values isLegacyGold recognizes in
     * layout backgrounds.
     */
    private static int accent = 0xFFE5A00D;
    private static int accentDark = 0xFFC48800;
    /**
     * Same RGB as the default accent with alpha 0x33, about 20% opacity, so focus fills tint the
     * content behind them rather than hiding it.
     */
    private static int focusFill = 0x33E5A00D;

    /**
     * Lazily built backgrounds that loadFromJson sets back to null, so the next getter call
     * rebuilds them from the new colors.
     */
    private static Drawable channelBg;
    private static Drawable categoryItemBg;
    private static Drawable settingsTabBg;

    /**
     * Fetches on a new thread and returns at once; only touches views through runOnUiThread,
     * because the worker thread cannot change them. Because isLoaded reads the shared static flag,
     * a load that succeeded earlier still triggers the repaint even when this fetch fails.
     */
    public static void loadFromPanelAndApply(final Activity activity, final String baseUrl, final String deviceId) {
        if (activity == null || baseUrl == null || baseUrl.length() == 0) return;
        final String did = normalizeDeviceId(deviceId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // loadFromPanelSync already catches its own failures; this catch covers
                    // anything left so the thread still reaches the loaded check.
                    loadFromPanelSync(baseUrl, did);
                } catch (Exception ignored) {}
                if (!isLoaded()) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyToActivity(activity);
                        if (activity instanceof LoginActivity) {
                            ((LoginActivity) activity).focusUsernameField();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Blocking variant: the caller waits up to 15 seconds for the worker thread. On timeout it
     * returns with the colors unchanged, but the worker keeps running and may still change them
     * afterwards.
     */
    public static void loadFromPanel(String baseUrl, String deviceId) {
        if (baseUrl == null || baseUrl.length() == 0) return;
        final String did = normalizeDeviceId(deviceId);
        final CountDownLatch latch = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadFromPanelSync(baseUrl, did);
                } catch (Throwable ignored) {
                } finally {
                    // In finally so the latch is released on any Throwable, and the caller wakes
                    // as soon as the fetch ends rather than waiting out the full timeout.
                    latch.countDown();
                }
            }
        }).start();
        try {
            latch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {}
    }

    /**
     * Runs on the calling thread, which must not be the main thread because it does network I/O.
     * Any error or a non-200 status leaves the current colors as they are.
     */
    static void loadFromPanelSync(String baseUrl, String deviceId) {
        if (baseUrl == null || baseUrl.length() == 0) return;
        String did = normalizeDeviceId(deviceId);
        java.net.HttpURLConnection conn = null;
        try {
            // The path is appended with no separator, so baseUrl must already end with a slash; a
            // base ending in "/" gives base + "api/theme.php".
            String url = baseUrl + "api/theme.php";
            java.net.URL u = new java.net.URL(url);
            conn = (java.net.HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            // The device id goes in a request header; an empty or missing id is sent as "tvpro".
            conn.setRequestProperty("device-id", did);
            // Each timeout is 5 seconds, and loadFromPanel's 15-second wait covers them.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                return;
            }
            java.io.InputStream in = conn.getInputStream();
            // The "\\A" delimiter matches only at the start of input, so the Scanner's first token
            // is the entire stream; an empty stream has no token, and the body becomes "".
            Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String body = s.hasNext() ? s.next() : "";
            s.close();
            in.close();
            conn.disconnect();
            // An empty body is skipped so loaded is not set without any colors having been read.
            if (body.length() > 0) {
                loadFromJson(body);
            }
        } catch (Exception ignored) {
        } finally {
            // A read that fails part way skips the closes above; disconnecting closes its stream.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Substitutes "tvpro" for a null or empty id so the header always has a value.
     */
    private static String normalizeDeviceId(String deviceId) {
        if (deviceId == null || deviceId.length() == 0) return "tvpro";
        return deviceId;
    }

    /** Reads the accent, accent_dark and focus colors from panel theme JSON. */
    public static void loadFromJson(String json) {
        // optString returns "" for a missing key, so each absent key keeps its current color.
        // parseColor throws on a malformed value; the catch then skips the cache reset and the
        // loaded flag, but any colors already assigned above it stay changed. For example, a valid
        // "accent" with an invalid "focus" keeps the new accent, while loaded stays false.
        if (json == null || json.length() == 0) return;
        try {
            JSONObject cfg = new JSONObject(json);
            String acc = cfg.optString("accent");
            String accDark = cfg.optString("accent_dark");
            String focus = cfg.optString("focus");
            if (acc.length() > 0) accent = Color.parseColor(acc);
            if (accDark.length() > 0) accentDark = Color.parseColor(accDark);
            if (focus.length() > 0) focusFill = Color.parseColor(focus);

            // Drops the cached backgrounds so they are rebuilt with the new colors on their next
            // request.
            channelBg = null;
            categoryItemBg = null;
            settingsTabBg = null;
            loaded = true;
        } catch (Exception ignored) {}
    }

    public static boolean isLoaded() { return loaded; }

    public static int getAccent() { return accent; }

    public static int getAccentDark() { return accentDark; }

    public static int getFocusFill() { return focusFill; }

    /**
     * Must run on the UI thread. Starts from the first child of android.R.id.content, the root of
     * the layout set with setContentView; when there is no child, getChildAt returns null and the
     * tree walk is skipped. The id-based passes run after the walk, so their styles replace the
     * generic ones. For example, the VOD action buttons end up with the VOD selector rather than
     * the glass style.
     */
    public static void applyToActivity(Activity activity) {
        if (activity == null) return;
        View content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        View menuRoot = content;
        if (content instanceof ViewGroup) {
            ViewGroup cg = (ViewGroup) content;
            menuRoot = cg.getChildAt(0);
        }
        if (menuRoot != null) {
            applyToViewTree(menuRoot);
        }
        applyCategoryTargets(activity);
        applyThemeTargets(activity);
    }

    /**
     * Swaps the text cursor through TextView's private fields. The resource id is zeroed first so
     * the view does not load its own cursor resource over the one set here. Where hidden fields
     * can't be reached, each step fails silently, and on Q and later applyEditTextTheme also sets
     * the cursor through the public API.
     */
    @SuppressWarnings("deprecation")
    private static void applyEditTextCursorLegacy(EditText et, Drawable cursor) {
        if (et == null || cursor == null) return;
        Drawable d = cursor.mutate();
        try {
            Field mRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mRes.setAccessible(true);
            mRes.setInt(et, 0);
        } catch (Exception ignored) {}
        try {
            Field mEditor = TextView.class.getDeclaredField("mEditor");
            mEditor.setAccessible(true);
            Object editor = mEditor.get(et);
            if (editor != null) {
                Field mCursorDrawable = editor.getClass().getDeclaredField("mDrawableForCursor");
                mCursorDrawable.setAccessible(true);
                mCursorDrawable.set(editor, d);
            }
        } catch (Exception ignored) {
            // Runs only when the first field name is absent or the lookup fails; releases before P
            // keep the cursor under the other field name as an array of two drawables.
            try {
                Field mEditor = TextView.class.getDeclaredField("mEditor");
                mEditor.setAccessible(true);
                Object editor = mEditor.get(et);
                if (editor != null) {
                    Field mCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
                    mCursorDrawable.setAccessible(true);
                    mCursorDrawable.set(editor, new Drawable[]{d, d});
                }
            } catch (Exception ignored2) {}
        }
    }

    /**
     * The highlight keeps the accent's RGB with alpha 0x40, a quarter opacity; 0xFFE5A00D becomes
     * 0x40E5A00D, so selected text stays readable.
     */
    public static void applyEditTextTheme(EditText et) {
        if (et == null) return;
        et.setHighlightColor((accent & 0x00FFFFFF) | 0x40000000);

        int accentColor = accent;
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(accentColor);
        // Width 2 px; a height of -1 leaves no intrinsic height, so the cursor is drawn at the
        // height the text layout gives it.
        cursor.setSize(2, -1);
        applyEditTextCursorLegacy(et, cursor);

        // setTextCursorDrawable and getTextSelectHandle exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            et.setTextCursorDrawable(cursor);
            // TextView has no tint-list setter for the handle, so its drawable is tinted instead.
            Drawable handle = et.getTextSelectHandle();
            if (handle != null) handle.mutate().setTint(accentColor);
        }

        // Removing the background and its tint takes away the default underline, leaving only the
        // accent cursor and highlight.
        et.setBackground(null);
        et.setBackgroundTintList(null);
        et.invalidate();
    }

    /**
     * StateListDrawable uses the first entry whose states match, so the empty-state entry must
     * come last as the fallback. Focus only changes the stroke, from 1 px translucent white to 2
     * px accent.
     */
    private static void applyGlassButtonStyle(Button btn) {
        StateListDrawable sd = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setCornerRadius(20);
        focused.setColor(0x35FFFFFF);
        focused.setStroke(2, accent);
        sd.addState(new int[]{android.R.attr.state_focused}, focused);

        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(20);
        normal.setColor(0x35FFFFFF);
        normal.setStroke(1, 0x55FFFFFF);
        sd.addState(new int[]{}, normal);

        btn.setBackground(sd);
        btn.setTextColor(0xFFFFFFFF);
    }

    /**
     * One drawable object serves both the focused and pressed entries, so both states look the
     * same: a solid accent fill, while the normal state is translucent with an accentDark outline.
     */
    public static void applyConnectButtonStyle(Button btn) {
        StateListDrawable sd = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setCornerRadius(10);
        focused.setColor(accent);
        sd.addState(new int[]{android.R.attr.state_focused}, focused);
        sd.addState(new int[]{android.R.attr.state_pressed}, focused);

        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(10);
        normal.setColor(0x35FFFFFF);
        normal.setStroke(1, accentDark);
        sd.addState(new int[]{}, normal);

        btn.setBackground(sd);
        btn.setTextColor(0xFFFFFFFF);
    }

    /**
     * A small 3-px-rounded solid accent background; the text color is left as it is.
     */
    public static void applyAccentBadge(TextView tv) {
        if (tv == null) return;
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(accent);
        badge.setCornerRadius(3f);
        tv.setBackground(badge);
    }

    /**
     * newDrawable makes a separate instance from the cached drawable's constant state, so each
     * view gets its own drawable while the state list is built only once per load.
     */
    public static Drawable getChannelBackground(Context c) {
        // Read once into a local, since a theme load on another thread may null the field.
        Drawable bg = channelBg;
        if (bg == null) {
            channelBg = bg = buildChannelBackground(c);
        }
        return bg.getConstantState().newDrawable();
    }

    /**
     * Cached the same way as the channel background. A selected item gets the focus fill plus a 2
     * px accent stroke, a focused one gets only the fill, and others are transparent.
     */
    public static Drawable getCategoryItemBackground(Context c) {
        Drawable bg = categoryItemBg;
        if (bg == null) {
            StateListDrawable sd = new StateListDrawable();
            GradientDrawable sel = new GradientDrawable();
            sel.setColor(focusFill);
            sel.setStroke(2, accent);
            sd.addState(new int[]{android.R.attr.state_selected}, sel);

            GradientDrawable focused = new GradientDrawable();
            focused.setColor(focusFill);
            sd.addState(new int[]{android.R.attr.state_focused}, focused);

            GradientDrawable normal = new GradientDrawable();
            normal.setColor(0x00000000);
            sd.addState(new int[]{}, normal);
            categoryItemBg = bg = sd;
        }
        return bg.getConstantState().newDrawable();
    }

    /**
     * Built anew on each call, so it always reflects the current colors.
     */
    public static Drawable getSettingsTabBackground(Context c) {
        return buildSettingsTabBackground();
    }

    /**
     * Focused and selected share one drawable with a 2 px accent stroke; applyOutlineButtonForId
     * also uses this drawable.
     */
    public static Drawable getEpisodeFocusDrawable() {
        StateListDrawable bg = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0x30FFFFFF);
        focused.setCornerRadius(8);
        focused.setStroke(2, accent);
        bg.addState(new int[]{android.R.attr.state_focused}, focused);
        bg.addState(new int[]{android.R.attr.state_selected}, focused);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0x00000000);
        normal.setCornerRadius(8);
        bg.addState(new int[]{}, normal);

        return bg;
    }

    /**
     * Every state keeps the same dark fill; only the stroke changes, 3 px when focused against 2
     * px when selected or pressed, so D-pad focus stands out from selection.
     */
    public static Drawable getVodSelectorBackground() {
        StateListDrawable sd = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xFF212121);
        focused.setCornerRadius(8);
        focused.setStroke(3, accent);
        sd.addState(new int[]{android.R.attr.state_focused}, focused);
        GradientDrawable selected = new GradientDrawable();
        selected.setColor(0xFF212121);
        selected.setCornerRadius(8);
        selected.setStroke(2, accent);
        sd.addState(new int[]{android.R.attr.state_selected}, selected);
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(0xFF212121);
        pressed.setCornerRadius(8);
        pressed.setStroke(2, accent);
        sd.addState(new int[]{android.R.attr.state_pressed}, pressed);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0xFF212121);
        normal.setCornerRadius(8);
        sd.addState(new int[]{}, normal);
        return sd;
    }

    /**
     * Only the 1 px stroke changes: accent when focused, faint white otherwise.
     */
    public static Drawable getSearchFieldBackground() {
        StateListDrawable bg = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xFF212121);
        focused.setCornerRadius(8);
        focused.setStroke(1, accent);
        bg.addState(new int[]{android.R.attr.state_focused}, focused);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0xFF212121);
        normal.setCornerRadius(8);
        normal.setStroke(1, 0x1AFFFFFF);
        bg.addState(new int[]{}, normal);
        return bg;
    }

    /**
     * Meant as a foreground: the transparent fill leaves the view's content visible, and only the
     * 4 px accent stroke draws over it when focused or pressed.
     */
    public static Drawable getPosterFocusForeground() {
        StateListDrawable sd = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0x00000000);
        focused.setStroke(4, accent);
        sd.addState(new int[]{android.R.attr.state_focused}, focused);
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(0x00000000);
        pressed.setStroke(4, accent);
        sd.addState(new int[]{android.R.attr.state_pressed}, pressed);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0x00000000);
        sd.addState(new int[]{}, normal);
        return sd;
    }

    public static Drawable getSelectionDotDrawable() {
        GradientDrawable dot = new GradientDrawable();
        dot.setColor(accent);
        dot.setCornerRadius(10f);
        return dot;
    }

    /**
     * Uses fixed grays and white only, so loading a theme does not change it.
     */
    public static Drawable getVodOptionsHintBackground() {
        StateListDrawable bg = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xCC222222);
        focused.setCornerRadius(28f);
        focused.setStroke(3, 0xFFFFFFFF);
        bg.addState(new int[]{android.R.attr.state_focused}, focused);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0xAA151515);
        normal.setCornerRadius(28f);
        normal.setStroke(2, 0x88FFFFFF);
        bg.addState(new int[]{}, normal);
        return bg;
    }

    /**
     * The first matching state set wins, so an item both focused and selected shows white, and
     * only selected-but-unfocused items show the accent.
     */
    public static ColorStateList getVodMenuTextColors() {
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{0xFFFFFFFF, accent, 0xFFFFFFFF}
        );
    }

    /**
     * Recursive depth-first walk over every descendant. The foreground is replaced only on views
     * that already have one, so views without a foreground don't gain the poster outline. Every
     * Button subclass, including check boxes and switches, gets the glass style unless it is
     * btnLogin.
     */
    private static void applyToViewTree(View view) {
        if (view == null) return;
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        applyViewBackground(view);
        Drawable fg = view.getForeground();
        if (fg != null) {
            view.setForeground(getPosterFocusForeground());
        }
        if (view instanceof ProgressBar) {
            ProgressBar pb = (ProgressBar) view;
            // A single color list tints both the spinner and the determinate bar.
            ColorStateList tint = ColorStateList.valueOf(accent);
            pb.setIndeterminateTintList(tint);
            pb.setProgressTintList(tint);
        }
        if (view instanceof EditText) {
            applyEditTextTheme((EditText) view);
        }
        if (view instanceof Button) {
            Button btn = (Button) view;
            if (btn.getId() == R.id.btnLogin) {
                applyConnectButtonStyle(btn);
            } else {
                applyGlassButtonStyle(btn);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int children = group.getChildCount();
            for (int i = 0; i < children; i++) {
                applyToViewTree(group.getChildAt(i));
            }
        }
    }

    /**
     * findViewById returns null for ids not in the current layout, and applyCategoryBgForId then
     * skips that id, so one list serves every screen.
     */
    private static void applyCategoryTargets(Activity activity) {
        if (activity == null) return;
        applyCategoryBgForId(activity, R.id.btnBack);
        applyCategoryBgForId(activity, R.id.navHome);
        applyCategoryBgForId(activity, R.id.navChannels);
        applyCategoryBgForId(activity, R.id.navMovies);
        applyCategoryBgForId(activity, R.id.navSeries);
        applyCategoryBgForId(activity, R.id.navSearch);
        applyCategoryBgForId(activity, R.id.navSettings);
        applyCategoryBgForId(activity, R.id.navUserProfile);
    }

    /**
     * Covers ids from several screens (login, home, player, VOD, settings); each lookup that finds
     * nothing, or a view of another type, is skipped.
     */
    private static void applyThemeTargets(Activity activity) {
        if (activity == null) return;

        View tvFeatured = activity.findViewById(R.id.tvFeaturedBadge);
        if (tvFeatured instanceof TextView) {
            applyAccentBadge((TextView) tvFeatured);
        }

        View btnLogin = activity.findViewById(R.id.btnLogin);
        if (btnLogin instanceof Button) {
            applyConnectButtonStyle((Button) btnLogin);
        }

        View etUser = activity.findViewById(R.id.etUsername);
        if (etUser instanceof EditText) {
            applyEditTextTheme((EditText) etUser);
        }
        View etPass = activity.findViewById(R.id.etPassword);
        if (etPass instanceof EditText) {
            applyEditTextTheme((EditText) etPass);
        }
        View progressLogin = activity.findViewById(R.id.progressLogin);
        if (progressLogin instanceof ProgressBar) {
            ((ProgressBar) progressLogin).setIndeterminateTintList(ColorStateList.valueOf(accent));
        }

        applyAccentTextForId(activity, R.id.tvCategoriesHeader);

        applySettingsTabBgForId(activity, R.id.tabAccount);
        applySettingsTabBgForId(activity, R.id.tabPlayer);
        applySettingsTabBgForId(activity, R.id.tabPin);
        applySettingsTabBgForId(activity, R.id.tabCache);
        applySettingsTabBgForId(activity, R.id.tabLanguage);
        applySettingsTabBgForId(activity, R.id.tabLogout);

        applyWhiteTextForId(activity, R.id.tvEpgChannelName);

        applyVodActionButtonForId(activity, R.id.btn_favorite);
        applyVodActionButtonForId(activity, R.id.btn_play);
        applyVodActionButtonForId(activity, R.id.btn_volume);
        applyVodActionButtonForId(activity, R.id.btn_back);
        applyVodActionButtonForId(activity, R.id.btn_watch);

        applySeekBarForId(activity, R.id.seek_bar);
        applySeekBarForId(activity, R.id.volume_seek_bar);
        applySeekBarForId(activity, R.id.seekbar_function);

        applyAccentTextForId(activity, R.id.tvProgramTitle);

        applyCategoryBgForId(activity, R.id.btnAspectRatio);
        applyCategoryBgForId(activity, R.id.btnPip);
        applyCategoryBgForId(activity, R.id.btnChannelList);
        applyCategoryBgForId(activity, R.id.btnClose);

        applyAccentTextForId(activity, R.id.tv_filmography_title);
        View btnRetry = activity.findViewById(R.id.btn_retry);
        if (btnRetry instanceof Button) {
            applyConnectButtonStyle((Button) btnRetry);
        }
        View progressVod = activity.findViewById(R.id.progress_vod_loading);
        if (progressVod instanceof ProgressBar) {
            ((ProgressBar) progressVod).setIndeterminateTintList(ColorStateList.valueOf(accent));
        }

        // The save button gets accent text and the episode outline background; the cancel and
        // clear-cache buttons get only the outline.
        applyAccentTextForId(activity, R.id.btnPinSave);
        applyOutlineButtonForId(activity, R.id.btnPinSave);
        applyOutlineButtonForId(activity, R.id.btnPinCancel);
        applyOutlineButtonForId(activity, R.id.btnClearCache);

        // Option rows reuse the settings tab background, so a selected option gets the full accent
        // fill.
        applySettingsTabBgForId(activity, R.id.optPlayerInternal);
        applySettingsTabBgForId(activity, R.id.optPlayerExternal);
        applySettingsTabBgForId(activity, R.id.optLangPt);
        applySettingsTabBgForId(activity, R.id.optLangEn);
        applySettingsTabBgForId(activity, R.id.optLangEs);
    }

    private static void applyAccentTextForId(Activity activity, int viewId) {
        View v = activity.findViewById(viewId);
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(accent);
        }
    }

    private static void applyWhiteTextForId(Activity activity, int viewId) {
        View v = activity.findViewById(viewId);
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(0xFFFFFFFF);
        }
    }

    private static void applySeekBarForId(Activity activity, int viewId) {
        View v = activity.findViewById(viewId);
        if (v instanceof SeekBar) {
            SeekBar sb = (SeekBar) v;
            sb.setProgressTintList(ColorStateList.valueOf(accent));
            // Alpha 102 is 40% of 255; the buffered part of the bar shows as a faded accent behind
            // the played part.
            sb.setSecondaryProgressTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 102)));
            sb.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        }
    }

    /**
     * Any view gets the selector background, but white text is applied only to TextViews, which
     * include Buttons.
     */
    private static void applyVodActionButtonForId(Activity activity, int viewId) {
        View v = activity.findViewById(viewId);
        if (v == null) return;
        v.setBackground(getVodSelectorBackground());
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(0xFFFFFFFF);
        }
    }

    private static void applySettingsTabBgForId(Activity activity, int viewId) {
        View v = activity.findViewById(viewId);
        if (v == null) return;
        v.setBackground(getSettingsTabBackground(v.getContext()));
    }

    private static void applyCategoryBgForId(Activity activity, int viewId) {
        View v = activity.findViewById(viewId);
        if (v == null) return;
        v.setBackground(getCategoryItemBackground(v.getContext()));
    }

    public static void applyOutlineButtonForId(Activity activity, int viewId) {
        View v = activity.findViewById(viewId);
        if (v == null) return;
        v.setBackground(getEpisodeFocusDrawable());
    }

    private static void applyAccentBadgeForId(Activity activity, int viewId) {
        View v = activity.findViewById(viewId);
        if (v instanceof TextView) {
            applyAccentBadge((TextView) v);
        }
    }

    /**
     * The retry button gets the connect style. If the container's first child is an ImageView,
     * SRC_IN keeps the icon's alpha shape and replaces its color with the accent.
     */
    public static void applyVodErrorOverlay(Activity activity) {
        if (activity == null) return;
        View btn = activity.findViewById(R.id.btn_retry);
        if (btn instanceof Button) {
            applyConnectButtonStyle((Button) btn);
        }
        View container = activity.findViewById(R.id.error_container);
        if (container instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) container;
            if (vg.getChildCount() > 0) {
                View icon = vg.getChildAt(0);
                if (icon instanceof ImageView) {
                    ((ImageView) icon).setColorFilter(accent, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Only ColorDrawable and GradientDrawable backgrounds are changed; other drawable types are
     * left alone. A solid color is replaced only when its RGB matches one of the two default
     * golds, and the method returns after any ColorDrawable.
     */
    private static void applyViewBackground(View view) {
        if (view == null) return;
        Drawable bg = view.getBackground();
        if (bg == null) return;

        if (bg instanceof ColorDrawable) {
            int color = ((ColorDrawable) bg).getColor();
            if (isLegacyGold(color)) {
                view.setBackgroundColor(resolveLegacyColor(color));
            }
            return;
        }

        // Targets TextView pills, skipping edit fields. mutate separates this drawable from the
        // shared resource state, so other views inflated from the same shape resource keep their
        // color. Views with opaque black text are skipped, presumably to keep dark text on its own
        // background.
        if (bg instanceof GradientDrawable && !(view instanceof EditText)) {
            if (view instanceof TextView) {
                int textColor = ((TextView) view).getCurrentTextColor();
                if (textColor != 0xFF000000) {
                    GradientDrawable gd = (GradientDrawable) bg.mutate();
                    gd.setColor(accent);
                    view.setBackground(gd);
                }
            }
        }
    }

    /**
     * Alpha is masked off before the compare, so 0x33E5A00D and 0xFFC48800 both match. After one
     * pass a background already set to a panel color other than these two no longer matches.
     */
    private static boolean isLegacyGold(int color) {
        int rgb = color & 0x00FFFFFF;
        return rgb == 0x00E5A00D || rgb == 0x00C48800;
    }

    /**
     * Opaque golds become the accent and any other alpha becomes focusFill with focusFill's own
     * alpha. For example, 0xFFC48800 maps to accent (not accentDark), and 0x33E5A00D maps to
     * focusFill.
     */
    private static int resolveLegacyColor(int color) {
        if (!isLegacyGold(color)) return color;
        int alpha = (color >>> 24) & 0xFF;
        return alpha == 0xFF ? accent : focusFill;
    }

    /**
     * A 4 px rounded rectangle filled with the focus color, with an optional 1 px accent outline.
     */
    private static GradientDrawable makeRoundedShape(boolean stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(4f);
        shape.setColor(focusFill);
        if (stroke) shape.setStroke(1, accent);
        return shape;
    }

    /**
     * Selected is listed before focused, so a row that is both shows the outlined version; other
     * rows are transparent.
     */
    private static Drawable buildChannelBackground(Context c) {
        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_selected}, makeRoundedShape(true));
        sd.addState(new int[]{android.R.attr.state_focused}, makeRoundedShape(false));
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setCornerRadius(4f);
        normal.setColor(0x00000000);
        sd.addState(new int[]{}, normal);
        return sd;
    }

    /**
     * Same states and colors as the list that getCategoryItemBackground builds inline.
     */
    private static Drawable buildCategoryItemBackground() {
        StateListDrawable sd = new StateListDrawable();
        GradientDrawable sel = new GradientDrawable();
        sel.setColor(focusFill);
        sel.setStroke(2, accent);
        sd.addState(new int[]{android.R.attr.state_selected}, sel);
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(focusFill);
        sd.addState(new int[]{android.R.attr.state_focused}, focused);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0x00000000);
        sd.addState(new int[]{}, normal);
        return sd;
    }

    /**
     * Unlike the category list, a selected tab is filled with the solid accent, and focus uses the
     * translucent fill, all with 8 px corners.
     */
    private static Drawable buildSettingsTabBackground() {
        StateListDrawable sd = new StateListDrawable();
        GradientDrawable sel = new GradientDrawable();
        sel.setCornerRadius(8);
        sel.setColor(accent);
        sd.addState(new int[]{android.R.attr.state_selected}, sel);
        GradientDrawable focused = new GradientDrawable();
        focused.setCornerRadius(8);
        focused.setColor(focusFill);
        sd.addState(new int[]{android.R.attr.state_focused}, focused);
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(8);
        normal.setColor(0x00000000);
        sd.addState(new int[]{}, normal);
        return sd;
    }
}
