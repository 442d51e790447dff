/*
 * Gives an EditText a typeface from a cache of four font assets that every instance shares. The
 * first instance loads the fonts into the static map; each instance then reads a "ttf" attribute
 * from the app's own namespace to choose one, falling back to the normal font.
 */
package com.elvivik.Meckano.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.HashMap;
import java.util.Map;

public class CustomEditText extends AppCompatEditText
{

	private static final String TAG = CustomTextView.class.getSimpleName();
	/**
	 * Shared by all instances; keyed by the attribute values bold, italic, bold_italic and normal.
	 */
	private static final Map<String, Typeface> fontsMap = new HashMap<String, Typeface>();

	private static final String DEFAULT_BOLD_FONT = "bold";
	private static final String DEFAULT_BOLD_FONT_FILENAME = "fonts/OpenSansHebrew-Bold.ttf";
	private static final String DEFAULT_ITALIC_FONT = "italic";
	private static final String DEFAULT_ITALIC_FONT_FILENAME = "fonts/OpenSansHebrew-Italic.ttf";
	private static final String DEFAULT_BOLD_ITALIC_FONT = "bold_italic";
	private static final String DEFAULT_BOLD_ITALIC_FONT_FILENAME = "fonts/OpenSansHebrew-BoldItalic.ttf";
	private static final String DEFAULT_NORMAL_FONT = "normal";
	private static final String DEFAULT_NORMAL_FONT_FILENAME = "fonts/OpenSansHebrew-Regular.ttf";

	public CustomEditText(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		// The map is filled only after all four fonts load, so a failed load leaves it empty and
		// the next instance tries again.
		if (fontsMap.isEmpty())
		{
			setDefaultFont(context);
		}

		// attrs must be non-null; an absent or unknown value, such as "light", selects the normal
		// font.
		final String ttfAttribute = attrs.getAttributeValue("http://schemas.android.com/apk/res/meckano", "ttf");
		final Typeface defaultTypeface = fontsMap.get(DEFAULT_NORMAL_FONT);
		final Typeface typeFace = ttfAttribute != null && fontsMap.containsKey(ttfAttribute)
				? fontsMap.get(ttfAttribute)
				: defaultTypeface;
		setTypeface(typeFace);
	}

	private void setDefaultFont(final Context context)
	{
		try
		{
			final Typeface tfBold = Typeface.createFromAsset(context.getAssets(), DEFAULT_BOLD_FONT_FILENAME);
			final Typeface tfItalic = Typeface.createFromAsset(context.getAssets(), DEFAULT_ITALIC_FONT_FILENAME);
			final Typeface tfBoldItalic = Typeface.createFromAsset(context.getAssets(), DEFAULT_BOLD_ITALIC_FONT_FILENAME);
			final Typeface tfNormal = Typeface.createFromAsset(context.getAssets(), DEFAULT_NORMAL_FONT_FILENAME);
			fontsMap.put(DEFAULT_BOLD_FONT, tfBold);
			fontsMap.put(DEFAULT_ITALIC_FONT, tfItalic);
			fontsMap.put(DEFAULT_BOLD_ITALIC_FONT, tfBoldItalic);
			fontsMap.put(DEFAULT_NORMAL_FONT, tfNormal);
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}
	}

}
