/*
 * Posts playback progress for one episode to the account server in the background. record checks
 * the gate, session, token and expiry, then keeps only the newest sample in pending and calls
 * drain. drain lets one coroutine at a time post samples, acknowledge each response to the gate
 * and announce library changes, so samples arriving during a send replace older unsent ones.
 */
package com.evtalio.reader

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class AnimeAccountProgressReporter(private val session:AccountSessionSnapshot,private val providerId:String,private val titleId:String,private val episodeId:String,private val progressToken:String?,private val progressExpiresAt:Long?){
 /**
  * Shared by every reporter; the SupervisorJob keeps one failed coroutine from cancelling the
  * others.
  */
 private companion object{private val writer=CoroutineScope(SupervisorJob()+Dispatchers.IO)}
 private val pending=AtomicReference<AnimeProgressSample>()
 private val draining=AtomicBoolean(false)
 private val gate=AnimeProgressReportGate()
 fun record(positionMs:Long,durationMs:Long,completed:Boolean){
  if(!gate.active()||!session.isCurrent()||progressToken==null)return
  val expiresAt=progressExpiresAt;if(expiresAt==null||expiresAt<=System.currentTimeMillis())return
  AnimeLibraryPolicy.sample(positionMs,durationMs,completed)?.let{pending.set(it);drain()}
 }

 private fun drain(){
  if(!gate.active()){pending.set(null);return}
  // Only the caller that flips false to true starts a loop; other callers leave their sample in
  // pending for it.
  if(!draining.compareAndSet(false,true))return
  writer.launch{
   try{
    while(gate.active()&&session.isCurrent()){
     val sample=pending.getAndSet(null)?:break
     val expiresAt=progressExpiresAt;if(expiresAt==null||expiresAt<=System.currentTimeMillis())break
     val sequence=gate.nextSequence()?:break
     val request=JSONObject()
      .put("progressToken",progressToken)
      .put("sequence",sequence)
      .put("positionMs",sample.positionMs)
      .put("durationMs",sample.durationMs)
     // For example, providerId "animeheaven" gives "/anime/animeheaven", while "x" gives
     // "/anime/connectors/x".
     val base=if(providerId=="animeheaven")"/anime/animeheaven" else "/anime/connectors/$providerId"
     try{
      val result=ApiClient().call(session.endpoint,"$base/titles/$titleId/episodes/$episodeId/progress","POST",request,session.token,AnimeLibraryPolicy.MAX_BYTES,true)
      // A response that arrives after the session has changed is ignored.
      if(session.isCurrent()){
       gate.acknowledge(AnimeLibraryPolicy.progress(result,session.user.id,titleId,providerId))
       if(!gate.active())pending.set(null)
       AnimeLibraryChanges.notify(session)
      }
     }catch(e:Exception){
      // a failed report is dropped; the loop moves on to the next pending sample
     }
    }
   }finally{
    if(!gate.active())pending.set(null)
    draining.set(false)
    // Picks up a sample stored after the loop broke but before draining was cleared, which would
    // otherwise wait for the next record call.
    if(pending.get()!=null&&session.isCurrent()&&gate.active())drain()
   }
  }
 }
}
