/*
 * Shows the flower total from a response, doing nothing on HTTP failure, a missing body or a code
 * other than 200; missing data shows 0.
 */
package com.melvidex.bilinovel

import com.melvidex.bilinovel.http.Service.BaseResponse
import com.melvidex.bilinovel.http.Service.NovelFlowerStatResponse
import retrofit2.Response

internal fun NovelInfoActivity.applyFlowerStat(response: Response<BaseResponse<NovelFlowerStatResponse>>) {
    if (!response.isSuccessful) return
    val body = response.body() ?: return
    if (body.code == 200) {
        updateFlowerNumberDisplay(body.data?.allflower ?: 0)
    }
}
