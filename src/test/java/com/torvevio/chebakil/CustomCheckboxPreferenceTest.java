/*
 * Checks under Robolectric that a CustomCheckboxPreference, once a PreferenceGroupAdapter binds it
 * to a row view, lets its title run over more than one line. The test builds a one-item
 * PreferenceScreen, creates the row, forces the title to a single line, and only then binds, so
 * the check passes only if binding itself lifts that limit.
 */
package com.torvevio.chebakil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void titleWrapsOverSeveralLinesOnceBound() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setKey("wrap");
        preference.setTitle("A long title that needs more than one line to be read in full");
        screen.addPreference(preference);

        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        // The screen holds only this preference, so position 0 in the adapter is this preference.
        assertEquals(1, adapter.getItemCount());
        PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(0));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // Forcing a single line before the bind makes getMaxLines return 1 at this point, so the
        // later inequality shows that binding changed it.
        title.setSingleLine(true);
        adapter.onBindViewHolder(holder, 0);

        assertNotEquals(1, title.getMaxLines());
        // The title text must come through whole, not shortened by the change to its lines.
        assertEquals("A long title that needs more than one line to be read in full", title.getText().toString());
    }
}
