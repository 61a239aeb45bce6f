/*
 * Generates file ids as random UUID strings, each a fresh 36-character value per call.
 */
package com.pridato.android.presentation.fileManager.impl;

import com.pridato.android.presentation.fileManager.FileIdGenerator;

import java.util.UUID;

public class UUIDFileIdGenerator implements FileIdGenerator {

    @Override
    public String generate() {
        return UUID.randomUUID().toString();
    }
}
