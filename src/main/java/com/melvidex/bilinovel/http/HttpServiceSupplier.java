/*
 * Returns HTTP-layer objects from static factories on each invoke(). Kind 0 returns
 * NetworkRequestUtil.unitForUserInfo() and 1 RetrofitClient.createRetrofit(). Kinds 2 and 3 return
 * the book and user services. Any other kind returns the version service.
 */
package com.melvidex.bilinovel.http;

import com.melvidex.bilinovel.http.Retrofit.RetrofitClient;

import w3.a_2;

public final class HttpServiceSupplier implements a_2 {
    public final int kind;

    public HttpServiceSupplier(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return NetworkRequestUtil.unitForUserInfo();
            case 1:
                return RetrofitClient.createRetrofit();
            case 2:
                return RetrofitClient.createBookService();
            case 3:
                return RetrofitClient.createUserService();
            default:
                return RetrofitClient.createVersionService();
        }
    }
}
