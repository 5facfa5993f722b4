/*
 * Carries an HTTP status and JSON body, with the message preferring the body's error field.
 */
package com.evtalio.reader

import org.json.JSONObject

class ApiException(
    val code: Int,
    val response: JSONObject
) : Exception(response.optString("error", "Account service returned HTTP $code"))
