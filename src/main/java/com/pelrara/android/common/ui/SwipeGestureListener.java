/*
 * Touch listener for a ListView that lets a row be dragged sideways to reveal per-row action
 * buttons drawn into a surrounding RelativeLayout. ACTION_DOWN finds the touched child and asks
 * the SwipeActionProvider for its actions, ACTION_MOVE translates the row and builds the buttons
 * behind it, and ACTION_UP either slides the row open by the buttons' total width or resets
 * everything. Generated button and background ids are kept in buttonIds and layoutIds so the views
 * can be found and removed later. Clicking a button fires that action and resets the swipe after a
 * short delay.
 */
package com.pelrara.android.common.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelrara.android.common.ui.view.PullToRefreshListView;

import app.ui.widget.ListRow;
import app.ui.widget.SelectionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Swipe Gesture touch listener which allows contextual actions to be presented
 */
public class SwipeGestureListener extends Activity implements View.OnTouchListener 
{
	/* Previous touch position, used to determine swipe end position */
	public float previousTouchX;
	
	/**
	 * Raw x of the latest move; copied into previousTouchX on the next move so release can test
	 * the drag direction.
	 */
	public float touchX;
	/**
	 * Raw screen coordinates of the ACTION_DOWN that began the gesture; move deltas are measured
	 * from here.
	 */
	public float downX;
	public float downY;
	
	/* Flag when swipe actions are presented */
	public boolean swiping;
	
	/* Contextual actions presented when a user swipes */
    public List swipeActions;    
    
    /* ArrayList of views used to display action icons */
    public ArrayList swipeButtonViews;
    
    /* List of ids of the action icons */
    public List buttonIds;
    
    /* List of ids of the action icon backgrounds */
    public List layoutIds;
    
    /* ArrayList of action icon backgrounds */
    public ArrayList bringToFrontViews;
    
    /**
     * Duration and scale increment of the click animation used when animateButtons is set.
     */
    public int animationDuration;
    public float scaleFactor;
    public ListView listView;
    public RelativeLayout container;
    public Context context; 
    /**
     * Minimum horizontal travel in pixels before a drag counts as a swipe.
     */
    public int touchSlop;
    public SwipeActionProvider actionProvider;
    public SelectionCallback swipeCallback;
    /**
     * When false, swipes go left and buttons sit at the right edge; when true, direction tests and
     * margins are mirrored.
     */
    public boolean reversed;
    /**
     * Strip laid behind the touched row; created on the first showSwipeButtons, then reused and
     * only hidden between swipes.
     */
    public View swipeBackground;
    public View touchedView;
    /**
     * Geometry of the touched row, captured at ACTION_DOWN and used to place the strip and
     * buttons.
     */
    public int itemTop, itemBottom, itemWidth, itemHeight;
    
    /* True if rows have extra padding */
    public boolean hasExtraPadding;
    
    /* True when a swipe action icon is clicked */
    public boolean itemClicked;
    
    /* Allow swipe actions to appear always */
    public boolean alwaysShowActions;
    
    /* True if swipe actions can be performed on the rows*/
    public boolean swipeEnabled;
    
    /* True to set the touched row's background color */
    public boolean hasBackgroundColor;
    
    /* True to use the theme's accent color for the swipe background */
    public boolean useAccentBackground;
    
    /* True to animate the action icons when clicked */
    public boolean animateButtons;
    
    /* False to disable the elevation for rows */
    public boolean useElevation;
    
    /* True to color the swipe background with the last action's color */
    public boolean hasRowBackground;
    
    /**
     * Counter behind nextId, shared by all instances.
     */
    public static final AtomicInteger idCounter = new AtomicInteger(1);
    public static SwipeGestureListener INSTANCE;
    
    /**
     * Returns the current value and advances it with compare-and-set, retrying if another thread
     * changed it first. Values run from 1 to 0x00FFFFFF and then wrap: with the counter at
     * 0x00FFFFFF, the call returns 0x00FFFFFF and stores 1, so an id of 0 is never handed out.
     */
    public static int nextId() 
	{
	    for (;;) 
	    {
	        final int result = idCounter.get();
	        int next = result + 1;
	        if (next > 0x00FFFFFF) next = 1;
	        
	        if (idCounter.compareAndSet(result, next)) return result;
	    }
	}
    
    public static SwipeGestureListener getInstance()
    {
    	return INSTANCE;
    }
    
    
    /**
     * Supplies the actions for an adapter position, and a lock flag that makes onTouch ignore
     * every event while true.
     */
    public interface SwipeActionProvider
	{
	    public List getActions(int position);
	    public boolean isTouchLocked();
	}

    @SuppressLint("ClickableViewAccessibility")
    @Override
	public boolean onTouch (View view, MotionEvent event)
	{
    	// actionProvider must be set; a locked provider leaves the event unconsumed for the
    	// ListView.
    	if (this.actionProvider.isTouchLocked()) return false;
    	
    	switch (event.getActionMasked()) 
        {
			case MotionEvent.ACTION_DOWN:
				return (onSwipeStart(view, event) );	

			case MotionEvent.ACTION_MOVE:
				return (onSwipeMove(event));

			case MotionEvent.ACTION_UP:
				return (onSwipeRelease(event));
        }	
    	
    	// Other actions, ACTION_CANCEL included, are not consumed and change no state.
    	return false;
	}
    
    public void resetSwipe()
    {
    	// Translation, elevation and the generated views are undone only while a swipe is showing;
    	// the strip and callback are restored in every case.
    	if(touchedView != null && swiping)
    	{
    		touchedView.animate().translationX(0);
    		resetTouchedElevation();
    		removeSwipeButtons();
    		removeBringToFrontViews();
    		touchedView = null;
    	}
    	restoreBackground();
    	swiping = false;
    }
    
    public final void setTouchedBackgroundColor(int color)
    {
    	// touchedView must be non-null whenever hasBackgroundColor is set.
    	if (hasBackgroundColor) touchedView.setBackgroundColor(color);
    }
    
    public final void setSwipeBackgroundColor(int color)
    {
    	if (hasRowBackground) swipeBackground.setBackgroundColor(color);
    }
    
    public final void setTouchedElevation(int elevation)
    {
    	if (useElevation)
    	{
    		// Elevation is given in dp and converted to pixels; 1 lifts the row during a drag and
    		// 0 drops it back.
    		touchedView.setElevation(dpToPx(elevation));
    	}
    }

    public final void resetTouchedElevation() 
    {
    	setTouchedElevation(0);
	}
    
	public void setSwipeEnabled(boolean swipeEnabled)
    {
		this.swipeEnabled = swipeEnabled;
    }

// ----------------- INTERNAL METHODS -------------------------------------------------------------

    public final int findTouchedPosition (MotionEvent event)
    {
    	// Converts the raw screen point into ListView coordinates to test it against each child's
    	// hit rectangle; the hit child becomes touchedView and its visible index is returned, or
    	// -1 with touchedView left as it was.
    	Rect rect = new Rect();
    	int childCount = listView.getChildCount();
        int[] location = new int[2];
        listView.getLocationOnScreen(location);
        int x = (int)event.getRawX() - location[0];
        int y = (int)event.getRawY() - location[1];
        
        for (int i = 0; i < childCount; i++) 
        {
        	View child = listView.getChildAt(i);
        	child.getHitRect(rect);
        	if(rect.contains(x, y))	
        	{
        		touchedView = child;
				return i;
			}
        }
        return -1;
    }
    
    public final boolean onSwipeMove(MotionEvent event) 
	{
    	boolean result = false;
    	if(!swipeEnabled) return result;
    	    	
    	if (hasSwipeActions (this.swipeActions)) 
    	{
            float deltaX = event.getRawX() - downX;
            float deltaY = event.getRawY() - downY;
            
            // A drag counts only once horizontal travel exceeds touchSlop and outweighs vertical
            // travel, so vertical scrolls pass to the list. With touchSlop 8, a move of dx -12, dy
            // 5 swipes; dx -12, dy 20 does not.
            if (Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(deltaY))
            {
            	// Once the swipe is claimed, the ListView gets a synthetic cancel and may no
            	// longer intercept the gesture.
            	cancelListViewTouch(event);
                // Only drags toward the button side move the row, leftward normally and rightward
                // when reversed; a drag the other way moves nothing and returns false.
                if ((deltaX < 0 && !reversed) || (deltaX > 0 && reversed)) 
                {
                    if(touchedView != null) 
                    {
                    	result = true;
                    	previousTouchX = touchX;
                        touchX = event.getRawX();
                        // The row follows the finger by its offset from the down point;
                        // showSwipeButtons builds buttons only on the first move, and later moves
                        // just reposition the strip.
                        touchedView.setTranslationX(deltaX);
                        showSwipeButtons();
                        setTouchedElevation(1);
                        // Pull-to-refresh is disabled while a row is dragged and re-enabled at
                        // release.
                        if (listView instanceof PullToRefreshListView) ((PullToRefreshListView)listView).pullEnabled = false;
                    }
                }
                // A move that did not drag the row makes the callback report the selection as
                // cleared.
                if (swipeCallback != null) result = handleSwipeCancel(result);
            }
        }
        return result;
	}
    
    public final boolean onSwipeRelease(MotionEvent event) 
    {
    	boolean result = false;
    	// The row opens only if the last move went toward the button side. onSwipeStart puts
    	// previousTouchX at an extreme, so a release with no qualifying move fails this test.
    	if (swipeEnabled && hasSwipeActions(this.swipeActions)
    			&& ((!reversed && previousTouchX > event.getRawX()) || (reversed && previousTouchX < event.getRawX()))) 
        { 	
    		// Open width is the first action's getRowId value times the number of actions, plus 7
    		// dp per side with extra padding; three actions with getRowId 48 give 144 px before
    		// padding.
    		int viewWidth = swipeActions.isEmpty() ? 0 : ((ListRow)this.swipeActions.get(0)).getRowId() * (swipeActions.size());
    		if (hasExtraPadding) viewWidth += dpToPx(7) * 2;
    		// The sign flips for reversed mode, and the row is moved by its negative: left by
    		// viewWidth normally, right when reversed.
    		int translation = reversed ? 0 - viewWidth : viewWidth;
    		
    		/** Slide the row to reveal the swipe action buttons */
    		touchedView.animate().translationX(-translation).setListener(new Animator.AnimatorListener() 
    		{
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) 
				{
					if(swipeButtonViews != null)
					{
						/* Bring action backgrounds and icons to the front */
						for(View parentView : (ArrayList<View>) bringToFrontViews)parentView.bringToFront();
						for (int i = 0; i < swipeButtonViews.size(); i++) ((ImageView)swipeButtonViews.get(i)).bringToFront();
					}
					// previousTouchX becomes -1, or 10000 when reversed; a release at x from 0 up
					// to 9999 with no move in between then fails the direction test.
					previousTouchX = reversed ? 10000 : -1;
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
            }); 
            // swiping is cleared here and set again by showSwipeButtons, which now only
            // repositions the existing strip; swipeCallback must be set.
            swiping = false;
            showSwipeButtons();
            swipeCallback.onSelected();
            result = true;
        }
		else
        {
            // Any other release closes an open swipe and drops the row's elevation.
            if (swiping) resetSwipe(); 
            if (touchedView != null) resetTouchedElevation();
        }
    	if (listView instanceof PullToRefreshListView) ((PullToRefreshListView)listView).pullEnabled = true;
    	return result;
    }  
    
    public final int dpToPx(int dp)
    {
    	// Uses the container's display metrics, so container must be set before any dp conversion.
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, container.getResources().getDisplayMetrics());
    }

	public final boolean onSwipeStart(View view, MotionEvent event) 
	{ 
		boolean result = false;
		/* If view is in swipe mode, then reset it */
		if (swiping) resetSwipe();
		// Puts previousTouchX at the extreme opposite the swipe direction so release's direction
		// test fails until a move sets it.
		previousTouchX = reversed ? Float.MAX_VALUE : -Float.MAX_VALUE;
		
		if(swipeEnabled)
		{
			int touchedPosition = findTouchedPosition(event);
			// A touch outside every child clears touchedView so later checks treat it as no row.
			if (touchedPosition < 0) touchedView = null;
			
			if(touchedView != null)
	    	{
				/* Contextual actions to provide swipe gesture functionality
				 * 
				 * swipeActions =  List of actions the user can perform via swipe gestures
				 */
			   int listViewStartPosition = this.listView.getFirstVisiblePosition();
		       // The child index is relative to the first visible row, so that position is added
		       // to get the adapter position given to the provider.
		       this.swipeActions = this.actionProvider.getActions(touchedPosition + listViewStartPosition);
		       if(hasSwipeActions(this.swipeActions))
		       {
		       	for (int i = 0; i < this.swipeActions.size(); i++) ((ListRow)this.swipeActions.get(i)).onRowTypeChanged(touchedPosition + listViewStartPosition);
		    	itemTop = touchedView.getTop();
		    	itemBottom = touchedView.getBottom();
		    	itemHeight = touchedView.getHeight();
		    	itemWidth = touchedView.getWidth();
		    	// buttonIds and layoutIds must be non-null; they are cleared here, after
		    	// resetSwipe above has used them to remove the last swipe's views.
		    	buttonIds.clear();
		    	layoutIds.clear();
		    	downX = event.getRawX();
		    	downY = event.getRawY();
		    	// The down event is passed on so the touched view still gets normal touch
		    	// handling.
		    	view.onTouchEvent(event);
		    	result = true;
		       }
		       /** Set touched background color even when no swipe actions are offered */
		       setTouchedBackgroundColor(-1);
	    	}
		}
		return result;
    }
	
	/**
	 * Checks if a row has swipe actions
	 * @param actions
	 * @return true if swipe actions are present
	 */
	public boolean hasSwipeActions(List actions)
	{
		// With alwaysShowActions set, a touched row counts as having actions even if the list is
		// null or empty.
		if(touchedView != null && (alwaysShowActions || (actions != null && actions.size() != 0))){return true;}
		return false;
	}

// ----------------- CALLBACK -------------------------------------------------------------

	public boolean handleSwipeCancel(boolean result)
	{
		// Calls onCleared only when the result is false, and passes the result through unchanged.
		if (!result) swipeCallback.onCleared();
		return result;
	}
	
	public final void removeSwipeButtons()
	{
		// Brings the list above the action views before those are removed.
		listView.bringToFront();
		if(swipeButtonViews != null) 
		{
			/* Clear swipe icons */
			swipeButtonViews.clear();
			swipeButtonViews = null;
			
			handleSwipeCancel(false);
		}
		
		// Buttons are found by their saved ids, so they are removed even after swipeButtonViews
		// was dropped.
		for (int i = 0; i < buttonIds.size(); i++) 
		{
			View iconView = container.findViewById((Integer)buttonIds.get(i));
			if(iconView != null) container.removeView(iconView);
		}
		
	}

	public final void restoreBackground() 
	{
		if (swipeBackground != null) swipeBackground.setVisibility(View.GONE); 
		// The list, made transparent while swiping, gets the WHITE color back; swipeCallback must
		// be set, since this runs on every reset.
		listView.setBackgroundColor(context.getResources().getColor(R.color.WHITE));
		swipeCallback.onCleared();
	}
	
	/**
	 * Remove background views for action icons
	 */
	public void removeBringToFrontViews()
	{
		if(bringToFrontViews != null) 
		{
			for(View view : (ArrayList<View>) bringToFrontViews) 
			{
				view.setVisibility(View.GONE);
			}
			/* Clear swipe icon background transparent views */
			bringToFrontViews.clear();
			bringToFrontViews = null;
		}
		
		// Background layouts, already hidden above, are removed from the container by their saved
		// ids.
		if(layoutIds != null && container != null) 
		{
			for (int i = 0; i < layoutIds.size(); i++) 
			{
				View iconView = container.findViewById((Integer)layoutIds.get(i));
				if(iconView != null) container.removeView(iconView);
			}
		}
	}
	
	public final void cancelListViewTouch(MotionEvent event)
    {
    	listView.requestDisallowInterceptTouchEvent(true);
        // A copy of the event is retagged as ACTION_CANCEL, keeping its pointer index bits, so the
        // list drops any pending press or scroll; the copy is recycled afterwards.
        MotionEvent cancelEvent = MotionEvent.obtain(event);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        listView.onTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }
	
	public final void showSwipeButtons()
    {
    	/* Vertically center the Buttons relative to the row */
    	if(swipeBackground == null)
    	{
    		/* Create a view to replace the background */
    		swipeBackground = new View(context);
    		// When rows set their own background color, the strip gets no drawable; otherwise it
    		// gets the accent color or the title bar drawable.
    		if(!hasBackgroundColor)
    		{
        		if (useAccentBackground) setAccentBackground(swipeBackground);
        		else setViewBackground(swipeBackground, context.getResources().getDrawable(R.drawable.titlebar_background));
    		}
    		RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
    				RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
    		backgroundParams.topMargin = itemTop;
    		backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		// Index 0 places the strip beneath every other child of the container.
    		container.addView(swipeBackground, 0, backgroundParams);
    	}
    	else
    	{
    		/* Adjust the margins */
    		RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams)swipeBackground.getLayoutParams();
    		backgroundParams.topMargin = itemTop;
    		backgroundParams.height = itemHeight;
    		swipeBackground.setLayoutParams(backgroundParams);
    		
    		// On reuse the strip takes the last action's getRowType value as its color when
    		// hasRowBackground is set.
    		if(swipeActions.size() > 0) setSwipeBackgroundColor(((ListRow)swipeActions.get(swipeActions.size() - 1)).getRowType());
    		swipeBackground.setVisibility(View.VISIBLE);
    	}
    	swiping = true;
    	// The list turns transparent so the strip and buttons behind it show through where the row
    	// has moved.
    	listView.setBackgroundColor(context.getResources().getColor(R.color.TRANSPARENT));
    	
    	// Buttons are built once per swipe; removeSwipeButtons sets this list back to null so the
    	// next swipe rebuilds them.
    	if(swipeButtonViews == null)
    	{
    		/* Set up the array list for swipe buttons */
    		swipeButtonViews = new ArrayList();
    		/* Keep track of the background views as well */
    		bringToFrontViews = new ArrayList();
    		
    		int buttonWidth = 0;
    		
    		for(int i = 0; i < this.swipeActions.size(); i++) 
    		{
    			ListRow listRow = (ListRow)swipeActions.get(i);
    			buttonWidth = listRow.getRowId();
    			// Vertical inset that centers a square button in the row; a 72 px row with 48 px
    			// buttons gives 12 px.
    			int rowPadding = (itemHeight - buttonWidth) / 2;
    			
    			ImageView touchedPositionActionButton = new ImageView(context);
    			touchedPositionActionButton.setImageResource(listRow.getRowIndex());
    			touchedPositionActionButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    			touchedPositionActionButton.setId(nextId());
    			
    			/* Set the button content description */
    			if(listRow.getRowLabel() != null)
    			{
    				touchedPositionActionButton.setContentDescription(listRow.getRowLabel());
    			}
    			else
    			{
    				touchedPositionActionButton.setContentDescription("Swipe Action");
    			}
    			// The index tag lets the click listener find the pressed action in swipeActions.
    			touchedPositionActionButton.setTag(R.id.BUTTON_POSITION_KEY, i);
    			
    			/* Build the button background */
    			RelativeLayout buttonLayout = new RelativeLayout(context);
    			buttonLayout.setId(nextId());
    			// Clicks land on the layout, so it carries the icon's id to let the listener find
    			// the icon.
    			buttonLayout.setTag(R.id.IMAGEVIEW_ID_KEY, touchedPositionActionButton.getId());
    			
    		    /* Build layout parameters for the button background */
    			RelativeLayout.LayoutParams buttonBackgroundParams = new RelativeLayout.LayoutParams(buttonWidth, itemHeight);
    			
    			if (!reversed) {
					// Button i starts i+1 widths in from the far edge, so the first action is
					// outermost; with itemWidth 1080 and buttonWidth 48, button 0 starts at 1032
					// and button 1 at 984.
					buttonBackgroundParams.leftMargin = itemWidth
							- ((i + 1) * buttonWidth);
				} else {
					buttonBackgroundParams.rightMargin = itemWidth
							- ((i + 1) * buttonWidth);
				}
    			buttonBackgroundParams.topMargin = itemTop;
    			
    			/* Set button background */
    			if(listRow.getRowType() != android.R.color.transparent) buttonLayout.setBackgroundColor(listRow.getRowType());
    			
    			/* Add the button background */
    			container.addView(buttonLayout, 1, buttonBackgroundParams);
    			
    			/* Build layout parameters for the buttons */
    			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
    					buttonWidth, buttonWidth);
    			
    			if (!reversed) {
					buttonParams.leftMargin = itemWidth
							- ((i + 1) * buttonWidth);
				} else {
					buttonParams.rightMargin = itemWidth
							- ((i + 1) * buttonWidth);
				}
    			buttonParams.topMargin = itemTop + rowPadding;
    			
    			/* Set rule for button on last row */
    			if(touchedView.getTop() >= listView.getBottom() - itemHeight)
    			{
    				buttonParams.bottomMargin = itemBottom - rowPadding;
    			}
    			
    			/* Add the button */
    			container.addView(touchedPositionActionButton, 2, buttonParams);
    			
    			/* Save swipe icons and backgrounds */
    	        swipeButtonViews.add(touchedPositionActionButton);
    	        bringToFrontViews.add(buttonLayout);
    	        buttonIds.add(touchedPositionActionButton.getId());
    	        layoutIds.add(buttonLayout.getId());
    	        
    	        // Only the background layout receives clicks, not the icon.
    	        buttonLayout.setOnClickListener(new SwipeButtonClickListener());
    		}
    	}
    }
	
	public final class SwipeButtonClickListener implements View.OnClickListener 
	{
		@Override public void onClick(View v)
		{
			// Finds the icon through the layout's tag, optionally animates it, calls isVisible on
			// the action at the tagged index, then resets the swipe.
			itemClicked = true;

			/* Retrieve the actual imageview from the parent container */
			ImageView buttonView = (ImageView)container.findViewById((Integer)(v.getTag(R.id.IMAGEVIEW_ID_KEY)));
			if(buttonView == null)return;
			
			if (animateButtons)
			{
				/* Show the hover circle behind the button */
				setViewBackground(buttonView, container.getResources().getDrawable(R.drawable.hovercircle));
	
				buttonView.animate().scaleXBy(scaleFactor).scaleYBy(scaleFactor).
				 setInterpolator(new OvershootInterpolator()).setDuration(animationDuration);
				 container.findViewById(buttonView.getId()).animate().scaleXBy(scaleFactor).scaleYBy(scaleFactor).
				 setInterpolator(new OvershootInterpolator()).setDuration(animationDuration);
			}

			/* Get the position of the Button that was clicked */
			int buttonPressed = (Integer) buttonView.getTag(R.id.BUTTON_POSITION_KEY);
			// swipeActions still holds the list from the gesture that built the buttons, so the
			// tagged index matches.
			ListRow listRow = (ListRow)swipeActions.get(buttonPressed);
			/* Fire the clicked action */
			listRow.isVisible();
			
			// The reset waits 300 ms so the click animation plays before the row slides back.
			new android.os.Handler().postDelayed(new Runnable() {
				public void run() {
					resetSwipe();
				}
			}, 300);
		}
	}
	
	public final void setViewBackground(View view, Drawable drawable)
	{
		view.setBackground(drawable);
	}
	
	public final void setAccentBackground(View view)
	{
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		// Resolves the theme's colorAccent attribute, following references since the last argument
		// is true, and applies its resource id as the background.
		theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
		view.setBackgroundResource(typedValue.resourceId);
	}
}
