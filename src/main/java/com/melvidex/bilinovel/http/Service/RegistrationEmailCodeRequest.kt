/*
 * Pairs an email address with a slider ticket, serialized under the annotated JSON keys.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class RegistrationEmailCodeRequest(
    @SerializedName("email")
    val email: String,
    @SerializedName("sliderTicket")
    val sliderTicket: String
)
