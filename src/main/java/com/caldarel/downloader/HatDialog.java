/*
 * Restyles Android AlertDialogs and plain TextViews as rounded pills using the app's fonts and
 * accent colours. The show methods display the dialog first and then call style. Style sets the
 * window background and the title and message fonts, passes each of the three standard buttons
 * through styleButton, and finally evens their widths with equalizeWidths. Each pill's height
 * comes from pillHeight, and a layout listener keeps its corner radius at half its smaller side.
 * Unclip loosens the pill's ancestors so the rounded shape is not cut off.
 */
package com.caldarel.downloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/** Styles AlertDialog buttons as rounded pills in the accent tones. All sizing
 *  is dp-based and adapts to the screen density and font scale. */
public final class HatDialog {

    /** Fixed pill metrics (dp). */
    static final int PILL_MIN_W_DP = 104;   // minimum button width
    static final int PILL_MIN_H_DP = 40;    // minimum pill height
    static final int PILL_PAD_X_DP = 16;    // horizontal padding inside the pill
    static final int PILL_PAD_Y_DP = 9;     // vertical padding
    static final int PILL_TEXT_SP  = 14;    // label size

    private HatDialog() {}

    /** Pill height for a given label: the larger of the minimum height and the
     *  text's real metrics + vertical padding. */
    static int pillHeight(Context c, CharSequence label, Typeface tf) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTypeface(tf);
        // The label size goes through the sp conversion, so a larger system font scale makes the
        // measured text, and therefore the pill, taller.
        tp.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, PILL_TEXT_SP, dm));
        Paint.FontMetricsInt fm = tp.getFontMetricsInt();
        // Example at density 2 with text metrics spanning 38px: wrap is 38 + round(36) = 74 and
        // the minimum is round(80) = 80, so 80px is returned; large fonts push wrap above the
        // minimum instead.
        int wrap = fm.descent - fm.ascent + Math.round(2 * PILL_PAD_Y_DP * dm.density);
        return Math.max(Math.round(PILL_MIN_H_DP * dm.density), wrap);
    }

    /** Call instead of {@code builder.show()} — styles every built-in button
     *  as a pill and enforces matching widths. */
    public static AlertDialog show(AlertDialog.Builder b) {
        AlertDialog d = b.create();
        show(d);
        return d;
    }

    /** Same, for an already-created {@link AlertDialog}. */
    public static void show(AlertDialog d) {
        // The dialog is shown before styling because the button, title and message views are
        // looked up on the displayed dialog. A failure while styling leaves the dialog visible
        // with whatever styling was applied up to that point.
        d.show();
        try { style(d); } catch (Throwable ignored) {}
    }

    private static void style(AlertDialog d) {
        final Context ctx = d.getContext();
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        final Typeface reg = ctx.getResources().getFont(R.font.plex_regular);
        final Typeface bold = ctx.getResources().getFont(R.font.plex_bold);

        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);

        TextView title = null;
        // The title view is found by its framework id name at runtime; getIdentifier yields 0 when
        // no such id exists, and the title is then left untouched.
        int tid = ctx.getResources().getIdentifier("alertTitle", "id", "android");
        if (tid != 0) title = d.findViewById(tid);
        if (title != null) {
            title.setTypeface(bold);
            title.setTextSize(18f);
            title.setTextColor(ctx.getColor(R.color.fg));
        }
        TextView msg = d.findViewById(android.R.id.message);
        if (msg != null) {
            msg.setTypeface(reg);
            msg.setTextSize(14.5f);
            msg.setTextColor(ctx.getColor(R.color.mut));
            msg.setLineSpacing(0f, 1.35f);
        }
        // Only the positive button is the filled primary pill; neutral and negative get the soft
        // fill with an accent outline. Styling runs before width equalizing so the widths are
        // measured with the bold pill font and size.
        styleButton(d.getButton(DialogInterface.BUTTON_POSITIVE), bold, dm.density, true, ctx);
        styleButton(d.getButton(DialogInterface.BUTTON_NEUTRAL),  bold, dm.density, false, ctx);
        styleButton(d.getButton(DialogInterface.BUTTON_NEGATIVE), bold, dm.density, false, ctx);
        // Same width for every button, derived from the widest label.
        equalizeWidths(d, dm.density);

        // List rows: regular font in the foreground colour, also for rows added later.
        ListView lv = d.getListView();
        if (lv != null) {
            // The listener restyles rows the list adds later, such as when it scrolls; the loop
            // below covers rows that already exist when styling runs.
            lv.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override public void onChildViewAdded(View parent, View child) {
                    if (child instanceof TextView) {
                        TextView tv = (TextView) child;
                        tv.setTypeface(reg);
                        tv.setTextColor(ctx.getColor(R.color.fg));
                    }
                }
                @Override public void onChildViewRemoved(View p, View c) {}
            });
            for (int i = 0; i < lv.getChildCount(); i++) {
                View row = lv.getChildAt(i);
                if (row instanceof TextView) {
                    TextView tv = (TextView) row;
                    tv.setTypeface(reg);
                    tv.setTextColor(ctx.getColor(R.color.fg));
                }
            }
        }
    }

    /** Force all present pill buttons to one shared width: the widest natural
     *  label (floored at PILL_MIN_W_DP) plus side caps. */
    private static void equalizeWidths(AlertDialog d, float density) {
        // Null or non-visible buttons are skipped in both passes below, so they neither affect the
        // shared width nor get resized.
        Button[] all = {
            d.getButton(DialogInterface.BUTTON_POSITIVE),
            d.getButton(DialogInterface.BUTTON_NEUTRAL),
            d.getButton(DialogInterface.BUTTON_NEGATIVE),
        };
        final int capPx = Math.round(PILL_PAD_X_DP * density);
        final int minPx = Math.round(PILL_MIN_W_DP * density);
        final int strokePx = Math.round(2f * density);

        int widest = 0, present = 0;
        for (Button b : all) {
            if (b == null || b.getVisibility() != View.VISIBLE) continue;
            present++;
            CharSequence t = b.getText();
            if (t != null && t.length() != 0)
                widest = Math.max(widest, (int) Math.ceil(b.getPaint().measureText(t.toString())));
        }
        // With no visible button there is nothing to size, so no width is changed.
        if (present == 0) return;
        // Example at density 2: caps are 32px, stroke 4px and the minimum 208px; a widest label of
        // 100px gives max(208, 168) = 208, while 200px gives 268.
        final int target = Math.max(minPx, widest + 2 * capPx + strokePx);

        for (Button b : all) {
            if (b == null || b.getVisibility() != View.VISIBLE) continue;
            b.setMinWidth(target);
            ViewGroup.LayoutParams lp = b.getLayoutParams();
            // Writing the width into the layout params replaces the WRAP_CONTENT that styleButton
            // set, so the parent lays out every visible button at exactly the target.
            if (lp != null) { lp.width = target; b.setLayoutParams(lp); }
        }
    }

    /** Lets a pill draw outside its parents: up to six ancestor levels stop
     *  clipping and drop fixed heights. */
    private static void unclip(View button) {
        ViewGroup up = (button.getParent() instanceof ViewGroup)
                ? (ViewGroup) button.getParent() : null;
        for (int hops = 0; up != null && hops < 6; hops++) {
            up.setClipChildren(false);
            up.setClipToPadding(false);
            ViewGroup.LayoutParams lp = up.getLayoutParams();
            // Only non-negative heights are exact pixel sizes; MATCH_PARENT and WRAP_CONTENT are
            // negative constants and are kept as they are.
            if (lp != null && lp.height >= 0) {  // fixed height would clip the ovals
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                up.setLayoutParams(lp);
            }
            up.setMinimumHeight(0);
            up = (up.getParent() instanceof ViewGroup) ? (ViewGroup) up.getParent() : null;
        }
    }

    /** Apply the pill recipe to one button. */
    private static void styleButton(Button b, Typeface tf, float density, boolean primary, Context ctx) {
        if (b == null) return;
        b.setAllCaps(false);
        b.setTypeface(tf);
        b.setTextSize(PILL_TEXT_SP);
        b.setGravity(Gravity.CENTER);
        b.setStateListAnimator(null);  // kill the button's default elevation/shadow

        // The height is measured from the label at styling time, and the max height pins it, so
        // text changed later keeps the old height.
        int h = pillHeight(ctx, b.getText(), tf);
        int minW = Math.round(PILL_MIN_W_DP * density);
        b.setMinHeight(h);             // pill stays as tall as its text demands…
        b.setMaxHeight(h);             // …and never taller
        b.setMinWidth(minW);
        b.setIncludeFontPadding(false); // centred glyphs at any font scale
        int capPx = Math.round(PILL_PAD_X_DP * density);
        // Vertical padding is zero because pillHeight already includes it; the sides get the cap
        // padding that equalizeWidths also counts.
        b.setPadding(capPx, 0, capPx, 0);

        b.setTextColor(ctx.getColor(primary ? R.color.on_accent : R.color.accent_dark));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(ctx.getColor(primary ? R.color.accent : R.color.accent_soft));
        // The outline is at least 1px, even on screens below density 1.
        if (!primary) bg.setStroke(Math.max(1, Math.round(density)), ctx.getColor(R.color.accent));
        bg.setCornerRadius(h / 2f);    // fully rounded ends; kept in step with the size below
        b.setBackground(bg);
        b.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int rr, int bb, int ol, int ot, int orr, int ob) {
                // After each layout the radius is reset to half the smaller side; the half-pixel
                // check skips resetting it when it already matches.
                float r = Math.min(v.getWidth(), v.getHeight()) / 2f;
                if (Math.abs(bg.getCornerRadius() - r) > 0.5f) bg.setCornerRadius(r);
            }
        });

        // ~6dp margin on every side so adjacent pills never touch.
        ViewGroup.LayoutParams lp = b.getLayoutParams();
        // Missing params are replaced by fresh wrap-content ones; in either case the height is
        // then fixed to the pill height.
        if (lp == null)
            lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = h;
        // Margins apply only when the params support them; plain LayoutParams get none.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            int m = Math.round(6f * density);
            ((ViewGroup.MarginLayoutParams) lp).setMargins(m, m, m, m);
        }
        b.setLayoutParams(lp);
        // Called last, so the ancestors stop clipping and lose fixed heights once the button has
        // its final pill height.
        unclip(b);
    }

    // ── Soft pills (value display) ──────────────────────────────────────────
    //
    // The same recipe as the dialog buttons, filled with the soft accent tone
    // and labelled in the dark accent. Call after the text is set so the
    // height measures the text actually being displayed.

    /** Restyle a plain TextView as a soft pill. Returns the height (px). */
    public static int styleSoftPill(TextView v, Context c) {
        final DisplayMetrics dm = c.getResources().getDisplayMetrics();
        final float d = dm.density;
        final Typeface tf = c.getResources().getFont(R.font.plex_bold);
        v.setTypeface(tf);
        v.setTextSize(PILL_TEXT_SP);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(c.getColor(R.color.accent_dark));  // dark accent text on the soft fill
        // Unlike styleButton, only a minimum height is set and no layout params change, so the
        // view may grow taller; the returned height lets the caller size it.
        int h = pillHeight(c, v.getText(), tf);
        int capPx = Math.round(PILL_PAD_X_DP * d);
        v.setIncludeFontPadding(false);
        v.setMinHeight(h);
        v.setMinimumHeight(h);
        v.setMinWidth(Math.round(PILL_MIN_W_DP * d));
        v.setPadding(capPx, 0, capPx, 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(c.getColor(R.color.accent_soft));      // soft fill, accent edge
        bg.setStroke(Math.max(1, Math.round(d)), c.getColor(R.color.accent));
        bg.setCornerRadius(h / 2f);
        v.setBackground(bg);
        v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View vv, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                float rr = Math.min(vv.getWidth(), vv.getHeight()) / 2f;
                if (Math.abs(bg.getCornerRadius() - rr) > 0.5f) bg.setCornerRadius(rr);
            }
        });
        return h;
    }

}
