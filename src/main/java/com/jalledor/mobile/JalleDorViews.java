/*
 * The view toolkit that MainActivity builds every screen with: the palette, vertical and
 * horizontal layouts sized in dp, text styles, buttons with pressed and disabled states, rounded
 * backgrounds and plain icon shapes.
 */
package com.jalledor.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds every view on the one stored context; sizes are given in dp and turned into pixels with
 * the display density.
 */
final class JalleDorViews {
    /**
     * Colors are ARGB with the alpha byte fully opaque.
     */
    static final int BACKGROUND = 0xFFFFFFFF;
    static final int INK = 0xFF111827;
    static final int ACCENT = 0xFF2563EB;
    static final int GRAY = 0xFF6B7280;
    static final int BAR = 0xFFF9FAFB;
    static final int FILL = 0xFFE5E7EB;
    static final int RAISED = 0xFFFFFFFF;
    static final int RED = 0xFFDC2626;
    static final int RED_SOFT = 0xFFFEE2E2;
    static final int AMBER = 0xFFB45309;
    static final int AMBER_SOFT = 0xFFFEF3C7;
    static final int SOFT = 0xFFF3F4F6;
    static final int SELECTED = 0xFFEFF6FF;
    static final int ON_ACCENT = 0xFFFFFFFF;
    static final int GREEN = 0xFF15803D;
    static final int GREEN_SOFT = 0xFFDCFCE7;

    private final Context context;

    JalleDorViews(Context context) {
        this.context = context;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Children of differing heights are centred vertically so icons line up with their text.
     */
    LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    int dp(int value) {
        // Rounds to whole pixels: at density 2.625, 48 dp is 126 px and 1 dp is 2.625, rounded to
        // 3.
        return Math.round(dp((float) value));
    }

    float dp(float value) {
        return value * context.getResources().getDisplayMetrics().density;
    }

    void pad(View view, int horizontal, int vertical) {
        // Applies the same dp value to left and right, and another to top and bottom.
        view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
    }

    /** Empty space of the given dp along the layout's direction. */
    void gap(LinearLayout layout, int size) {
        boolean vertical = layout.getOrientation() == LinearLayout.VERTICAL;
        // The cross axis is 1 px, so the spacer takes room only along the layout's direction.
        layout.addView(new View(context), new LinearLayout.LayoutParams(
                vertical ? 1 : dp(size), vertical ? dp(size) : 1));
    }

    void add(LinearLayout layout, View view) {
        // Full width and content height, the usual size for items stacked in a column.
        layout.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    void divider(LinearLayout layout) {
        View line = new View(context);
        line.setBackgroundColor(FILL);
        // One pixel, not one dp, so the line stays a hairline at every density.
        layout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }

    TextView text(String value, int size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        // The int size is taken in sp, so text follows the user's font scale.
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    TextView bold(String value, int size, int color) {
        TextView view = text(value, size, color);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    TextView center(String value, int size, int color) {
        TextView view = text(value, size, color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /** Primary buttons are filled with the accent; wide ones are outlined; others read as links. */
    Button button(String value, boolean primary, boolean wide, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setMinHeight(dp(48));
        int color = primary ? ON_ACCENT : wide ? INK : ACCENT;
        // The first matching state set wins: disabled is listed first, and the empty set then
        // matches every enabled state.
        button.setTextColor(new ColorStateList(
                new int[][] { { -android.R.attr.state_enabled }, {} }, new int[] { GRAY, color }));
        Drawable background = press(primary ? ACCENT : BACKGROUND, 12, wide ? FILL : 0);
        StateListDrawable states = new StateListDrawable();
        // Added before the catch-all for the same first-match reason; in the other order the
        // disabled background would never show.
        states.addState(new int[] { -android.R.attr.state_enabled }, shape(FILL, 12, 0));
        states.addState(new int[0], background);
        button.setBackground(states);
        button.setOnClickListener(listener);
        return button;
    }

    /** A rounded fill, with a 1 dp border when border is not 0; radius in dp. */
    Drawable shape(int color, int radius, int border) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (border != 0) drawable.setStroke(dp(1), border);
        return drawable;
    }

    /** Like shape, darkened while pressed. */
    Drawable press(int color, int radius, int border) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales brightness to 88% and keeps hue and saturation; white, with a brightness of 1.0,
        // becomes 0.88.
        hsv[2] *= 0.88f;
        StateListDrawable states = new StateListDrawable();
        // The pressed state comes before the catch-all so the darker shape is the one chosen while
        // pressed.
        states.addState(new int[] { android.R.attr.state_pressed },
                shape(Color.HSVToColor(Color.alpha(color), hsv), radius, border));
        states.addState(new int[0], shape(color, radius, border));
        return states;
    }

    /** The brand mark, or one plain shape per name in the given color. */
    View icon(String name, int color) {
        // For brand the color is ignored; any other name gets a filled shape, and a name matched
        // by no branch stays a sharp-cornered rectangle.
        ImageView view = new ImageView(context);
        if (name.equals("brand")) {
            view.setImageResource(R.drawable.jalledor_mark);
            return view;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        if (name.equals("power")) drawable.setShape(GradientDrawable.OVAL);
        if (name.equals("nodes")) drawable.setCornerRadius(dp(4));
        // A dome: round top, flat base.
        if (name.equals("account")) drawable.setCornerRadii(new float[] { dp(12f), dp(12f), dp(12f), dp(12f), 0, 0, 0, 0 });
        // Only this shape is given an intrinsic size, 8 by 19 dp, and FIT_START keeps it at the
        // start edge rather than centred.
        if (name.equals("back")) drawable.setSize(dp(8), dp(19));
        view.setImageDrawable(drawable);
        view.setScaleType(name.equals("back") ? ImageView.ScaleType.FIT_START : ImageView.ScaleType.FIT_CENTER);
        return view;
    }
}
