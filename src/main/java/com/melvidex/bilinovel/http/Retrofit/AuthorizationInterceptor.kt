/*
 * Adds the Authorization header from the "token" entry in the private "user" shared preferences,
 * unless the request already has one; a missing or empty token leaves the request without the
 * header.
 */
package com.melvidex.bilinovel.http.Retrofit

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Request

class AuthorizationInterceptor(private val context: Context):Interceptor {
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val request : Request = chain.request()
        // A header set by the caller is kept as is, and preferences are not read.
        if(request.header("Authorization")!=null){
            return chain.proceed(request)
        }

        // Preferences are read on every request, so a newly saved or cleared token takes effect on
        // the next call.
        val pre = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        val token:String? = pre.getString("token",null)

        val builder=request.newBuilder()
        if(token!=null && token.isNotEmpty()){
            builder.addHeader("Authorization",token)
        }

        val newRequest = builder.build()

        return chain.proceed(newRequest)
    }
}
