/*
 * Prints the launcher after its list has loaded: first its title, then a depth-first walk of the
 * window's view tree in which visible text views print their text and each RecyclerView's rows
 * print as marked items.
 */
package com.tl.appshare;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: the README's start command runs this. The host installs
 * a few packages, user and system, starts the launcher, lets it load, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.install("org.example.notes", "Notes", false, new byte[3 * 1024 * 1024]);
        Host.install("org.example.chess", "Chess", false, new byte[150 * 1024]);
        Host.install("org.example.weather", "Weather", false, new byte[700]);
        Host.install("android.example.settings", "Settings", true, new byte[5 * 1024 * 1024]);
        Host.rescan();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView apps = activity.findViewById(R.id.recyclerView);
        // Printing waits until the user list is shown with rows, since the scan result arrives
        // after setup.
        Host.idleUntil(() -> apps.getVisibility() == View.VISIBLE && apps.getChildCount() > 0);
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // An empty text view prints its hint in brackets, so empty fields such as search still
            // show up.
            System.out.println(indent + (text.length() > 0 ? text : "[" + hint + "]"));
        }
        if (view instanceof RecyclerView) {
            System.out.println(indent + "list:");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Only a RecyclerView's children get the "  - " marker. Other groups pass the
                // indent on unchanged, so all views inside a row print at that row's level.
                print(((ViewGroup) view).getChildAt(i), view instanceof RecyclerView ? indent + "  - " : indent);
            }
        }
    }
}
