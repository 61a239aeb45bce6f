/*
 * Supplies the string ids the presenter gives new documents, pages and images.
 */
package com.pridato.android.presentation.fileManager;

public interface FileIdGenerator {
    String generate();
}
