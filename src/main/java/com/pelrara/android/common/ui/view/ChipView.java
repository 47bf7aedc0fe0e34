/*
 * A chip that inflates the contact_chip layout and toggles a selected look. A tap on the chip
 * shows the colour filter and cancel icon when both are hidden, and hides them otherwise. Becoming
 * selected notifies onChipSelected. A tap on the cancel icon reports onChipCancelled and leaves
 * the look unchanged.
 */
package com.pelrara.android.common.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrara.android.common.ui.R;

/**
 * Chip view class. A view widget with chip (contact) name
 * in addition to a profile image.
 */
public class ChipView extends FrameLayout implements View.OnClickListener {
	public ImageView thumbnailView;
	public ImageView cancelView;
	public View colorFilterView;
	public OnChipActionListener listener;

	public ChipView(Context context) {
		super(context);
		// A layout returned by an override of getLayoutResource must contain the ids looked up
		// below; otherwise cancelView is null and the next lines fail.
		inflate(getContext(), getLayoutResource(), this);
		setOnClickListener(this);
		TextView nameView = (TextView)findViewById(R.id.contact_chip_name);
		thumbnailView = (ImageView)findViewById(R.id.contact_chip_image);
		cancelView = (ImageView)findViewById(R.id.contact_chip_cancel);
		cancelView.setOnClickListener(this);
		colorFilterView = findViewById(R.id.contact_chip_color_filter);
	}

	public int getLayoutResource() {
		return R.layout.contact_chip;
	}

	public void refreshClicked() {
		// If only one of the two views is visible, a tap deselects the chip.
		if (colorFilterView.getVisibility() == View.GONE &&
				cancelView.getVisibility() == View.GONE) {
			setViewClicked(true);
		} else {
			setViewClicked(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == cancelView) {
			// With no listener set, a cancel tap does nothing.
			if (listener != null) listener.onChipCancelled(this);
		} else {
			refreshClicked();
		}
	}

	public void setOnViewClickListener(OnChipActionListener l) {
		this.listener = l;
	}

	public void setThumbnail(Bitmap thumbBitmap) {
		if (thumbnailView != null) {
			thumbnailView.setImageBitmap(thumbBitmap);
		}
	}

	public void setViewClicked(boolean clicked) {
		// One visibility value drives both views, so they stay in step.
		final int mViewState = (clicked ? View.VISIBLE : View.GONE);
		// Only selection is reported; deselection calls no listener method.
		if (clicked && listener != null) {
			listener.onChipSelected(this);
		}
		colorFilterView.setVisibility(mViewState);
		cancelView.setVisibility(mViewState);
	}

	public interface OnChipActionListener {
		void onChipCancelled(ChipView v);
		void onChipSelected(ChipView v);
	}
}
