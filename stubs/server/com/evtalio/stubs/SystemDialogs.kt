// Stand-in (not the app's code) for two of Android's own screens the start command's phone lacks: the runtime
// permission dialog (answers the activity's last permission request, as Allow / Don't allow would) and the document
// picker (answers the activity's pending ACTION_CREATE_DOCUMENT / ACTION_OPEN_DOCUMENT with a document Uri backed by a
// file of the host, readable and writable through the app's ContentResolver, with its display name and size).
package com.evtalio.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor

object SystemDialogs {
    private var answered: Any? = null

    /** Answers the pending permission request: granted (Allow) or denied (Don't allow). */
    fun answerPermission(activity: Activity, allow: Boolean): String {
        val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered } ?: return "no permission request is pending"
        answered = request
        val permissions = request.requestedPermissions
        val app = shadowOf(activity.application)
        if (allow) app.grantPermissions(*permissions) else app.denyPermissions(*permissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        return "${if (allow) "allowed" else "denied"} ${permissions.joinToString()}"
    }

    /** Answers the pending document picker with [file]: created (emptied) for a save, which must exist for an open. */
    fun pick(activity: Activity, file: File): String {
        val pending = shadowOf(activity).peekNextStartedActivityForResult()
            ?.takeIf { it.intent.action in setOf(Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT) }
            ?: return "no document picker is open"
        val create = pending.intent.action == Intent.ACTION_CREATE_DOCUMENT
        if (!create && !file.isFile) return "no such file: ${file.absolutePath}"
        shadowOf(activity).nextStartedActivityForResult
        file.absoluteFile.parentFile?.mkdirs()
        if (create) file.writeBytes(ByteArray(0))
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode("primary:" + file.absolutePath))
        val resolver = shadowOf(activity.contentResolver)
        resolver.registerInputStreamSupplier(uri) { file.inputStream() }
        resolver.registerOutputStreamSupplier(uri) { file.outputStream() }
        resolver.setCursor(uri, Document(file))
        shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_OK, Intent().setData(uri))
        return "picked ${file.absolutePath}"
    }

    /** The picker's one row for a document: its display name and size (OpenableColumns). */
    private class Document(private val file: File) : BaseCursor() {
        private val columns = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        private var position = -1
        override fun getCount() = 1
        override fun moveToFirst(): Boolean { position = 0; return true }
        override fun moveToNext(): Boolean = ++position == 0
        override fun getColumnIndex(columnName: String) = columns.indexOf(columnName)
        override fun getColumnIndexOrThrow(columnName: String) = columns.indexOf(columnName).also { require(it >= 0) { columnName } }
        override fun getColumnNames() = columns
        override fun getColumnCount() = columns.size
        override fun getString(columnIndex: Int): String = if (columnIndex == 0) file.name else file.length().toString()
        override fun getLong(columnIndex: Int) = file.length()
        override fun isNull(columnIndex: Int) = false
        override fun close() { position = -1 }
    }
}
