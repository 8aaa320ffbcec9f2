/*
 * Gson fills this model with the points and totalScore fields of a sign-in reply.
 */
package com.melvidex.bilinovel.User.Entity

import com.google.gson.annotations.SerializedName

data class SignInResponse(
    @SerializedName("points")
    val points: Int,

    @SerializedName("totalScore")
    val totalScore: Int
)
