/*
 * Holds one chapter's read status and converts lists of them to and from compact JSON arrays of
 * id, status code, timestamp and number.
 */
package com.evtalio.reader

import org.json.JSONArray

data class ChapterReadState(val chapterId:String,val status:String,val updatedAt:Long,val number:Double?=null){
/**
 * Status is written as a number: read is 2, partial is 1, and any other string is 0.
 */
fun toJson():JSONArray=JSONArray().put(chapterId).put(if(status=="read") 2 else if(status=="partial") 1 else 0).put(updatedAt).put(number)
/**
 * Reads at most 5000 entries and skips any with a blank or longer-than-256 id, a status outside
 * 0..2 or a negative time; a negative or non-finite number becomes null.
 */
companion object{fun fromArray(array:JSONArray?):List<ChapterReadState> =if(array==null)emptyList() else buildList{for(i in 0 until minOf(array.length(),5000)){val item=array.optJSONArray(i)?:continue;val id=item.optString(0);val rawStatus=item.optInt(1,-1);val updatedAt=item.optLong(2,-1L);val number=if(item.isNull(3))null else item.optDouble(3).takeIf{it.isFinite() && it>=0};if(id.isNotBlank() && id.length<=256 && rawStatus in 0..2 && updatedAt>=0)add(ChapterReadState(id,when(rawStatus){2->"read";1->"partial";else->"unread"},updatedAt,number))}}}}
