/*
 * Builds intents for the app's own screens, for picking an image or a PDF, and for handing a web
 * page or an email to another app. Each method only returns a new intent and starts nothing, so
 * the caller starts it and, for the two pickers, reads the chosen item from the result.
 */
package com.pridato.android.presentation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pridato.android.presentation.domain.FileMetadata;
import com.pridato.android.presentation.drawingScreen.DrawingScreenActivity;
import com.pridato.android.presentation.instructions.InstructionsActivity;
import com.pridato.android.presentation.settings.SettingsActivity;

import java.net.URL;

/**
 * Builds the intents that move between the app's screens and out of the app.
 */
public class Navigator {

    private static final String WEBSITE = "http://www.app.example/";

    public Intent createIntentForDrawingScreen(Context context, FileMetadata fileMetadata, Boolean share) {
        Intent intent = new Intent(context, DrawingScreenActivity.class);
        // Only the id goes into the intent, so the drawing screen must look up the record itself;
        // a null fileMetadata fails here with a NullPointerException.
        intent.putExtra(DrawingScreenActivity.FILE_METADATA_KEY, fileMetadata.getId());
        intent.putExtra(DrawingScreenActivity.SHARE_SCREEN_KEY, share);
        return intent;
    }

    /** Picks one image; the result's getData() is its Uri. */
    public Intent createPickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /** Picks one PDF document. */
    public Intent createPickDocumentIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // OPENABLE keeps the choice to documents that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        return intent;
    }

    public Intent createIntentForSettings(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    public Intent createInstructionsScreen(Context context) {
        return new Intent(context, InstructionsActivity.class);
    }

    public Intent createIntentForUrl(URL url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
    }

    /** Opens the given page of the app's website. */
    public Intent createIntentForWebPreview(Context context, String page) {
        // The page is appended to the site address as it is, with no separator added and no
        // escaping, so it should be a relative path with no leading slash.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE + page));
    }

    public Intent createIntentForEmailSend(String[] to, String subject, String body) {
        // SENDTO with a bare mailto: Uri lets only email apps answer; the recipients then come
        // from EXTRA_EMAIL, which must be a String array.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }
}
