/*
 * Wraps the single ticket string Gson reads from the JSON key ticket.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class RegistrationSliderTicketResponse(
    @SerializedName("ticket")
    val ticket: String
)
