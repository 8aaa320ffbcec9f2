/*
 * Reads an app-identifying value from a held Context on each invoke(). Kind 0 returns
 * AppPackageInterceptor.readPackageName and any other kind returns readInstallationId. The Context
 * is kept as given for the object's lifetime.
 */
package com.melvidex.bilinovel.http.Retrofit;

import android.content.Context;

import w3.a_2;

public final class PackageInterceptorSupplier implements a_2 {
    public final Context context;
    public final int kind;

    public PackageInterceptorSupplier(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AppPackageInterceptor.readPackageName(this.context);
            default:
                return AppPackageInterceptor.readInstallationId(this.context);
        }
    }
}
