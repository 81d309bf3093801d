package com.torvevio.chebakil;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static RecyclerView showList(RecyclerView.LayoutManager manager) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        RecyclerView list = new RecyclerView(controller.get());
        // null gives a plain 3-column grid, for tests that swap the manager in after layout.
        list.setLayoutManager(manager != null ? manager : new GridLayoutManager(controller.get(), 3));
        controller.get().setContentView(list);
        return list;
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeWaitsForLayoutThenPicksTheColumnsClosestToPortraitWidth() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);
        RecyclerView list = showList(manager);
        // Not laid out yet: width 0, so the span stays at the constructor's 3.
        assertEquals(0, list.getWidth());
        assertEquals(3, manager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();

        // At mdpi 1 dp is 1 px, so the width equals the 1920 dp qualifier.
        assertEquals(1920, list.getWidth());
        // Portrait columns are 1080 / 3 = 360 wide; 1920 / 360 ≈ 5.3, so 5 columns come closest.
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeListAlreadyLaidOutGetsItsSpanAtOnceAndAgainOnReattach() {
        RecyclerView list = showList(null);
        shadowOf(Looper.getMainLooper()).idle();

        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(list.getContext(), 3);
        list.setLayoutManager(manager);

        // Already laid out: the span is set on attach, with no wait for another layout.
        assertEquals(5, manager.getSpanCount());

        // Detaching and attaching again must give 5 once more.
        list.setLayoutManager(null);
        list.setLayoutManager(manager);
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsTheDefaultSpan() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);
        RecyclerView list = showList(manager);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1080, list.getWidth());
        // In portrait the span stays 3 even once the width is known.
        assertEquals(3, manager.getSpanCount());
    }
}
