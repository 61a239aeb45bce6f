/*
 * Holds one side-menu page cell that shows a page number and thumbnail, and reports a tap anywhere
 * on the cell as the holder's adapter position.
 */
package com.pridato.android.presentation.drawingScreen.multipageSideMenu;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pridato.android.R;
import com.pridato.android.presentation.domain.DrawingScreenMetadata;

public class PageViewHolder extends RecyclerView.ViewHolder {

	private TextView pageNumberTextView;
	private ImageView pageIconImageView;
	private PageViewHolderListener listener;

	public PageViewHolder(@NonNull View itemView) {
		super(itemView);
		pageNumberTextView = itemView.findViewById(R.id.tv_page_number);
		pageIconImageView = itemView.findViewById(R.id.iv_page_icon);

		/* Listeners */
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Can be RecyclerView.NO_POSITION when the holder is not tied to a position. The
				// adapter's listener ignores that value.
				int currentPageIndex = getAdapterPosition();
				listener.pageClick(currentPageIndex);
			}
		});
	}

	/**
	 * Runs on every bind, so both views are overwritten whenever a recycled holder is reused for
	 * another page.
	 */
	public void bind(DrawingScreenMetadata metadata, Bitmap pageBitmap) {
		pageNumberTextView.setText(metadata.getPageNumber());
		pageIconImageView.setImageBitmap(pageBitmap);
	}

	public void setListener(PageViewHolderListener listener) {
		this.listener = listener;
	}
}
