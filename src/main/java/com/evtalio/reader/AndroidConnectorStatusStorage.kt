/*
 * Stores connector status strings in the app-private connector-status SharedPreferences file,
 * opened through the application context.
 */
package com.evtalio.reader

import android.content.Context
import android.content.SharedPreferences

internal class AndroidConnectorStatusStorage(context: Context):ConnectorStatusStorage{
 private val preferences=context.applicationContext.getSharedPreferences("connector-status",Context.MODE_PRIVATE)
 override fun get(key:String)=preferences.getString(key,null)
 /**
  * apply writes to disk in the background, but a later get already sees the new value.
  */
 override fun put(key:String,value:String){preferences.edit().putString(key,value).apply()}
 override fun remove(key:String){preferences.edit().remove(key).apply()}
 override fun keys()=preferences.all.keys.toSet()
}
