/*
 * Binds a list of page bitmaps to RecyclerView items, inflating one scroll_page_holder layout per
 * bitmap. The item count is the list's size, and updatePages swaps in a new list and redraws every
 * item.
 */
package com.pridato.android.presentation.editScreen;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pridato.android.R;

import java.util.ArrayList;
import java.util.List;

public class ViewPager2Adapter extends RecyclerView.Adapter<ViewPager2Adapter.ScrollPageViewHolder> {

    private List<Bitmap> images = new ArrayList<>();

    public ViewPager2Adapter(List<Bitmap> images) {
        // Keeps the caller's list itself, replacing the empty default, so later changes to that
        // list show up on the next bind.
        this.images = images;
    }

    @NonNull
    @Override
    public ScrollPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scroll_page_holder, parent, false);

        return new ScrollPageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ScrollPageViewHolder holder, int position) {
        holder.bind(images.get(position));
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    class ScrollPageViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        ScrollPageViewHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.page_image);
        }


        /**
         * A null bitmap is skipped, so a recycled view keeps the image it last showed.
         */
        void bind(Bitmap bitmap) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

    }

    /**
     * Keeps the given list rather than a copy. notifyDataSetChanged rebinds all items because no
     * finer change is worked out.
     */
    public void updatePages(List<Bitmap> pages) {
        this.images = pages;
        notifyDataSetChanged();
    }
}
