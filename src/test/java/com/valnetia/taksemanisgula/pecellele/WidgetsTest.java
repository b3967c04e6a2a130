/*
 * Checks two custom widgets under Robolectric. One is the span count ColumnGridLayoutManager
 * settles on for a 2000-pixel grid under two screen qualifiers; the other is whether
 * CustomCheckboxPreference lets its title wrap once bound. The grid helper attaches one
 * RecyclerView twice and idles the main looper after each attach so layout passes run.
 */
package com.valnetia.taksemanisgula.pecellele;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /** The span count of a grid 2000 pixels wide that starts at three columns, attached twice. */
    static int columnsOfAWideGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        // The manager starts at three columns, which stays the span count unless the screen makes
        // it change.
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layout);
        for (int i = 0; i < 2; i++) {
            // A view that already has a parent cannot be added again, so the second pass detaches
            // it first.
            if (grid.getParent() != null) ((ViewGroup) grid.getParent()).removeView(grid);
            activity.addContentView(grid, new ViewGroup.LayoutParams(2000, 400));
            // Idling the main looper for a second runs the layout work the attach queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return layout.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void aLargeWideScreenGetsMoreColumns() {
        // Both tests use a 1200dp by 800dp screen and differ only in the large or normal size
        // class, and only the large one moves the grid from three columns to five.
        assertEquals(5, columnsOfAWideGrid());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void otherScreensKeepTheInitialColumns() {
        assertEquals(3, columnsOfAWideGrid());
    }

    @Test
    public void aCheckboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");

        // The row's TextView uses android.R.id.title and is single-line, so binding must lift its
        // line limit for the assert to pass.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        // Integer.MAX_VALUE lines means the title's line count is no longer limited.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
