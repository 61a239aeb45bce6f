/*
 * Shows page thumbnails in the side menu, highlights the selected page and reorders pages by drag.
 * pages and images are parallel lists indexed by position; every swap touches both, so they stay
 * the same length and order. Selection is kept twice: selectedPageId drives the highlight, while
 * currentPageIndex follows the selected page's position through moves so onDragComplete can report
 * where it ended up.
 */
package com.pridato.android.presentation.drawingScreen.multipageSideMenu;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridato.android.R;
import com.pridato.android.presentation.domain.DrawingScreenMetadata;
import com.pridato.android.presentation.fileManager.FileMetadataService;

import java.util.Collections;
import java.util.List;

public class SideMenuPageAdapter extends RecyclerView.Adapter<PageViewHolder> implements SideMenuItemMoveCallbackListener {

	private List<DrawingScreenMetadata> pages;
	private List<Bitmap> images;
	/**
	 * Id of the highlighted page. It stays null if the list was empty at construction and no page
	 * has been selected since.
	 */
	private String selectedPageId;
	private final FileMetadataService mFileMetadataService;
	private SideMenuPageAdapterListener mListener;
	private int currentPageIndex;

	public SideMenuPageAdapter(List<DrawingScreenMetadata> pagesMetadata, List<Bitmap> pageIcons, FileMetadataService fileMetadataService) {
		pages = pagesMetadata;
		images = pageIcons;
		if (!pages.isEmpty()) {
			selectedPageId = pages.get(0).getId();
		}
		mFileMetadataService = fileMetadataService;
		currentPageIndex = 0;
	}

	@NonNull
	@Override
	public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view;
		if (viewType == 0) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.portrait_page_cell, parent, false);
		} else {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.landscape_page_cell, parent, false);
		}
		return getPageViewHolder(view);
	}

	private PageViewHolder getPageViewHolder(View pageCellView) {
		PageViewHolder holder = new PageViewHolder(pageCellView);
		holder.setListener(new PageViewHolderListener() {
			@Override
			public void pageClick(int pageIndex) {
				// Ignores taps from holders that no longer have an adapter position.
				if (pageIndex == RecyclerView.NO_POSITION) {
					return;
				}
				if (mListener != null) {
					mListener.onPageClick(pageIndex);
				}
				currentPageIndex = pageIndex;
				updateSelectedPageId(pages.get(pageIndex).getId());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
		DrawingScreenMetadata pageMetadata = pages.get(position);
		holder.bind(pageMetadata, images.get(position));

		// Both branches set a color because reused holders would otherwise keep a stale highlight.
		if (selectedPageId != null && selectedPageId.equals(pageMetadata.getId())) {
			holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPrimary));
		} else {
			holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
		}
	}

	@Override
	public int getItemViewType(int position) {
		Bitmap pageBitmap = images.get(position);
		// A bitmap wider than tall gives landscape. A square one, with ratio 1, counts as
		// portrait. The type picks the layout in onCreateViewHolder.
		float ratio = (float) pageBitmap.getWidth() / (float) pageBitmap.getHeight();

		if (ratio > 1) {
			// Landscape orientation
			return 1;
		}
		// Portrait orientation
		return 0;
	}

	@Override
	public int getItemCount() {
		return pages.size();
	}

	public void updatePages(List<DrawingScreenMetadata> pagesMetadata, List<Bitmap> pageIcons) {
		pages = pagesMetadata;
		images = pageIcons;
		notifyDataSetChanged();
	}

	public void updatePageNumbers() {
		for (int i = 0; i < pages.size(); i++) {
			DrawingScreenMetadata pageMetadata = pages.get(i);
			// Numbers are 1-based and rewritten from list order, then saved through the metadata
			// service.
			pageMetadata.setPageNumber(String.valueOf(i + 1));

			mFileMetadataService.updatePageNumber(pages.get(i), i + 1);
		}
		notifyDataSetChanged();
	}

	public void updateSelectedPageId(String pageId) {
		selectedPageId = pageId;
		notifyDataSetChanged();
	}

	public void setListener(SideMenuPageAdapterListener listener) {
		mListener = listener;
	}

	/* SideMenuItemMoveCallbackListener */
	@Override
	public void onRowMoved(int from, int to) {
		// Adjacent swaps shift the moved item into place. For a move from 1 to 3, the code swaps 1
		// with 2 and then 2 with 3. The item lands at 3, and the items that were at 2 and 3 move
		// to 1 and 2.
		if (from < to) {
			for (int i = from; i < to; i++) {
				Collections.swap(pages, i, i + 1);
				Collections.swap(images, i, i + 1);
			}
		} else {
			for (int i = from; i > to; i--) {
				Collections.swap(pages, i, i - 1);
				Collections.swap(images, i, i - 1);
			}
		}
		// Keeps currentPageIndex on the same page. With current at 2, a move from 1 to 3 shifts
		// the current page to 1. A move from 3 to 1 shifts it to 3.
		if (currentPageIndex == from) {
			currentPageIndex = to;
		} else if (from < currentPageIndex && to >= currentPageIndex) {
			currentPageIndex--;
		} else if (from > currentPageIndex && to <= currentPageIndex) {
			currentPageIndex++;
		}
		notifyItemMoved(from, to);
	}

	@Override
	public void onDragComplete() {
		// Renumbering runs before the listener is told, so the listener sees the updated page
		// numbers.
		updatePageNumbers();
		if (mListener != null) {
			mListener.onPagesReordered(currentPageIndex);
		}
	}
}
