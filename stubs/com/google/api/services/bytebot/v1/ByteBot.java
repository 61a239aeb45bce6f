// Stand-in for the Byte-bot licensing API's generated client (only what ByteBotAsyncTask calls).
// It makes no request: every licence-status query fails with an HTTP 404 response exception,
// which the app's own code treats as "this user has no licence" (ByteBotStatus.NO_LICENSE).
package com.google.api.services.bytebot.v1;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.bytebot.v1.model.GetLicenseStatusResponse;

import java.io.IOException;

public class ByteBot {

    private ByteBot() {
    }

    public Applications applications() {
        return new Applications();
    }

    public class Applications {

        private Applications() {
        }

        public GetLicenseStatus getLicenseStatus(String name) {
            return new GetLicenseStatus();
        }

        public class GetLicenseStatus {

            private GetLicenseStatus() {
            }

            /** Always throws an HTTP 404 exception (message "404 Not Found"); never returns. */
            public GetLicenseStatusResponse execute() throws IOException {
                throw new HttpResponseException.Builder(404, "Not Found", new HttpHeaders())
                        .setMessage("404 Not Found")
                        .build();
            }
        }
    }

    public static final class Builder {

        /** Arguments are accepted and ignored; the credential may be null. */
        public Builder(HttpTransport transport, JsonFactory jsonFactory,
                HttpRequestInitializer httpRequestInitializer) {
        }

        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public ByteBot build() {
            return new ByteBot();
        }
    }
}
