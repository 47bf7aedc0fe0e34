package com.pelrara.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import app.log.AppLogger;

/**
 * ListView whose layout of the children can be blocked.
 */
public class SaveScrollPositionPullToRefreshListView extends ListView
{
	/**
	 * While true, layoutChildren does nothing, so the children keep their current positions.
	 */
	public boolean blockLayout = false;

	public SaveScrollPositionPullToRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SaveScrollPositionPullToRefreshListView(Context context)
	{
		super(context);
	}

	public SaveScrollPositionPullToRefreshListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * If the block layout children was set prevents the ListView layout children
	 * @param blockLayout
	 */
	public void setBlockLayoutChildren(boolean blockLayout)
	{
		this.blockLayout = blockLayout;
	}

	/**
	 * @see android.widget.ListView#layoutChildren()
	 */
	@Override
	public void layoutChildren()
	{
		 // Layout is skipped only while blocked. Unblocking does not by itself start a new pass.
		 if(!blockLayout)
		 {
			 try
			 {
				 super.layoutChildren();
			 }
			 catch (ArrayIndexOutOfBoundsException e)
			 {
				 AppLogger.fine(e);
			 }

		 }
	}

}
