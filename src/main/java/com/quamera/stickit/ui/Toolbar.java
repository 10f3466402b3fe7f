/*
 * Bar container that draws a repeating edge pattern plus a solid fill, and turns clicks on its
 * child buttons into group callbacks. The constructor reads an XML "type" attribute that picks the
 * pattern, extra padding and fill color; inflateAndAdd places sub toolbars next to a calling
 * toolbar inside a RelativeLayout. Callers register button groups, then listeners; onClick first
 * updates selection through updateSelection, then reports the matching group's value to its own
 * listener or the default one. Groups are searched in the order they were added, so a button id in
 * two groups reports to the first.
 */
package com.quamera.stickit.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.imaging.ToolbarBinder;

import com.quamera.stickit.R;

import java.util.ArrayList;

public class Toolbar extends FrameLayout implements View.OnClickListener {

	public interface OnGroupClickListener {
		/**
		 * the object value passed to this method depends its grouping type.
		 * a RadioGroup or NormalGroup, it will be the value passed into the {@link Toolbar#addNormalGroup(int, int[], Object[])}
		 * or {@link Toolbar#addRadioGroup(int, int[], Object[])}, and a ToggleGroup will be a Boolean indicating the status of the toggle
		 */
		void onGroupClick(Toolbar toolbar, View v, int groupId, Object checkedValue);
	}

	public enum ToolbarType {
		Top,
		Bottom,
		TopSub,
		BottomSub,
	}

	/**
	 * Inflates against the parent so RelativeLayout params are created, without attaching; the
	 * cast requires parent to be a RelativeLayout.
	 */
	public static Toolbar inflateAndAdd(Activity activity, RelativeLayout parent, Toolbar callerToolbar, View layoutParamsRef, int subLayout) {
		LayoutInflater inflater = activity.getLayoutInflater();
		Toolbar subToolbar = (Toolbar) inflater.inflate(subLayout, parent, false);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) subToolbar.getLayoutParams();

		// A TopSub toolbar sits BELOW the caller and is inserted at the caller's child index, so
		// it is drawn before the caller; a caller that is not a child of parent throws.
		if (subToolbar.type == ToolbarType.TopSub) {
			layoutParams.addRule(RelativeLayout.BELOW, callerToolbar.getId());
			int count = parent.getChildCount();
			for (int index = 0; index < count; index++) {
				if (callerToolbar == parent.getChildAt(index)) {
					parent.addView(subToolbar, index);
					return subToolbar;
				}
			}
			throw new RuntimeException("callerToolbar must be a child of the parent");
		}

		// Any other type is aligned to the caller's bottom edge, gets a close button, and is
		// inserted just before the parent's last child.
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, callerToolbar.getId());
		subToolbar.addCloseButton();
		parent.addView(subToolbar, parent.getChildCount() - 1);
		return subToolbar;
	}

	public static enum GroupType {
		NormalGroup,
		RadioGroup,
		ToggleGroup,
	}

	/**
	 * For Radio and Toggle groups only the first group holding clickedId is changed; a NormalGroup
	 * match changes nothing and the search goes on to later groups.
	 */
	public void updateSelection(int clickedId) {
		if (groups != null) {
			for (ButtonGroup group : groups) {
				boolean found = false;
				for (int id : group.buttonIds) {
					if (clickedId == id) {
						found = true;
						break;
					}
				}
				if (found == false) {
					continue;
				}

				// Exactly the clicked button gets the selected state and highlight background; the
				// others are cleared with resource 0.
				if (group.groupType == GroupType.RadioGroup) {
					for (int id : group.buttonIds) {
						View v = findViewById(id);
						if (v != null) {
							v.setSelected(id == clickedId);
							v.setBackgroundResource(id == clickedId ? R.drawable.selected_btn_bg_x : 0);
						}
					}
					return;
				} else if (group.groupType == GroupType.ToggleGroup) {
					// Only the clicked button flips its selected state, and its background follows
					// the new state.
					for (int id : group.buttonIds) {
						View v = findViewById(clickedId);
						if (id == clickedId) {
							if (v != null) {
								v.setSelected(!v.isSelected());
								v.setBackgroundResource(v.isSelected() ?  R.drawable.selected_btn_bg_x : 0);
							}
							return;
						}
					}
				}
			}
		}
	}

	public void setGroupClickListener(int groupId, OnGroupClickListener listener) {
		// The binding is skipped when a default listener exists, because setDefaultGroupListener
		// has already called ToolbarBinder.bindClickListener.
		if (defaultGroupListener == null) {
			ToolbarBinder.bindClickListener(this, this);
		}

		for (ButtonGroup group : groups) {
			if (group.groupId == groupId) {
				group.listener = listener;
			}
		}
	}

	public void setDefaultGroupListener(OnGroupClickListener listener) {
		ToolbarBinder.bindClickListener(this, this);
		defaultGroupListener = listener;
	}

	public void selectValue(int groupId, Object value) {
		if (groups != null) {
			for (ButtonGroup group : groups) {
				// Only RadioGroups with this id are updated; values are compared with equals and
				// map to the buttonIds entry at the same index.
				if (group.groupType != GroupType.RadioGroup || group.groupId != groupId) {
					continue;
				}

				int checkedId = -1;
				for (int index = 0; index < group.values.length; index++) {
					if (group.values[index].equals(value)) {
						checkedId = group.buttonIds[index];
						break;
					}
				}

				// If no value matches, checkedId stays -1 and every button in the group is
				// deselected.
				for (int id : group.buttonIds) {
					View v = findViewById(id);
					v.setSelected(id == checkedId);
					v.setBackgroundResource(id == checkedId ?  R.drawable.selected_btn_bg_x : 0);
				}
			}
		}
	}

	/**
	 * @param groupId the id that will be passed into the {@link Toolbar.OnGroupClickListener#onGroupClick(Toolbar, View, int, Object)}. It can be used to identify the group that the value belongs to.
	 * @param buttonIds the related button ids
	 * @param values the values that will be returned to the {@link Toolbar.OnGroupClickListener#onGroupClick(Toolbar, View, int, Object)} Object parameter.
	 */
	public void addNormalGroup(int groupId, int[] buttonIds, Object[] values) {
		if (this.groups == null) {
			groups = new ArrayList<ButtonGroup>();
		}

		ButtonGroup group = new ButtonGroup();
		group.groupType = GroupType.NormalGroup;
		group.groupId = groupId;
		group.buttonIds = buttonIds;
		group.values = values;
		// values must line up index by index with buttonIds, since onClick reads values[i] for the
		// clicked button's index.
		groups.add(group);
	}

	/**
	 * @param groupId the id that will be passed into the {@link Toolbar.OnGroupClickListener#onGroupClick(Toolbar, View, int, Object)}. It can be used to identify the group that the value belongs to.
	 * @param buttonIds the related button ids
	 * @param values the values that will be returned to the {@link Toolbar.OnGroupClickListener#onGroupClick(Toolbar, View, int, Object)} Object parameter.
	 */
	public void addRadioGroup(int groupId, int[] buttonIds, Object[] values) {
		if (this.groups == null) {
			groups = new ArrayList<ButtonGroup>();
		}

		ButtonGroup group = new ButtonGroup();
		group.groupType = GroupType.RadioGroup;
		group.groupId = groupId;
		group.buttonIds = buttonIds;
		group.values = values;
		groups.add(group);
	}

	public ToolbarType getToolbarType() {
		return type;
	}

	@Override
	public void onClick(View v) {
		int clickedId = v.getId();
		// Selection is updated before the value is read, so a toggle button that was unselected
		// before the click reports true.
		updateSelection(clickedId);

		// The do-while(false) is a block that break can leave when there are no groups, falling
		// through to the default listener.
		do {
			if (groups == null) {
				break;
			}

			for (ButtonGroup group : groups) {
				boolean found = false;
				int i = 0;
				for (i = 0; i < group.buttonIds.length; i++) {
					if (group.buttonIds[i] == clickedId) {
						found = true;
						break;
					}
				}

				if (found) {
					// find out the value

					Object value = null;
					if (group.groupType == GroupType.RadioGroup || group.groupType == GroupType.NormalGroup) {
						if (group.values != null) {
							// i is the index where the search loop broke; a group without values
							// reports null.
							value = group.values[i];
						}
					} else if (group.groupType == GroupType.ToggleGroup) {
						value = v.isSelected();				
					}

					// A group without its own listener reports to the default one.
					OnGroupClickListener listener = group.listener != null ? group.listener : defaultGroupListener;
					if (listener != null)
						listener.onGroupClick(this, v, group.groupId, value);

					return;
				}
			}
		} while (false);

		// Clicks on ids in no group reach the default listener with groupId -1 and a null value.
		if (defaultGroupListener != null) {
			defaultGroupListener.onGroupClick(this, v, -1, null);
			return;
		}
	}

	private Paint paint = new Paint();

	private Bitmap pattern;
	private ToolbarType type;

	private static class ButtonGroup {
		public GroupType groupType;
		public int groupId;
		public int[] buttonIds;
		public Object[] values;
		OnGroupClickListener listener;
	}

	public Toolbar(Context context) {
		this(context, null);
	}

	public Toolbar(Context context, AttributeSet attr) {
		super(context, attr);

		// The attribute is read without a namespace; a missing attribute set or attribute gives a
		// Bottom toolbar, and an unknown string throws.
		String typeStr = attr != null ? attr.getAttributeValue(null, "type") : null;

		int top = 0;
		int bottom = 0;
		// FrameLayout skips onDraw by default, so drawing must be enabled for the pattern and fill
		// to appear.
		setWillNotDraw(false);

		if (typeStr == null || typeStr.equals("bottom")) {
			type = ToolbarType.Bottom;
			pattern = BitmapFactory.decodeResource(getResources(), R.drawable.toolbar_top_pattern);
			// Padding scaled by DisplayDensity.density keeps children off the pattern strip: a
			// Bottom toolbar at density 2 adds 32 pixels above and 2 below.
			top += (int) (16 * DisplayDensity.density);
			bottom += 1 * DisplayDensity.density;
		} else if (typeStr.equals("top")) {
			type = ToolbarType.Top;
			pattern = BitmapFactory.decodeResource(getResources(), R.drawable.toolbar_bottom_pattern);
			bottom += 17 * DisplayDensity.density;
		} else if (typeStr.equals("topSub")) {
			type = ToolbarType.TopSub;
			pattern = BitmapFactory.decodeResource(getResources(), R.drawable.toolbar_bottom_pattern_2);
			bottom += 8 * DisplayDensity.density;
			top += (int) (18 * DisplayDensity.density);
		} else if (typeStr.equals("bottomSub")) {
			type = ToolbarType.BottomSub;
			pattern = BitmapFactory.decodeResource(getResources(), R.drawable.toolbar_top_pattern_2);
			top += 10 * DisplayDensity.density;
		} else {
			throw new RuntimeException("typeStr is wrong!");
		}

		// The extra space is added to the padding from XML rather than replacing it.
		setPadding(
			getPaddingLeft(),
			getPaddingTop() + top,
			getPaddingRight(),
			getPaddingBottom() + bottom);

		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
	}

	private void addCloseButton() {
		ImageButton btn = new ImageButton(getContext());
		btn.setBackgroundResource(0);
		btn.setImageResource(R.drawable.close);
		// The id lets callers find and handle the close button, which is anchored at the frame's
		// bottom right.
		btn.setId(R.id.close_subtoolbar);
		LayoutParams layoutParams = new LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT,
			Gravity.RIGHT | Gravity.BOTTOM);
		btn.setLayoutParams(layoutParams);
		addView(btn);
	}

	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();

	private ArrayList<ButtonGroup> groups;
	private OnGroupClickListener defaultGroupListener;

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int pWidth = pattern.getWidth();
		int pHeight = pattern.getHeight();

		int top = 0;
		int bottom = 0;

		// Bottom types draw the pattern at the top and fill below it; the others draw it along the
		// bottom edge and fill above. A Top toolbar 60 pixels high with a 17-pixel pattern draws
		// the pattern over 43 to 60 and fills 0 to 43.
		if (type == ToolbarType.Bottom || type == ToolbarType.BottomSub) {
			// top pattern
			bottom += pHeight;
		} else {
			top = height - pHeight;
			height = top;
		}

		// draw the pattern
		srcRect.set(0, 0, pWidth, pHeight);
		dstRect.top = top;
		dstRect.bottom = top + pHeight;

		// Tiles are placed every pWidth pixels from x 0; with width 100 and pWidth 30 they start
		// at 0, 30, 60 and 90, and the last runs past the right edge.
		for (int x = 0; x < width; x+=pWidth) {
			dstRect.left = x;
			dstRect.right = x + pWidth;
			canvas.drawBitmap(pattern, srcRect, dstRect, paint);
		}

		canvas.save();
		// The clip keeps the solid color to the area the pattern does not cover.
		canvas.clipRect(0, bottom, width, height);

		int r, g, b;
		// Top and Bottom share one fill color; the sub types use a darker one, lower in every
		// channel.
		if (type == ToolbarType.Top || type == ToolbarType.Bottom) {
			r = 41;
			g = 89;
			b = 142;
		} else {
			r = 20;
			g = 50;
			b = 84;
		}
		canvas.drawColor(Color.rgb(r, g, b));
		canvas.restore();
	}

}
