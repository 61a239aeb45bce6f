/*
 * Fragment that shows one instruction step as a text block and a screenshot. Text and image can be
 * set before the view exists; they are kept in fields and applied in onViewCreated, or applied at
 * once if the views are already bound.
 */
package com.pridato.android.presentation.instructions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pridato.android.R;
import com.squareup.picasso.Picasso;

public class InstructionPage extends Fragment {

    private ImageView mScreenshotView;

    private TextView mContent;

    private String mCurrentText;

    /**
     * Boxed so that null means no image was chosen, which makes onViewCreated show the app icon
     * instead.
     */
    private Integer mCurrentImageResource;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.instruction_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mContent = view.findViewById(R.id.instruction_content);
        mScreenshotView = view.findViewById(R.id.instruction_screenshot);

        if (mCurrentText != null) mContent.setText(mCurrentText);

        if (mCurrentImageResource != null) {
            updateImageView(mCurrentImageResource);
        } else {
            // Fallback when no screenshot was set: the icon is centred inside the view rather than
            // stretched to fill it.
            Picasso.get()
                    .load(R.drawable.icon)
                    .fit()
                    .centerInside()
                    .into(mScreenshotView);
        }
    }

    public void updateContent(String text) {
        mCurrentText = text;
        if (mContent != null) mContent.setText(mCurrentText);
    }

    /**
     * The screenshot loads with fit() only, so Picasso resizes it to the view's size without
     * centerInside.
     */
    public void updateImageView(int imgResourceId) {
        mCurrentImageResource = imgResourceId;
        if (mScreenshotView != null) {
            Picasso.get()
                    .load(imgResourceId)
                    .fit()
                    .into(mScreenshotView);
        }
    }
}
