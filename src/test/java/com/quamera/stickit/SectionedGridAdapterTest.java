/*
 * Checks that SectionedGridAdapter wraps an inner adapter, puts a header row before the first
 * inner item of each section, and recomputes its rows when the inner adapter sends a change
 * notification. The inner item count lives in a field, so the test changes it and then fires a
 * notification for the wrapper to read it again.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamera.ui.SectionedGridAdapter;
import com.quamera.ui.SectionedGridAdapter.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SectionedGridAdapter: header and item positions over an inner adapter, header spans, and hiding when empty. */
@RunWith(RobolectricTestRunner.class)
public class SectionedGridAdapterTest {
	/**
	 * Read by the inner adapter's getItemCount; the test changes it before each notification.
	 */
	private int count = 5;

	@Test
	public void mapsPositionsAroundHeaders() {
		RecyclerView grid = new RecyclerView(RuntimeEnvironment.getApplication());
		// Four spans, so a header that fills the whole row reports a span size of 4 in the loop
		// below.
		GridLayoutManager layout = new GridLayoutManager(RuntimeEnvironment.getApplication(), 4);
		grid.setLayoutManager(layout);
		RecyclerView.Adapter<RecyclerView.ViewHolder> inner = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return count;
			}
		};
		SectionedGridAdapter adapter = new SectionedGridAdapter(RuntimeEnvironment.getApplication(),
				R.layout.color_n_pattern_section, R.id.section_text, grid, inner);
		// The sections are given out of order, yet the table below places them by inner position:
		// A before item 0 and B before item 3.
		adapter.setHeaders(new Section[] {new Section(3, "B"), new Section(0, "A")});

		assertEquals(7, adapter.getItemCount());
		// The expected inner position for each outer row, with -1 for a header. Rows 0 and 4 are
		// headers, so 5 items plus 2 headers make 7 rows.
		int[] inners = {-1, 0, 1, 2, -1, 3, 4};
		for (int i = 0; i < inners.length; i++) {
			assertEquals(inners[i] < 0, adapter.isHeader(i));
			assertEquals(inners[i], adapter.toInnerPosition(i));
			// Headers take all four spans of the grid's layout manager and items take one; the
			// lookup is read back from that manager.
			assertEquals(inners[i] < 0 ? 4 : 1, layout.getSpanSizeLookup().getSpanSize(i));
			assertEquals(inners[i] < 0 ? 0 : 1, adapter.getItemViewType(i));
		}
		assertFalse(adapter.getItemId(0) == adapter.getItemId(4));

		// An empty inner adapter hides both headers. With 2 or 3 items both headers come back (4
		// and 5 rows), even though section B starts at inner 3. Range notifications are followed
		// as well as full refreshes.
		count = 0;
		inner.notifyDataSetChanged();
		assertEquals(0, adapter.getItemCount());
		count = 2;
		inner.notifyDataSetChanged();
		assertEquals(4, adapter.getItemCount());
		count = 0;
		inner.notifyItemRangeRemoved(0, 2);
		assertEquals(0, adapter.getItemCount());
		count = 3;
		inner.notifyItemRangeInserted(0, 3);
		assertEquals(5, adapter.getItemCount());
	}
}
