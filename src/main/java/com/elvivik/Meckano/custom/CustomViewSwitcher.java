/*
 * A ViewSwitcher that records whether the last switch was showNext or showPrevious, so callers can
 * ask which side is shown. Only these two overrides change the flag, so setDisplayedChild leaves
 * it unchanged.
 */
package com.elvivik.Meckano.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewSwitcher;

public class CustomViewSwitcher extends ViewSwitcher
{
	/**
	 * Starts true, meaning the previous side, before any switch.
	 */
	boolean isShowingPrev = true;

	public CustomViewSwitcher(Context context)
	{
		super(context);
	}
	
	public CustomViewSwitcher(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public boolean isNext()
	{
		return !isShowingPrev;
	}
	
	public boolean isPrevious()
	{
		return isShowingPrev;
	}
	
	@Override
	public void showNext()
	{
		super.showNext();
		isShowingPrev = false;
	}

	@Override
	public void showPrevious()
	{
		super.showPrevious();
		isShowingPrev = true;
	}
	
}
