/*
 * Check-box preference whose title can wrap onto several lines. Each constructor reads a maximum
 * line count from the layout attributes after the base setup, and every bind of the row view
 * applies that count to the standard title TextView.
 */
package pl.weltarix.lanrera.helpers.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lanrera.R;

public class CustomizableCheckBoxPreference extends CheckBoxPreference
{
	private int titleMaxLines;

	public CustomizableCheckBoxPreference(Context ctx, AttributeSet attrs, int defStyle)
	{
		super(ctx, attrs, defStyle);
		processAttributes(ctx, attrs);
	}

	public CustomizableCheckBoxPreference(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		processAttributes(ctx, attrs);
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		final TextView title = (TextView) view.findViewById(android.R.id.title);
		title.setMaxLines(titleMaxLines);
		if (titleMaxLines > 1)
		{
			title.setSingleLine(false);
		}
	}

	private void processAttributes(Context ctx, AttributeSet attrs)
	{
		TypedArray arr = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomCheckBoxPreference, 0, 0);
		// Defaults to 1 when the attribute is absent, which keeps the title to a single line.
		titleMaxLines = arr.getInt(R.styleable.CustomCheckBoxPreference_titleMaxLines, 1);
	}
}
