package com.rentarex.ideye.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentarex.ideye.R;
import com.rentarex.ideye.service.ServiceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the list screens (clip list, service list, settings). Subclasses set their own layout,
 * which includes the header (R.layout.header) and the list body (R.layout.list_base with
 * list_body_layout), then build their rows with the helpers here.
 */
public class ListBase extends Activity {

	/**
	 * Row position in a list, which picks the row background: the first and last rows have
	 * rounded ends, a lone row has both.
	 */
	public enum BackgroundPattern {
		TOP,
		MIDDLE,
		BOTTOM,
		SINGLE
	}

	/** Extra top padding of a first row, in pixels, as MyClipList uses for its star button. */
	protected static final int TOP_PADDING = 20;
	/** Extra bottom padding of a last row, in pixels, as MyClipList uses for its star button. */
	protected static final int BOTTOM_PADDING = 30;

	/**
	 * Sets the header title and shows the back button, which closes the screen.
	 */
	protected void setHeader(int titleId) {
		TextView headerTitle = (TextView)findViewById(R.id.header_title_text);
		headerTitle.setText(titleId);

		ImageButton leftButton = (ImageButton)findViewById(R.id.left_button);
		leftButton.setImageResource(R.drawable.back_button_stateful);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		leftButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Pattern of the row at index among count rows.
	 */
	protected BackgroundPattern getBackgroundPattern(int count, int index) {
		// A count of 0 or 1 gives SINGLE. Indexes are not checked, and one past the end gives
		// MIDDLE. Example: with 3 rows, 0 is TOP, 1 MIDDLE, 2 BOTTOM.
		if (count <= 1) {
			return BackgroundPattern.SINGLE;
		} else if (index == 0) {
			return BackgroundPattern.TOP;
		} else if (index == count - 1) {
			return BackgroundPattern.BOTTOM;
		}
		return BackgroundPattern.MIDDLE;
	}

	protected void setItemBackground(View item, BackgroundPattern pattern) {
		item.setBackgroundResource(getBackgroundResource(pattern));
	}

	/**
	 * Keeps the row contents inside the rounded ends of the first and last rows; left and right
	 * padding stay as they are.
	 */
	protected void setContentsPadding(LinearLayout contentsLayout, BackgroundPattern pattern) {
		// Adds to the existing padding, so call it once per row. Example: SINGLE with 10/10
		// padding gives 30 top and 40 bottom.
		int top = contentsLayout.getPaddingTop() + getTopInset(pattern);
		int bottom = contentsLayout.getPaddingBottom() + getBottomInset(pattern);
		contentsLayout.setPadding(contentsLayout.getPaddingLeft(), top,
				contentsLayout.getPaddingRight(), bottom);
	}

	/**
	 * Shows the mask over a row that can't be chosen yet, kept inside the row's rounded ends.
	 */
	protected void setItemMask(View mask, BackgroundPattern pattern) {
		ViewGroup.LayoutParams params = mask.getLayoutParams();
		// Margins can be changed only when the parent's params support them; otherwise the mask is
		// just shown.
		if (params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)params;
			margins.topMargin += getTopInset(pattern);
			margins.bottomMargin += getBottomInset(pattern);
			// Set again so the changed margins take effect in the next layout.
			mask.setLayoutParams(margins);
		}
		mask.setVisibility(View.VISIBLE);
	}

	/**
	 * Date as "yyyy.MM.dd", as the clip screens show it.
	 */
	protected String getDateString(long time) {
		// A fixed locale keeps the digits and separators the same on every device; the time zone
		// is the device's.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);
		return sdf.format(new Date(time));
	}

	/**
	 * Service period "yyyy.MM.dd - yyyy.MM.dd" from the CMS date strings; a date that can't be
	 * read is left out.
	 */
	protected String getTermString(String start, String end) {
		// If neither date can be read, the result is just " - ".
		return formatDate(start) + " - " + formatDate(end);
	}

	private String formatDate(String date) {
		// A null string is skipped before parsing and becomes empty text.
		Date parsed = (date == null) ? null : ServiceManager.getDate(date, false);
		return (parsed == null) ? "" : getDateString(parsed.getTime());
	}

	private int getBackgroundResource(BackgroundPattern pattern) {
		switch (pattern) {
		case TOP:
			return R.drawable.list_item_top_stateful;
		case BOTTOM:
			return R.drawable.list_item_bottom_stateful;
		case SINGLE:
			return R.drawable.list_item1_stateful;
		// MIDDLE.
		default:
			return R.drawable.list_item_middle_stateful;
		}
	}

	private int getTopInset(BackgroundPattern pattern) {
		return (pattern == BackgroundPattern.TOP || pattern == BackgroundPattern.SINGLE) ? TOP_PADDING : 0;
	}

	private int getBottomInset(BackgroundPattern pattern) {
		return (pattern == BackgroundPattern.BOTTOM || pattern == BackgroundPattern.SINGLE) ? BOTTOM_PADDING : 0;
	}
}
