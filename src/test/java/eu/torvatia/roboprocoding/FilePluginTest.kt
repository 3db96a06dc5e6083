/*
 * Drives the File plugin through the Capacitor bridge of a Robolectric-built MainActivity, as the
 * web layer would, and checks its replies. Each test posts a JSON message to the androidBridge
 * interface and answers the storage permission request on first use. It then resolves or cancels
 * the document picker with a content Uri that FolderDocumentsProvider maps to a file in the
 * activity's files folder. The plugin's reply is read back from the last JavaScript the WebView
 * evaluated, so loopers are idled after every step.
 */
package eu.torvatia.roboprocoding

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilePluginTest {
    companion object {
        /**
         * Data-URL prefix that import replies start with; export accepts blobs with or without it.
         */
        private const val PREFIX = "data:application/zip;base64,"
        /**
         * Intent extra that carries the requested permission names, both in the request and in the
         * faked result.
         */
        private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = shadowOf(activity.bridge.webView)
    /**
     * toByte wraps, so the values run 0..127 and then -128..-57, covering negative bytes as well.
     */
    private val bytes = ByteArray(200) { it.toByte() }
    private val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    init {
        // Registers the provider under authority "documents" so that the Uris built in pick
        // resolve to files in filesDir.
        Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, "documents")
    }

    /**
     * Idles every looper, so work posted to any of them runs before the next assertion.
     */
    private fun idle() = ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }

    /** Posts the call as the web layer does. */
    private fun post(method: String, options: String) {
        (webView.getJavascriptInterface("androidBridge") as MessageHandler)
            .postMessage("""{"callbackId":"1","pluginId":"File","methodName":"$method","options":$options}""")
        idle()
    }

    /** Posts the call and answers the permission dialog that it opens. */
    private fun call(method: String, options: String, granted: Boolean) {
        post(method, options)
        // The post must already have opened the permission request, and its intent is the one the
        // result answers.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertArrayEquals(permissions, request.getStringArrayExtra(NAMES))
        // Granting in the shadow application makes later permission checks pass, which is why
        // later posts go straight to the picker.
        if (granted) shadowOf(activity.application).grantPermissions(*permissions)
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED, given once per
        // requested permission.
        val result = if (granted) 0 else -1
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(NAMES, permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result, result)))
        idle()
    }

    /** Picks the document in the open picker, or cancels it for null; returns the picker's intent. */
    private fun pick(name: String?): Intent {
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // A null name leaves data null, which sends RESULT_CANCELED with no Uri.
        val data = name?.let { Intent().setData(Uri.parse("content://documents/$it")) }
        shadowOf(activity).receiveResult(picker, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        idle()
        return picker
    }

    /**
     * Keeps the text after "fromNative(" minus the closing parenthesis, which is the JSON object
     * the plugin resolved or rejected with.
     */
    private fun answer() = JSObject(webView.lastEvaluatedJavascript.substringAfter("fromNative(").dropLast(1))

    /**
     * A rejected call carries its text under error.message, and the !! fails the test if there is
     * no error.
     */
    private fun error() = answer().getJSObject("error")!!.getString("message")

    @Test
    fun exportWritesTheDecodedBlobIntoThePickedDocument() {
        val blob = Base64.encodeToString(bytes, Base64.NO_WRAP)
        call("exportFile", """{"name":"project.zip","blob":"$PREFIX$blob"}""", true)
        val picker = pick("project.zip")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("project.zip", picker.getStringExtra(Intent.EXTRA_TITLE))
        // The provider's openFile routed the plugin's write to this file.
        assertArrayEquals(bytes, File(activity.filesDir, "project.zip").readBytes())
        assertTrue(answer().getBoolean("success"))

        // Granted once, a second export goes straight to the picker; plain base64 decodes as it stands.
        post("exportFile", """{"name":"plain.zip","blob":"$blob"}""")
        pick("plain.zip")
        assertArrayEquals(bytes, File(activity.filesDir, "plain.zip").readBytes())

        // A cancelled picker rejects the call instead of writing a file.
        post("exportFile", """{"name":"none.zip","blob":"$blob"}""")
        pick(null)
        assertEquals("No file was chosen", error())
    }

    @Test
    fun importAnswersWithTheDocumentNameAndItsBytes() {
        // The provider reads from this file when the picker returns its Uri.
        File(activity.filesDir, "project.zip").writeBytes(bytes)
        call("importFile", """{"name":"project.zip"}""", true)
        assertEquals(Intent.ACTION_GET_CONTENT, pick("project.zip").action)
        val data = answer().getJSObject("data")!!
        assertEquals("project.zip", data.getString("name"))
        val blob = data.getString("blob")!!
        assertTrue(blob.startsWith(PREFIX))
        // The rest of the blob must decode back to the exact bytes.
        assertArrayEquals(bytes, Base64.decode(blob.removePrefix(PREFIX), Base64.DEFAULT))

        post("importFile", """{"name":"project.zip"}""")
        pick(null)
        assertEquals("No file was chosen", error())
    }

    @Test
    fun refusedPermissionRejectsTheCall() {
        // Denying the permission rejects the call before any picker opens.
        call("importFile", """{"name":"project.zip"}""", false)
        assertEquals("Permission is required to export projects", error())
    }
}
