/*
 * Applies a typeface chosen by the layout's "ttf" attribute to a TextView. Every constructor calls
 * init after super. On first use, init loads four typefaces from assets into a static map that all
 * instances share. It then looks up the attribute value in that map and falls back to the "normal"
 * entry when the attribute is missing or unknown.
 */
package com.elvivik.Meckano.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Set the font on the TextView from the "ttf" attribute.  Defaults to the normal font.
 *
 */
@SuppressLint({ "NewApi", "AppCompatCustomView" })
public class CustomTextView extends TextView
{
	private static final String TAG 							= CustomTextView.class.getSimpleName();

    private static final String DEFAULT_NORMAL_FONT				= "normal";
    private static final String DEFAULT_NORMAL_FONT_FILENAME	= "fonts/OpenSansHebrew-Regular.ttf";
    private static final String DEFAULT_BOLD_FONT 				= "bold";
    private static final String DEFAULT_BOLD_FONT_FILENAME 		= "fonts/OpenSansHebrew-Bold.ttf";
    private static final String DEFAULT_ITALIC_FONT				= "italic";
    private static final String DEFAULT_ITALIC_FONT_FILENAME	= "fonts/OpenSansHebrew-Italic.ttf";
    private static final String DEFAULT_BOLD_ITALIC_FONT 		= "bold_italic";
    private static final String DEFAULT_BOLD_ITALIC_FONT_FILENAME = "fonts/OpenSansHebrew-BoldItalic.ttf";

    // Shared by every instance. It stays empty if loading fails, so the next construction tries
    // again.
    private static final Map<String, Typeface> fontsMap 			= new HashMap<>();
    
    public CustomTextView(final Context context, final AttributeSet attrs)
    {
		super(context, attrs);
		init(context, attrs);
    }

    public CustomTextView(final Context context, final AttributeSet attrs, final int style)
    {
		super(context, attrs, style);
		init(context, attrs);
    }

    public CustomTextView(final Context context, final AttributeSet attrs, final int style, final int styleRes)
    {
		super(context, attrs, style, styleRes);
		init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs)
    {
		// An empty map means no font has loaded yet, or the last load failed. Either way, the four
		// assets are read again.
		if(fontsMap.isEmpty())
		{
			setDefaultFont(context);
		}
		
		
		// Read from a fixed custom namespace, with attrs used directly. A view built with null
		// attrs would throw here.
		String ttf		= attrs.getAttributeValue("http://schemas.android.com/apk/res/meckano", "ttf");
		// Null when loading failed, so the view is given a null typeface.
		Typeface font	= fontsMap.get(DEFAULT_NORMAL_FONT);
		
		// For example, ttf="bold" picks the bold face, while ttf="light" or no attribute keeps the
		// normal face.
		if(ttf != null && fontsMap.containsKey(ttf))
		{
			font	= fontsMap.get(ttf);
		}
		
		setTypeface(font);
    }

    private void setDefaultFont(final Context context)
    {
		try 
		{
		    // All four faces are created before any is stored. If one asset fails, the map stays
		    // empty instead of partly filled.
		    final Typeface boldFont			= Typeface.createFromAsset(context.getAssets(), DEFAULT_BOLD_FONT_FILENAME);
		    final Typeface italicFont		= Typeface.createFromAsset(context.getAssets(), DEFAULT_ITALIC_FONT_FILENAME);
		    final Typeface boldItalicFont	= Typeface.createFromAsset(context.getAssets(), DEFAULT_BOLD_ITALIC_FONT_FILENAME);
		    final Typeface normalFont		= Typeface.createFromAsset(context.getAssets(), DEFAULT_NORMAL_FONT_FILENAME);
		    
		    fontsMap.put(DEFAULT_BOLD_FONT, boldFont);
		    fontsMap.put(DEFAULT_ITALIC_FONT, italicFont);
		    fontsMap.put(DEFAULT_BOLD_ITALIC_FONT, boldItalicFont);
		    fontsMap.put(DEFAULT_NORMAL_FONT, normalFont);
		} 
		catch (final Throwable t) 
		{
		    t.printStackTrace();
		    Log.e(TAG, t.getMessage());
		}
    }
}
