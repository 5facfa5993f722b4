/*
 * Pins an owner and endpoint, and hands currency checks to ConnectorStatusScope.
 */
package com.evtalio.reader

internal data class AnimeAccountScope(val owner:String,val endpoint:String){
 fun isCurrent(ownerNow:String?,endpointNow:String,sessionCurrent:Boolean)=ConnectorStatusScope(owner,endpoint).isCurrent(ownerNow,endpointNow,sessionCurrent)
}
