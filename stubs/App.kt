// Stand-in for the launcher, the system folder picker and the web app: starts MainActivity under Robolectric
// with the stand-in document provider, answers the picker with `folder` (a cancel when null) and posts plugin
// calls over the real Capacitor bridge as the web app's Capacitor runtime does, returning the bridge's reply.
package stubs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.os.Looper
import android.provider.DocumentsContract
import com.getcapacitor.MessageHandler
import com.quanorex.chatai.MainActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.io.File

class App(var folder: File?) {
    val activity: MainActivity
    private var lastCallbackId = 0

    init {
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.6723.58" }
        )
        Robolectric.buildContentProvider(WorkspaceDocuments::class.java).create(ProviderInfo().apply {
            authority = WorkspaceDocuments.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Posts one WorkspaceFs call; returns the reply, with "data" when it resolved and "error" when it rejected. */
    fun call(methodName: String, options: JSONObject = JSONObject()): JSONObject {
        val webView = activity.bridge.webView
        val message = JSONObject().put("callbackId", "${++lastCallbackId}").put("pluginId", "WorkspaceFs")
            .put("methodName", methodName).put("options", options).put("type", "message")
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        idle()
        shadowOf(activity).nextStartedActivityForResult?.intent?.let { answerPicker(it) }
        val reply = shadowOf(webView).lastEvaluatedJavascript
        return JSONObject(reply.substring(reply.indexOf('(') + 1, reply.lastIndexOf(')')))
    }

    private fun answerPicker(request: Intent) {
        if (request.action != Intent.ACTION_OPEN_DOCUMENT_TREE) return
        val picked = folder?.let {
            Intent().setData(DocumentsContract.buildTreeDocumentUri(WorkspaceDocuments.AUTHORITY, it.absolutePath))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        shadowOf(activity).receiveResult(request, if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, picked)
        idle()
    }

    private fun idle() {
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
