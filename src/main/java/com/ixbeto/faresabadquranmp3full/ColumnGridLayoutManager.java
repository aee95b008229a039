package com.ixbeto.faresabadquranmp3full;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adjusts the number of columns
 * so that the columns keep a similar width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerViewRef;
	/**
	 * This is set while the super constructor runs, through the overridden setSpanCount. An
	 * initializer on this field would reset it after that call.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerViewRef = new WeakReference<RecyclerView>(view);
		this.setSpanCount(this.calculateSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * The target column width is the screen width divided by initialColumns. Counts from
	 * initialColumns up to initialColumns + 8 are tried, and the one whose column width in the
	 * view is closest to the target wins. Example: a 1280 px screen with 4 columns gives 320. In a
	 * 960 px view, 4 columns give 240 (a difference of 80) and 5 give 192 (a difference of 128).
	 * The difference has grown, so the search stops and 4 is returned.
	 */
	protected final int calculateSpanCount(int initialColumns) {
		RecyclerView recyclerView = this.recyclerViewRef.get();

		if (recyclerView == null) {
			return initialColumns;
		} else if (recyclerView.getWidth() == 0) {
			// grid view hasn't been measured yet, so pick a reasonable number.
			// however, set up a layout listener to determine the correct number of
			// columns once the width is known.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnSpanListener(recyclerView));
			return initialColumns;
		}

		Context context = recyclerView.getContext();

		if (! DeviceUtils.isTablet(context)) {
			// Not running on a tablet --> keep it simple: Don't try to do anything fancy,
			// just return the amount of columns that were requested.
			return initialColumns;
		}

		// initialColumns is at least 1 here, because GridLayoutManager rejects span counts below
		// 1.
		int columnWidth = DeviceUtils.getScreenWidth(context) / initialColumns;
		int bestCandidate = initialColumns;
		int minDifference = Integer.MAX_VALUE;
		int previousDifference = Integer.MAX_VALUE;
		for(int offset =0; offset < 9; offset++) {
			int candidate =  initialColumns + offset;
			int resultingColumnWidth = recyclerView.getWidth() / candidate;
			int difference = Math.abs( resultingColumnWidth - columnWidth);
			if (difference < minDifference) {
				minDifference = difference;
				bestCandidate = candidate;
			} else if (difference > previousDifference) {
				break;
			}
			previousDifference = difference;
		}
		return (bestCandidate);
	}

	protected final class ColumnSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ColumnSpanListener(RecyclerView view) {
			this.recyclerView = view;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// Remove the layout listener before recalculating the span count
			// Before API 16 the removal method has the older name.
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				// This is removed first because setSpanCount triggers a new layout, which would
				// otherwise call this listener again.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
			// If the view was detached in the meantime, calculateSpanCount returns the current
			// count unchanged.
			layoutManager.setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
