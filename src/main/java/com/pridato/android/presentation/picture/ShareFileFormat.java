/*
 * Lists the formats a picture can be shared in, each constant giving its MIME type; STP maps to
 * generic binary.
 */
package com.pridato.android.presentation.picture;

public enum ShareFileFormat {
    JPEG {
        @Override
        public String mimeType() {
            return "image/jpeg";
        }
    }, PDF {
        @Override
        public String mimeType() {
            return "application/pdf";
        }
    }, STP {
        @Override
        public String mimeType() {
            return "application/octet-stream";
        }
    };

    public abstract String mimeType();
}
