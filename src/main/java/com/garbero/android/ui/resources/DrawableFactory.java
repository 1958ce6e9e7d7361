/*
 * Builds state-aware and layered drawables in code, used when resources are served from the
 * classpath instead of Android resource files. ResourceManager finds each public no-argument
 * getter here by reflection, so every such getter doubles as a drawable name. Outline colors are
 * read back through the shared ResourceManager, and stroke widths are converted to pixels with the
 * display density captured in the constructor.
 */
package com.garbero.android.ui.resources;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

public final class DrawableFactory {

    /**
     * Reads the color string from ResourceManager's "color" values and parses it, so in classpath
     * mode the values file must be loaded before any getter that uses it runs.
     */
    private int color(String name) {
        return Color.parseColor(resMan.getValue("color", name));
    }

    private DisplayMetrics displayMetrics;
    private ResourceManager resMan;

    private final static float RADIUS = 4.0f;

    /**
     * Converts density-independent pixels to whole pixels, rounding to nearest: at density 1.5,
     * dip(1) gives (int) (1.5 + 0.5) = 2.
     */
    private int dip(float dips) {
        return (int) (displayMetrics.density * dips + 0.5f);
    }

    public DrawableFactory(Context context, ResourceManager resMan) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        if (resMan == null) {
            throw new IllegalArgumentException("Resource manager must not be null");
        }

        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.resMan = resMan;
    }

    /**
     * Draws a white filled rounded rectangle with a 1dp outline on top; the fill is listed first
     * so the stroke paints over its edge. RADIUS is applied as raw pixels, not scaled by density.
     */
    public Drawable getRoundedRect() {
        PaintDrawable contents = new PaintDrawable();
        contents.setCornerRadius(RADIUS);
        contents.getPaint().setColor(Color.WHITE);
        contents.getPaint().setStyle(Paint.Style.FILL);

        PaintDrawable stroke = new PaintDrawable(Color.WHITE);
        stroke.setCornerRadius(RADIUS);
        stroke.getPaint().setStyle(Paint.Style.STROKE);
        stroke.getPaint().setStrokeWidth(dip(1));
        stroke.getPaint().setColor(color("outline_color"));

        LayerDrawable rect = new LayerDrawable(new Drawable[]{contents, stroke});
        return rect;
    }

    private Drawable createGradientButtonDrawable(int startColor, int endColor) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
        drawable.setCornerRadius(4);
        drawable.setStroke(dip(1), color("outline_color"));
        return drawable;
    }

    /**
     * The pressed state is added first because a StateListDrawable uses the first entry that
     * matches, and a pressed view is usually also enabled. The two states share colors but run the
     * gradient in opposite directions.
     */
    private Drawable createGradientButton(int pressed, int normal) {
        Drawable pressedState = createGradientButtonDrawable(pressed, normal);
        Drawable normalState = createGradientButtonDrawable(normal, pressed);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedState);
        drawable.addState(new int[]{android.R.attr.state_enabled}, normalState);
        return drawable;
    }

    public Drawable getGrayButton() {
        int lightGray = Color.parseColor("#3a3a3a");
        int darkGray = Color.parseColor("#a8a8a8");
        return createGradientButton(lightGray, darkGray);
    }

    public Drawable getGreenButton() {
        int lightGreen = Color.parseColor("#0c8200");
        int darkGreen = Color.parseColor("#13c900");
        StateListDrawable greenDrawable = (StateListDrawable) createGradientButton(lightGreen, darkGreen);
        Drawable grayDrawable = createGradientButtonDrawable(Color.parseColor("#a8a8a8"), Color.parseColor("#3a3a3a"));
        // An empty state set matches any state, so this gray entry, added after pressed and
        // enabled, is what shows when the button is disabled.
        greenDrawable.addState(new int[]{}, grayDrawable);
        return greenDrawable;
    }

    public Drawable getUsersListItemBackground() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#10b000")));
        // Catch-all entry after the pressed one: white whenever the item is not pressed.
        drawable.addState(new int[]{}, new ColorDrawable(Color.parseColor("white")));
        return drawable;
    }

}
