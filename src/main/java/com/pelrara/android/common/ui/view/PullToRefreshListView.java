/*
 * Adds pull-to-refresh to a ListView: dragging down at the top or up at the bottom stretches a
 * RefreshView header or footer, and releasing it past its natural height settles it and asks the
 * RefreshListener for an update time. A single int state, shared by the list, its ListEventHandler
 * and both RefreshViews, runs READY, CONFIRM_PULL, RELEASE_TO_UPDATE, SETTLE, UPDATING, DISMISS
 * and back to READY, with SELECT_TO_UPDATE for a refresh view reached by selection. setAdapter
 * must run before any pull, since it sets READY, adds the refresh views and creates the handler
 * and flip animation.
 */
package com.pelrara.android.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.log.AppLogger;

import com.pelrara.android.common.ui.R;
import com.pelrara.android.common.ui.SwipeGestureListener;

/**
 ** ListView implementation which provides the logic and layout
 ** for "Pull to Refresh" event.
 */
public class PullToRefreshListView extends SaveScrollPositionPullToRefreshListView
		implements Interpolator
{
	/**
	 * The values are ordered: onTouchEvent only handles drags while state is at most
	 * STATE_RELEASE_TO_UPDATE, so the initial -1, READY, CONFIRM_PULL and RELEASE_TO_UPDATE accept
	 * drags and every later state ignores them.
	 */
	private static final int STATE_READY = 0;
	private static final int STATE_CONFIRM_PULL = 1;
	private static final int STATE_RELEASE_TO_UPDATE = 2;
	private static final int STATE_SETTLE = 3;
	private static final int STATE_UPDATING = 4;
	private static final int STATE_DISMISS = 5;
	private static final int STATE_SELECT_TO_UPDATE = 6;

	public int touchSlop;
	/**
	 * Stays -1 until prepareHeader sets READY on the first setAdapter call.
	 */
	public int state = -1;
	/**
	 * Latest value from onScrollStateChanged; onScroll only starts a load while this is not idle,
	 * so scroll callbacks that arrive while the list rests do nothing.
	 */
	public int scrollState;

	/**
	 * Registered in init as the base ListView's item, scroll and data set listener; the listener
	 * fields below hold the caller's listeners, which it forwards to.
	 */
	public ListEventHandler eventHandler;
	public RefreshListener refreshListener;
	public OnItemSelectedListener itemSelectedListener;
	public OnItemClickListener itemClickListener;
	public OnItemLongClickListener itemLongClickListener;
	public OnScrollListener scrollListener;

	public ListAdapter listAdapter;
	/**
	 * The header or footer being pulled, selected or animated; reset to null when a dismiss
	 * finishes or a pull shrinks back to 0.
	 */
	public RefreshView currentRefreshView;
	public RefreshView headerView;
	public RefreshView footerView;
	public Handler handler;
	public RotateAnimation flipAnimation;
	/**
	 * Position of the last ACTION_DOWN; each ACTION_MOVE measures its pull from here.
	 */
	public float downY = -1;
	public float downX = -1;
	public boolean headerEnabled;
	public boolean footerEnabled;

	/**
	 * Master switch for drag handling in onTouchEvent; it starts false, so drags do nothing until
	 * it is set, while the selection and scroll triggers in ListEventHandler don't check it.
	 */
	public boolean pullEnabled = false;
	/**
	 * For an enabled edge, true means refresh by dragging (or by selecting and then clicking), and
	 * false means refresh as soon as the list is scrolled or selected to that edge.
	 */
	public boolean topPullEnabled;
	public boolean bottomPullEnabled;

	public PullToRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// readAttributes ends by calling init, so both constructors get the listeners and the
		// touch slop.
		readAttributes(context, attrs);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * Enables / disables the footer
	 */
	public void setFooterEnabled(boolean footerEnabled)
	{
		this.footerEnabled = footerEnabled;
	}

	/**
	 * Enables / disables the header
	 */
	public void setHeaderEnabled(boolean headerEnabled)
	{
		this.headerEnabled = headerEnabled;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener)
	{
		// Only stored: the base ListView keeps ListEventHandler from init, which forwards clicks
		// that are not meant for a refresh view.
		itemClickListener = listener;
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener)
	{
		itemLongClickListener = listener;
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener)
	{
		itemSelectedListener = listener;
	}

	/**
	 * Sets the listener which will be notified when entries in the list are
	 * refreshed pulling the list
	 */
	public void setOnRefreshListener(RefreshListener listener)
	{
		refreshListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener)
	{
		scrollListener = listener;
	}

	@Override
	public void setVisibility(int visibility)
	{
		// Requests for GONE are dropped, so through this method the list can only be VISIBLE or
		// INVISIBLE.
		if (visibility != GONE)
		{
			super.setVisibility(visibility);
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// Resets state to READY on each adapter change and adds the refresh views the first time;
		// a footer enabled later is only added on the next setAdapter.
		prepareHeader();
		// The handler and the animation are made once; RefreshView posts its settle and dismiss
		// steps to this handler.
		if (handler == null)
		{
			handler = new Handler();
			// Turns the arrow from 0 to -180 degrees about its center in 250 ms and holds the end
			// angle; this view is the interpolator, so getInterpolation can play it backwards.
			flipAnimation = new RotateAnimation(0f, -180f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			flipAnimation.setInterpolator(this);
			flipAnimation.setDuration(250);
			flipAnimation.setFillAfter(true);
		}
		if (listAdapter != null)
		{
			// Moves eventHandler from the old adapter to the new one, so it observes at most one
			// adapter.
			listAdapter.unregisterDataSetObserver(eventHandler);
		}
		listAdapter = adapter;
		if (adapter != null)
		{
			adapter.registerDataSetObserver(eventHandler);
		}
		super.setAdapter(adapter);
	}

	/**
	 * @see android.widget.AbsListView#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Without pullEnabled, an adapter and a state that still takes drags, the event goes
		// straight to the base ListView.
		if (pullEnabled && listAdapter != null && state <= STATE_RELEASE_TO_UPDATE)
		{
			if ((headerEnabled && topPullEnabled) || (footerEnabled && bottomPullEnabled))
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					downY = event.getY();
					downX = event.getX();
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					float eventY = event.getY();
					float eventX = event.getX();
					// Positive when dragging down: a top pull needs a downward drag with the first
					// row showing, and a bottom pull needs an upward drag with the last non-footer
					// row showing.
					int deltaY = (int) (eventY - downY);
					boolean pullTop = false;
					boolean pullBottom = false;
					if (headerEnabled && topPullEnabled)
					{
						pullTop = (deltaY > 0 && getFirstVisiblePosition() == 0);
					}
					if (footerEnabled && bottomPullEnabled)
					{
						pullBottom = (deltaY < 0 && getLastVisiblePosition() >= getCount()
								- getFooterViewsCount() - 1);
					}
					// Drag past the touch slop; it must also exceed the sideways movement since
					// ACTION_DOWN, so mostly horizontal swipes don't pull.
					int deltaSlopY = Math.abs(deltaY) - touchSlop;
					// Once a drag points into an enabled edge, the move is consumed even before it
					// passes the slop, so the base list never scrolls it.
					if (pullTop || pullBottom)
					{
						if (deltaSlopY > 0 && deltaSlopY > Math.abs(downX - eventX))
						{
							// The view grows slower than the finger; for example, touchSlop 16 and
							// a 191 px drag give 175 / 1.75 = 100 px.
							int height = (int) (deltaSlopY / 1.75);
							if (pullTop)
							{
								currentRefreshView = headerView;
								currentRefreshView.onPull(height);
								smoothScrollToPosition(0);
							}
							else
							{
								currentRefreshView = footerView;
								currentRefreshView.onPull(height);
								// Keeps the list at its end once the growing footer reaches the
								// list's bottom edge.
								if (footerView.layout != null && footerView.layout.getBottom() >= getHeight())
								{
									smoothScrollToPosition(getCount());
								}
							}
						}

						// Swipe gestures are turned off during a pull and back on at UP or CANCEL.
						if (SwipeGestureListener.getInstance() != null)
						{
							SwipeGestureListener.getInstance().setSwipeEnabled(false);
						}

						// Return true to cancel the rest of the gesture
						return true;
					}
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (currentRefreshView != null)
					{                      
						// Released at or past the natural height, the view settles and loads;
						// released short of it, the view collapses.
						if (state == STATE_RELEASE_TO_UPDATE)
						{
							currentRefreshView.startSettle();
						}
						else
						{
						    currentRefreshView.startDismiss();
						}
						// Turned into a cancel before the base ListView sees it, so letting go of
						// a pull doesn't click the row under the finger.
						event.setAction(MotionEvent.ACTION_CANCEL);
					}

					if (SwipeGestureListener.getInstance() != null)
					{
						SwipeGestureListener.getInstance().setSwipeEnabled(true);
					}
				}
				else if (event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					if (currentRefreshView != null)
					{
						currentRefreshView.startDismiss();
					}

					if (SwipeGestureListener.getInstance() != null)
					{
						SwipeGestureListener.getInstance().setSwipeEnabled(true);
					}
				}
			}
		}
		try
		{
			// An IndexOutOfBoundsException from the base handler is logged and the event is
			// reported as consumed.
			return super.onTouchEvent(event);
		}
		catch (java.lang.IndexOutOfBoundsException e)
		{
			AppLogger.fine(e);
			return true;
		}
	}

	@Override
	public float getInterpolation(float input)
	{
		// Called each frame of flipAnimation; entering RELEASE_TO_UPDATE plays 0 to -180, and
		// going back to CONFIRM_PULL sets the state first, so 1 - input plays the same animation
		// from -180 back to 0.
		if (state == STATE_CONFIRM_PULL)
		{
			return 1 - input;
		}
		return input;
	}

	/** Initializes the list view */
	public final void init(Context context)
	{
		// ListEventHandler takes every base listener slot; the overridden setters only store the
		// outside listeners it forwards to.
		eventHandler = new ListEventHandler();
		super.setOnItemSelectedListener(eventHandler);
		super.setOnItemClickListener(eventHandler);
		super.setOnItemLongClickListener(eventHandler);
		super.setOnScrollListener(eventHandler);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setSmoothScrollbarEnabled(true);
		// An empty View becomes the first header, so the refresh header that prepareHeader adds
		// later sits after it.
		addHeaderView(new View(context));
	}

	/** Loads the needed parameters from a xml description */
	public final void readAttributes(Context context, AttributeSet attrs)
	{
		// With attrs, missing attributes mean header and footer off, top pull on and bottom pull
		// off; without attrs all four flags stay false.
		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.PullToRefreshView);
			if (a != null)
			{
				headerEnabled = a.getBoolean(
						R.styleable.PullToRefreshView_enableTop, false);
				footerEnabled = a.getBoolean(
						R.styleable.PullToRefreshView_enableBottom, false);
				topPullEnabled = a.getBoolean(
						R.styleable.PullToRefreshView_enableTopPull, true);
				bottomPullEnabled = a.getBoolean(
						R.styleable.PullToRefreshView_enableBottomPull, false);
				a.recycle();
			}
		}
		init(context);
	}

	/**
	 * Resets the state and adds the header view, and the footer view when enabled, the first time.
	 */
	public void prepareHeader()
	{
		state = STATE_READY;
		// The header RefreshView is made even when headerEnabled is false, and the flags only gate
		// its use; the footer is made only if footerEnabled is already true here.
		if (headerView == null)
		{
			headerView = new RefreshView();
			addHeaderView(headerView.layout);
		}
		if (footerEnabled && footerView == null)
		{
			footerView = new RefreshView();
			addFooterView(footerView.layout);
		}
	}

	/**
	 * Asks the listener for the header update time, or returns the current time.
	 */
	public long getHeaderUpdateTime(Object item)
	{
		// A listener returning 0 leaves the refresh view in STATE_UPDATING with its progress bar;
		// without a listener the current time ends the refresh at once.
		if (refreshListener != null)
		{
			return refreshListener.getHeaderUpdateTime(this, item);
		}
		return System.currentTimeMillis();
	}

	/**
	 * Asks the listener for the footer update time, or returns the current time.
	 */
	public long getFooterUpdateTime(Object item)
	{
		if (refreshListener != null)
		{
			return refreshListener.getFooterUpdateTime(this, item);
		}
		return System.currentTimeMillis();
	}

	/**
	 ** Implementation of the event listener for the PullToRefreshListView. It listens for events
	 **	such as Item Selection, Item Click, Scrolling, etc.
	 */
	public class ListEventHandler extends DataSetObserver
			implements OnItemSelectedListener, OnItemClickListener,
			OnItemLongClickListener, OnScrollListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// A click on the refresh view that is waiting in SELECT_TO_UPDATE starts its load and
			// is not forwarded.
			if (state == STATE_SELECT_TO_UPDATE)
			{
				if (currentRefreshView != null
						&& view == currentRefreshView.layout)
				{
					currentRefreshView.startLoading(null);
					return;
				}
			}
			if (itemClickListener != null)
			{
				itemClickListener.onItemClick(parent, view, position, id);
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			// Avoid long click while pulling
			if (state != STATE_READY)
			{
				// Returning true consumes the long press; with no outside listener it is consumed
				// too.
				return true;
			}
			if (itemLongClickListener != null)
			{
				return itemLongClickListener.onItemLongClick(parent, view,
						position, id);
			}
			return true;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			if (state == STATE_SELECT_TO_UPDATE)
			{
				// Moving the selection off a refresh view that is waiting for a click collapses
				// it.
				currentRefreshView.startDismiss();
			}
			if (itemSelectedListener != null)
			{
				itemSelectedListener.onNothingSelected(parent);
			}
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id)
		{
			// Drops any pending select-to-update and tells the outside listener nothing is
			// selected before the new row is handled.
			onNothingSelected(parent);
			if (listAdapter != null && state == STATE_READY)
			{
				boolean selectingTop = false;
				// selectingTop ends up true when the chosen edge refreshes by pulling: the view
				// then waits in SELECT_TO_UPDATE for a click, and otherwise it loads at once.
				if (headerEnabled && view == headerView.layout)
				{
					currentRefreshView = headerView;
					selectingTop = topPullEnabled;
				}
				else if (footerEnabled && view == footerView.layout)
				{
					currentRefreshView = footerView;
					selectingTop = bottomPullEnabled;
				}
				// Only handle the selection when a refresh view was chosen
				if (currentRefreshView != null)
				{
					if (selectingTop)
					{
						state = STATE_SELECT_TO_UPDATE;
					}

					// Opens the view to its natural height; in SELECT_TO_UPDATE onPull only sets
					// the height, while from READY it also enters CONFIRM_PULL and shows the arrow
					// before startLoading.
					currentRefreshView.restore();
					if (currentRefreshView == footerView)
					{
						smoothScrollToPosition(position);
					}
					if (!selectingTop)
					{
						currentRefreshView.startLoading(null);
					}
					// Selections of a refresh view are not passed to the outside listener.
					return;
				}
			}
			if (itemSelectedListener != null)
			{
				itemSelectedListener.onItemSelected(parent, view, position, id);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{

			if (listAdapter != null && state == STATE_READY
					&& scrollState != SCROLL_STATE_IDLE)
			{
				// Scrolling to an edge whose drag pull is off starts a load there; if both edges
				// show at once, the footer wins because it is checked last.
				if (headerEnabled && !topPullEnabled && firstVisibleItem == 0)
				{
					currentRefreshView = headerView;
				}
				if (footerEnabled && !bottomPullEnabled
						&& firstVisibleItem + visibleItemCount >= totalItemCount)
				{
					currentRefreshView = footerView;
				}
				if (currentRefreshView != null)
				{
					currentRefreshView.restore();
					if (currentRefreshView == footerView)
					{
						// Scrolls to the end so the opened footer comes into view.
						smoothScrollToPosition(totalItemCount);
					}
					currentRefreshView.startLoading(null);
				}
			}
			if (scrollListener != null)
			{
				scrollListener.onScroll(view, firstVisibleItem,
						visibleItemCount, totalItemCount);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view,
				int newScrollOrientation)
		{
			// Kept for the idle check in onScroll.
			scrollState = newScrollOrientation;
			if (scrollListener != null)
			{
				scrollListener.onScrollStateChanged(view, newScrollOrientation);
			}
		}
	}

	/**
	 ** Interface to Trigger the "Refresh" of an item.
	 **/
	public interface RefreshListener
	{
		/**
		 * Both methods return the time for a finished refresh; 0 means not done yet and keeps the
		 * progress bar showing.
		 */
		public long getFooterUpdateTime(PullToRefreshListView listView,
				Object item);
		
		public long getHeaderUpdateTime(PullToRefreshListView listView,
				Object item);
	}

	/**
	 ** Header / footer view shown while pulling the list.
	 */
	public class RefreshView implements Runnable
	{
		public ViewGroup containerView;
		public LinearLayout layout;
		public TextView pullText;
		public TextView updatedText;
		public ImageView arrowImage;
		public ProgressBar progressBar;

		public int headerHeight;
		public Runnable pendingAction;

		public RefreshView()
		{
			layout = (LinearLayout) LayoutInflater.from(getContext())
					.inflate(R.layout.pull_to_refresh, null);
			// measure(0, 0) passes UNSPECIFIED specs, so headerHeight is the layout's natural
			// height: the pull needed to reach RELEASE_TO_UPDATE and the height at which a settle
			// stops.
			layout.measure(0, 0);
			headerHeight = layout.getMeasuredHeight();

			containerView = (ViewGroup) layout
					.findViewById(R.id.pull_to_refresh_container);
			pullText = (TextView) layout.findViewById(R.id.pull_to_refresh_text);
			arrowImage = (ImageView) layout
					.findViewById(R.id.pull_to_refresh_image);
			updatedText = (TextView) layout
					.findViewById(R.id.pull_to_refresh_updated);
			progressBar = (ProgressBar) layout
					.findViewById(R.id.pull_to_refresh_progress);

			// Every refresh view starts collapsed.
			setHeight(0);
		}

		public final void startSettle()
		{
			state = STATE_SETTLE;
			handler.postDelayed(this, 10);
		}

		public final void restore()
		{
			// Opens the view to full height through the same state steps as a drag.
			onPull(headerHeight);
		}

		public final void startDismiss()
		{
			state = STATE_DISMISS;
			// Stops the flip so the arrow's held rotation is dropped.
			arrowImage.clearAnimation();
			handler.postDelayed(this, 10);
		}

		public final void startLoading(final Object item)
		{
			state = STATE_UPDATING;

			arrowImage.clearAnimation();
			arrowImage.setVisibility(GONE);
			progressBar.setVisibility(VISIBLE);
			updatedText.setVisibility(GONE);
			final long refreshTime;
			if (this == footerView)
			{
				refreshTime = getFooterUpdateTime(item);
			}
			else
			{
				refreshTime = getHeaderUpdateTime(item);
			}

            // Zero leaves the view loading in STATE_UPDATING, which blocks new pulls; any other
            // value shows the completed text and collapses the view.
            if (refreshTime != 0)
            {
                showComplete(refreshTime);
            }
		}

		public final void showComplete(long finishTime)
		{
			arrowImage.clearAnimation();
			progressBar.setVisibility(GONE);
			pullText.setText(R.string.pull_to_refresh_complete);
			startDismiss();
		}

		/**
		 * Run pending action when pulling up/down finishes.
		 */
		public final void runPendingAction()
		{
			// A pending action runs at most once: it is cleared after each attempt, even when it
			// was null.
			if (pendingAction != null)
			{
				pendingAction.run();
			}

			// Run once per Pending Action
			pendingAction = null;
		}

		public final void onPull(int distance)
		{
			// The first call from READY only enters CONFIRM_PULL and shows the arrow, pointing up
			// for the footer and down for the header; distance is compared from the next call on.
			// With headerHeight 60, a pull of 60 px or more reaches RELEASE_TO_UPDATE and anything
			// less flips back.
			if (state == STATE_READY)
			{
				state = STATE_CONFIRM_PULL;
				arrowImage.setImageResource(this == footerView ? R.drawable.p2r_arrow_up : R.drawable.p2r_arrow_down);
				arrowImage.setVisibility(VISIBLE);
				pullText.setText(R.string.pull_to_refresh_pull);
			}
			else if (state == STATE_CONFIRM_PULL)
			{
				if (distance >= headerHeight)
				{
					state = STATE_RELEASE_TO_UPDATE;
					pullText.setText(R.string.pull_to_refresh_release);
					arrowImage.clearAnimation();
					arrowImage.startAnimation(flipAnimation);
				}
				else if (distance == 0)
				{
				    // A pull shrunk to 0 ends like a finished dismiss: READY, no current view,
				    // pending action run.
				    state = STATE_READY;
                    currentRefreshView = null;
                    runPendingAction();
				}
			}
			else if (state == STATE_RELEASE_TO_UPDATE)
			{
				if (distance < headerHeight)
				{
					state = STATE_CONFIRM_PULL;
					pullText.setText(R.string.pull_to_refresh_pull);
					arrowImage.clearAnimation();
					arrowImage.startAnimation(flipAnimation);
				}
			}
			// The height follows the distance in every state.
			setHeight(distance);
		}

		/**
		 * Animates the settle and dismiss steps.
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			final ViewGroup.LayoutParams params = containerView.getLayoutParams();
			// Each step shrinks the container by 20% of headerHeight. A settle stops at
			// headerHeight and loads, a dismiss stops at 0 and returns to READY, and any other
			// case posts the next step 20 ms later; for example, with headerHeight 100 a settle
			// from 170 goes 150, 130, 110, then 90 clamped to 100.
			params.height -= (int) (headerHeight * 0.20);
			if ((state == STATE_DISMISS) && (params.height <= 0))
			{
				params.height = 0;
				currentRefreshView = null;
				state = STATE_READY;
				runPendingAction();
			}
			else if (state == STATE_SETTLE)
			{
				if (params.height <= headerHeight)
				{
					params.height = headerHeight;
					// startLoading may start a dismiss at once, which posts this runnable again to
					// shrink from 100 down to 0.
					startLoading(null);
				}
				else
				{
					handler.postDelayed(this, 20);
				}
			}
			else
			{
			    handler.postDelayed(this, 20);
			}
			// Applies the new height after each step.
			containerView.setLayoutParams(params);
		}

		/**
		 * Sets the height of the container
		 */
		public final void setHeight(int height)
		{
			ViewGroup.LayoutParams params = containerView.getLayoutParams();
			params.height = height;
			containerView.setLayoutParams(params);
			// Redraws the list after the size change.
			PullToRefreshListView.this.invalidate();
		}
	}
}
