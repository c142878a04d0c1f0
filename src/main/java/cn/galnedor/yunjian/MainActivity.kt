/*
 * Hosts one full-screen WebView that loads a bundled HTML page and exposes a native object named
 * YunJian to its scripts. Page requests come in through Bridge methods, which open system pickers,
 * save dialogs or permission prompts. Their outcomes arrive in onActivityResult or
 * onRequestPermissionsResult and go back to the page by evaluating window.__yunJian_onPicked or
 * window.__yunJian_onSaved with a JSON argument. Large saves arrive as base64 text in pieces
 * through beginSave, chunk and endSave, which share the save fields. Images then go to the shared
 * Pictures collection, and other types go through a create-document dialog. Picked-file reads and
 * file writes run on one background executor, and the pending byte fields hold data between
 * opening a dialog and handling its result.
 */
package cn.galnedor.yunjian

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

class MainActivity : Activity() {

    private lateinit var web: WebView
    /**
     * Holds the current file input's callback until the chooser returns. It is cleared before it
     * is answered, so each callback receives exactly one value.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Collects base64 text between beginSave and endSave. It is cleared at both ends, so a new
     * transfer never sees an older one's leftovers.
     */
    private val saveBuf = StringBuilder()
    /**
     * Expected base64 length announced by beginSave. Zero or a negative value turns off the length
     * check in endSave.
     */
    private var saveExpected: Int = 0
    /**
     * Subfolder for the next gallery write. beginSave filters it through safeSubfolder, so it is
     * always one of SUBFOLDERS.
     */
    private var saveFolder: String = "其他"

    /**
     * Whitelist of folder names the page may choose. Any other value maps to the last entry, so a
     * page-supplied folder can never add path separators.
     */
    private val SUBFOLDERS = setOf("修复图片", "图片版证明", "其他")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = FrameLayout(this)
        root.setBackgroundColor(0xFFEEF1F6.toInt())
        web = WebView(this)
        root.addView(web, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)

        // Scripts and DOM storage are on for the bundled page. File URLs may not read other files
        // or other origins, content URIs are blocked, and LOAD_NO_CACHE skips the HTTP cache on
        // every load.
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = false
            useWideViewPort = false
            builtInZoomControls = false
            displayZoomControls = false
            allowFileAccess = true
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = true
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        @Suppress("DEPRECATION")
        web.settings.allowFileAccessFromFileURLs = false
        @Suppress("DEPRECATION")
        web.settings.allowUniversalAccessFromFileURLs = false
        web.isVerticalScrollBarEnabled = false
        web.overScrollMode = WebView.OVER_SCROLL_NEVER

        // Each @JavascriptInterface method of Bridge becomes callable from page scripts as
        // YunJian.<name>. These calls arrive on a WebView background thread, which is why methods
        // that start activities switch to the UI thread with runOnUiThread.
        web.addJavascriptInterface(Bridge(), "YunJian")

        web.webViewClient = object : WebViewClient() {
            // Runs after every page load and passes the app version to the page. The handler is
            // only called if the page defined it.
            override fun onPageFinished(view: WebView, url: String) {
                evaluateForUpdate(
                    "window.__yunJian_onUpdate && window.__yunJian_onUpdate(" +
                        "{versionCode:${BuildConfig.VERSION_CODE},versionName:'${BuildConfig.VERSION_NAME}'})"
                )
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // A new chooser request can arrive while an older one is still open. The older
                // callback gets null first, because WebView expects every callback to be answered
                // before another file input can open.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                return try {
                    startActivityForResult(params.createIntent(), REQ_FILE_CHOOSER)
                    true
                } catch (e: Exception) {
                    // Returning false with the callback cleared tells WebView that no chooser is
                    // shown, so onActivityResult never answers a stale callback.
                    filePathCallback = null
                    false
                }
            }
        }

        web.loadUrl("file:///android_asset/www/index.html")

        // The updater is created after loadUrl. evaluateForUpdate therefore guards on web, and
        // onDestroy guards on updater.
        updater = UpdateManager(this)
        updater.checkOnStart()
    }

    private lateinit var updater: UpdateManager

    /** 执行 JS（给更新模块的回调用） */
    fun evaluateForUpdate(js: String) {
        // Guarded because the updater may call in before onCreate has assigned web. The script's
        // result is ignored.
        if (::web.isInitialized) web.evaluateJavascript(js, null)
    }

    /** 返回键：先交给网页关闭打开的面板，网页未处理时退出应用 */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The script closes the topmost open layer in a fixed order: the settings sheet, then an
        // open details element, then each panel, either by clicking its back button or by swapping
        // visibility. It returns 1 when it closed something. The result arrives as a JSON string,
        // so "1" keeps the app open, while "0", "null", empty or null finishes the activity.
        // Returning true consumes the key at once; the decision to finish comes later, in the
        // callback.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            web.evaluateJavascript(
                "(function(){var s=document.getElementById('settingsSheet');" +
                    "if(s&&!s.hidden){document.getElementById('sheetClose').click();return 1;}" +
                    "var d=document.querySelector('details[open]');" +
                    "if(d){d.removeAttribute('open');return 1;}" +
                    "var m=document.getElementById('panelProofMine');" +
                    "if(m&&!m.hidden){document.getElementById('proofMineBack').click();return 1;}" +
                    "var v=document.getElementById('panelProofView');" +
                    "if(v&&!v.hidden){document.getElementById('proofViewBack').click();return 1;}" +
                    "var h=document.getElementById('panelHistory');" +
                    "if(h&&!h.hidden){document.getElementById('historyBackBtn').click();return 1;}" +
                    "var rp=document.getElementById('panelRepair');" +
                    "if(rp&&!rp.hidden){document.getElementById('backBtn').click();return 1;}" +
                    "var r=document.getElementById('panelResult');var p=document.getElementById('panelPick');" +
                    "if(r&&!r.hidden){r.hidden=true;p.hidden=false;return 1;}" +
                    "var sc=document.getElementById('panelScan');if(sc&&!sc.hidden){sc.hidden=true;p.hidden=false;return 1;}" +
                    "return 0;})()"
            ) { result ->
                if (result == null || result == "" || result == "0" || result == "null") finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Both picker kinds return a single content Uri in data, so they share handlePicked.
            REQ_PICK_FILE, REQ_PICK_GALLERY -> io.execute { handlePicked(resultCode, data) }
            REQ_FILE_CHOOSER -> {
                val cb = filePathCallback
                filePathCallback = null
                if (cb == null) return
                if (resultCode != RESULT_OK) {
                    cb.onReceiveValue(null)
                } else {
                    // A multi-selection arrives in clipData and a single selection only in data.
                    // If neither is present the callback receives null, the same as on cancel.
                    val uris = data?.clipData?.let { clip ->
                        Array(clip.itemCount) { clip.getItemAt(it).uri }
                    } ?: data?.data?.let { arrayOf(it) }
                    cb.onReceiveValue(uris)
                }
            }
            // On cancel, pendingDocBytes is dropped so a later result cannot write stale bytes.
            REQ_CREATE_DOC -> {
                val uri = data?.data
                if (resultCode == RESULT_OK && uri != null) writeDocAsync(uri)
                else { pendingDocBytes = null; notifySaved(false, null, "已取消保存") }
            }
        }
    }

    /**
     * Reads the whole picked file into memory and sends it to the page as base64, with its display
     * name and modification time. Every failure path ends in exactly one error callback, so the
     * page always gets an answer. OutOfMemoryError is caught separately because both readBytes and
     * the base64 step can exhaust the heap. Base64 is a third larger than the input, so 30 MB of
     * bytes becomes 40 MB of text.
     */
    private fun handlePicked(resultCode: Int, data: Intent?) {
        val uri = if (resultCode == RESULT_OK && data != null) data.data else null
        if (uri == null) { callbackIntoJs(null, null, null, "已取消或未取到文件"); return }
        val bytes = try { contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                    catch (e: OutOfMemoryError) { callbackIntoJs(null,null,null,"文件过大，内存不足"); return }
                    catch (e: Exception) { callbackIntoJs(null,null,null,e.message?:"读取失败"); return }
        if (bytes == null || bytes.isEmpty()) { callbackIntoJs(null,null,null,"文件内容为空"); return }
        try {
            val (name, last) = queryMeta(uri)
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            callbackIntoJs(name, last, b64, null)
        } catch (e: OutOfMemoryError) { callbackIntoJs(null,null,null,"文件过大，内存不足") }
        catch (e: Exception) { callbackIntoJs(null,null,null,e.message?:"读取失败") }
    }

    /**
     * Falls back to the defaults when the provider has no row, lacks a column or throws.
     * DATE_MODIFIED is in seconds, so it is multiplied by 1000 to give milliseconds like
     * currentTimeMillis: 1700 s becomes 1700000 ms.
     */
    private fun queryMeta(uri: Uri): Pair<String, Long> {
        var name = "image.jpg"; var last = System.currentTimeMillis()
        try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni) ?: name
                    val mi = c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
                    if (mi >= 0 && !c.isNull(mi)) last = c.getLong(mi) * 1000L
                }
            }
        } catch (_: Exception) {}
        return name to last
    }

    /**
     * Builds the JSON by hand. A success object holds base64 plus whichever of name and
     * lastModified are known; a failure object holds only error. Base64 needs no escaping because
     * its alphabet has no quotes or backslashes. jsQuote then wraps the JSON as a JavaScript
     * string literal for JSON.parse, so values are escaped twice.
     */
    private fun callbackIntoJs(name: String?, lastModified: Long?, base64: String?, error: String?) {
        val sb = StringBuilder()
        sb.append("{")
        if (base64 != null) {
            if (name != null) sb.append("\"name\":\"").append(jsEscape(name)).append("\",")
            if (lastModified != null) sb.append("\"lastModified\":").append(lastModified).append(",")
            sb.append("\"base64\":\"").append(base64).append("\"")
        } else {
            sb.append("\"error\":\"").append(jsEscape(error ?: "未知错误")).append("\"")
        }
        sb.append("}")
        evaluate("window.__yunJian_onPicked(JSON.parse(${jsQuote(sb.toString())}))")
    }

    /** 把保存结果回传给网页 */
    private fun notifySaved(ok: Boolean, path: String?, error: String?) {
        // Produces {ok:true,path} or {ok:false,error}; when ok is true and path is null, only ok
        // is sent. It is called from the executor thread as well as the UI thread, and evaluate
        // handles both by posting.
        val sb = StringBuilder()
        sb.append("{\"ok\":").append(ok)
        if (ok && path != null) sb.append(",\"path\":\"").append(jsEscape(path)).append("\"")
        if (!ok) sb.append(",\"error\":\"").append(jsEscape(error ?: "未知原因")).append("\"")
        sb.append("}")
        evaluate("window.__yunJian_onSaved(JSON.parse(${jsQuote(sb.toString())}))")
    }

    private fun evaluate(js: String) {
        // Posting queues the script on the UI thread, where WebView must be used. This lets bridge
        // and executor threads call evaluate.
        web.post { web.evaluateJavascript(js, null) }
    }

    // ── JS Bridge ────────────────────────────────────────────
    inner class Bridge {
        /** 用系统文件管理器选文件 */
        @JavascriptInterface fun pickImage() { runOnUiThread { launchFilePicker() } }
        /** 打开系统相册 */
        @JavascriptInterface fun pickFromGallery() { runOnUiThread { launchGalleryPicker() } }

        /**
         * 用系统浏览器打开网页。
         * 只放行 http/https，其他 scheme 一律拒绝。返回 JSON {ok, error?}。
         */
        @JavascriptInterface
        fun openUrl(url: String?): String {
            val u = (url ?: "").trim()
            if (u.isEmpty()) return "{\"ok\":false,\"error\":\"地址为空\"}"
            if (!(u.startsWith("https://") || u.startsWith("http://")))
                return "{\"ok\":false,\"error\":\"只允许打开 http/https 地址\"}"
            // Double quotes in an exception message become single quotes, so they cannot end the
            // JSON string early.
            return try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(u))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                "{\"ok\":true}"
            } catch (e: Exception) {
                "{\"ok\":false,\"error\":\"" + (e.message ?: "无法打开浏览器").replace("\"", "'") + "\"}"
            }
        }

        /**
         * 复制文本到系统剪贴板。
         */
        @JavascriptInterface
        fun copyText(text: String?, label: String?): String {
            // Empty text is refused before the clipboard is touched. A null label falls back to
            // the app's default label.
            val t = text ?: ""
            if (t.isEmpty()) return "{\"ok\":false,\"error\":\"内容为空\"}"
            return try {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText(label ?: "云鉴", t))
                "{\"ok\":true}"
            } catch (e: Exception) {
                "{\"ok\":false,\"error\":\"" + (e.message ?: "复制失败").replace("\"", "'") + "\"}"
            }
        }

        /**
         * 打开一个已保存/生成的文件，交给系统应用打开。
         * 入参可以是保存时返回的相对路径「图片/云鉴/子目录/文件名」，也可以是绝对路径。
         * 找不到文件时返回 {missing:true}。
         * 返回 JSON {ok,error?,missing?}。
         */
        @JavascriptInterface
        fun openPath(path: String?): String {
            // Candidates are tried in order: the raw string if it is absolute, then the relative
            // path under the public Pictures directory, then under the app's external files
            // directory. Backslashes become slashes, and the leading prefix that writeToGallery
            // puts in its returned paths is stripped, so a saved path maps back to its real file
            // under Pictures.
            val raw = (path ?: "").trim()
            if (raw.isEmpty()) return "{\"ok\":false,\"missing\":true}"

            // 1) 绝对路径直接作为候选
            val candidates = ArrayList<File>()
            val abs = File(raw)
            if (abs.isAbsolute) candidates.add(abs)

            // 2) 相对路径「图片/云鉴/子目录/文件名」→ 公共相册真实文件 + 应用私有目录兜底
            val rel = raw.replace('\\', '/').let {
                val prefix = "图片/"
                if (it.startsWith(prefix)) it.removePrefix(prefix) else it
            }
            val picBase = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            candidates.add(File(picBase, rel))
            // 应用私有目录兜底
            val privateDir = getExternalFilesDir(null)
            candidates.add(File(privateDir, rel))

            // The first candidate that exists as a regular file is used; a directory with the same
            // name is skipped.
            val hit = candidates.firstOrNull { it.exists() && it.isFile }
            if (hit == null) return "{\"ok\":false,\"missing\":true}"

            // 复制到共享目录拿到 content:// 再交给系统应用
            return openExportedFile(hit.absolutePath)
        }

        /* 大图走分块传输：beginSave 初始化 → chunk 追加 → endSave 解码并落盘。 */
        /** 开始一次保存，并指定子文件夹（修复图片 / 图片版证明 / 其他） */
        @JavascriptInterface
        fun beginSave(name: String?, totalLen: Int, mime: String?, folder: String?) {
            // Resets all save state for a new transfer. A blank name or MIME type falls back to
            // the JPEG defaults, and the folder is whitelisted here as well as at write time.
            saveBuf.setLength(0)
            saveName = if (name.isNullOrBlank()) "image_repaired.jpg" else name
            saveMime = if (mime.isNullOrBlank()) "image/jpeg" else mime
            saveFolder = safeSubfolder(folder)
            saveExpected = totalLen
        }
        @JavascriptInterface
        fun chunk(part: String?) { if (part != null) saveBuf.append(part) }

        /** 校验分块总长度，完成后解码并落盘 */
        @JavascriptInterface
        fun endSave(): String {
            // The buffer is cleared before any check, so a failed save cannot leak into the next
            // one. The returned JSON only says the save was queued; the final outcome comes later
            // through notifySaved. An empty buffer is reported only through the return value.
            val b64 = saveBuf.toString()
            saveBuf.setLength(0)
            if (b64.isEmpty()) {
                return "{\"ok\":false,\"error\":\"没有收到数据\"}"
            }
            // The expected length counts base64 characters, not decoded bytes. A 3000-byte image
            // arrives as 4000 characters, so totalLen must be 4000.
            if (saveExpected > 0 && b64.length != saveExpected) {
                notifySaved(false, null, "数据传输不完整")
                return "{\"ok\":false,\"error\":\"数据传输不完整\"}"
            }
            // Base64.DEFAULT accepts line breaks in the text. Bad characters or padding make
            // decode throw, which is reported on both channels.
            val bytes = try { Base64.decode(b64, Base64.DEFAULT) }
                        catch (e: Exception) {
                            notifySaved(false, null, "数据解码失败：${e.message}")
                            return "{\"ok\":false,\"error\":\"数据解码失败\"}"
                        }
            // 图片类型走相册；非图片类型（JSON / 文本证明等）改走系统「导出到…」文件保存器，
            // 用户可选择下载目录并重命名后再落盘。
            if (saveMime.startsWith("image/")) {
                // requestSaveImage may defer the write until the permission answer arrives, so the
                // page only learns the result through onSaved.
                requestSaveImage(bytes)
                return "{\"queued\":true,\"target\":\"gallery\"}"
            } else {
                // launchCreateDoc starts an activity, so it runs on the UI thread, and the decoded
                // bytes travel with it.
                runOnUiThread { launchCreateDoc(saveName, saveMime, bytes) }
                return "{\"queued\":true,\"target\":\"document\"}"
            }
        }

        @JavascriptInterface
        fun updateInfo(): String =
            "{\"appKey\":\"${UpdateManager.APP_KEY}\",\"versionCode\":${BuildConfig.VERSION_CODE}," +
                "\"versionName\":\"${BuildConfig.VERSION_NAME}\",\"baseUrl\":\"${UpdateManager.BASE_URL}\"}"

        /**
         * Update actions are passed to updater, on the UI thread for all of them except skip.
         */
        @JavascriptInterface fun checkUpdate() {
            Log.i("YunJian", "bridge.checkUpdate 被网页调用")
            runOnUiThread { updater.checkManually() }
        }
        @JavascriptInterface fun downloadUpdate() { runOnUiThread { updater.download() } }
        @JavascriptInterface fun installUpdate() { runOnUiThread { updater.install() } }
        @JavascriptInterface fun skipUpdate() { updater.skip() }
    }

    /**
     * io.shutdown lets already queued writes finish but rejects new tasks.
     */
    override fun onDestroy() { super.onDestroy(); if (::updater.isInitialized) updater.shutdown(); io.shutdown() }

    /**
     * jsEscape makes a value fit inside a JSON string. Backslashes are doubled first so that the
     * backslashes added for quotes are not doubled again, line breaks become spaces and other
     * control characters, such as a tab, become \u escapes, as JSON.parse rejects them raw. For
     * example, a name with one quote gains one backslash in the JSON, and three after jsQuote.
     */
    private fun jsEscape(s: String) =
        s.replace("\\","\\\\").replace("\"","\\\"").replace("\n"," ").replace("\r"," ")
            .replace(Regex("[\\x00-\\x1f]")) { "\\u%04x".format(it.value[0].code) }
    /**
     * Wraps finished JSON as a double-quoted JavaScript literal. Newlines become \n escapes and
     * carriage returns are dropped.
     */
    private fun jsQuote(s: String) =
        "\"" + s.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n").replace("\r","") + "\""

    companion object {
        /**
         * Request codes that route onActivityResult and onRequestPermissionsResult. They only need
         * to differ from each other.
         */
        private const val REQ_PICK_FILE = 1001
        private const val REQ_PICK_GALLERY = 1002
        private const val REQ_FILE_CHOOSER = 1003
        private const val REQ_CREATE_DOC = 1004
        private const val REQ_WRITE_STORAGE = 1005
    }

    /**
     * A single thread, so gallery and document writes run one at a time, in the order they were
     * submitted.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Bytes waiting for the storage permission answer. A second request before the answer replaces
     * them.
     */
    private var pendingImageBytes: ByteArray? = null
    private var saveName = "image_repaired.jpg"
    private var saveMime = "image/jpeg"

    /**
     * From Android 10, MediaStore inserts need no storage permission, so the write starts at once.
     * Older versions need WRITE_EXTERNAL_STORAGE; without it the bytes are parked and
     * onRequestPermissionsResult decides. The prompt is posted to the UI thread because endSave
     * calls this from a bridge thread.
     */
    private fun requestSaveImage(bytes: ByteArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImageAsync(bytes)
            return
        }
        val perm = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
            saveImageAsync(bytes)
        } else {
            pendingImageBytes = bytes
            runOnUiThread { requestPermissions(arrayOf(perm), REQ_WRITE_STORAGE) }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_WRITE_STORAGE) return
        // Taking and clearing the parked bytes first means a repeated result cannot save them
        // twice. An empty grantResults, as when the prompt is interrupted, counts as denied.
        val bytes = pendingImageBytes ?: return
        pendingImageBytes = null
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveImageAsync(bytes)
        } else {
            notifySaved(false, null, "未授予存储权限，无法写入相册（Android 8/9 需要该权限）")
        }
    }

    // ─── 证明文件开启（交给系统应用打开已保存的文件） ───────────

    /** safe-staging 目录：把文件复制到可被 FileProvider 分享的位置，拿到 content:// */
    private fun stageForShare(srcPath: String): Uri? {
        // Copies the file into the provider's shared root under its own name, replacing any
        // earlier copy with that name, and returns a content URI for it. Returns null if the
        // source is missing, the directory cannot be created or the copy fails.
        val src = File(srcPath)
        if (!src.exists() || !src.isFile) return null
        val dir = YunJianFileProvider.sharedRoot(this)
        if (!dir.exists() && !dir.mkdirs()) return null
        val dst = File(dir, src.name)
        return try {
            src.inputStream().use { input -> dst.outputStream().use { input.copyTo(it) } }
            // Uri.encode percent-encodes the name, so spaces and non-ASCII characters stay inside
            // one path segment.
            Uri.parse("content://cn.galnedor.yunjian.files/" + Uri.encode(dst.name))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 交给系统应用打开已保存的文件并返回结果 JSON。
     * srcPath：文件的绝对路径。
     */
    private fun openExportedFile(srcPath: String): String {
        // The MIME type comes from the extension alone, and unknown extensions are treated as
        // JPEG. The read grant lets the receiving app open the content URI, and NEW_TASK starts
        // the viewer in its own task. A failure to start, such as when no app matches, becomes an
        // error JSON.
        val src = File(srcPath)
        if (!src.exists() || !src.isFile) return "{\"ok\":false,\"missing\":true}"
        val uri = stageForShare(srcPath) ?: return "{\"ok\":false,\"error\":\"准备文件失败\"}"
        val mime = YunJianFileProvider.mimeOf(src)
        return try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
            "{\"ok\":true}"
        } catch (e: Exception) {
            "{\"ok\":false,\"error\":\"这台设备上没有能打开该类型文件的应用\"}"
        }
    }

    private fun saveImageAsync(bytes: ByteArray) {
        // Runs writeToGallery off the UI thread and reports through notifySaved once: the path on
        // success, or the exception message.
        io.execute {
            var path: String? = null
            var error: String? = null
            try {
                path = writeToGallery(bytes)
            } catch (e: Exception) {
                error = e.message ?: "写入失败"
            }
            if (path != null) notifySaved(true, path, null)
            else notifySaved(false, null, error)
        }
    }

    // ─── 修复图片导出：固定目录 + 自登记 ─────────────────────────────────────
    // 固定子目录白名单：JS 仅可选这三个，其余一律归到「其他」，防止路径逃逸。
    private fun safeSubfolder(raw: String?): String {
        // Surrounding spaces are trimmed before the lookup. Null, empty and unknown values all
        // give the last whitelisted name.
        val s = raw?.trim().orEmpty()
        return if (SUBFOLDERS.contains(s)) s else "其他"
    }

    /**
     * 把图片写入「图片/云鉴/<子文件夹>/」。
     * 整体「自己登记」进系统相册：Android 10+ MediaStore，Android 8/9 手动建目录。
     * 返回相对路径（形如「图片/云鉴/修复图片/名称.ext」）。
     */
    private fun writeToGallery(bytes: ByteArray): String {
        // Characters not allowed in file names become underscores, a trailing image extension is
        // removed, and a timestamp plus extension is added. For example, "a/b.PNG" gives stem
        // "a_b" and extension ".png". "x.gif" keeps ".gif" in the stem and gets ".jpg", and
        // ".jpeg" is normalised to ".jpg". Locale.US keeps the digits ASCII.
        val ts = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US)
            .format(java.util.Date())
        val safe = saveName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val stem = safe.replace(Regex("\\.(jpe?g|png|webp)$", RegexOption.IGNORE_CASE), "")
        val ext = when {
            safe.lowercase().endsWith(".png") -> ".png"
            safe.lowercase().endsWith(".webp") -> ".webp"
            else -> ".jpg"
        }
        val finalName = "${stem.ifBlank { "image" }}_$ts$ext"
        // Filtered again even though beginSave already did, so the directory is whitelisted
        // whatever set saveFolder.
        val sub = safeSubfolder(saveFolder)

        // The returned path starts with the fixed prefix that openPath strips, so openPath can map
        // it back to the real file.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val relDir = "Pictures/云鉴/$sub"
            val values = android.content.ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, finalName)
                put(MediaStore.Images.Media.MIME_TYPE, if (saveMime.startsWith("image/")) saveMime else "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, relDir)
                // IS_PENDING hides the new row while the bytes are written, and clearing it
                // publishes the image. On a write failure the row is deleted so no empty entry
                // remains, and the exception is rethrown for saveImageAsync to report.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("系统相册拒绝创建文件")
            try {
                contentResolver.openOutputStream(uri)?.use { out ->
                    out.write(bytes); out.flush()
                } ?: throw IllegalStateException("无法打开输出流")
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
            } catch (e: Exception) {
                try { contentResolver.delete(uri, null, null) } catch (_: Exception) {}
                throw e
            }
            "图片/云鉴/$sub/$finalName"
        } else {
            writeToGalleryLegacy(bytes, finalName, sub)
        }
    }

    /** Android 8/9：手动建 Pictures/云鉴/<子文件夹>/ 并交给媒体扫描登记 */
    private fun writeToGalleryLegacy(bytes: ByteArray, fileName: String, sub: String): String {
        // Writes straight into public Pictures, using the permission checked in requestSaveImage.
        // It then asks the media scanner to index the file; scan errors are ignored because the
        // file is already on disk. A file with the same name is overwritten, but the timestamp in
        // the name makes that unlikely.
        val base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val dir = File(File(base, "云鉴"), sub)
        if (!dir.exists() && !dir.mkdirs()) throw IllegalStateException("无法创建目录 ${dir.absolutePath}")
        val target = File(dir, fileName)
        FileOutputStream(target).use { out -> out.write(bytes); out.flush() }
        try {
            MediaScannerConnection.scanFile(this, arrayOf(target.absolutePath), null, null)
        } catch (_: Exception) {}
        return "图片/云鉴/$sub/$fileName"
    }

    // ─── 非图片（JSON / 文本）保存：系统「导出到…」文件选择器 ─────────────────

    private var pendingDocBytes: ByteArray? = null
    /**
     * Name suggested in the dialog. It is reported as the path when the chosen URI yields no name.
     */
    private var pendingDocName = "proof.json"

    /** 弹出系统 CREATE_DOCUMENT 选择器，让用户选目录/重命名后再落盘 */
    private fun launchCreateDoc(name: String, mime: String, bytes: ByteArray) {
        // Bytes are parked before the dialog opens because the result arrives later, in
        // onActivityResult. A second call before then replaces them.
        pendingDocBytes = bytes
        pendingDocName = name
        try {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = if (mime.isBlank()) "application/json" else mime
                putExtra(Intent.EXTRA_TITLE, name)
            }
            startActivityForResult(intent, REQ_CREATE_DOC)
        } catch (e: Exception) {
            pendingDocBytes = null
            notifySaved(false, null, "无法打开保存对话框：${e.message}")
        }
    }

    /** 选择器返回后把待写字节写入用户选中的文件，结果经 notifySaved 回传 JS */
    private fun writeDocAsync(uri: Uri) {
        // The bytes are taken and cleared on the UI thread before the write is queued, so a
        // repeated result cannot write them twice.
        val bytes = pendingDocBytes
        pendingDocBytes = null
        if (bytes == null) { notifySaved(false, null, "没有待写入的内容"); return }
        io.execute {
            try {
                // Mode "wt" truncates, so an existing document picked in the dialog is fully
                // replaced rather than partly overwritten.
                contentResolver.openOutputStream(uri, "wt")?.use { out ->
                    out.write(bytes); out.flush()
                } ?: throw IllegalStateException("无法打开输出流")
                notifySaved(true, displayNameOf(uri) ?: pendingDocName, null)
            } catch (e: Exception) {
                notifySaved(false, null, e.message ?: "写入失败")
            }
        }
    }

    /**
     * Asks the provider for the display name, as providers such as Downloads use numeric or opaque
     * document ids. Without one it takes the part of the document id after the last ':' and then
     * after the last '/'. For example, "primary:Download/proof.json" gives "proof.json".
     * Non-document URIs and any exception give null.
     */
    private fun displayNameOf(uri: Uri): String? = try {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        } ?: if (android.provider.DocumentsContract.isDocumentUri(this, uri)) {
            android.provider.DocumentsContract.getDocumentId(uri)
                .substringAfterLast(':').substringAfterLast('/')
        } else null
    } catch (_: Exception) { null }

    /**
     * Accepts images, JSON and text. The result comes back through handlePicked, and a failure to
     * launch is reported through the same page callback.
     */
    private fun launchFilePicker() {
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/json", "text/plain"))
            }
            startActivityForResult(intent, REQ_PICK_FILE)
        } catch (e: Exception) {
            callbackIntoJs(null,null,null,"无法打开文件管理器：${e.message}")
        }
    }

    private fun launchGalleryPicker() {
        try {
            // API 33 added the system photo picker action. Older versions use GET_CONTENT filtered
            // to images, and both paths end in handlePicked.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent(MediaStore.ACTION_PICK_IMAGES).apply { type = "image/*" }
            } else {
                Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*"; addCategory(Intent.CATEGORY_OPENABLE) }
            }
            startActivityForResult(intent, REQ_PICK_GALLERY)
        } catch (e: Exception) {
            callbackIntoJs(null,null,null,"无法打开相册：${e.message}")
        }
    }
}
