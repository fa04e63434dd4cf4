/*
 * Converts an HTTP error body into ErrorData, returning null when no body is given and otherwise
 * parsing the body's text with Gson.
 */
package com.misavex.btlmsg.model.server.util

import com.misavex.btlmsg.model.entity.ErrorData
import com.google.gson.Gson
import okhttp3.ResponseBody
import java.io.BufferedReader
import java.io.InputStreamReader

class ErrorResponseHelper {
    fun parseErrorBody(errorResponse: ResponseBody?): ErrorData? {
        return when (errorResponse == null) {
            true -> null
            false -> {
                val bufferedReader = BufferedReader(InputStreamReader(errorResponse.byteStream()))
                val gson = Gson()
                // Only the body's first line reaches Gson.
                gson.fromJson(bufferedReader.readLine(), ErrorData::class.java)
            }
        }
    }
}
