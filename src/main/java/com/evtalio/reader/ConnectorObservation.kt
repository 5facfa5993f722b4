/*
 * Records a connector's health and message; the JSON form uses the status's stored value and JSON
 * null when checkedAt is absent.
 */
package com.evtalio.reader

import org.json.JSONObject

data class ConnectorObservation(val status:ConnectorHealth,val message:String,val checkedAt:Long?=null){fun toJson()=JSONObject().put("status",status.value).put("message",message).put("checkedAt",checkedAt ?: JSONObject.NULL)}
