/*
 * Lays children out in a row or column like a LinearLayout, but parks "off-screen" children just
 * past the trailing edge and slides them into or out of view by changing translations and resizing
 * resizable children. Children are tracked by view id: childIds keeps ids in the order they were
 * added and fixes iteration order, while childIndexMap maps each id to its current getChildAt
 * position and must be rebuilt whenever positions shift. onMeasure measures the children, records
 * main-axis sizes in sizeMap, widens its measured size by the largest off-screen child, and then
 * calls reflowFrom to set translations. animateIn and animateOut set per-id states in
 * visibilityMap and start a SlideAnimation, whose frames move and resize children;
 * VisibilityAnimationListener writes the final states when it ends. Every child needs a distinct
 * id, because addView rejects duplicates.
 */
package com.pelrara.android.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.LayoutDirection;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.pelrara.android.common.ui.R;
import text.bidi.BidiTextHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Shifts child views off the screen to present the last child and/or away from resizable views expanding beyond their minimum size.
 */
public class TabletLayout extends LinearLayout {

    /**
     * Bit flags stored in visibilityMap next to View.INVISIBLE and View.GONE; animateIn tests them
     * with a bit mask. Any id with no entry reads as VISIBILITY_HIDDEN.
     */
    private static final int VISIBILITY_HIDDEN = 0x0001;
    private static final int VISIBILITY_ANIMATING = 0x0002;

    /**
     * Yields current child indices in childIds order, which is the order the ids were added and
     * not necessarily getChildAt order. Each call gives a new iterator over a copy of the list.
     */
    public Iterable<Integer> children() {
        return new ChildIterator(false);
    }

    public Iterable<Integer> reverseChildren() {
        return new ChildIterator(true);
    }

    /**
     * Starts at viewId itself and runs to the last id. If viewId is not in childIds, nothing is
     * yielded.
     */
    public Iterable<Integer> forwardChildrenFrom(final int viewId) {
        return new ChildIterator(false, viewId);
    }

    /**
     * Starts at viewId itself and walks back to the first id, so viewId is always the first
     * element returned when it is present.
     */
    public Iterable<Integer> reverseChildrenFrom(final int viewId) {
        return new ChildIterator(true, viewId);
    }

    public boolean isHorizontal() {
        return getOrientation() == HORIZONTAL;
    }

    /**
     * Measures the child exactly: lp.computedSize on the main axis and the full layoutWidth or
     * layoutHeight across it. With recalcSize, computedSize is reset and taken from the
     * calculator, clamped at 0; with no calculator it stays 0. Example: horizontal, layoutHeight
     * 800, calculator returns -5, so the child is measured 0 by 800.
     */
    public final void measureChild(final View child, final boolean recalcSize) {
        final boolean horizontal = isHorizontal();
        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (recalcSize) {

            // calculate the desired size of the view using the OffScreenViewSizeCalculator
            lp.computedSize = 0;
            if (offScreenSizeCalculator != null) {
                lp.computedSize = Math.max(0, horizontal ? offScreenSizeCalculator.calculateWidth(getContext(), child.getId(), layoutWidth)
                                                         : offScreenSizeCalculator.calculateHeight(getContext(), child.getId(), layoutHeight));
            }

        }
        final int specWidth = horizontal ? MeasureSpec.makeMeasureSpec(lp.computedSize, MeasureSpec.EXACTLY)
                                         : MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY);
        final int specHeight = horizontal ? MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY)
                                          : MeasureSpec.makeMeasureSpec(lp.computedSize, MeasureSpec.EXACTLY);
        child.measure(specWidth, specHeight);
    }

    /**
     * Turning measuring on empties sizeMap, so the sizes recorded in the next pass replace older
     * ones instead of being merged with them.
     */
    public void setMeasuring(final boolean measuring) {
        this.measuring = measuring;
        if (measuring) {
            this.sizeMap.clear();
        }
    }

    /**
     * While measuring, the new size overwrites the entry; otherwise the larger of the new and
     * recorded values is kept. Example: recorded 300, new 200 gives 300 outside a measuring pass
     * and 200 inside one. SlideAnimation reads these sizes to grow resizable children back when
     * hiding.
     */
    public final void putSize(final int viewId, final int size, final boolean measuring) {
        sizeMap.put(viewId, (measuring || !sizeMap.containsKey(viewId)) ? size : Math.max(size, sizeMap.get(viewId).intValue()));
    }

    /**
     * Returns true as soon as any recorded state differs from VISIBILITY_HIDDEN, for example GONE,
     * INVISIBLE or VISIBILITY_ANIMATING. An empty map gives false. onMeasure uses this to choose
     * its shortcut path.
     */
    public final boolean hasHiddenChildren() {
        for (final int visibility : visibilityMap.values()) {
            if (VISIBILITY_HIDDEN != visibility) {
                return true;
            }
        }
        return false;
    }

    /**
     * Right-to-left handling needs both a child whose params set rtl and a default locale whose
     * layout direction is RTL; reflowFrom and layoutHorizontal combine the two.
     */
    public final boolean hasRtlChild() {
        for (int i : children()) {
            final LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            if (lp != null && lp.rtl) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shortcut measurement: it re-measures every child with its stored computedSize and skips the
     * calculator. It then grows the main axis by the largest off-screen computedSize. Example:
     * layoutWidth 1000 and off-screen children of 400 and 300 give a measured width of 1400.
     */
    public final void applyMeasuredSize(final int widthMeasureSpec, final int heightMeasureSpec) {
        int slideExtent = 0;
        for (final int i : children()) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // do the actual measurement
            measureChild(child, false);
            if (lp.offScreen) {
                slideExtent = Math.max(lp.computedSize, slideExtent);
            }

        }
        if (isHorizontal()) {
            setMeasuredDimension(layoutWidth + slideExtent, layoutHeight);
        } else {
            setMeasuredDimension(layoutWidth, layoutHeight + slideExtent);
        }
    }

    /**
     * Walks from the last id backward and returns the last off-screen child whose state is not
     * VISIBILITY_HIDDEN, or null if there is none.
     */
    public final View findVisibleOffScreenChild() {
        for (final int i : reverseChildren()) {
            final View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).offScreen && isChildVisible(child.getId())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Computes translations and sizes for children up to viewId so they pack after the exposed
     * parts of earlier children, then gives free space back from the end. The arrays are sized by
     * viewId's position in childIds and indexed by child index. The first pass stacks children;
     * the second walks backward from viewId, growing resizable children and pushing translatable
     * ones toward the trailing edge until the free space is used up.
     */
    public final void reflowFrom(int viewId) {
        rtl = hasRtlChild() && LayoutDirection.RTL == BidiTextHelper.getLayoutDirection(Locale.getDefault());
        final float[] offsets = new float[childIds.indexOf(viewId) + 1];
        final int[] sizes = new int[offsets.length];
        final float[] shifts = new float[offsets.length];
        int index = childIndexMap.get(viewId);
        boolean horizontal = isHorizontal();

        int size = 0;
        float offset = 0;
        float margin = 0;
        for (final int i : children()) {
            // Children beyond viewId's position are not part of the reflow.
            if (offsets.length <= i) {
                break;
            }
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();

            offsets[i] = offset;
            // Resizable children start at their minimum size, and each is grown later only if free
            // space remains.
            size = lp.resizable ? lp.minSize : (horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight());
            sizes[i] = size;

            // margin is a running layout position: the leading margin is added before the child
            // and its size after it. In RTL horizontal mode the right margin is the leading one.
            margin += !rtl ? (horizontal ? lp.leftMargin : lp.topMargin)
                           : horizontal ? lp.rightMargin : lp.topMargin;

            if (lp.translatable) {
                // A negative shift that pulls the child back over earlier children, so that it
                // starts right after their exposed parts. Example: two 300px children with no
                // margins, the first exposing 25%: the second gets offsets 75 and shift 75 - 300 =
                // -225.
                shifts[i] = offset - margin;
            }

            // Adds the part of this child that must stay exposed, clamped to the range 0 to size.
            // Example: size 300 at 0.25 adds 75; an absolute unobscurableSize of 500 is clamped to
            // 300.
            offset += Math.max(0, Math.min(size, lp.hasUnobscurableSize ? lp.unobscurableSize : (int) (lp.unobscurablePercentage * size)));

            margin += size;
        }

        final float extent = horizontal ? layoutWidth : layoutHeight;
        // Space left after the target child is placed at its packed offset. Continuing the example
        // with extent 1000: 1000 - 75 - 300 = 625.
        float scrollable = extent - offsets[index] - sizes[index];
        for (final int i : reverseChildrenFrom(viewId)) {

            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // Off-screen children that are hidden are reset to no translation so they stay where
            // layoutHorizontal or layoutVertical parked them.
            if (lp.offScreen && (!isChildVisible(child.getId()))) {
                if (horizontal) {
                    child.setTranslationX(0);
                } else {
                    child.setTranslationY(0);
                }
                continue;
            }

            // A resizable child takes up to the leftover space, growing from minSize toward its
            // measured size, and is re-measured only if its final size differs from the measured
            // one.
            if (lp.resizable) {
                final int measuredSize = horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight();
                if (0 < scrollable) {
                    size = Math.max(sizes[i], measuredSize);
                    if (sizes[i] != size) {
                        final float growth = Math.min(scrollable, size - sizes[i]);
                        scrollable -= growth;
                        sizes[i] += growth;
                    }
                }
                if (measuredSize != sizes[i]) {
                    lp.computedSize = sizes[i];
                    measureChild(child, false);
                }
            }
            // Moves the child toward the trailing edge, at most to extent - size and at most by
            // the remaining space. Example: offsets 75, size 300, extent 1000 gives limit 700 and
            // a shift of 625, so the shift becomes 400 and the child's right edge lands at 1000.
            if (lp.translatable) {
                if (0 < scrollable) {
                    final float limit = extent - sizes[i];
                    if (offsets[i] < limit) {
                        final float shift = Math.min(scrollable, limit - offsets[i]);
                        scrollable -= shift;
                        shifts[i] += shift;
                    }
                }
                // These nested ifs pair as follows: horizontal RTL negates the shift, horizontal
                // LTR uses it as is, and vertical applies it to Y.
                if (horizontal) if (rtl) child.setTranslationX(-shifts[i]);
                else child.setTranslationX(shifts[i]);
                else child.setTranslationY(shifts[i]);
            }
        }
    }

    /**
     * Places hidden off-screen children, or every off-screen child during a measuring pass, just
     * outside the layout: at layoutWidth + leftMargin for LTR, or ending at -rightMargin for RTL.
     * All other children are laid out in sequence with a cursor. Shown off-screen children
     * continue that sequence past layoutWidth, into the room onMeasure added. The l, t, r and b
     * arguments are not read.
     */
    public final void layoutHorizontal(final boolean changed, final int l, final int t, final int r, final int b) {
        rtl = hasRtlChild() && LayoutDirection.RTL == BidiTextHelper.getLayoutDirection(Locale.getDefault());
        // The RTL cursor starts at the right edge and moves left. Example: layoutWidth 1000, width
        // 300, right margin 10 places the child at 690 to 990, and the cursor then also drops by
        // its left margin.
        int margin = rtl ? layoutWidth : 0;
        for (final int i : children()) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.offScreen && (measuring || (!isChildVisible(child.getId())))) {
                final int start = layoutWidth + lp.leftMargin;
                final int end = 0 - lp.rightMargin;
                if (!rtl) {
                    child.layout(start, 0, start + child.getMeasuredWidth(), child.getMeasuredHeight());
                } else {
                    child.layout(end - child.getMeasuredWidth(), 0, end, child.getMeasuredHeight());
                }
            } else {
                if (!rtl) {
                    margin += lp.leftMargin;
                    final int start = margin;
                    child.layout(start, 0, start + child.getMeasuredWidth(), child.getMeasuredHeight());
                    margin = (margin + (child.getMeasuredWidth() + lp.rightMargin));
                } else {
                    margin -= child.getMeasuredWidth() + lp.rightMargin;
                    final int start = margin;
                    child.layout(start, 0, start + child.getMeasuredWidth(), child.getMeasuredHeight());
                    margin = (margin - lp.leftMargin);
                }

            }
        }
    }

    /**
     * Vertical counterpart with no RTL case: hidden off-screen children start at layoutHeight +
     * topMargin, and the rest stack from 0 using top and bottom margins.
     */
    public final void layoutVertical(final boolean changed, final int l, final int t, final int r, final int b) {
        int margin = 0;
        for (final int i : children()) {

            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.offScreen && (measuring || (!isChildVisible(child.getId())))) {
                final int start = layoutHeight + lp.topMargin;
                child.layout(0, start, child.getMeasuredWidth(), start + child.getMeasuredHeight());
            } else {
                margin += lp.topMargin;
                final int start = margin;
                child.layout(0, start, child.getMeasuredWidth(), start + child.getMeasuredHeight());
                margin = (start + (child.getMeasuredHeight() + lp.bottomMargin));
            }
        }
    }

    /**
     * Serves as both Iterable and Iterator. iterator() resets it over a new copy of childIds and
     * returns itself, so each for-each over one instance starts again. hasNext and next create the
     * inner iterator lazily if iterator() was never called. Each id is mapped to its current child
     * index through childIndexMap.
     */
    public class ChildIterator implements Iterable<Integer>, Iterator<Integer> {

        public boolean reverse = false;
        public Integer start = null;
        public Iterator iterator;
        public boolean exhausted = false;

        public ChildIterator(final boolean reverse) {
            this(reverse, null);
        }

        public ChildIterator(final boolean reverse, final Integer start) {
            this.reverse = reverse;
            this.start = start;
        }

        public final void ensureIterator() {
            if (null == iterator) {
                iterator();
            }
        }

        @Override
        public Iterator<Integer> iterator() {

            // Iterates over a copy, so views added or removed during a loop do not disturb the
            // walk.
            final LinkedList list = new LinkedList(childIds);
            this.iterator = reverse ? list.descendingIterator() : list.iterator();

            if (null == start) {
                return this;
            }

            int index = list.indexOf(start);
            // An unknown start id marks the iterator exhausted, so loops over it run zero times.
            if (0 > index) {
                exhausted = true;
                return this;
            }

            // Turns a front position into the number of steps to skip from the back. Example: size
            // 5 and start at position 1 in reverse skips 3, so next returns position 1.
            index = reverse ? list.size() - 1 - index : index;
            for (int i = 0; i < index; i++) {
                iterator.next();
            }

            return this;
        }

        @Override
        public boolean hasNext() {
            ensureIterator();
            return exhausted ? false : iterator.hasNext();
        }

        @Override
        public Integer next() {
            ensureIterator();
            // An id that has no childIndexMap entry yields null here.
            return exhausted ? null : childIndexMap.get((Integer) iterator.next());
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Maps each child's id to its getChildAt position. Call it after any change that shifts child
     * positions; iteration and every array lookup by index depend on it.
     */
    public final void rebuildIndex() {
        childIndexMap.clear();
        for (int i = 0; i < getChildCount(); i++) {
            final int viewId = getChildAt(i).getId();
            childIndexMap.put(viewId, i);
        }
    }

    /**
     * Set by reflowFrom and layoutHorizontal, and read by addView to position a new child from the
     * right.
     */
    public boolean rtl;
    /**
     * Ids in the order they were added. This defines the order for children(), reverseChildren()
     * and every reflow and animation walk.
     */
    public LinkedList<Integer> childIds;
    public HashMap<Integer, Integer> childIndexMap;
    /**
     * Id to main-axis measured size, cleared when a measuring pass begins and otherwise kept at
     * the largest size seen.
     */
    public HashMap<Integer, Integer> sizeMap;
    /**
     * Id to state: one of the two flags above, View.INVISIBLE or View.GONE.
     */
    public HashMap<Integer, Integer> visibilityMap;

    public OffScreenSizeCalculator offScreenSizeCalculator;
    public OffScreenVisibilityListener offScreenVisibilityListener;
    public OnSlideAnimationListener slideAnimationListener;

    /**
     * Compute the visible extent of this view
     */
    public static int computeVisibleExtent(final View child, final boolean isHorizontal) {
        // Returns the part of the child that may be covered: the extent minus its unobscurable
        // part, clamped to the range 0 to extent. Example: width 400 at 0.25 gives 300; an
        // absolute unobscurableSize of 500 gives 0.
        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
        final int extent = isHorizontal ? child.getWidth() : child.getHeight();
        return Math.max(0, Math.min(extent, extent - (lp.hasUnobscurableSize ? lp.unobscurableSize : (int) (lp.unobscurablePercentage * extent))));
    }

    /**
     * Empties the state map and marks each given id GONE, notifying the listener each time.
     * isChildVisible counts GONE as visible and every other id reads as hidden. Setting measuring
     * makes the next onMeasure do a full pass and reflow.
     */
    public void setVisibleIds(int... visibleIds) {
        this.visibilityMap.clear();
        for (final int viewId : visibleIds) {
            setChildVisibility(viewId, GONE);
        }
        this.measuring = true;
    }

    /**
     * Frame-by-frame slide for one child. The constructor works out, for each affected child
     * index, its starting translation, target translation offset, current size and size change;
     * applyTransformation then interpolates them. The first constructor argument is a view id, as
     * animateIn and animateOut pass it, and is looked up in childIndexMap.
     */
    public class SlideAnimation extends Animation {
        public View[] views;
        public int[] sizes;
        public int[] shifts;
        public float[] offsets;
        public float[] startOffsets;
        public int childIndex;
        public boolean showing;
        public boolean horizontal;
        public boolean rtl;

        public SlideAnimation(final int childIndex, final boolean showing) {
            this.childIndex = childIndex;
            this.showing = showing;
            this.horizontal = isHorizontal();
            // RTL applies only in horizontal orientation and depends only on the locale; unlike
            // reflowFrom, no child flag is checked.
            this.rtl = horizontal && (LayoutDirection.RTL == BidiTextHelper.getLayoutDirection(Locale.getDefault()));
            computeOffsets();
        }

        /**
         * The showing pass covers children up to the animated one; otherwise arrays span all
         * children. remaining is the number of pixels to move. The loop walks backward from the
         * animated child, recording each earlier child. When hiding, it closes the gap to the
         * later child by shifting the later child and its followers. It also resizes resizable
         * children, until remaining reaches 0.
         */
        public void computeOffsets() {
            // first pass -- create shift and size arrays, populate the initial views array with all viable views
            int index = childIndexMap.get(this.childIndex);
            final int length = showing ? childIds.indexOf(childIndex) + 1 : getChildCount();
            views = new View[length];
            sizes = new int[length];
            shifts = new int[length];
            startOffsets = new float[length];
            offsets = new float[length];

            // the processed child is the child being hidden or shown
            View processedChild = getChildAt(index);

            LayoutParams plp = (LayoutParams) processedChild.getLayoutParams();

            // first compute the number of pixels to hide/show
            int remaining = !rtl ? computeLeadingSpace(processedChild) : computeTrailingSpace(processedChild);

            views[index] = processedChild;
            if (horizontal) {
                sizes[index] = processedChild.getWidth();
                startOffsets[index] = processedChild.getTranslationX();
            } else {
                sizes[index] = processedChild.getHeight();
                startOffsets[index] = processedChild.getTranslationY();
            }

            // The first element is the animated child itself, so parentIndex starts as its index.
            final Iterator iter = reverseChildrenFrom(childIndex).iterator();
            int parentIndex = ((Integer) iter.next()).intValue();
            while (iter.hasNext() && 0 < remaining) {

                final int childIndex = ((Integer) iter.next()).intValue();
                final View child = getChildAt(childIndex);
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // A skipped child leaves parentIndex and processedChild as they were, so the next
                // earlier child is compared with the same later child.
                if (lp.offScreen && !isChildVisible(child.getId())) {
                    continue;
                }

                views[childIndex] = child;
                if (horizontal) {
                    startOffsets[childIndex] = child.getTranslationX();
                    sizes[childIndex] = child.getWidth();
                } else {
                    startOffsets[childIndex] = child.getTranslationY();
                    sizes[childIndex] = child.getHeight();
                }

                if (!showing && plp.translatable) {
                    // Gap between the later child's leading edge (less its margin) and this
                    // child's trailing edge (plus its margin), capped by remaining. Example, LTR
                    // horizontal: later x 700 with margin 10, this child x 0, width 600, margin 10
                    // gives |700 - 10 - 0 - 600 + 10| = 100.
                    float actual = !this.rtl ? (horizontal ? (float) Math.min(remaining,
                                                                              Math.abs((int) processedChild.getX() - plp.leftMargin
                                                                                      - ((int) child.getX()) - child.getWidth() + lp.rightMargin))
                                                                          : (float) Math.min(remaining,
                                                                                             Math.abs((int) processedChild.getY()
                                                                                                     - plp.topMargin - ((int) child.getY())
                                                                                                     - child.getHeight() + lp.bottomMargin)))
                                             : (float) Math.min(remaining,
                                                                Math.abs(((int) processedChild.getX() + processedChild.getWidth()) - plp.rightMargin
                                                                        - (int) child.getX() + lp.leftMargin));
                    if (0f < actual) {
                        remaining = (int) (remaining - actual);
                        if (!rtl) {
                            // This branch runs only when hiding, so LTR adds +actual and RTL adds
                            // -actual to the later child and every child after it.
                            shiftChild(parentIndex, showing ? -actual : actual);
                        } else {
                            shiftChild(parentIndex, !showing ? -actual : actual);
                        }
                        if (0 >= remaining) {
                            break;
                        }
                    }
                }

                if (lp.resizable) {
                    // When showing, the child shrinks by its excess over minSize; when hiding, it
                    // grows back toward the size recorded in sizeMap. Example: width 500 and
                    // minSize 300 give 200, stored as -200 when showing.
                    final float actual = horizontal ? Math.min(remaining,
                                                               Math.abs(showing ? child.getWidth() - lp.minSize
                                                                                : sizeMap.get(child.getId()) - child.getWidth()))
                                                    : Math.min(remaining,
                                                               Math.abs(showing ? child.getHeight() - lp.minSize
                                                                                : sizeMap.get(child.getId()) - child.getHeight()));
                    if (0f < actual) {
                        remaining = (int) (remaining - actual);
                        shifts[childIndex] = (int) (showing ? -actual : actual);
                        if (0 >= remaining) {
                            break;
                        }
                    }
                }
                parentIndex = childIndex;
                processedChild = child;
                plp = lp;
            }
            // Pairs each child with the one before it in id order, from the first child up to the
            // animated one. Each translatable child is slid back over the covered part of its
            // predecessor. Because this is a for loop, continue still runs the update, so a
            // non-translatable child becomes the next predecessor.
            if (showing) {
                // Run through the processed views starting with the first child and moving forwards in an attempt to counter-slide the hidden views to
                // the right/down.
                final Iterator childIter = children().iterator();
                int viewIndex;
                for (int sourceIndex = ((Integer) childIter.next()).intValue(); childIter.hasNext() && index != sourceIndex
                        && 0 < remaining; sourceIndex = viewIndex) {

                    viewIndex = ((Integer) childIter.next()).intValue();
                    final View view = views[viewIndex];
                    final View sourceView = views[sourceIndex];
                    if (!((LayoutParams) view.getLayoutParams()).translatable) {
                        continue;
                    }

                    final int dif = (int) (!rtl ? (horizontal ? (sourceView.getX() + sourceView.getWidth()) - view.getX()
                                                              : (sourceView.getY() + sourceView.getHeight()) - view.getY())
                                                : (view.getX() + view.getWidth()) - sourceView.getX());
                    // Slides no further than the predecessor's coverable part minus any existing
                    // overlap. Example: predecessor 400 wide exposing 25% gives 300; a gap of 0
                    // allows up to 300, leaving 100 of it exposed.
                    float shift = Math.min(remaining, getVisibleExtent(views[sourceIndex], horizontal) - Math.max(0, dif));
                    if (0f < shift) {
                        remaining = (int) (remaining - shift);
                        if (!rtl) {
                            shiftChild(viewIndex, -shift);
                        } else {
                            shiftChild(viewIndex, shift);
                        }
                        if (0 >= remaining) {
                            break;
                        }
                    }
                }
            } else {
                // When hiding, children after the animated one are recorded with its own offset so
                // they travel with it.
                final float offset = offsets[index];
                if (0 != offset) {

                    final Iterator forwardIter = forwardChildrenFrom(childIndex).iterator();
                    // skip the processed child itself
                    forwardIter.next();
                    while (forwardIter.hasNext()) {
                        final int viewIndex = ((Integer) forwardIter.next()).intValue();
                        views[viewIndex] = getChildAt(viewIndex);
                        offsets[viewIndex] = offset;
                        if (horizontal) {
                            startOffsets[viewIndex] = views[viewIndex].getTranslationX();
                            sizes[viewIndex] = views[viewIndex].getWidth();
                        } else {
                            startOffsets[viewIndex] = views[viewIndex].getTranslationY();
                            sizes[viewIndex] = views[viewIndex].getHeight();
                        }
                    }
                }
            }
            // find the largest offset
            this.maxOffset = 0;
            for (final float off : offsets) {
                if (!rtl) {
                    if (Math.abs(off) > maxOffset) {
                        maxOffset = off;
                    }
                } else {
                    if (Math.abs(off) > Math.abs(maxOffset)) {
                        maxOffset = off;
                    }
                }
            }
        }

        /**
         * When showing, returns how far the child's trailing edge sticks out past the layout.
         * Example: x 1000, margin 0, width 400, layoutWidth 1000 gives 400. When hiding, returns
         * the distance from its leading edge to the far edge, plus the margin; for x 700 that is
         * 300.
         */
        public int computeLeadingSpace(View hiddenChild) {
            LayoutParams hlp = (LayoutParams) hiddenChild.getLayoutParams();
            return horizontal ? (showing ? (int) hiddenChild.getX() + hlp.leftMargin + hiddenChild.getWidth() - getLayoutWidth(TabletLayout.this)
                                         : getLayoutWidth(TabletLayout.this) - (int) hiddenChild.getX() + hlp.leftMargin)
                              : (showing ? (int) hiddenChild.getY() + hlp.topMargin + hiddenChild.getHeight() - getLayoutHeight(TabletLayout.this)
                                         : getLayoutHeight(TabletLayout.this) - (int) hiddenChild.getY() + hlp.topMargin);
        }

        /**
         * RTL, horizontal only. When showing, returns how far the child lies left of 0 plus its
         * right margin; x -400 gives 400 + margin. When hiding, returns its right edge less its
         * right margin.
         */
        public int computeTrailingSpace(View hiddenChild) {
            LayoutParams hlp = (LayoutParams) hiddenChild.getLayoutParams();
            return showing ? -(int) hiddenChild.getX() + hlp.rightMargin
                           : (int) hiddenChild.getX() + hiddenChild.getWidth() - hlp.rightMargin;
        }

        /**
         * Adds the shift to the target offsets of the given child and every later child in id
         * order, except off-screen children that are hidden, which stay parked.
         */
        public final void shiftChild(int parentIndex, float shift) {
            final View parent = getChildAt(parentIndex);
            for (final Iterator iter1 = forwardChildrenFrom(parent.getId()).iterator(); iter1.hasNext();) {
                final int targetIndex = ((Integer) iter1.next()).intValue();
                // do NOT consider views that are off screen and hidden
                final View child = getChildAt(targetIndex);
                if (!((LayoutParams) child.getLayoutParams()).offScreen || isChildVisible(child.getId())) {
                    this.offsets[targetIndex] += shift;
                }
            }
        }

        public float maxOffset = 0;

        /**
         * Does nothing once the animated child is gone. Each child with a positive recorded size
         * moves by the shared progress, maxOffset times t, but stops at its own target. Example:
         * maxOffset 300, target 100, t 0.5, LTR hiding: min(150, 100) = 100. Children with a size
         * change are re-measured and the layout laid out again on every frame.
         */
        @Override
        public void applyTransformation(float interpolatedTime, Transformation transformation) {
            if (!childIndexMap.containsKey(childIndex)) {
                return;
            }

            final float offset = maxOffset * interpolatedTime;

            // apply the change
            for (final Iterator iter = reverseChildrenFrom(childIndex).iterator(); iter.hasNext();) {
                final int childIndex = ((Integer) iter.next()).intValue();
                if (0 >= sizes[childIndex]) {
                    continue;
                }
                final View child = views[childIndex];
                if (0 != offsets[childIndex]) {
                    float value = !rtl ? startOffsets[childIndex] + (showing ? Math.max(offset, offsets[childIndex])
                                                                             : Math.min(offset, offsets[childIndex]))
                                       : startOffsets[childIndex] + (!showing ? Math.max(offset, offsets[childIndex])
                                                                              : Math.min(offset, offsets[childIndex]));
                    if (horizontal) {
                        child.setTranslationX(value);
                    } else {
                        child.setTranslationY(value);
                    }
                }

                if (0 != shifts[childIndex]) {
                    ((LayoutParams) child.getLayoutParams()).computedSize = sizes[childIndex] + (int) (shifts[childIndex] * interpolatedTime);
                    measureChildIn(TabletLayout.this, child, false);
                    onLayout(true, 0, 0, getLayoutWidth(TabletLayout.this), getLayoutHeight(TabletLayout.this));
                }
            }
        }

    }

    /**
     * Static forwarders that the inner classes use to reach the layout's instance methods.
     */
    public static void measureChildIn(TabletLayout tabletLayout, View view, boolean recalcSize) {
        tabletLayout.measureChild(view, recalcSize);
    }

    /**
     * Returns the stored state, or VISIBILITY_HIDDEN for an id with no entry.
     */
    public int getChildVisibility(int viewId) {
        final Integer state = visibilityMap.get(viewId);
        // Ids never recorded read as VISIBILITY_HIDDEN. This includes every id not passed to
        // setVisibleIds, because it clears the map.
        return null == state ? VISIBILITY_HIDDEN : state.intValue();
    }

    /**
     * Stores the state and notifies the listener on every call, even if the value has not changed.
     */
    public final void setChildVisibility(int viewId, int visibility) {
        this.visibilityMap.put(viewId, visibility);
        if (null != offScreenVisibilityListener) {
            offScreenVisibilityListener.onVisibilityChanged(viewId, visibility);
        }
    }

    /**
     * Every state except VISIBILITY_HIDDEN counts as visible, including GONE, INVISIBLE and
     * VISIBILITY_ANIMATING.
     */
    public boolean isChildVisible(final int viewId) {
        final int state = getChildVisibility(viewId);
        return VISIBILITY_HIDDEN != state;
    }

    public static int getVisibleExtent(final View child, final boolean horizontal) {
        return computeVisibleExtent(child, horizontal);
    }

    /**
     * Writes the final states when a slide ends. With showing false (the animateIn path), it walks
     * from the last child back through the animated child inclusive and sets each visible one to
     * VISIBILITY_HIDDEN. With showing true (the animateOut path), it sets the child to GONE. It
     * reports start and end to the slide listener.
     */
    public class VisibilityAnimationListener implements Animation.AnimationListener {

        public int childId;
        public boolean showing;

        public VisibilityAnimationListener(final int childId, final boolean showing) {
            this.childId = childId;
            this.showing = showing;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (null != slideAnimationListener) slideAnimationListener.onSlideStart();
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            if (!showing) {
                int processedViewIndex = childIndexMap.get(childId).intValue();

                boolean passedChild = false;
                for (int i : reverseChildren()) {
                    // The break comes on the iteration after the animated child, so that child is
                    // still processed.
                    if (passedChild) {
                        break;
                    }
                    if (processedViewIndex == i) {
                        passedChild = true;
                    }
                    final View processedView = getChildAt(i);
                    if (null == processedView || !isChildVisible(processedView.getId())) {
                        continue;
                    }

                    setChildVisibilityIn(TabletLayout.this, processedView.getId(), VISIBILITY_HIDDEN);
                }
            } else {
                setChildVisibilityIn(TabletLayout.this, childId, GONE);

            }
            if (null != slideAnimationListener) {
                slideAnimationListener.onSlideEnd();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }

    public static void setChildVisibilityIn(TabletLayout tabletLayout, int viewId, int visibility) {
        tabletLayout.setChildVisibility(viewId, visibility);
    }

    /**
     * On-screen size taken from the last onMeasure specs; it excludes the extra room added for
     * off-screen children.
     */
    public int layoutWidth;
    public int layoutHeight;
    /**
     * True during a full measurement pass: sizes are overwritten, all off-screen children are
     * parked, and reflowFrom runs at the end.
     */
    public boolean measuring;

    public static LinkedList<Integer> getChildIds(final TabletLayout tabletLayout) {
        return tabletLayout.childIds;
    }

    public static HashMap<Integer, Integer> getChildIndexMap(final TabletLayout tabletLayout) {
        return tabletLayout.childIndexMap;
    }

    public static HashMap<Integer, Integer> getSizeMap(final TabletLayout tabletLayout) {
        return tabletLayout.sizeMap;
    }

    public static int getLayoutWidth(final TabletLayout tabletLayout) {
        return tabletLayout.layoutWidth;
    }

    public static int getLayoutHeight(final TabletLayout tabletLayout) {
        return tabletLayout.layoutHeight;
    }

    public static OnSlideAnimationListener getSlideAnimationListener(final TabletLayout tabletLayout) {
        return tabletLayout.slideAnimationListener;
    }

    public TabletLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each constructor must build the maps, because addView and the measuring code read them.
        initMaps(context);
    }

    public TabletLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMaps(context);

    }

    public TabletLayout(Context context) {
        super(context);
        initMaps(context);
    }

    public void initMaps(Context context) {
        childIndexMap = new HashMap();
        sizeMap = new HashMap();
        visibilityMap = new HashMap();
        childIds = new LinkedList();
    }

    /**
     * Reads the on-screen size and starts a full pass when it changes. If no full pass is needed
     * and some state is not VISIBILITY_HIDDEN, it takes the applyMeasuredSize shortcut. Otherwise
     * LinearLayout measures the children, with parked off-screen children temporarily given zero
     * main-axis size. Their real params are then restored, they are measured through the
     * calculator, and the result widens this layout.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int oldWidth = layoutWidth;
        final int oldHeight = layoutHeight;

        layoutWidth = MeasureSpec.getSize(widthMeasureSpec);
        layoutHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (!measuring) {
            setMeasuring((oldWidth != layoutWidth) || (oldHeight != layoutHeight));
        }

        if (!measuring && hasHiddenChildren()) {
            applyMeasuredSize(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        final HashMap shunts = new HashMap();
        final boolean horizontal = isHorizontal();
        for (final int i : children()) {
            final View child = getChildAt(i);
            if (null == child) {
                continue;
            }
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Swaps out an off-screen child unless it is shown outside a measuring pass; during a
            // measuring pass every off-screen child is swapped.
            if (!lp.offScreen || (!measuring && isChildVisible(child.getId()))) {
                continue;
            }
            shunts.put(child, lp);

            // Zero size on the main axis keeps LinearLayout from reserving room for the child.
            // Example: horizontal with lp.height MATCH_PARENT gives params of 0 by MATCH_PARENT.
            final LayoutParams shuntLp = horizontal ? new LayoutParams(0, lp.height) : new LayoutParams(lp.width, 0);
            child.setLayoutParams(shuntLp);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int slideExtent = 0;
        for (final int i : children()) {

            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) shunts.get(child);

            if (lp != null) {
                // The original params must be back in place first, because measureChild reads and
                // writes computedSize on them.
                child.setLayoutParams(lp);
                measureChild(child, true);
                slideExtent = Math.max(lp.computedSize, slideExtent);
            } else {
                final LayoutParams _lp = (LayoutParams) child.getLayoutParams();
                // On-screen children keep LinearLayout's result as their computedSize so later
                // shortcut passes reuse it.
                _lp.computedSize = horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight();
            }

            putSize(child.getId(), horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight(), measuring);

        }
        if (horizontal) {
            setMeasuredDimension(layoutWidth + slideExtent, layoutHeight);
        } else {
            setMeasuredDimension(layoutWidth, layoutHeight + slideExtent);
        }

        // measuring is cleared before the reflow, and the reflow targets the last visible
        // off-screen child.
        if (measuring) {
            setMeasuring(false);
            final View child = findVisibleOffScreenChild();
            if (null != child) {
                reflowFrom(child.getId());
            }
        }

    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        // Wrap content along the main axis and fill across it.
        return isHorizontal() ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
                              : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Positions are computed from the layout's own origin using layoutWidth and layoutHeight, not
     * from the bounds passed in.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (isHorizontal()) {
            layoutHorizontal(changed, l, t, r, b);
        } else {
            layoutVertical(changed, l, t, r, b);
        }
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        // The Integer cast selects List.remove(Object), so the id is removed by value; an int
        // would be taken as a list position.
        childIds.remove((Integer) view.getId());
        final Integer index = childIndexMap.remove(view.getId());
        // Only removing a child that is not last shifts later positions. Example: three children,
        // removing index 2 leaves count 2, which is not greater than 2, so no rebuild is needed.
        if (null != index && getChildCount() > index) {
            rebuildIndex();
        }
    }

    @Override
    public void removeViewInLayout(View view) {
        super.removeViewInLayout(view);
        childIds.remove((Integer) view.getId());
        final Integer index = childIndexMap.remove(view.getId());
        if (null != index && getChildCount() > index) {
            rebuildIndex();
        }
    }

    @Override
    public void removeViews(int start, int count) {
        // Ids are gathered before the superclass removes the views, since getChildAt cannot find
        // them afterward. The full rebuild then drops their stale index entries.
        for (int i = start; i < start + count; i++) {
            final View view = getChildAt(i);
            if (null != view) {
                childIds.remove((Integer) view.getId());
            }
        }
        super.removeViews(start, count);
        rebuildIndex();
    }

    @Override
    public void removeViewsInLayout(int start, int count) {

        for (int i = start; i < start + count; i++) {
            final View view = getChildAt(i);
            if (null != view) {
                childIds.remove((Integer) view.getId());
            }
        }
        super.removeViewsInLayout(start, count);
        rebuildIndex();

    }

    @Override
    public void removeViewAt(int index) {
        final View view = getChildAt(index);
        // A bad position returns early without calling the superclass.
        if (null == view) {
            return;
        }
        super.removeViewAt(index);
        childIds.remove((Integer) view.getId());
        childIndexMap.remove(view.getId());
        if (getChildCount() > index) {
            rebuildIndex();
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        childIds.clear();
        // With no children left, rebuildIndex just empties the index.
        rebuildIndex();
    }

    @Override
    public void removeAllViewsInLayout() {
        super.removeAllViewsInLayout();
        childIds.clear();
        rebuildIndex();
    }

    public void setOffScreenViewSizeCalculator(final OffScreenSizeCalculator offScreenSizeCalculator) {
        this.offScreenSizeCalculator = offScreenSizeCalculator;
    }

    public void setOffScreenViewVisibilityListener(final OffScreenVisibilityListener offScreenVisibilityListener) {
        this.offScreenVisibilityListener = offScreenVisibilityListener;
    }

    public void setOnSlideAnimationListener(final OnSlideAnimationListener slideAnimationListener) {
        this.slideAnimationListener = slideAnimationListener;
    }

    /**
     * Supplies the main-axis size of a child during recalculating measurement. measureChild clamps
     * negative results to 0, and with no calculator the size is 0.
     */
    public interface OffScreenSizeCalculator {
        public abstract int calculateWidth(final Context context, final int viewId, final int layoutWidth);

        public abstract int calculateHeight(final Context context, final int viewId, final int layoutHeight);
    }

    /**
     * Called from setChildVisibility with the stored value each time a state is written.
     */
    public interface OffScreenVisibilityListener {
        public abstract void onVisibilityChanged(final int viewId, final int visibility);
    }

    public interface OnSlideAnimationListener {
        public abstract void onSlideStart();

        public abstract void onSlideEnd();
    }

    /**
     * Rejects an id already present; views without an id all share View.NO_ID, so only one of them
     * can be added. It records the id, updates the index, measures the child through the
     * calculator, and lays it out right after the previously added child. It copies that child's
     * translation so the new child moves with it.
     */
    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams _lp) {

        final int viewId = child.getId();

        if (childIds.contains(viewId)) {
            throw new IllegalStateException("Views in TabletLayout must have unique IDs (including views with no IDs). Duplicate ID: " + viewId);
        }

        // build the childIds list and index
        childIds.add(viewId);
        final int childCount = getChildCount();
        super.addView(child, index, _lp);

        // An insert before the end shifts later children, so the index is rebuilt. Appending
        // (index -1 or at the end) maps the id to the old count. Example: three children and index
        // -1 maps the new id to 3.
        if (0 <= index && childCount > index) {
            rebuildIndex();
        } else {
            childIndexMap.put(viewId, childCount);
        }

        // The params are read as margin params to get the new child's margins.
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) _lp;
        measureChild(child, true);
        putSize(viewId, (isHorizontal() ? child.getMeasuredWidth() : child.getMeasuredHeight()), true);

        // now lay out the view in the correct location
        int left = 0;
        int top = 0;

        boolean horizontal = isHorizontal();
        if (horizontal) {
            // First child: LTR starts at its left margin; RTL aligns its right edge with
            // layoutWidth minus its right margin.
            left = !rtl ? lp.leftMargin : (layoutWidth - lp.rightMargin) - child.getMeasuredWidth();
        } else {
            top = lp.topMargin;
        }

        if (1 < getChildCount()) {
            // The previous child is the second-to-last id in childIds, meaning the last one added,
            // not necessarily the one before it in position.
            View previous = getChildAt(childIndexMap.get(childIds.get(childIds.size() - 2)).intValue());
            if (isHorizontal()) {

                child.setTranslationX(previous.getTranslationX());
                if (!rtl) {
                    left += previous.getLeft() + previous.getWidth() + ((LayoutParams) previous.getLayoutParams()).rightMargin;
                } else {
                    left = previous.getLeft() - ((LayoutParams) previous.getLayoutParams()).leftMargin - child.getMeasuredWidth() - lp.rightMargin;
                }
            } else {
                child.setTranslationY(previous.getTranslationY());
                top += previous.getTop() + previous.getHeight() + ((LayoutParams) previous.getLayoutParams()).bottomMargin;
            }
        }

        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    @Override
    public void bringChildToFront(View child) {
        // Views that are not children are ignored.
        if (null == child || 0 > indexOfChild(child)) {
            return;
        }

        super.bringChildToFront(child);
        // The child moves to the last position, so indices are rebuilt, but childIds is unchanged
        // and iteration order stays as before.
        rebuildIndex();
    }

    @Override
    public LayoutParams generateLayoutParams(final ViewGroup.LayoutParams source) {
        return new LayoutParams(source);
    }

    @Override
    public LayoutParams generateLayoutParams(final AttributeSet source) {
        return new LayoutParams(getContext(), source);
    }

    @Override
    public boolean checkLayoutParams(final ViewGroup.LayoutParams lp) {
        // Only this LayoutParams type or a subclass is accepted. Other params go through
        // generateLayoutParams(source), which copies the base fields and leaves every flag false
        // and both unobscurable values 0, whereas XML defaults the percentage to 1.
        return LayoutParams.class.isAssignableFrom(lp.getClass());
    }

    /**
     * Show a hidden child. Note that we must show <b>all</b> the hidden chidren to the right/below.
     * @param childId the id of the hidden child to show
     */
    public void showAnimated(final int childId) {
        // 600 ms with accelerate-decelerate easing.
        animateIn(childId, 600, new AccelerateDecelerateInterpolator());
    }

    /**
     * Returns for an unknown id, a child that is not off-screen, or a state with the
     * VISIBILITY_HIDDEN or VISIBILITY_ANIMATING bit set. It marks every child from the last back
     * through this one as animating. It then runs a SlideAnimation with showing false, and the
     * listener sets those children to VISIBILITY_HIDDEN at the end.
     */
    public final void animateIn(final int childId, final int duration, final Interpolator interpolator) {
        final Integer index = childIndexMap.get(childId);
        if (null == index) {
            return;
        }
        final View child = getChildAt(index);
        final int state = getChildVisibility(childId);
        // INVISIBLE and GONE share no bits with the two custom flags, so a child in either state
        // passes this check.
        if (null == child || (!((LayoutParams) child.getLayoutParams()).offScreen) || 0 != (state & (VISIBILITY_HIDDEN | VISIBILITY_ANIMATING))) {
            return;
        }

        // make all children to the right of this one visible
        boolean passedChild = false;
        // The break on the iteration after the matching index makes the walk include the child
        // itself.
        for (final int processedViewIndex : reverseChildren()) {
            if (passedChild) {
                break;
            }
            if (processedViewIndex == index.intValue()) {
                passedChild = true;
            }
            final View processedView = getChildAt(processedViewIndex);
            final int processedViewState = getChildVisibility(processedView.getId());
            if (VISIBILITY_ANIMATING != processedViewState) {
                setChildVisibility(processedView.getId(), VISIBILITY_ANIMATING);
            }

        }

        final Animation anim = new SlideAnimation(childId, false);
        anim.setDuration(duration);
        anim.setInterpolator(interpolator);
        anim.setAnimationListener(new VisibilityAnimationListener(childId, false));
        startAnimation(anim);
    }

    /**
     * Hide a showing child.
     * @param childId the id of the showing child to hide
     */
    public void hideAnimated(final int childId) {
        animateOut(childId, 600, new AccelerateDecelerateInterpolator());
    }

    /**
     * Returns for an unknown id, a child that is not off-screen, or a state with the INVISIBLE or
     * GONE bit set; an unrecorded id reads VISIBILITY_HIDDEN and passes. It marks the child
     * INVISIBLE, which still counts as visible, and runs a SlideAnimation with showing true. The
     * listener sets the child GONE at the end.
     */
    public final void animateOut(final int childId, final int duration, final Interpolator interpolator) {
        final Integer index = childIndexMap.get(childId);
        if (null == index) {
            return;
        }
        final View child = getChildAt(index);
        final int state = getChildVisibility(childId);
        if (null == child || (!((LayoutParams) child.getLayoutParams()).offScreen) || 0 != (state & (INVISIBLE | GONE))) {
            return;
        }

        setChildVisibility(childId, INVISIBLE);
        final Animation anim = new SlideAnimation(childId, true);
        anim.setDuration(duration);
        anim.setInterpolator(interpolator);
        anim.setAnimationListener(new VisibilityAnimationListener(childId, true));

        startAnimation(anim);
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {
        /**
         * Main-axis size that measureChild applies. It comes from the calculator, from
         * LinearLayout's measurement, from reflowFrom, or from each animation frame.
         */
        public int computedSize;
        @ViewDebug.ExportedProperty(category = "layout")
        public boolean offScreen;
        @ViewDebug.ExportedProperty(category = "layout")
        public boolean translatable;
        @ViewDebug.ExportedProperty(category = "layout")
        public boolean resizable;
        @ViewDebug.ExportedProperty(category = "layout")
        public int minSize;
        @ViewDebug.ExportedProperty(category = "layout")
        public int unobscurableSize;
        @ViewDebug.ExportedProperty(category = "layout")
        public float unobscurablePercentage;
        /**
         * When set, unobscurableSize is used as an absolute pixel amount; otherwise
         * unobscurablePercentage of the child's size is used.
         */
        public boolean hasUnobscurableSize;
        @ViewDebug.ExportedProperty(category = "layout")
        public boolean rtl;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TabletLayout_Layout);
            offScreen = array.getBoolean(R.styleable.TabletLayout_Layout_offScreen, false);
            // Translatable defaults to the value of offScreen.
            translatable = array.getBoolean(R.styleable.TabletLayout_Layout_translatable, offScreen);
            resizable = array.getBoolean(R.styleable.TabletLayout_Layout_resizable, false);
            minSize = array.getDimensionPixelSize(R.styleable.TabletLayout_Layout_minSize, 0);
            unobscurableSize = array.getDimensionPixelSize(R.styleable.TabletLayout_Layout_unobscurableSize, 0);
            unobscurablePercentage = array.getFloat(R.styleable.TabletLayout_Layout_unobscurablePercentage, 1.0f);
            // Keeps the percentage between 0 and 1; for example 1.5 becomes 1.0 and -0.2 becomes
            // 0.
            unobscurablePercentage = Math.min(1.0f, unobscurablePercentage);
            unobscurablePercentage = Math.max(0.0f, unobscurablePercentage);
            // True whenever the attribute is present, even with a value of 0, which then makes the
            // whole child coverable.
            hasUnobscurableSize = array.hasValue(R.styleable.TabletLayout_Layout_unobscurableSize);
            rtl = array.getBoolean(R.styleable.TabletLayout_Layout_layoutRTL, false);
            array.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Copies only the width and height of the source; the flags and sizes take Java defaults.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
