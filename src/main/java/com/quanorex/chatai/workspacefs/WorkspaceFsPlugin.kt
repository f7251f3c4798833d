/*
 * Exposes one folder picked through the Storage Access Framework as a workspace that JavaScript
 * reaches by slash-separated paths relative to that folder. openFolder launches the tree picker,
 * and onFolderPicked persists the grant, stores the tree URI in rootTreeUri and returns it as
 * rootToken; after a restart, restoreRoot re-adopts that token if the grant is still listed. Every
 * path method first runs normalizeRelPath and then walks from the root one segment at a time with
 * DocumentFile.findFile. The resolve helpers reject the call themselves and return null, so
 * callers only return on null. A SecurityException clears the root and rejects with a fixed code
 * so the web side can ask the user to reconnect.
 */
package com.quanorex.chatai.workspacefs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.result.ActivityResult
import androidx.documentfile.provider.DocumentFile
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayOutputStream

@CapacitorPlugin(name = "WorkspaceFs")
class WorkspaceFsPlugin : Plugin() {

    /**
     * Lives only in memory. It is set by onFolderPicked and restoreRoot and cleared by clearRoot
     * and rejectPermissionLost; while it is null, requireRoot throws and every path operation
     * fails.
     */
    private var rootTreeUri: Uri? = null
    /**
     * Used both inside the message text and as the rejection code, so the web side can tell lost
     * access apart from other errors.
     */
    private val permissionLostCode = "WORKSPACE_PERMISSION_LOST"

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        val out = JSObject()
        // Reports only whether a root is held in memory, not whether the provider would still
        // honour it.
        out.put("available", rootTreeUri != null)
        call.resolve(out)
    }

    @PluginMethod
    fun openFolder(call: PluginCall) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
        }
        // The string must match the name of the @ActivityCallback method below, or the result is
        // never delivered.
        startActivityForResult(call, intent, "onFolderPicked")
    }

    @ActivityCallback
    private fun onFolderPicked(call: PluginCall?, result: ActivityResult) {
        // Without a saved call there is nothing to resolve, so the result is dropped.
        if (call == null) return
        val treeUri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || treeUri == null) {
            val cancelled = JSObject()
            cancelled.put("granted", false)
            cancelled.put("reason", "cancelled")
            call.resolve(cancelled)
            return
        }
        try {
            // Persist whichever read/write grants came back; fall back to both.
            val flags = (result.data?.flags ?: 0) and
                (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Persisting the grant lets it survive process restarts; restoreRoot later looks for
            // it in persistedUriPermissions.
            context.contentResolver.takePersistableUriPermission(
                treeUri,
                if (flags != 0) flags else (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            )
        } catch (e: SecurityException) {
            val failed = JSObject()
            failed.put("granted", false)
            failed.put("reason", "Could not persist folder permission: ${e.message}")
            call.resolve(failed)
            return
        }
        rootTreeUri = treeUri
        val out = JSObject()
        out.put("granted", true)
        // The token is the tree URI's string form, which restoreRoot turns back into a Uri with
        // Uri.parse.
        out.put("rootToken", treeUri.toString())
        out.put("rootName", treeDisplayName(treeUri))
        call.resolve(out)
    }

    @PluginMethod
    fun restoreRoot(call: PluginCall) {
        val token = call.getString("rootToken")
        if (token.isNullOrEmpty()) {
            call.resolve(JSObject().put("granted", false).put("reason", "No root token."))
            return
        }
        val treeUri = Uri.parse(token)
        // Only a persisted read grant on this exact URI is required for the root to count as still
        // granted.
        val stillGranted = context.contentResolver.persistedUriPermissions.any {
            it.uri == treeUri && it.isReadPermission
        }
        if (!stillGranted) {
            call.resolve(JSObject().put("granted", false).put("reason", "Folder permission is no longer granted."))
            return
        }
        // A grant can still be listed while the folder itself has been removed or become
        // unreadable, so the folder is probed as well.
        val root = DocumentFile.fromTreeUri(context, treeUri)
        if (root == null || !root.isDirectory || !root.canRead()) {
            call.resolve(JSObject().put("granted", false).put("reason", "Folder is no longer reachable."))
            return
        }
        rootTreeUri = treeUri
        call.resolve(JSObject().put("granted", true).put("rootName", treeDisplayName(treeUri)))
    }

    @PluginMethod
    fun clearRoot(call: PluginCall) {
        // Only the in-memory root is forgotten; the persisted grant stays, so restoreRoot with the
        // same token can succeed again.
        rootTreeUri = null
        call.resolve()
    }

    @PluginMethod
    fun listDirectory(call: PluginCall) {
        // A null result means normalizeRelPath has already rejected the call.
        val rel = normalizeRelPath(call, call.getString("path") ?: "") ?: return
        val dir = resolveDirectory(call, rel) ?: return
        val arr = JSArray()
        dir.listFiles().forEach { child ->
            val name = child.name ?: return@forEach
            val entry = JSObject()
            entry.put("name", name)
            // Entry paths stay relative to the root so they can be passed straight back; for
            // example, rel "src" and child "a.kt" give "src/a.kt".
            entry.put("path", if (rel.isEmpty()) name else "$rel/$name")
            entry.put("kind", if (child.isDirectory) "directory" else "file")
            arr.put(entry)
        }
        call.resolve(JSObject().put("entries", arr))
    }

    @PluginMethod
    fun readFile(call: PluginCall) {
        val rel = normalizeRelPath(call, call.getString("path") ?: "") ?: return
        if (rel.isEmpty()) {
            call.reject("Cannot read the workspace root as a file.")
            return
        }
        try {
            // resolveFile has no catch of its own, so provider errors and the
            // IllegalStateException from requireRoot land in the catches below.
            val file = resolveFile(call, rel) ?: return
            val size = file.length()
            // Oversized files resolve successfully with a notice instead of their bytes; for
            // example, 2,000,000 bytes exceeds 1,500,000, so placeholder is true and the content
            // is the notice text.
            if (size > MAX_TEXT_READ_BYTES) {
                val placeholder = JSObject()
                placeholder.put("content", largeFilePlaceholder(rel, size))
                placeholder.put("placeholder", true)
                call.resolve(placeholder)
                return
            }
            // If the provider returns no stream, the content is an empty string.
            val content = context.contentResolver.openInputStream(file.uri)?.use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(chunk)
                    // read returns -1 at end of stream, which ends the loop.
                    if (read <= 0) break
                    buffer.write(chunk, 0, read)
                }
                // Bytes that are not valid UTF-8 are replaced during decoding rather than raising
                // an error.
                String(buffer.toByteArray(), Charsets.UTF_8)
            } ?: ""
            val out = JSObject()
            out.put("content", content)
            out.put("placeholder", false)
            call.resolve(out)
        } catch (e: SecurityException) {
            rejectPermissionLost(call, e)
        } catch (e: Exception) {
            call.reject("Could not read file: ${e.message}")
        }
    }

    @PluginMethod
    fun writeFile(call: PluginCall) {
        val rel = normalizeRelPath(call, call.getString("path") ?: "") ?: return
        // A missing content argument writes an empty file.
        val content = call.getString("content") ?: ""
        if (rel.isEmpty()) {
            call.reject("Cannot write the workspace root.")
            return
        }
        try {
            // Creates the file if it is absent, but never creates missing parent folders.
            val file = ensureFile(call, rel) ?: return
            // Mode "wt" truncates, so writing shorter content leaves no tail of the old bytes.
            val output = context.contentResolver.openOutputStream(file.uri, "wt")
            if (output == null) {
                call.reject("Could not open the file for writing.")
                return
            }
            output.use { it.write(content.toByteArray(Charsets.UTF_8)) }
            call.resolve()
        } catch (e: SecurityException) {
            rejectPermissionLost(call, e)
        } catch (e: Exception) {
            call.reject("Could not write file: ${e.message}")
        }
    }

    @PluginMethod
    fun createFile(call: PluginCall) {
        val rel = normalizeRelPath(call, call.getString("path") ?: "") ?: return
        if (rel.isEmpty()) {
            call.reject("Cannot create the workspace root as a file.")
            return
        }
        val parentRel = parentOf(rel)
        val name = nameOf(rel)
        val parent = resolveDirectory(call, parentRel) ?: return
        // Unlike writeFile, an existing entry of either kind is an error here rather than
        // something to reuse.
        if (parent.findFile(name) != null) {
            call.reject("A file or folder named \"$name\" already exists.")
            return
        }
        try {
            val created = parent.createFile("application/octet-stream", name)
            if (created == null) {
                call.reject("Could not create file: $rel")
                return
            }
            call.resolve()
        } catch (e: SecurityException) {
            rejectPermissionLost(call, e)
        } catch (e: Exception) {
            call.reject("Could not create file: ${e.message}")
        }
    }

    @PluginMethod
    fun createDirectory(call: PluginCall) {
        val rel = normalizeRelPath(call, call.getString("path") ?: "") ?: return
        if (rel.isEmpty()) {
            call.reject("Cannot create the workspace root.")
            return
        }
        val parentRel = parentOf(rel)
        val name = nameOf(rel)
        val parent = resolveDirectory(call, parentRel) ?: return
        val existing = parent.findFile(name)
        // An existing directory counts as success, so repeated calls are harmless; only a file
        // with that name blocks creation.
        if (existing != null) {
            if (existing.isDirectory) {
                call.resolve()
                return
            }
            call.reject("A file named \"$name\" already exists.")
            return
        }
        try {
            val created = parent.createDirectory(name)
            if (created == null) {
                call.reject("Could not create directory: $rel")
                return
            }
            call.resolve()
        } catch (e: SecurityException) {
            rejectPermissionLost(call, e)
        } catch (e: Exception) {
            call.reject("Could not create directory: ${e.message}")
        }
    }

    @PluginMethod
    fun deletePath(call: PluginCall) {
        val rel = normalizeRelPath(call, call.getString("path") ?: "") ?: return
        if (rel.isEmpty()) {
            call.reject("Refusing to delete the workspace root.")
            return
        }
        // resolveAny rejects on its own when the path is missing, so nothing is deleted for an
        // unknown path.
        val target = resolveAny(call, rel) ?: return
        try {
            // delete reports failure through its return value, which is turned into a rejection
            // here.
            if (!target.delete()) {
                call.reject("Could not delete: $rel")
                return
            }
            call.resolve()
        } catch (e: SecurityException) {
            rejectPermissionLost(call, e)
        } catch (e: Exception) {
            call.reject("Could not delete: ${e.message}")
        }
    }

    @PluginMethod
    fun renamePath(call: PluginCall) {
        val fromRel = normalizeRelPath(call, call.getString("oldPath") ?: "") ?: return
        val toRel = normalizeRelPath(call, call.getString("newPath") ?: "") ?: return
        if (fromRel.isEmpty() || toRel.isEmpty()) {
            call.reject("Rename requires a non-root source and destination.")
            return
        }
        val source = resolveAny(call, fromRel) ?: return
        // An existing destination is never overwritten; the rename is refused before anything
        // changes.
        if (resolveAnyOrNull(toRel) != null) {
            call.reject("Cannot rename: \"$toRel\" already exists.")
            return
        }
        // Chooses between a plain rename and a move; for example, "a/x.txt" to "a/y.txt" only
        // renames, while "a/x.txt" to "b/y.txt" moves into "b" and then renames.
        val sameParent = parentOf(fromRel) == parentOf(toRel)
        val newName = nameOf(toRel)
        try {
            if (sameParent) {
                // A null result from the provider means the rename did not happen.
                val renamed = DocumentsContract.renameDocument(
                    context.contentResolver,
                    source.uri,
                    newName
                )
                if (renamed == null) {
                    call.reject("Could not rename: $fromRel")
                    return
                }
                call.resolve()
            } else {
                // Both parent lookups reject the call themselves on failure, so a bare return is
                // enough here.
                val sourceParent = resolveDirectory(call, parentOf(fromRel)) ?: return
                val destParent = resolveDirectory(call, parentOf(toRel)) ?: return
                // moveDocument needs the source's current parent as well as the destination
                // parent.
                val movedUri = DocumentsContract.moveDocument(
                    context.contentResolver,
                    source.uri,
                    sourceParent.uri,
                    destParent.uri
                )
                if (movedUri == null) {
                    call.reject(
                        "Could not move across folders on this device " +
                            "(provider does not support move). Move within the same folder, " +
                            "or this needs a copy+delete fallback."
                    )
                    return
                }
                // After a move the entry still has its old name, so the rename is applied to the
                // URI returned by the move.
                if (nameOf(fromRel) != newName) {
                    DocumentsContract.renameDocument(
                        context.contentResolver,
                        movedUri,
                        newName
                    )
                }
                call.resolve()
            }
        } catch (e: SecurityException) {
            rejectPermissionLost(call, e)
        } catch (e: Exception) {
            call.reject("Could not rename: ${e.message}")
        }
    }

    @PluginMethod
    fun exists(call: PluginCall) {
        val rel = normalizeRelPath(call, call.getString("path") ?: "") ?: return
        if (rel.isEmpty()) {
            // For the root this only reports whether a root is held, without asking the provider.
            call.resolve(JSObject().put("exists", rootTreeUri != null))
            return
        }
        try {
            call.resolve(JSObject().put("exists", resolveAnyOrNull(rel) != null))
        } catch (e: SecurityException) {
            rejectPermissionLost(call, e)
        } catch (e: Exception) {
            call.reject("Could not check path: ${e.message}")
        }
    }

    // Normalizes to a slash-separated path relative to the root; a ".." rejects the call and gives null.
    private fun normalizeRelPath(call: PluginCall, input: String): String? {
        // Backslashes become slashes, and surrounding spaces and leading slashes are removed, so "
        // /src//./a.kt" ends up as "src/a.kt" once empty and "." segments are dropped below.
        val cleaned = input.replace('\\', '/').trim().trimStart('/')
        if (cleaned.isEmpty() || cleaned == ".") return ""
        val parts = ArrayList<String>()
        cleaned.split('/').forEach { segment ->
            when (segment) {
                "", "." -> {}
                ".." -> {
                    call.reject("Path escapes the workspace root: $input")
                    // forEach is inline, so this returns null from normalizeRelPath itself, after
                    // the call has already been rejected.
                    return null
                }
                else -> parts.add(segment)
            }
        }
        return parts.joinToString("/")
    }

    /**
     * Both failures throw IllegalStateException, which the callers' generic catches turn into
     * rejection messages.
     */
    private fun requireRoot(): DocumentFile {
        val treeUri = rootTreeUri ?: throw IllegalStateException("No workspace folder is open.")
        return DocumentFile.fromTreeUri(context, treeUri)
            ?: throw IllegalStateException("Workspace folder is unreachable.")
    }

    /**
     * Every caller here passes create as false, so a missing segment yields null. Each step uses
     * findFile, which scans the current folder's children, so lookups cost more as paths get
     * deeper and folders get larger.
     */
    private fun walkToDirectory(rel: String, create: Boolean): DocumentFile? {
        var current = requireRoot()
        if (rel.isEmpty()) return current
        rel.split('/').forEach { segment ->
            val child = current.findFile(segment)
            current = if (child == null) {
                if (!create) return null
                current.createDirectory(segment) ?: return null
            } else {
                child
            }
            // A file in the middle of a path stops the walk; for example, "a.txt/b" gives null
            // when a.txt is a file.
            if (!current.isDirectory) return null
        }
        return current
    }

    private fun resolveDirectory(call: PluginCall, rel: String): DocumentFile? {
        return try {
            val dir = walkToDirectory(rel, create = false)
            if (dir == null) {
                call.reject("Directory not found: ${rel.ifEmpty { "(root)" }}")
                return null
            }
            dir
        } catch (e: SecurityException) {
            rejectPermissionLost(call, e)
            null
        } catch (e: Exception) {
            call.reject("Could not resolve directory: ${e.message}")
            null
        }
    }

    /**
     * A directory at the final segment counts as not found, the same as a missing entry.
     */
    private fun resolveFile(call: PluginCall, rel: String): DocumentFile? {
        val parent = walkToDirectory(parentOf(rel), create = false)
        if (parent == null) {
            call.reject("File not found: $rel")
            return null
        }
        val file = parent.findFile(nameOf(rel))
        if (file == null || file.isDirectory) {
            call.reject("File not found: $rel")
            return null
        }
        return file
    }

    /**
     * Returns the existing file or a newly created one; a directory at that path is refused rather
     * than replaced.
     */
    private fun ensureFile(call: PluginCall, rel: String): DocumentFile? {
        val parent = walkToDirectory(parentOf(rel), create = false)
        if (parent == null) {
            call.reject("Parent directory does not exist for: $rel")
            return null
        }
        val name = nameOf(rel)
        val existing = parent.findFile(name)
        if (existing != null) {
            if (existing.isDirectory) {
                call.reject("A directory exists at: $rel")
                return null
            }
            return existing
        }
        val created = parent.createFile("application/octet-stream", name)
        if (created == null) {
            call.reject("Could not create file: $rel")
            return null
        }
        return created
    }

    /**
     * Wraps resolveAnyOrNull so that a missing path, lost access and other errors each reject the
     * call with their own message.
     */
    private fun resolveAny(call: PluginCall, rel: String): DocumentFile? {
        return try {
            val target = resolveAnyOrNull(rel)
            if (target == null) {
                call.reject("Path not found: $rel")
                null
            } else {
                target
            }
        } catch (e: SecurityException) {
            rejectPermissionLost(call, e)
            null
        } catch (e: Exception) {
            call.reject("Could not resolve path: ${e.message}")
            null
        }
    }

    /**
     * Returns null for a missing path, but throws when no root is open, because requireRoot runs
     * first.
     */
    private fun resolveAnyOrNull(rel: String): DocumentFile? {
        if (rel.isEmpty()) return requireRoot()
        val parent = walkToDirectory(parentOf(rel), create = false) ?: return null
        return parent.findFile(nameOf(rel))
    }

    private fun parentOf(rel: String): String {
        val idx = rel.lastIndexOf('/')
        // "a/b/c" gives "a/b" and "c" gives ""; an index of 0 is also treated as the root.
        return if (idx <= 0) "" else rel.substring(0, idx)
    }

    private fun nameOf(rel: String): String {
        val idx = rel.lastIndexOf('/')
        // "a/b/c" gives "c", and a name with no slash is returned unchanged.
        return if (idx < 0) rel else rel.substring(idx + 1)
    }

    private fun rejectPermissionLost(call: PluginCall, e: Exception) {
        // Clearing the root makes isAvailable report false until openFolder or restoreRoot runs
        // again.
        rootTreeUri = null
        call.reject(
            "Folder access was lost. Reconnect the folder. ($permissionLostCode)",
            permissionLostCode,
            e
        )
    }

    private fun treeDisplayName(treeUri: Uri): String {
        // getTreeDocumentId throws for a URI that is not a tree URI, so the last path segment is
        // used instead.
        val docId = try {
            DocumentsContract.getTreeDocumentId(treeUri)
        } catch (_: Exception) {
            treeUri.lastPathSegment ?: "Workspace folder"
        }
        // Keeps the text after the last ':' and then after the last '/'; for example,
        // "primary:Documents/Work" gives "Work", and an empty result falls back to the default
        // label.
        return docId.substringAfterLast(':').substringAfterLast('/').ifEmpty { "Workspace folder" }
    }

    companion object {
        /**
         * Compared with the size the provider reports through length(), before any bytes are read.
         */
        private const val MAX_TEXT_READ_BYTES = 1_500_000L

        /**
         * Builds the text that readFile returns in place of the content of an oversized file.
         */
        private fun largeFilePlaceholder(rel: String, size: Long): String =
            "$rel is $size bytes (over the $MAX_TEXT_READ_BYTES byte text limit) and was not loaded. It may be a binary or very large file."
    }
}
