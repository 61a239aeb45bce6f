/*
 * Screen-side callbacks through which EditImagePresenter hands over sorted pages, refreshes the
 * pager, shows messages and closes the screen.
 */
package com.pridato.android.presentation.editScreen;

import com.pridato.android.presentation.domain.DrawingScreenMetadata;

import java.util.List;

public interface EditScreenView {
    void setDrawingScreenPages(List<DrawingScreenMetadata> pages); // Just to get a list of pages
    void setPages(List<DrawingScreenMetadata> pages);

    void refreshViewPager(boolean isAdded);
    void finishActivity(boolean isWorkSheetCreated, String fileMetadataId);
    void showToast(String toast);

}
