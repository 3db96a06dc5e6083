/*
 * Moves a base64 zip data URL between the web layer and a document the user picks in the system
 * picker, through the two web-callable methods exportFile and importFile. Each method first checks
 * the "storage" permission alias; if it is missing, it requests it, and storagePermissionCallback
 * resumes the same call. Once the permission is granted, a picker intent is started, and the
 * activity callback named by string completes the call. Export decodes the call's "blob" and
 * writes it to the chosen Uri. Import reads the chosen document back and resolves with its name
 * and a data URL.
 */
package eu.torvatia.roboprocoding

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Base64
import android.util.Base64OutputStream
import androidx.activity.result.ActivityResult
import androidx.documentfile.provider.DocumentFile
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import android.content.Context

@CapacitorPlugin(
    name = "File",
    permissions = [
        Permission(
            alias = "storage",
            strings = [
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ]
        ),
    ]
)
class FilePlugin : Plugin() {
    companion object {
        private const val FILE_TYPE = "*/*"
        /**
         * Added by fileToBase64 and stripped by base64ToByteArray, so imports always carry the zip
         * MIME type whatever the file holds; a blob sent without this prefix passes through
         * removePrefix unchanged.
         */
        private const val BASE64_PREFIX = "data:application/zip;base64,"
    }

    @PluginMethod
    fun exportFile(call: PluginCall) {
        if (getPermissionState("storage") != PermissionState.GRANTED) {
            // The third argument names the callback method by string, so renaming
            // storagePermissionCallback silently breaks the resume path.
            requestPermissionForAlias("storage", call, "storagePermissionCallback")
        } else {
            createFile(call)
        }
    }

    @PluginMethod
    fun importFile(call: PluginCall) {
        if (getPermissionState("storage") != PermissionState.GRANTED) {
            requestPermissionForAlias("storage", call, "storagePermissionCallback")
        } else {
            openFile(call)
        }
    }

    private fun openFile(call: PluginCall) {
        // CATEGORY_OPENABLE limits the picker to Uris that can be opened as streams, which
        // openFileResult relies on when it reads the content.
        val intent = Intent(Intent.ACTION_GET_CONTENT)

        @Suppress("SpellCheckingInspection")
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        @Suppress("SpellCheckingInspection")
        intent.setType(FILE_TYPE)

        intent.putExtra(Intent.EXTRA_TITLE, call.getString("name"))

        // EXTRA_INITIAL_URI exists only from API 26, so older devices open the picker at its own
        // default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:" + Environment.DIRECTORY_DOWNLOADS))
        }

        // The string must match the @ActivityCallback method name exactly, or the result is never
        // delivered.
        startActivityForResult(call, intent, "openFileResult")
    }

    private fun createFile(call: PluginCall) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)

        @Suppress("SpellCheckingInspection")
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        @Suppress("SpellCheckingInspection")
        intent.setType(FILE_TYPE)

        // Proposes the new document's name; a null "name" leaves the default name to the picker.
        intent.putExtra(Intent.EXTRA_TITLE, call.getString("name"))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:" + Environment.DIRECTORY_DOWNLOADS))
        }

        startActivityForResult(call, intent, "createFileResult")
    }

    @PermissionCallback
    private fun storagePermissionCallback(call: PluginCall) {
        // The state is checked again because this callback runs whether or not the user granted
        // the request.
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            // Shared by export and import; continue with the action that asked for the permission
            if (call.methodName == "importFile") openFile(call) else createFile(call)
        } else {
            call.reject("Permission is required to export projects")
        }
    }

    @ActivityCallback
    @Throws(IOException::class)
    private fun createFileResult(call: PluginCall?, result: ActivityResult) {
        if (call == null) return

        // A cancelled picker returns no Uri; nothing is written and the call is rejected.
        if (result.data?.data != null) {
            // Mode "w" opens the document for writing, and the outer use closes the descriptor
            // after the stream is done.
            context.contentResolver.openFileDescriptor(result.data!!.data!!, "w")
                .use { descriptor ->
                    FileOutputStream(descriptor?.fileDescriptor).use {
                        it.write(base64ToByteArray(call.getString("blob")))
                    }
                }
            call.resolve()
        } else {
            call.reject("No file was chosen")
        }
    }

    @ActivityCallback
    @Throws(IOException::class)
    private fun openFileResult(call: PluginCall?, result: ActivityResult) {
        // With no saved call there is nothing to resolve or reject, so the result is dropped.
        if (call == null) return

        // Like export, a cancelled pick or a null DocumentFile rejects the call.
        if (result.data?.data != null) {
            val document = DocumentFile.fromSingleUri(context, result.data!!.data!!)
            if (document != null) {
                call.resolve(JSObject().apply {
                    put("name", document.name)
                    put("blob", fileToBase64(context, document))
                })
                return
            }
        }
        call.reject("No file was chosen")
    }

    @Throws(IOException::class)
    private fun fileToBase64(context: Context, document: DocumentFile): String {
        // The Base64 stream must be closed before the buffer is read, because closing flushes the
        // last padded group; that is why the return sits outside its use block. For example, 3
        // input bytes become 4 characters. If openInputStream yields null, only the prefix is
        // returned.
        ByteArrayOutputStream().use { byteArrayOutputStream ->
            Base64OutputStream(byteArrayOutputStream, Base64.DEFAULT).use { base64Stream ->
                context.contentResolver.openInputStream(document.uri)?.use { inputStream ->
                    inputStream.copyTo(base64Stream)
                }
            }

            // The buffer holds only base64 characters, which are ASCII, so turning it into a
            // String gives them back unchanged.
            return "$BASE64_PREFIX$byteArrayOutputStream"
        }
    }

    private fun base64ToByteArray(blob: String?): ByteArray? {
        return if (blob == null) null else {
            // DEFAULT decoding accepts the line breaks that DEFAULT encoding inserts, and
            // malformed input throws IllegalArgumentException.
            Base64.decode(
                blob.removePrefix(BASE64_PREFIX),
                Base64.DEFAULT
            )
        }
    }
}
