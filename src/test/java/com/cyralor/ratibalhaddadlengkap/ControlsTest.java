/*
 * Checks two widgets in a Robolectric activity. ColumnGridLayoutManager starts with its target
 * span count and, after its first layout, recomputes the span count from the view width in
 * landscape but keeps the target in portrait. CustomCheckboxPreference, bound through a real
 * PreferenceGroupAdapter as a preference list would bind it, lets its title wrap over more than
 * one line.
 */
package com.cyralor.ratibalhaddadlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
    /** A grid as wide as twice the screen, its target 2 spans, attached before its first layout. */
    private static ColumnGridLayoutManager showGrid()
    {
        // Each call builds a new activity, so the grid is laid out under the qualifiers of the
        // calling test.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(manager);
        // Twice the screen width, so with 4 columns each is half as wide as the screen.
        int width = 2 * ScreenUtils.getScreenWidth(activity);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(grid, new FrameLayout.LayoutParams(width, 400));
        activity.setContentView(frame);
        // Before the first layout the span count is still the target of 2.
        assertEquals(2, manager.getSpanCount());
        // Running the main looper performs the first layout, where the span count may change.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "land")
    public void gridInLandscapeFitsColumnsToTheScreenAfterItsFirstLayout()
    {
        // Columns of a quarter of the view's width match half of the screen's.
        assertEquals(4, showGrid().getSpanCount());
    }

    @Test
    @Config(qualifiers = "port")
    public void gridInPortraitKeepsItsTarget()
    {
        // Portrait leaves the target of 2 unchanged, even with a view twice the screen width.
        assertEquals(2, showGrid().getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceScreen screen = new PreferenceManager(activity).createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        // The support library's stock preference layout, which holds the android.R.id.title view
        // looked up below.
        preference.setLayoutResource(android.support.v7.preference.R.layout.preference);
        preference.setTitle("A long title for a checkbox preference");
        screen.addPreference(preference);

        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        // The holder is created for item 0's view type and bound, as a preference list would do
        // it.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // The layout makes the title single line, one line at most; the preference lifts that.
        assertTrue(title.getMaxLines() > 1);
    }
}
