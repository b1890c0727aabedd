/*
 * Serves tool calls from a WebView page: invoke parses a JSON request, execute dispatches on the
 * tool name, and invoke wraps the tool's JSON reply with the request id. File tools turn a path
 * into a File with alias, then check it with allowed against the canonical paths of the
 * directories built by roots. Writing needs a confirmed or confirm flag in args, and without it
 * the call returns need_confirm. Errors come back as ok false with a message rather than as thrown
 * exceptions.
 */
package com.bravilio.popochat

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class LocalBridge(private val activity: MainActivity) {
    /**
     * Falls back to internal filesDir when external app storage is null, then makes sure a work
     * subfolder exists.
     */
    private fun workDir(): File {
        val base = activity.getExternalFilesDir(null) ?: activity.filesDir
        return File(base, "work").apply { if (!exists()) mkdirs() }
    }

    /**
     * Rebuilt on each call. desktop is added only when the DCIM lookup is non-null.
     */
    private fun roots(): Map<String, File> = buildMap {
        put("work", workDir())
        put("home", activity.getExternalFilesDir(null) ?: activity.filesDir)
        put("documents", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).canonicalFile)
        put("downloads", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).canonicalFile)
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)?.let { put("desktop", it) }
    }

    /**
     * Named roots map to their directories, and blank, null or dot map to work. Other relative
     * paths are joined under work, so notes/a.txt becomes work/notes/a.txt. Absolute paths are
     * kept as given and left to allowed to check.
     */
    private fun alias(path: String?): File? {
        val p = (path ?: "").trim()
        val rootMap = roots()
        return when {
            p.isEmpty() || p == "." || p == "work" || p == "工作" -> rootMap["work"]
            p == "home" -> rootMap["home"]
            p == "documents" || p == "文档" -> rootMap["documents"]
            p == "downloads" || p == "下载" -> rootMap["downloads"]
            p == "desktop" || p == "桌面" -> rootMap["desktop"]
            else -> File(p).let { if (it.isAbsolute) it else File(rootMap["work"], p) }
        }
    }

    private fun allowed(f: File): Boolean {
        // The canonical form resolves .. and symlinks, so work/../x is compared by where it really
        // points. A path that cannot be resolved is rejected.
        val path = try { f.canonicalPath } catch (e: Exception) { return false }
        return roots().values.any { root ->
            val r = try { root.canonicalPath } catch (e: Exception) { return@any false }
            // The separator check keeps a sibling such as /docs2 from matching the root /docs.
            path == r || path.startsWith(r + File.separator)
        }
    }

    @JavascriptInterface
    fun invoke(json: String): String = try {
        val req = JSONObject(json)
        val id = req.optString("id")
        val tool = req.optString("tool")
        val args = req.optJSONObject("args") ?: JSONObject()
        val result = execute(tool, args)
        JSONObject().put("id", id).put("result", result).toString()
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", e.message ?: "失败").toString()
    }

    private fun execute(tool: String, args: JSONObject): JSONObject {
        // Either key counts as confirmation, and a missing key reads as false.
        val confirmed = args.optBoolean("confirmed") || args.optBoolean("confirm")
        return when (tool) {
            "ping" -> JSONObject().put("ok", true).put("platform", "android").put("version", "1.1.0")
            "sys_info" -> {
                val rootMap = roots()
                JSONObject().put("ok", true).put("hostname", Build.MODEL)
                    .put("user", Build.USER).put("os", "Android " + Build.VERSION.RELEASE)
                    .put("work_dir", rootMap["work"]?.absolutePath ?: "")
                    .put("desktop", rootMap["desktop"]?.absolutePath ?: "")
                    .put("documents", rootMap["documents"]?.absolutePath ?: "")
                    .put("time", java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US).format(java.util.Date()))
                    .put("platform", "android").put("version", "1.1.0")
            }
            "list_dir" -> {
                val dir = alias(args.optString("path")) ?: return err("路径不被允许")
                if (!allowed(dir) || !dir.isDirectory) return err("路径不被允许或不是目录")
                val items = JSONArray()
                // listFiles gives null on an I/O error, which is treated as empty. Only the first
                // 300 entries are returned, in no set order.
                dir.listFiles().orEmpty().take(300).forEach {
                    items.put(JSONObject().put("name", it.name).put("path", it.absolutePath).put("dir", it.isDirectory).put("size", if (it.isDirectory) 0L else it.length()).put("modified", it.lastModified()))
                }
                JSONObject().put("ok", true).put("path", dir.absolutePath).put("count", items.length()).put("items", items)
            }
            "read_file" -> {
                val file = alias(args.optString("path")) ?: return err("路径不被允许")
                if (!allowed(file) || !file.isFile) return err("文件不存在")
                // The 400,000-byte cap is checked before reading, and content is then cut to
                // 80,000 characters, so bytes can exceed what content holds.
                if (file.length() > 400_000) return err("文件过大")
                val text = file.readText(Charsets.UTF_8)
                JSONObject().put("ok", true).put("path", file.absolutePath).put("bytes", file.length()).put("content", text.take(80_000))
            }
            "write_file" -> {
                if (!confirmed) return JSONObject().put("ok", false).put("error", "写入文件需要确认").put("need_confirm", true)
                var target = alias(args.optString("path")) ?: return err("路径不被允许")
                val name = args.optString("name")
                // If path is an existing directory and a name is given, the file goes inside that
                // directory. Otherwise path itself is the target.
                if (name.isNotEmpty() && target.isDirectory) target = File(target, name)
                // The check runs after the name is joined, so the final target is what gets
                // compared with the roots.
                if (!allowed(target)) return err("路径不被允许")
                target.parentFile?.mkdirs()
                val text = args.optString("content")
                target.writeText(text, Charsets.UTF_8)
                // bytes counts the UTF-8 encoding, so one CJK character counts as 3.
                JSONObject().put("ok", true).put("path", target.absolutePath).put("bytes", text.toByteArray().size).put("message", "已写入本机文件")
            }
            "open_path" -> {
                val target = alias(args.optString("path")) ?: return err("路径不被允许")
                if (!allowed(target)) return err("路径不被允许")
                return try {
                    // getUriForFile throws for files outside the provider's configured paths, and
                    // the catch turns that into an error result.
                    val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", target)
                    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, activity.contentResolver.getType(uri) ?: "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    JSONObject().put("ok", true).put("path", target.absolutePath).put("message", "已在本机打开")
                } catch (e: Exception) { err(e.message ?: "无法打开") }
            }
            "open_url" -> {
                val raw = args.optString("url").ifEmpty { args.optString("path") }
                if (!raw.startsWith("http://") && !raw.startsWith("https://")) return err("只允许打开 http/https 链接")
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(raw)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    JSONObject().put("ok", true).put("url", raw).put("message", "已在本机打开链接")
                } catch (e: Exception) { err(e.message ?: "无法打开") }
            }
            "screenshot", "notify", "run_shell" -> JSONObject().put("ok", false).put("error", "Android 端暂不支持该本机能力，可用目录与读写文件")
            else -> err("未知本机能力: $tool")
        }
    }

    /**
     * The shared error shape is ok false plus error text, with no need_confirm flag.
     */
    private fun err(msg: String) = JSONObject().put("ok", false).put("error", msg)
}
