// The start command (see README): launches MainActivity with the stand-ins, the picker answering with the
// folder in -Dfolder (a cancel when none is named), then posts each call of the file in -Dcalls, one a line as
// `methodName {json options}`, and prints the call with the data it resolved with, or its rejection.
package stubs

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val app = App(System.getProperty("folder")?.takeIf { it.isNotEmpty() }?.let { File(it).canonicalFile })
        File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val reply = app.call(line.substringBefore(' '), JSONObject(line.substringAfter(' ', "{}")))
            val error = reply.optJSONObject("error")
            println("$line => " + if (error == null) reply.optJSONObject("data") ?: "{}" else
                "rejected: ${error.getString("message")}" + (error.optString("code").takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: ""))
        }
    }
}
