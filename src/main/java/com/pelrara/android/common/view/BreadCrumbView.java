package com.pelrara.android.common.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrara.android.R;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Horizontal breadcrumb trail. Crumbs are children in the order they were added. When the trail is
 * too wide or holds too many crumbs, the middle ones are hidden behind an ellipses view that sits
 * after the first crumbsLeftOfEllipses crumbs.
 */
public class BreadCrumbView extends LinearLayout {

    /**
     * Entry i is crumb i in display order. Index 0 is the only crumb drawn without a separator.
     */
    public Stack<CrumbEntry> crumbStack = new Stack<CrumbEntry>();

    public BreadCrumbListener listener;

    public float textSize;

    /***
     * Number of crumb to show on left side of ellipses.
     */
    public int crumbsLeftOfEllipses;

    /***
     * Number of crumb to show on right side of ellipses.
     */
    public int crumbsRightOfEllipses;

    /***
     * Tree will switch to ellipses mode when 'true'.
     */
    public boolean ellipsesShown = false;

    /***
     * Collection of views to be shown when ellipses is displayed.
     */
    public List<View> visibleViews = new ArrayList<View>();

    /**
     * All views that are hidden while showing the ellipses view. Used to show
     * again when ellipses is collapsed.
     */
    public List<View> hiddenViews = new ArrayList<View>();

    public String ellipsesTag = "ellipses";

    public TextView ellipsesView;

    /**
     * Marks crumbsRightOfEllipses as unlimited. Field initializers run before the constructor
     * bodies, so this is already -1 when readAttributes reads it.
     */
    public int noLimit = -1;

    /**
     * Last orientation seen. A change undoes the collapse so it can be decided again.
     */
    public int orientation = Configuration.ORIENTATION_UNDEFINED;

    public BreadCrumbView(Context context) {
        super(context);
        // Attributes must be read before initEllipses, which sizes the ellipses text from
        // textSize.
        this.readAttributes(null);
        this.initEllipses(context);
    }

    public BreadCrumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(attrs);
        this.initEllipses(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BreadCrumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.readAttributes(attrs);
        this.initEllipses(context);
    }

    /**
     * Finds the index of a crumb given it's id.
     * 
     * @param crumbId
     *            The crumb id.
     * @return The index of the crumb or -1 if not found.
     */
    public final int findCrumbIndex(int crumbId) {

        // Searches from the most recently added crumb down.
        for (int i = crumbStack.size() - 1; i >= 0; i--) {
            CrumbEntry crumbEntry = crumbStack.get(i);
            if (crumbEntry.crumbId == crumbId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Add a crumb to this breadcrumb.
     * 
     * @param crumbId
     *            Id of the 'crumb' that is added.
     * @param crumbLabel
     *            Label of the 'crumb' that is added.
     */
    public void addCrumb(int crumbId, String crumbLabel) {

        // An id that is already present only gets its label replaced. No second crumb is added.
        final int foundIndex = findCrumbIndex(crumbId);
        if (foundIndex != -1) {
            updateCrumbText(foundIndex, crumbLabel);
        } else {
            // if its the first crumb don't show a separator
            final boolean shouldHideSlash = (crumbStack.size() == 0);

            BreadCrumb crumb = new BreadCrumb(getContext(), crumbLabel,
                    shouldHideSlash, crumbId);

            addView(crumb, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            CrumbEntry crumbEntry = new CrumbEntry();
            crumbEntry.crumb = crumb;
            crumbEntry.crumbId = crumbId;
            crumbStack.push(crumbEntry);

            // The ellipses view is inserted right after crumb number crumbsLeftOfEllipses, so it
            // sits at child index crumbsLeftOfEllipses, and hideMiddleCrumbs relies on that
            // position. With the default of 1 the children become crumb0, ellipses, crumb1, crumb2
            // and so on.
            if (crumbStack.size() == crumbsLeftOfEllipses) {
                addView(ellipsesView, new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            // Undoes any collapse so the next measure decides again from the full set of children.
            showAllCrumbs();
        }
    }

    /***
     * Update text in a crumb.
     * 
     * @param crumbIndex
     *            Index(not ID) of the crumb to be updated.
     * @param crumbLabel
     *            Text to set.
     */
    public final void updateCrumbText(int crumbIndex, String crumbLabel) {
        // Out-of-range indexes are ignored.
        if (crumbIndex >= 0 && crumbIndex <= crumbStack.size() - 1) {
            CrumbEntry crumbEntry = crumbStack.get(crumbIndex);
            boolean shouldHideSlash = (crumbIndex == 0);
            crumbEntry.crumb.setText(shouldHideSlash, crumbLabel);
            showAllCrumbs();
        }
    }

    /**
     * Clears all the crumbs from the bread crumb control.
     */
    public void clearCrumbs() {
        // This also detaches the ellipses view. addCrumb adds it again once the trail reaches
        // crumbsLeftOfEllipses crumbs.
        removeAllViews();
        crumbStack.removeAllElements();
        hiddenViews.clear();
        visibleViews.clear();
        showAllCrumbs();
    }

    /***
     * Check if current crumbs should be collapsed or not.
     * 
     * @return true if the middle crumbs should be hidden
     */
    public final boolean shouldCollapse() {
        // Once collapsed, the trail stays collapsed until showAllCrumbs resets the flag.
        if (ellipsesShown) {
            return true;
        }
        // Only the count rule lives here. With no right limit, collapsing depends on the width
        // check in onMeasure. Example: with 1 crumb left and 2 right, the trail collapses at 4 or
        // more crumbs.
        return (crumbsRightOfEllipses != noLimit && crumbStack.size() >= crumbsLeftOfEllipses
                + crumbsRightOfEllipses + 1);
    }

    /**
     * Called when a crumb is clicked.
     * 
     * @param crumbId
     *            The parameter passed to the crumb at creation time
     */
    public void onCrumbClicked(int crumbId) {
        // Clicks are dropped when no listener is set.
        if (listener != null) {
            listener.onCrumbSelected(crumbId);
        }
    }

    /**
     * Add a crumb using a resource.
     * 
     * @param crumbId
     *            The parameter passed back when a crumb is clicked
     * @param crumbLabelId
     *            The label of the crumb to create.
     */
    public void addCrumbFromResource(int crumbId, int crumbLabelId) {

        addCrumb(crumbId, getContext().getString(crumbLabelId));
    }

    @Override
        public View getChildAt(int position) {
            // While collapsed, LinearLayout sees only visibleViews and lays out just those. Code
            // here that needs the real children calls super.getChildAt and super.getChildCount.
            if (ellipsesShown)
                return visibleViews.get(position);
            return super.getChildAt(position);
        }

    @Override
        public int getChildCount() {
            if (ellipsesShown)
                return visibleViews.size();
            return super.getChildCount();
        }

    @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // A new orientation changes the width available, so the collapse is undone and decided
            // again.
            if (this.orientation != newConfig.orientation) {
                this.orientation = newConfig.orientation;
                showAllCrumbs();
            }
        }

    /**
     * hideMiddleCrumbs runs before the superclass layout so that the overridden child accessors
     * already return the collapsed set.
     */
    @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {
            // Check if layout should be altered to ellipses mode
            if (shouldCollapse())
                hideMiddleCrumbs();
            // A NullPointerException from the layout pass is logged at fine level, and the rest of
            // this layout is skipped.
            try {
                super.onLayout(changed, l, t, r, b);
            } catch (NullPointerException e) {
                AppLogger.fine(e);
            }
        }

    @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The view always takes the full size offered by the specs, whatever the crumbs need.
            int boundaryWidth = MeasureSpec.getSize(widthMeasureSpec);
            int boundaryHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Measure all views
            int totalWidthUsed = 0;
            for (int i = 0; i < super.getChildCount(); i++) {
                View view = super.getChildAt(i);
                // Children are measured without a size limit so that their natural widths can be
                // summed and compared with the boundary.
                view.measure(MeasureSpec.makeMeasureSpec(boundaryWidth,
                            MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(
                        boundaryHeight, MeasureSpec.UNSPECIFIED));

                // The ellipses view is recognised by its tag and left out of the total.
                if (view.getTag() == null
                        || !view.getTag().equals(ellipsesTag)) {
                    totalWidthUsed += view.getMeasuredWidth();
                }
            }
            // Setting ellipsesShown switches getChildAt and getChildCount to visibleViews. With no
            // right limit, crumbsRightOfEllipses is -1, so the count condition always holds.
            if ((totalWidthUsed > boundaryWidth || shouldCollapse())
                    && super.getChildCount() > crumbsRightOfEllipses) {
                ellipsesShown = true;
                ellipsesView.setVisibility(VISIBLE);
            } else {
                ellipsesShown = false;
                ellipsesView.setVisibility(GONE);
            }

            setMeasuredDimension(boundaryWidth, boundaryHeight);
        }

    /**
     * The listener interface for receiving breadCrumb events.
     */
    public interface BreadCrumbListener {

        /**
         * Called when a crumb is selected
         * 
         * @param crumbId
         *            The the parameter passed to the crumb created
         */
        public void onCrumbSelected(int crumbId);
    }

    /**
     * Sets the listener to receive breadCrumb events.
     * 
     * @param listener
     *            The listener
     */
    public void setOnBreadCrumbListener(BreadCrumbListener listener) {
        this.listener = listener;
    }

    /***
     * Read attributes from definition in XML(if the control is being used from
     * XML) or set default attributes(if the control is being used
     * programatically).
     * 
     * @param attributeSet
     *            The attribute set.
     */
    public void readAttributes(AttributeSet attributeSet) {
        // Set default values
        if (attributeSet == null) {
            // Defaults for views created in code: text size 20, one crumb left of the ellipses and
            // no limit on the right. The XML path below uses the same defaults.
            textSize = 20;
            crumbsLeftOfEllipses = 1;
            crumbsRightOfEllipses = noLimit;
            return;
        }

        TypedArray breadCrumbAttributes = getContext()
            .obtainStyledAttributes(attributeSet,
                    R.styleable.BreadCrumbView);
        textSize = breadCrumbAttributes.hasValue(R.styleable.BreadCrumbView_textSize)
                ? breadCrumbAttributes.getDimension(R.styleable.BreadCrumbView_textSize, 20)
                        / getResources().getDisplayMetrics().scaledDensity
                : 20;
        crumbsLeftOfEllipses = breadCrumbAttributes.getInteger(
                R.styleable.BreadCrumbView_crumbsLeftOfEllipses, 1);
        crumbsRightOfEllipses = breadCrumbAttributes.getInteger(
                R.styleable.BreadCrumbView_crumbsRightOfEllipses, noLimit);
        breadCrumbAttributes.recycle();

    }

    /***
     * Hide crumbs in the middle when there are too many.
     */
    public final void hideMiddleCrumbs() {

        // There is nothing to hide in an empty trail.
        if (!(super.getChildCount() > 0))
            return;

        // The visible set is built once per collapse. Later layouts reuse it until showAllCrumbs
        // clears it.
        if (visibleViews.isEmpty()) {

            // Width budget: start from the measured width, subtract the left crumbs and the
            // ellipses, then subtract each right crumb while the budget stays above zero.
            int currentWidth = getMeasuredWidth();
            // Add upto crumbsLeftOfEllipses crumbs from left
            for (int i = 0; i < crumbsLeftOfEllipses; i++) {
                View view = super.getChildAt(i);
                if (view != null) {
                    visibleViews.add(view);
                    currentWidth -= view.getMeasuredWidth();
                }
            }

            // Add the ellipses view
            visibleViews.add(ellipsesView);
            currentWidth -= ellipsesView.getMeasuredWidth();

            // Fill in crumbs from right
            int i;
            // Walks from right to left. With a right limit it takes at most crumbsRightOfEllipses
            // children. Without one it stops above child crumbsLeftOfEllipses + 1, so that child
            // goes to the hiding loop.
            for (i = super.getChildCount() - 1; i > (crumbsRightOfEllipses != noLimit ? super
                        .getChildCount() - 1 - crumbsRightOfEllipses
                        : crumbsLeftOfEllipses + 1); i--) {
                View view = super.getChildAt(i);
                if (view != null) {
                    currentWidth -= view.getMeasuredWidth();
                    // A crumb that does not fit is not added. i still points at it, so the next
                    // loop hides it.
                    if (currentWidth <= 0)
                        break;
                    // Inserting each crumb into the slot after the ellipses keeps the right crumbs
                    // in their original order.
                    visibleViews.add(crumbsLeftOfEllipses + 1, view);
                }
            }
            // Hides every child between the ellipses and the first kept right crumb. Example: with
            // 1 crumb left, no limit and children crumb0, ellipses, crumb1, crumb2, crumb3 with
            // enough width, crumb3 and crumb2 are kept and crumb1 is hidden. The visible order is
            // crumb0, ellipses, crumb2, crumb3.
            for (; i > crumbsLeftOfEllipses; i--) {
                View view = super.getChildAt(i);
                if (view != null) {
                    view.setVisibility(View.GONE);
                    hiddenViews.add(view);
                }
            }
        }

    }

    /***
     * Show all the crumbs.
     */
    public final void showAllCrumbs() {
        // Acts only while collapsed. It restores every hidden crumb and empties visibleViews so
        // the next collapse rebuilds it.
        if (this.ellipsesShown) {
            for (int i = 0; i < hiddenViews.size(); i++) {
                hiddenViews.get(i).setVisibility(View.VISIBLE);
            }
            hiddenViews.clear();
            ellipsesView.setVisibility(View.GONE);
            visibleViews.clear();
            this.ellipsesShown = false;
        }
    }

    /***
     * Prepare ellipses view.
     * 
     * @param ctx
     *            Context.
     */
    public void initEllipses(Context ctx) {
        setOrientation(HORIZONTAL);
        // Created here, but it becomes a child only through addCrumb. The tag lets onMeasure tell
        // it apart from crumbs.
        ellipsesView = new TextView(ctx);
        ellipsesView.setText(" > ... ");
        ellipsesView.setTextColor(Color.WHITE);
        ellipsesView.setBackgroundColor(Color.TRANSPARENT);
        ellipsesView.setTextSize(textSize);
        // Stays hidden until onMeasure decides to collapse.
        ellipsesView.setVisibility(View.GONE);
        ellipsesView.setTag(ellipsesTag);
    }

    /**
     * An entry in breadCrumb
     */
    public class CrumbEntry {

        /** The bread crumb graphics */
        public BreadCrumb crumb;

        /** The parameter passed to the crumb */
        public int crumbId;
    }

    /**
     * The breadCrumb graphics displayed to the user
     */
    public class BreadCrumb extends LinearLayout {

        /** The separator, see setText() */
        public TextView separatorView;

        /** The breadCrumb label */
        public TextView labelView;

        /**
         * BreadCrumb constructor to construct the breadcrumb
         * 
         * @param context
         *            The bread crumb view context
         * @param text
         *            The label for the crumb
         * @param isFirst
         *            True if this is the first crumb
         * @param crumbId
         *            The parameter to be passed to the button on creation
         */
        public BreadCrumb(Context context, String text, boolean isFirst,
                int crumbId) {
            super(context);

            setOrientation(HORIZONTAL);
            // Every crumb except the first gets a separator. It is created before the label, so it
            // is drawn to the label's left.
            if (!isFirst) {
                separatorView = createLabel(" > ", false, crumbId);
            }
            labelView = createLabel(text, true, crumbId);
        }

        /**
         * Creates a label field (and adds it) or a separator
         * 
         * @param text
         *            The text to be displayed
         * @param clickable
         *            True if clicking the label reports the crumbId
         * @param crumbId
         *            The parameter to be passed to the button
         * @return The new TextView
         */
        public final TextView createLabel(String text, boolean clickable, int crumbId) {
            TextView label = new TextView(getContext());
            label.setText(text);
            label.setBackgroundResource(R.color.TRANSPARENT);
            label.setTextColor(Color.WHITE);
            label.setTextSize(textSize);

            if (clickable) {
                // The tag carries the id back to onCrumbClicked. Separators are not clickable.
                label.setTag(Integer.valueOf(crumbId));
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCrumbClicked((Integer) v.getTag());
                    }
                });
            }
            addView(label, new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            return label;
        }

        /**
         * Set the text of this breadCrumb.
         * 
         * @param shouldHideSlash
         *            True to hide the separator in the breadCrumb
         * @param text
         *            The text to be displayed
         */
        public void setText(boolean shouldHideSlash, String text) {
            if (!shouldHideSlash) {
                // A crumb created as the first one has no separator. It is made on demand and put
                // at index 0 so that it stays left of the label.
                if (separatorView == null) {
                    separatorView = new TextView(getContext());
                    separatorView.setText(" > ");
                    separatorView.setTextColor(Color.WHITE);
                    separatorView.setTextSize(textSize);

                    addView(separatorView, 0);
                }
                separatorView.setVisibility(View.VISIBLE);
            } else if (separatorView != null) {
                separatorView.setVisibility(View.GONE);
            }
            labelView.setText(text);
        }
    }

    /***
     * Remove a crumb.
     * 
     * @param crumbId
     *            Id of the crumb to remove.
     */
    public void removeCrumb(int crumbId) {
        int indexToRemove = findCrumbIndex(crumbId);
        // Unknown ids are ignored.
        if (indexToRemove == -1) // Crumb with 'crumbId' not found
            return;
        removeView(crumbStack.get(indexToRemove).crumb);
        crumbStack.remove(indexToRemove);
        // Mirrors addCrumb: the ellipses view is detached once fewer than crumbsLeftOfEllipses
        // crumbs remain. With the default of 1, this happens when the last crumb is removed.
        if (crumbStack.size() == crumbsLeftOfEllipses - 1) // Ellipses needs
            // to be removed
            removeView(ellipsesView);
        // A crumb removed left of the ellipses shifts it, so it is put back at its index.
        if (indexToRemove < crumbsLeftOfEllipses && crumbStack.size() >= crumbsLeftOfEllipses) {
            removeView(ellipsesView);
            addView(ellipsesView, crumbsLeftOfEllipses, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        if (indexToRemove == 0 && !crumbStack.isEmpty())
            updateCrumbText(0, crumbStack.get(0).crumb.labelView.getText().toString());
        showAllCrumbs();
    }

}
