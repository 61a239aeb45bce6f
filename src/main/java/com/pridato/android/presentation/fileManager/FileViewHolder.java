/*
 * Holds the views of one file-manager list row, which are an icon, a name, a subtitle line and a
 * more-options button, and fills them on request. The subtitle line starts as the formatted
 * creation date. setFolderDetail and setFileDetail append to whatever text the line currently
 * shows. So updateCreationDate has to run before them on each bind, or counts from an earlier bind
 * stay on a reused row.
 */
package com.pridato.android.presentation.fileManager;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridato.android.R;
import com.pridato.android.presentation.domain.DrawingScreenMetadata;
import com.pridato.android.presentation.domain.FileMetadata;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileViewHolder extends RecyclerView.ViewHolder {
    private final TextView mCreationDateView;

    public final ImageView mIconView;

    public final ImageButton mShowMoreOptionsButton;

    private final TextView mNameView;


    public FileViewHolder(View view) {
        super(view);
        mIconView = view.findViewById(R.id.row_icon);
        mNameView = view.findViewById(R.id.row_name);
        mCreationDateView = view.findViewById(R.id.row_creation_date);

        mShowMoreOptionsButton = view.findViewById(R.id.more_options_button);

    }

    public void updateIcon(Drawable drawable){
        mIconView.setImageDrawable(drawable);
    }

    public void setIconTooltip(String tooltip){
        mIconView.setTooltipText(tooltip);
    }

    public void updateName(String name){
        mNameView.setText(name);
    }

    public void updateCreationDate(Date creationDate){
        // Uses English month names whatever the device locale: a three-letter month, a two-digit
        // day and a four-digit year.
        DateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
        String date = dateFormat.format(creationDate);
        mCreationDateView.setText(date);
    }

    public void showCreationDateField(){
        mCreationDateView.setVisibility(View.VISIBLE);
    }

    public void hideCreationDateField(){
        mCreationDateView.setVisibility(View.GONE);
    }

    public void setFolderDetail(int subtitleNumber){
        String existingSubtitle = mCreationDateView.getText().toString();
        String worksheetString;
        // For example, 1 appends " - 1 Worksheet" and 3 appends " - 3 Worksheets"; 0 also takes
        // the plural.
        if(subtitleNumber == 1){
            worksheetString = " Worksheet";
        }
        else{
            worksheetString = " Worksheets";
        }
        mCreationDateView.setText(existingSubtitle + " - " + subtitleNumber + worksheetString );
    }

    public void setFileDetail(FileMetadata fileMetadata){

        List<DrawingScreenMetadata> drawingScreenMetadataList = fileMetadata.getDrawingScreenMetadataList();

        //only shown for more than one page
        if(drawingScreenMetadataList != null && drawingScreenMetadataList.size()>1) {
            String existingSubtitle = mCreationDateView.getText().toString();
            mCreationDateView.setText(existingSubtitle + " - " + drawingScreenMetadataList.size() +" Pages");
        }
    }

}
