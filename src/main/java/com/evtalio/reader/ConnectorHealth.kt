/*
 * Lists connector health states, each with a stored value and a display label.
 */
package com.evtalio.reader

/**
 * Unknown stored values parse to NOT_CHECKED instead of failing.
 */
enum class ConnectorHealth(val value:String,val label:String){WORKING("working","Working"),LIMITED("limited","Limited"),ISSUE("issue","Issue"),ACCESS_REQUIRED("access_required","Needs access"),NOT_CHECKED("not_checked","Not checked"),WEBSITE_ONLY("website_only","Website only"),NOT_SUPPORTED("not_supported","Not supported");companion object{fun parse(value:String)=entries.find{it.value==value}?:NOT_CHECKED}}
