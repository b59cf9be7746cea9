package com.zenrevo.jin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/** Finds and taps visible views by their text, the way a user reads the screen. */
public final class Views {
    private Views() {}

    public static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The first visible TextView whose text equals {@code s} (or contains it), else null. */
    public static TextView find(View v, String s, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (exact ? t.equals(s) : t.contains(s)) return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView f = find(g.getChildAt(i), s, exact);
                if (f != null) return f;
            }
        }
        return null;
    }

    public static TextView text(Activity a, String s) {
        return find(root(a), s, true);
    }

    public static TextView containing(Activity a, String s) {
        return find(root(a), s, false);
    }

    /** Taps the view showing {@code s} (exact, else containing; or its clickable parent), idles. */
    public static void click(Activity a, String s) {
        View v = text(a, s);
        if (v == null) v = containing(a, s);
        if (v == null) throw new AssertionError("no \"" + s + "\" in " + texts(root(a)));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first view of type {@code c} in the tree, else null. */
    public static <T extends View> T first(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T f = first(g.getChildAt(i), c);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The first EditText whose hint equals {@code hint}, else null. */
    public static EditText edit(View v, String hint) {
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }

    /** All visible non-empty texts, in tree order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
