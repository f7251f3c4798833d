package com.quanorex.chatai

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.App
import java.io.File

// Each job through MainActivity, the Capacitor bridge and WorkspaceFs, on a folder picked with the picker stand-in.
@RunWith(RobolectricTestRunner::class)
class WorkspaceFsPluginTest {
    @get:Rule
    val temp = TemporaryFolder()
    private lateinit var root: File
    private lateinit var app: App

    @Before
    fun openFolder() {
        root = temp.newFolder("notes")
        File(root, "a.txt").writeText("alpha")
        File(root, "sub").mkdir()
        File(root, "sub/b.txt").writeText("beta")
        app = App(root)
    }

    private fun call(method: String, vararg options: Pair<String, String>) = app.call(method, JSONObject(mapOf(*options)))
    private fun data(method: String, vararg options: Pair<String, String>): JSONObject {
        val reply = call(method, *options)
        assertTrue(reply.toString(), reply.getBoolean("success"))
        return reply.optJSONObject("data") ?: JSONObject()
    }
    private fun error(method: String, vararg options: Pair<String, String>) =
        call(method, *options).getJSONObject("error").getString("message")

    @Test
    fun connectsRestoresAndClearsTheFolder() {
        assertFalse(data("isAvailable").getBoolean("available"))
        val opened = data("openFolder")
        assertTrue(opened.getBoolean("granted"))
        assertEquals("notes", opened.getString("rootName"))
        assertTrue(data("isAvailable").getBoolean("available"))
        data("clearRoot")
        assertFalse(data("isAvailable").getBoolean("available"))
        val restored = data("restoreRoot", "rootToken" to opened.getString("rootToken"))
        assertTrue(restored.getBoolean("granted"))
        assertEquals("notes", restored.getString("rootName"))
        assertTrue(data("isAvailable").getBoolean("available"))
        for (token in listOf("", "content://stubs.documents/tree/%2Felsewhere")) {
            val refused = data("restoreRoot", "rootToken" to token)
            assertFalse(refused.getBoolean("granted"))
            assertTrue(refused.getString("reason").isNotEmpty())
        }
    }

    @Test
    fun cancelledPickerLeavesNoFolder() {
        app.folder = null
        val answer = data("openFolder")
        assertFalse(answer.getBoolean("granted"))
        assertEquals("cancelled", answer.getString("reason"))
        assertFalse(data("isAvailable").getBoolean("available"))
        assertEquals("Could not read file: No workspace folder is open.", error("readFile", "path" to "a.txt"))
        assertEquals("Could not resolve path: No workspace folder is open.", error("deletePath", "path" to "a.txt"))
        assertEquals("Could not check path: No workspace folder is open.", error("exists", "path" to "a.txt"))
    }

    @Test
    fun listsFoldersAndTellsWhatExists() {
        data("openFolder")
        val entries = data("listDirectory").getJSONArray("entries")
        assertEquals(2, entries.length())
        assertEquals("""{"name":"a.txt","path":"a.txt","kind":"file"}""", entries.getJSONObject(0).toString())
        assertEquals("directory", entries.getJSONObject(1).getString("kind"))
        assertEquals("sub/b.txt", data("listDirectory", "path" to "sub").getJSONArray("entries").getJSONObject(0).getString("path"))
        assertTrue(data("exists", "path" to "sub/b.txt").getBoolean("exists"))
        assertFalse(data("exists", "path" to "sub/c.txt").getBoolean("exists"))
    }

    @Test
    fun readsFilesAndPlaceholdsLargeOnes() {
        data("openFolder")
        val read = data("readFile", "path" to "sub/b.txt")
        assertEquals("beta", read.getString("content"))
        assertFalse(read.getBoolean("placeholder"))
        File(root, "big.log").writeBytes(ByteArray(1_500_001))
        val big = data("readFile", "path" to "big.log")
        assertTrue(big.getBoolean("placeholder"))
        assertTrue(big.getString("content").startsWith("big.log is 1500001 bytes (over"))
    }

    @Test
    fun writesExactlyTheNewText() {
        data("openFolder")
        data("writeFile", "path" to "a.txt", "content" to "ab")
        assertEquals("ab", File(root, "a.txt").readText())
        data("writeFile", "path" to "sub/new.md", "content" to "# new")
        assertEquals("# new", File(root, "sub/new.md").readText())
    }

    @Test
    fun createsFilesAndFolders() {
        data("openFolder")
        data("createFile", "path" to "sub/empty.txt")
        assertEquals(0, File(root, "sub/empty.txt").length())
        data("createDirectory", "path" to "docs")
        data("createDirectory", "path" to "docs")
        assertTrue(File(root, "docs").isDirectory)
    }

    @Test
    fun deletesFilesAndFolders() {
        data("openFolder")
        data("deletePath", "path" to "a.txt")
        data("deletePath", "path" to "sub")
        assertEquals(0, root.list()!!.size)
    }

    @Test
    fun renamesInPlaceAndMovesAcrossFolders() {
        data("openFolder")
        data("renamePath", "oldPath" to "a.txt", "newPath" to "c.txt")
        assertEquals("alpha", File(root, "c.txt").readText())
        data("renamePath", "oldPath" to "c.txt", "newPath" to "sub/d.txt")
        assertEquals("alpha", File(root, "sub/d.txt").readText())
        assertFalse(File(root, "c.txt").exists())
        data("renamePath", "oldPath" to "sub/b.txt", "newPath" to "b.txt")
        assertEquals("beta", File(root, "b.txt").readText())
    }

    @Test
    fun rejectsWhatTheJobsRuleOut() {
        data("openFolder")
        assertEquals("Cannot read the workspace root as a file.", error("readFile", "path" to "/"))
        assertEquals("File not found: sub", error("readFile", "path" to "sub"))
        assertEquals("Directory not found: nope", error("listDirectory", "path" to "nope"))
        assertEquals("Parent directory does not exist for: nope/x.txt", error("writeFile", "path" to "nope/x.txt"))
        assertEquals("A file or folder named \"sub\" already exists.", error("createFile", "path" to "sub"))
        assertEquals("A file named \"a.txt\" already exists.", error("createDirectory", "path" to "a.txt"))
        assertEquals("Cannot rename: \"sub\" already exists.", error("renamePath", "oldPath" to "a.txt", "newPath" to "sub"))
        assertEquals("Refusing to delete the workspace root.", error("deletePath", "path" to ""))
        assertEquals("Path not found: gone.txt", error("deletePath", "path" to "gone.txt"))
        assertEquals("Path escapes the workspace root: ../a.txt", error("readFile", "path" to "../a.txt"))
        assertEquals(listOf("a.txt", "sub"), root.list()!!.sorted())
    }
}
