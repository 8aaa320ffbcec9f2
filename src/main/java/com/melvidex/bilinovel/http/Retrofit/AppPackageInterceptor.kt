/*
 * Restricts reading and reward endpoints to the app installed under OFFICIAL_PACKAGE. A matching
 * request from any other package name fails with ClientUpgradeRequiredException before it reaches
 * the network. Matching requests from the official package get an X-App-Package-Name header, and
 * reward paths also get the installation id. Both values come from lambdas that run on each
 * matching request; the Context constructor reads them from the application context and
 * AppInstallationIdentity.
 */
package com.melvidex.bilinovel.http.Retrofit

import android.content.Context
import com.melvidex.bilinovel.http.ClientUpgradeRequiredException
import com.melvidex.bilinovel.security.AppInstallationIdentity
import okhttp3.Interceptor

class AppPackageInterceptor constructor(
    private val packageName: () -> String,
    private val installationId: () -> String
) : Interceptor {

    constructor(context: Context) : this(
        packageName = { context.applicationContext.packageName },
        installationId = { AppInstallationIdentity.get(context) }
    )

    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val request = chain.request()
        // Cuts the path at "/client/" so a base URL prefix does not stop a match.
        val path = normalizePath(request.url.encodedPath)
        if (!requiresPackageName(path)) {
            return chain.proceed(request)
        }
        val currentPackage = packageName()
        if (currentPackage != OFFICIAL_PACKAGE) {
            // Thrown from inside the interceptor, so the call fails with this exception instead of
            // returning a response.
            throw ClientUpgradeRequiredException()
        }
        return chain.proceed(
            request.newBuilder()
                .header("X-App-Package-Name", currentPackage)
                .apply {
                    // Reading paths carry only the package name; the installation id is looked up
                    // only for the two reward paths.
                    if (path in REWARD_PATHS) {
                        header("X-App-Install-Id", installationId())
                    }
                }
                .build()
        )
    }

    companion object {
        const val OFFICIAL_PACKAGE = "com.melvidex.bilinovel"

        private val REWARD_PATHS = setOf(
            "/client/bilinovel/ads/reward/session",
            "/client/bilinovel/ads/reward/entitlement"
        )
        private val READING_PATHS = setOf(
            "/client/bilinovel/novel/getchapter",
            "/client/bilinovel/novel/getNovelText"
        )

        /**
         * "/x/client/a" becomes "/client/a"; a path without "/client/" is returned unchanged.
         */
        private fun normalizePath(path: String): String {
            val index = path.indexOf("/client/")
            return if (index >= 0) path.substring(index) else path
        }

        internal fun requiresPackageName(path: String): Boolean {
            val normalized = normalizePath(path)
            return normalized in READING_PATHS || normalized in REWARD_PATHS
        }
    }
}
