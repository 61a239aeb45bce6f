/*
 * Retrofit interface with one GET request that sends a redeem code as the "redeem" query
 * parameter.
 */
package com.pridato.android.presentation.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface APIService {
    @GET("ac/chrome/apps/licenses")
    Call<ResponseBody> redeemCode(@Query("redeem") String redeemCode);
}
