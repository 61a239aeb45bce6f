package com.pridato.android.presentation.fileManager.GoogleDrive;

/**
 * UI hooks for Drive work. addAsyncCount takes an amount, while subtractAsyncCount takes no
 * argument.
 */
public interface GoogleDriveManagerCallback {
    /**
     * This function is used to show loader when we are processing something in background
     */
    void showLoader();

    /**
     * This function is used to show pick backup dialog
     */
    void showPickBackupDialog();

    /**
     * This function is used to show files found alert dialog
     */
    void showFilesFoundAlertDialog();

    /**
     * This function will show error if something goes wrong
     *
     * @param error the error message
     */
    void showError(String error);

    /**
     * This function is used to add to the count of running background operations
     *
     * @param count amount to add
     */
    void addAsyncCount(int count);

    /**
     * This function is used to subtract from the count of running background operations
     */
    void subtractAsyncCount();

    /**
     * This function is used to check database downgrade is necessary or not
     */
    void checkDatabaseDownGrade();
}
