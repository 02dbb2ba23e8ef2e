/*
 * Checks the adaptive columns preference. On a 720dp-wide screen the track grid starts at 4
 * columns; the settings screen opened from the player menu shows the preference with an unlimited
 * title. Each click on it, made while the player is stopped, switches the grid at the next start
 * between 2 and 4. The second test calls ColumnGridLayoutManager directly. It checks that the span
 * count follows the width only once the view is laid out and only while the preference is on.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestHost.reset();
    }

    @Test
    @Config(qualifiers = "w720dp-h1000dp")
    public void theSettingsScreenTurnsAdaptiveColumnsOffAndOn() {
        ActivityController<Audioplayer_1578967333_4f0e503fce_ac83f502af> player = TestHost.startPlayer();
        RecyclerView tracks = player.get().findViewById(R.id.tracks);
        GridLayoutManager grid = (GridLayoutManager) tracks.getLayoutManager();
        // 4 columns here come from the adaptive count at this width, not the base count of 2 seen
        // below.
        assertEquals(4, grid.getSpanCount());

        shadowOf(player.get()).clickMenuItem(R.id.settings);
        Intent settings = shadowOf(player.get()).getNextStartedActivity();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                Robolectric.buildActivity(SettingsActivity.class, settings).setup().get()
                        .getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The preference list's first child is the adaptive columns item the clicks below toggle.
        View adaptiveColumns = fragment.getListView().getChildAt(0);
        assertEquals(Integer.MAX_VALUE, ((TextView) adaptiveColumns.findViewById(android.R.id.title)).getMaxLines());

        int[] expected = {2, 4};
        // The player is stopped around each click and restarted after it. The first click turns
        // the preference off, giving the base 2; the second turns it on again, giving 4.
        for (int spanCount : expected) {
            player.pause().stop();
            adaptiveColumns.performClick();
            player.restart().start().resume();
            assertEquals(spanCount, grid.getSpanCount());
        }

        // Taken off the screen and put back, the grid keeps its count
        ViewGroup content = (ViewGroup) tracks.getParent();
        // Detaching and reattaching the view must not reset the span count to the base value.
        content.removeView(tracks);
        content.addView(tracks);
        assertEquals(4, grid.getSpanCount());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theSpanCountFollowsTheWidthOnlyWithAdaptiveColumnsAndOnceLaidOut() {
        RecyclerView recyclerView = new RecyclerView(TestHost.app());
        // The manager reaches the view through recyclerViewRef, set here by hand on a view made
        // outside any activity.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(TestHost.app(), 2);
        recyclerView.setLayoutManager(grid);
        grid.recyclerViewRef = new WeakReference<>(recyclerView);

        // Not laid out yet: unchanged, then recalculated after the layout
        assertEquals(2, grid.calculateSpanCount(2));
        recyclerView.layout(0, 0, 1080, 500);
        recyclerView.getViewTreeObserver().dispatchOnGlobalLayout();
        // The layout and the dispatched global layout callback are what make the count change from
        // 2 to 3.
        assertEquals(3, grid.getSpanCount());

        // The worked example: reference 720 px, span count 2, width 1080 px
        assertEquals(720, DisplayUtils.getReferenceWidth(TestHost.app()));
        // At 1080 px, 1.5 times the 720 px reference, base 2 gives 3.
        assertEquals(3, grid.calculateSpanCount(2));

        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putBoolean(TestHost.app().getString(R.string.pref_adaptive_columns), false).commit();
        // With the preference off, the base count comes back unchanged even though the view is
        // laid out.
        assertEquals(2, grid.calculateSpanCount(2));
    }
}
