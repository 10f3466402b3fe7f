/*
 * Checks how Toolbar's radio and normal button groups report clicks and keep selection, using
 * buttons of the toolbar_fx layout. One listener records each click as "group:value" and serves
 * both as the default listener and as the own listener of groups 1 and 2.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quamera.stickit.ui.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Toolbar's button groups as the style and fx toolbars use them. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

	@Test
	public void groupsReportValuesAndRadioGroupsSelectOne() {
		TestHost.start();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Toolbar tb = (Toolbar) a.getLayoutInflater().inflate(R.layout.toolbar_fx, null);
		List<String> got = new ArrayList<>();
		Toolbar.OnGroupClickListener l = (t, v, group, value) -> got.add(group + ":" + value);
		tb.setDefaultGroupListener(l);
		tb.addRadioGroup(1, new int[] {R.id.fx_0, R.id.fx_1}, new Object[] {"a", "b"});
		tb.addNormalGroup(2, new int[] {R.id.fx_2}, new Object[] {"c"});
		// Group 3 gets no listener of its own, so its click can only reach l as the default
		// listener.
		tb.addNormalGroup(3, new int[] {R.id.fx_4}, new Object[] {"d"});
		tb.setGroupClickListener(1, l);
		tb.setGroupClickListener(2, l);

		tb.selectValue(1, "b");
		assertTrue(tb.findViewById(R.id.fx_1).isSelected());
		tb.findViewById(R.id.fx_0).performClick();
		assertTrue(tb.findViewById(R.id.fx_0).isSelected());
		assertFalse(tb.findViewById(R.id.fx_1).isSelected());
		tb.findViewById(R.id.fx_2).performClick();
		assertFalse(tb.findViewById(R.id.fx_2).isSelected());
		// fx_3 is in no group, and the expected list shows it reported as group -1 with a null
		// value.
		tb.findViewById(R.id.fx_3).performClick();
		tb.findViewById(R.id.fx_4).performClick();
		assertEquals(List.of("1:a", "2:c", "-1:null", "3:d"), got);

		// A value that no button in the group carries leaves none of the group's buttons selected.
		tb.selectValue(1, "z");
		assertFalse(tb.findViewById(R.id.fx_0).isSelected());
	}
}
