/*
 * Checked exception carrying only a message, for a folder that already exists.
 */
package com.pridato.android.presentation.fileManager;

public class FolderExistsException extends Exception {
    public FolderExistsException(String message) {
        super(message);
    }
}
