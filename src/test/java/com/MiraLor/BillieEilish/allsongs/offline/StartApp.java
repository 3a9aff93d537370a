/*
 * Builds the activity through Robolectric, waits via Host until its grid holds at least one row,
 * then prints the text of every row view currently attached.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches AudioplayerActivity as Android would (Host does the rest of
 * Android's part) and prints the titles its grid shows.
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // setup() runs the activity through create, start and resume, so its content view exists
        // before the lookup below.
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // Assumes the grid is the first child of the content frame; any other layout makes this
        // cast throw.
        RecyclerView grid = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Reading the children at once could find none, so the loop only runs after waitFor sees
        // at least one child.
        host.waitFor(() -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each row must itself be a TextView, not a layout wrapping one, or this cast throws.
            System.out.println(((TextView) grid.getChildAt(i)).getText());
        }
    }
}
