package com.melvidex.bilinovel.http.Retrofit

import com.melvidex.bilinovel.utlis.ApiServerClock
import N3.F_2
import N3.s_2
import N3.t_2
import O3.c_2
import S3.d_2
import S3.g
import java.text.DateFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Passes the server's Date header to [ApiServerClock] for successful, non-cached HTTPS
 * API responses whose host and port match those of the request.
 */
class ApiServerTimeInterceptor(
    private val synchronize: (Long) -> Unit = ApiServerClock::synchronize
) : t_2 {
    override fun intercept(chain: s_2): F_2 {
        chain as g
        val request = chain.e
        val response = chain.b(request)
        val responseUrl = response.a.a
        val hasCache = response.v != null && response.u == null
        if (response.d() &&
            !hasCache &&
            responseUrl.j &&
            responseUrl.d == request.a.d &&
            responseUrl.e == request.a.e &&
            responseUrl.b().startsWith("/phone/api/client/bilinovel/")
        ) {
            val dateHeader = response.s.a("Date")
            var date: Date? = null
            if (dateHeader != null && dateHeader.isNotEmpty()) {
                val position = ParsePosition(0)
                // This first format must consume the whole header. A partial parse moves on to the
                // other formats.
                val parsed = (d_2.a.get() as DateFormat).parse(dateHeader, position)
                if (position.index == dateHeader.length) {
                    date = parsed
                } else {
                    // Fall back to the other accepted HTTP date formats.
                    synchronized(d_2.b) {
                        for (i in d_2.b.indices) {
                            val format = d_2.c[i] ?: SimpleDateFormat(d_2.b[i], Locale.US).also {
                                it.timeZone = c_2.e
                                d_2.c[i] = it
                            }
                            // Reset for every format. Any advance past 0 counts as a match, even
                            // if trailing text remains.
                            position.index = 0
                            val candidate = format.parse(dateHeader, position)
                            if (position.index != 0) {
                                date = candidate
                                break
                            }
                        }
                    }
                }
            }
            // An absent, empty or unparseable header leaves the clock untouched. Otherwise the
            // epoch milliseconds are passed on.
            date?.let { synchronize(it.time) }
        }
        return response
    }
}
