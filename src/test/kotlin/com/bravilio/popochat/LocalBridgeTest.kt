/*
 * Tests LocalBridge by calling it the way page scripts do. Each request is a JSON string with id,
 * tool and args passed to invoke, and each reply is JSON that echoes the id and carries a result
 * object. Files are first created through write_file, so that later reads, listings and opens have
 * something to act on. Intents started by the open tools are read back from the Robolectric
 * activity shadow.
 */
package com.bravilio.popochat

import android.content.Intent
import android.os.Environment
import android.webkit.WebView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalBridgeTest {
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    /**
     * The bridge is taken from the WebView shadow, so the tests use the same instance and Activity
     * context that the page receives.
     */
    private val bridge = shadowOf(activity.findViewById<WebView>(R.id.web)!!).getJavascriptInterface("LocalBridge") as LocalBridge

    /**
     * Sends a fixed id of "7" and asserts it comes back. Tool errors are read from inside result,
     * either as ok false or as an error field.
     */
    private fun call(tool: String, args: JSONObject = JSONObject()): JSONObject {
        val answer = JSONObject(bridge.invoke(JSONObject().put("id", "7").put("tool", tool).put("args", args).toString()))
        assertEquals("7", answer.getString("id"))
        return answer.getJSONObject("result")
    }

    /**
     * Writes with the confirm flag set, so tests can create files in one step. The name is left
     * empty when path already names the file, as when readFile overwrites big.txt by its full
     * path.
     */
    private fun write(path: String, content: String, name: String = "") =
        call("write_file", JSONObject().put("path", path).put("name", name).put("content", content).put("confirm", true))

    /**
     * Returns the intent that open_path started. Each call takes one intent off the shadow's queue
     * of started activities.
     */
    private fun opened(path: String): Intent {
        assertTrue(call("open_path", JSONObject().put("path", path)).getBoolean("ok"))
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun ping() {
        val r = call("ping")
        assertEquals("android", r.getString("platform"))
        assertEquals("1.1.0", r.getString("version"))
    }

    @Test
    fun sysInfo() {
        val r = call("sys_info")
        assertTrue(r.getString("os").startsWith("Android "))
        assertTrue(File(r.getString("work_dir")).isDirectory)
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).canonicalPath, r.getString("documents"))
        assertTrue(r.getString("desktop").isNotEmpty())
    }

    @Test
    fun listDir() {
        val work = call("sys_info").getString("work_dir")
        write("work", "hi", "a.txt")
        // The empty path and the absolute work path must both list the single file written to
        // "work", so all three refer to the same directory.
        for (path in listOf("", work)) {
            val r = call("list_dir", JSONObject().put("path", path))
            assertEquals(1, r.getInt("count"))
            assertEquals("a.txt", r.getJSONArray("items").getJSONObject(0).getString("name"))
        }
        // "home" resolves to the parent of the work directory, while a path climbing two levels
        // above work is refused.
        assertEquals(File(work).parent, call("list_dir", JSONObject().put("path", "home")).getString("path"))
        assertFalse(call("list_dir", JSONObject().put("path", "$work/../..")).getBoolean("ok"))
    }

    @Test
    fun readFile() {
        val path = write("work", "a".repeat(100_000), "big.txt").getString("path")
        // A 100,000-character file is cut to 80,000 characters. One of 400,001 characters is
        // refused as too large, and /proc/version is reported as not existing.
        assertEquals(80_000, call("read_file", JSONObject().put("path", path)).getString("content").length)
        write(path, "a".repeat(400_001))
        assertEquals("文件过大", call("read_file", JSONObject().put("path", path)).getString("error"))
        assertEquals("文件不存在", call("read_file", JSONObject().put("path", "/proc/version")).getString("error"))
    }

    @Test
    fun writeFile() {
        // Without a confirm flag, write_file writes nothing and asks for confirmation. The second
        // call writes a non-ASCII character and reads it back to check the encoding.
        val unconfirmed = call("write_file", JSONObject().put("path", "work").put("name", "b.txt").put("content", "x"))
        assertTrue(unconfirmed.getBoolean("need_confirm"))
        val path = call("write_file", JSONObject().put("path", "work").put("name", "b.txt").put("content", "好").put("confirmed", true)).getString("path")
        assertEquals("好", File(path).readText())
        // A path in /tmp must fail and leave no file behind.
        assertFalse(write("/tmp/popochat-outside.txt", "x").getBoolean("ok"))
        assertFalse(File("/tmp/popochat-outside.txt").exists())
    }

    @Test
    fun openPath() {
        val inWork = write("work", "x", "c.txt").getString("path")
        for (dir in listOf(Environment.DIRECTORY_DOCUMENTS, Environment.DIRECTORY_DOWNLOADS)) {
            // Files in the public Documents and Downloads directories open through content URIs,
            // not file URIs.
            val intent = opened(write(File(Environment.getExternalStoragePublicDirectory(dir), "d.txt").path, "x").getString("path"))
            assertEquals("content", intent.data!!.scheme)
        }
        val intent = opened(inWork)
        // A work-directory file opens as ACTION_VIEW on a file-provider URI with read permission
        // granted, which the receiving app needs to read it.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.bravilio.popochat.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertFalse(call("open_path", JSONObject().put("path", "/proc/version")).getBoolean("ok"))
    }

    @Test
    fun openUrl() {
        assertTrue(call("open_url", JSONObject().put("url", "https://example.org/a")).getBoolean("ok"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/a", intent.dataString)
        // An https URL is passed to a VIEW intent unchanged, while a file URL is rejected.
        assertFalse(call("open_url", JSONObject().put("url", "file:///proc/version")).getBoolean("ok"))
    }

    @Test
    fun unsupportedAndBadRequests() {
        // Known tools that Android cannot provide give errors starting with "Android", distinct
        // from the unknown-capability message for unrecognised names.
        for (tool in listOf("screenshot", "notify", "run_shell")) assertTrue(call(tool).getString("error").startsWith("Android"))
        assertEquals("未知本机能力: format_disk", call("format_disk").getString("error"))
        // Input that is not JSON gets a top-level reply with ok false, not a result wrapper.
        val bad = JSONObject(bridge.invoke("not json"))
        assertFalse(bad.getBoolean("ok"))
        assertTrue(bad.getString("error").isNotEmpty())
    }
}
