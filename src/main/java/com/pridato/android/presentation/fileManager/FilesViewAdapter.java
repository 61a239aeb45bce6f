/*
 * Shows FileMetadata rows in a RecyclerView and passes row clicks, option clicks, thumbnail
 * requests and drag-and-drop moves to a Listener. Binding fills each row from mData and takes
 * thumbnails from an in-memory LRU cache, which updateThumb fills after onRequestThumbFor asks for
 * one. A long press on a file row starts a system drag and records the row's position in
 * draggedPosition. Dropping it on a folder row reports the move and removes the row, and dragging
 * over the first or last visible row smooth-scrolls the list. filter narrows mData to matching
 * names from mOriginalData, so setmOriginalData must record the full list before filtering.
 */
package com.pridato.android.presentation.fileManager;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.pridato.android.R;
import com.pridato.android.presentation.domain.FileMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FilesViewAdapter extends RecyclerView.Adapter<FileViewHolder> {
    private final Context mContext;
    private final Listener mListener;
    /**
     * Thumbnails are keyed by FileMetadata, so lookups depend on its equals and hashCode; the
     * budget is in kilobytes, the same unit sizeOf returns.
     */
    private final LruCache<FileMetadata, Bitmap> mThumbsCache;
    private List<FileMetadata> mData = new ArrayList<>();
    /**
     * This starts as the same list object as mData, so until filter swaps mData for a new list, a
     * change to either shows in both.
     */
    private List<FileMetadata> mOriginalData = mData;
    private List<FileMetadata> mFilteredFilesList;
    /**
     * Adapter position of the row being dragged, set on long press and read by the folder row that
     * receives the drop; a single int tracks one drag at a time.
     */
    private int draggedPosition = 0;

    public FilesViewAdapter(Context context, Listener listener) {
        this.mContext = context;
        this.mListener = listener;
        // Heap limit in kilobytes, of which one eighth becomes the cache budget; a 256 MB heap
        // gives 262144 KB and a 32768 KB cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        mThumbsCache = new LruCache<FileMetadata, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(FileMetadata key, Bitmap value) {
                // Counts each bitmap in whole kilobytes to match the budget; a 100x100 ARGB_8888
                // bitmap is 40000 bytes and counts as 39.
                return value.getByteCount() / 1024;
            }
        };
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.files_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        // A position past the end of mData binds nothing and leaves the recycled row's old
        // content.
        if (position < mData.size()) {
            FileMetadata fileMetadata = mData.get(position);
            holder.updateName(fileMetadata.getName());
            holder.setIconTooltip(fileMetadata.getName());
            holder.updateCreationDate(fileMetadata.getCreationDate());
            if (fileMetadata.getIsDir()) {
                holder.updateIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_folder_black_24dp));
                // The ".." entry leads to the parent folder, so it shows no creation date or
                // worksheet count.
                if (!Objects.equals(fileMetadata.getName(), "..")) {
                    holder.showCreationDateField();
                    // A worksheet count of zero sets no folder detail.
                    if (fileMetadata.getNumberOfWorksheets() != 0) {
                        holder.setFolderDetail(fileMetadata.getNumberOfWorksheets());
                    }

                } else {
                    holder.hideCreationDateField();
                }
            } else {
                Bitmap thumb = mThumbsCache.get(fileMetadata);
                if (thumb != null) {
                    holder.updateIcon(new BitmapDrawable(mContext.getResources(), thumb));
                } else {
                    // Shows a gray placeholder and asks the listener for a thumbnail, which
                    // reaches the cache later through updateThumb.
                    holder.updateIcon(ContextCompat.getDrawable(mContext, R.drawable.gray_circle));
                    mListener.onRequestThumbFor(fileMetadata);
                    // Reads the cache again, so a thumbnail stored through updateThumb during
                    // onRequestThumbFor shows without waiting for a rebind.
                    holder.updateIcon(new BitmapDrawable(mContext.getResources(), mThumbsCache.get(fileMetadata)));
                }
                holder.showCreationDateField();
                holder.setFileDetail(fileMetadata);
            }

            // Listeners are set again on every bind because holders are recycled; each one
            // captures the item bound now.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fileMetadata.getIsDir()) {
                        mListener.onChooseDir(fileMetadata);
                    } else {
                        mListener.onChooseDocument(fileMetadata);
                    }
                }
            });

            holder.mShowMoreOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onChooseMoreOptions(fileMetadata, holder.mShowMoreOptionsButton);
                }

            });

            setupScrollDragAndDrop(holder, fileMetadata);
            setupAutoScroll(holder, fileMetadata);
        }


    }


    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Empties mData in place; while mOriginalData is the same list object, it is emptied too.
     */
    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }


    /**
     * Caches the thumbnail only for an item equal to one in mData. It does not notify the adapter,
     * so the row picks up the thumbnail at its next bind.
     */
    public void updateThumb(FileMetadata fileMetadata, Bitmap fileThumb) {
        if (fileMetadata == null || fileThumb == null) {
            return;
        }
        int position = mData.indexOf(fileMetadata);
        if (position < 0) {
            return;
        }
        mThumbsCache.put(fileMetadata, fileThumb);
    }

    /**
     * Replaces the equal item in mData with the given one and rebinds only that row; an item not
     * in mData is ignored.
     */
    public void updateItem(FileMetadata fileMetadata) {
        int index = mData.indexOf(fileMetadata);
        if (index >= 0) {
            mData.set(index, fileMetadata);
            notifyItemChanged(index);
        }
    }

    /**
     * A duplicate is not added, but a refresh is still scheduled.
     */
    public void add(FileMetadata fileMetadata) {
        if (!mData.contains(fileMetadata)) {
            mData.add(fileMetadata);
            Bitmap thumb = mThumbsCache.get(fileMetadata);
            if (thumb == null) {
                mListener.onRequestThumbFor(fileMetadata);
            }
        }
        // The refresh is posted to the current thread's Looper, so it runs after the caller
        // returns; each call posts its own refresh.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Case-insensitive substring match over mOriginalData: the query "rep" keeps "Report.pdf", and
     * an empty query keeps every item. mData then points at the new list, so later adds, updates
     * and drop removals change only the filtered list.
     */
    public void filter(String query) {
        mFilteredFilesList = new ArrayList<>();
        for (FileMetadata fileMetadata : mOriginalData) {
            if (fileMetadata.getName().toLowerCase().contains(query.toLowerCase())) {
                mFilteredFilesList.add(fileMetadata);
            }
        }
        mData = mFilteredFilesList;
        notifyDataSetChanged();
    }

    /**
     * Makes the current mData the base list that filter searches; it has to run before filter for
     * the filter to see these items.
     */
    public void setmOriginalData() {
        this.mOriginalData = mData;
    }

    private void setupScrollDragAndDrop(final FileViewHolder holder, final FileMetadata fileMetadata) {
        // The row and its icon share this listener, so a long press on either one starts the drag.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // Returning false leaves scroll gestures unconsumed, so the list can still
                    // scroll.
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Only files can be dragged. The clip's label and text come from the row's
                    // tag, and the icon draws the drag shadow.
                    if (!fileMetadata.getIsDir()) {
                        ClipData.Item item = new ClipData.Item((CharSequence) holder.itemView.getTag());
                        ClipData dragData = new ClipData((CharSequence) holder.itemView.getTag(),
                                new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                        View.DragShadowBuilder myShadow = new FileDragShadow(holder.mIconView);
                        holder.itemView.startDragAndDrop(dragData, myShadow, null, 0);
                        // Records the dragged row so the folder that receives the drop knows which
                        // item moved. Its position now, not the one it was bound at: a drop removes
                        // a row without rebinding the rows below it.
                        draggedPosition = holder.getBindingAdapterPosition();
                    }
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        holder.itemView.setOnTouchListener(onTouchListener);
        holder.mIconView.setOnTouchListener(onTouchListener);

    }

    private void setupAutoScroll(FileViewHolder holder, FileMetadata fileMetadata) {
        holder.itemView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    // Returning true for ACTION_DRAG_STARTED keeps this row receiving the rest of
                    // the drag's events.
                    case DragEvent.ACTION_DRAG_STARTED:
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        // Folder rows dim to half alpha while a drag is over them, marking a drop
                        // target; EXITED and ENDED restore full alpha.
                        if (fileMetadata.getIsDir()) {
                            holder.itemView.setAlpha(0.5f);
                        }
                        // The row's parent is the RecyclerView, whose layout manager handleScroll
                        // reads.
                        RecyclerView recyclerView = (RecyclerView) v.getParent();
                        handleScroll(recyclerView, v);
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        if (fileMetadata.getIsDir()) {
                            holder.itemView.setAlpha(1f);
                        }

                        break;
                    case DragEvent.ACTION_DROP:
                        if (fileMetadata.getIsDir()) {
                            // Reports the dragged item and this folder to the listener, then
                            // removes the dragged row. Returning true accepts the drop, while a
                            // file row returns false and refuses it.
                            mListener.onChangeParentDir(mData.get(draggedPosition), fileMetadata);
                            mData.remove(draggedPosition);
                            notifyItemRemoved(draggedPosition);
                            return true;
                        } else {
                            return false;
                        }
                    case DragEvent.ACTION_DRAG_ENDED:
                        if (fileMetadata.getIsDir()) {
                            holder.itemView.setAlpha(1f);
                        }
                        break;
                    default:
                        // Unknown actions are reported as not handled.
                        return false;
                }

                return true;
            }
        });
    }

    /**
     * Runs on every drag location event, so a new scroller is built each time.
     */
    private void handleScroll(final RecyclerView recyclerView, View dragView) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Half a millisecond per pixel gives a fixed scroll speed that does not depend on
                // screen density.
                return 0.5f;
            }
        };
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        // Scroll up if we're near the top.
        if (layoutManager.findViewByPosition(first) == dragView) {
            // Clamps the target to the list: first=3 scrolls to 2, and first=0 stays at 0. At the
            // bottom, last+1 is capped at mData.size()-1.
            smoothScroller.setTargetPosition(Math.max(first - 1, 0));
            layoutManager.startSmoothScroll(smoothScroller);
        } else if (layoutManager.findViewByPosition(last) == dragView) {
            smoothScroller.setTargetPosition(Math.min(last + 1, mData.size() - 1));
            layoutManager.startSmoothScroll(smoothScroller);
        }
    }


}
