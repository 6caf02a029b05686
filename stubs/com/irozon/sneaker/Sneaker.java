/*
 * Stand-in for the Sneaker library, which no registry here serves: a small working replacement
 * with only the members that the app calls. sneak shows a banner at the top of the activity (the
 * icon, the title and the message in their colours and typeface, at the given height, on the
 * given colour) and, with autoHide, removes it after the duration.
 */
package com.irozon.sneaker;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Sneaker {

    private final Activity activity;
    private String title = "";
    private int titleColor = Color.WHITE;
    private String message = "";
    private int messageColor = Color.WHITE;
    private int icon;
    private int iconColor = Color.WHITE;
    private Typeface typeface;
    private int duration = 3000;
    private boolean autoHide = true;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    private Sneaker(Activity activity) {
        this.activity = activity;
    }

    public static Sneaker with(Activity activity) {
        return new Sneaker(activity);
    }

    public Sneaker setTitle(String title) {
        return setTitle(title, Color.WHITE);
    }

    public Sneaker setTitle(String title, int color) {
        this.title = title;
        titleColor = color;
        return this;
    }

    public Sneaker setMessage(String message, int color) {
        this.message = message;
        messageColor = color;
        return this;
    }

    public Sneaker setIcon(int icon, int tintColor) {
        this.icon = icon;
        iconColor = tintColor;
        return this;
    }

    public Sneaker setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public Sneaker setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public Sneaker autoHide(boolean autoHide) {
        this.autoHide = autoHide;
        return this;
    }

    public Sneaker setHeight(int height) {
        this.height = height;
        return this;
    }

    public void sneak(int backgroundColor) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        LinearLayout banner = new LinearLayout(activity);
        banner.setBackgroundColor(backgroundColor);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(24, 0, 24, 0);
        ImageView iconView = new ImageView(activity);
        iconView.setImageResource(icon);
        iconView.setColorFilter(iconColor);
        banner.addView(iconView);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(24, 0, 0, 0);
        texts.addView(text(title, titleColor));
        texts.addView(text(message, messageColor));
        banner.addView(texts);
        content.addView(banner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        if (autoHide) {
            banner.postDelayed(() -> content.removeView(banner), duration);
        }
    }

    private TextView text(String value, int color) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextColor(color);
        textView.setTypeface(typeface);
        return textView;
    }
}
