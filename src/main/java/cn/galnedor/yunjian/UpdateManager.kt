/*
 * Checks a remote service for a newer build, downloads and verifies the APK, and hands it to the
 * system installer. It reports each step to the page as a JSON state object. check() and
 * download() queue their work on one background thread, so reporting, checking and downloading run
 * one at a time in submission order. Results land in the volatile fields latest and readyApk,
 * which download(), install() and skip() read later. download() needs an earlier check that set
 * latest. install() needs a finished download or a verified file found by a check.
 */
package cn.galnedor.yunjian

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 应用内更新。
 *
 * 流程：启动时（距上次检查超过 6 小时才去问）或用户在设置里点「检查更新」→
 *   拉 check.php → 有更新就通知前端 → 后台下载 APK → 校验 SHA-256 →
 *   调系统安装器。期间把状态（checking/available/downloading/ready/error 等）
 *   推给页面的 JS 钩子
 *     window.__yunJian_onUpdate(state)
 */
class UpdateManager(private val activity: Activity) {

  /**
   * Parsed from data.latest of the check response. An empty sha256 turns off hash verification,
   * both for a file already on disk and for a fresh download.
   */
  private data class Release(
    val versionCode: Int,
    val versionName: String,
    val size: Long,
    val sha256: String,
    val url: String,
    val changelog: String,
  )

  /**
   * A single thread, so a download started while a check is still queued waits for it. The device
   * report queued by the check entry points always runs before its check.
   */
  private val io: ExecutorService = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  /**
   * Guards against two downloads at once. download() sets it, and its worker clears it in a
   * finally block.
   */
  private val downloading = AtomicBoolean(false)

  @Volatile
  private var latest: Release? = null
  @Volatile
  private var readyApk: File? = null

  // ---- 公开入口 ----

  /** 启动阶段调用：距上次检查超过 6h（或 force）才去问，同时上报设备信息。 */
  fun checkOnStart(force: Boolean = false) {
    // On first run the default is 0, so now minus 0 exceeds the interval and the first start
    // always checks.
    val lastMs = prefs().getLong(KEY_LAST_CHECK, 0L)
    val now = System.currentTimeMillis()
    if (force || now - lastMs > CHECK_INTERVAL_MS) {
      reportDevice()
      check(force = force)
    }
  }

  /** 主动检查（设置里「检查更新」按钮）。结果一定推一次状态给前端，方便提示框提示。 */
  fun checkManually() {
    Log.i(TAG, "checkManually: 用户在设置里点了检查更新")
    // Pushed at once, before the queued work starts, so the page sees checking even while an
    // earlier download still holds the io thread.
    emit(state = "checking", fromUser = true)
    reportDevice()
    check(force = true)
  }

  /**
   * force also marks the check as user-initiated. It decides whether failures are emitted and
   * whether a skipped version is still offered, and it is passed to the page as fromUser.
   * Background checks fail silently.
   */
  private fun check(force: Boolean) {
    io.execute {
      try {
        val url = "${BASE_URL}/check.php" +
          "?app=${enc(APP_KEY)}" +
          "&version_code=${BuildConfig.VERSION_CODE}" +
          "&channel=${enc(CHANNEL)}"
        val resp = httpGet(url)
        Log.i(TAG, "check: HTTP ${resp.code}，收到 ${resp.body.length} 字节")
        // Stored only after a response arrives. If the request throws, the timestamp stays old and
        // the next start tries again.
        prefs().edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()

        val body = resp.body
        if (body.isBlank()) {
          if (force) emit(state = "error", message = "更新服务没有返回内容")
          return@execute
        }
        val ok = Json.bool(body, "ok")
        if (!ok) {
          val err = Json.obj(body, "error")
          val errCode = Json.str(err, "code")
          val errMsg = Json.str(err, "message")
          if (force) {
            // A not_found code gets a fixed message naming the app key. Any other code shows the
            // server's message, or a generic fallback when that is blank.
            val msg = when (errCode) {
              "not_found" -> "本软件还没有在更新服务登记版本（app_key=$APP_KEY）"
              else -> errMsg.ifBlank { "检查更新失败" }
            }
            emit(state = "error", message = msg)
          }
          return@execute
        }
        val data = Json.obj(body, "data")
        val hasUpdate = Json.bool(data, "hasUpdate")
        val latestObj = Json.obj(data, "latest")
        // Also emitted for background checks, just without fromUser.
        if (!hasUpdate || latestObj == null) {
          Log.i(TAG, "check: 已是最新（hasUpdate=$hasUpdate）")
          emit(state = "latest", fromUser = force)
          return@execute
        }
        val info = Release(
          versionCode = Json.int(latestObj, "versionCode"),
          versionName = Json.str(latestObj, "versionName"),
          size = Json.long(latestObj, "size"),
          sha256 = Json.str(latestObj, "sha256"),
          url = Json.str(latestObj, "url"),
          changelog = Json.str(latestObj, "changelog"),
        )
        latest = info

        // 已经下过、哈希对得上（或服务器没给哈希）→ 直接 ready 等用户安装。
        val existing = apkFile(info.versionCode)
        if (existing.isFile &&
          (info.sha256.isEmpty() || sha256(existing).equals(info.sha256, true))
        ) {
          readyApk = existing
          emit(
            state = "ready",
            versionCode = info.versionCode,
            versionName = info.versionName,
            size = info.size,
            changelog = info.changelog,
            force = Json.bool(data, "force"),
            fromUser = force,
          )
          return@execute
        }

        // 上次点过「忽略」这个版本，且不是强更、也不是手动检查 → skipped。
        val skippedVc = prefs().getInt(KEY_SKIPPED_VC, 0)
        val isForce = Json.bool(data, "force")
        // Example: the user skipped version 42. A background check offering 42 without force
        // reports skipped, while a manual check or a server-flagged force update reports
        // available. A newer version 43 differs from the stored code and is offered again.
        val state = if (!force && !isForce && skippedVc == info.versionCode) {
          "skipped"
        } else {
          "available"
        }
        emit(
          state = state,
          versionCode = info.versionCode,
          versionName = info.versionName,
          size = info.size,
          changelog = info.changelog,
          force = isForce,
          fromUser = force,
        )
      } catch (e: Exception) {
        Log.w(TAG, "check failed: ${e.message}")
        if (force) emit(state = "error", message = e.message ?: "检查更新失败")
      }
    }
  }

  /** 把上次拿到的最新版本下完（流式写 + 进度）→ 校验哈希 → ready。 */
  fun download() {
    val info = latest ?: run {
      emit(state = "error", message = "没有可下载的版本信息")
      return
    }
    // A second call while a download is running returns without emitting anything.
    if (!downloading.compareAndSet(false, true)) return  // 已经在下了
    emit(state = "downloading", versionCode = info.versionCode, progress = 0)

    io.execute {
      try {
        val dst = apkFile(info.versionCode)
        // Bytes go to a .part file first, so dst only appears after the full download has passed
        // the hash check.
        val tmp = File(dst.parentFile, "${dst.name}.part")
        try {
          val conn = (URL(info.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            requestMethod = "GET"
          }
          conn.connect()
          // Any status outside 2xx becomes an exception, which the catch below turns into an error
          // state after removing the partial file.
          if (conn.responseCode !in 200..299) {
            throw IllegalStateException("下载失败：HTTP ${conn.responseCode}")
          }
          val total = conn.contentLengthLong  // 服务器可能没给长度，这时不报进度
          conn.inputStream.use { input ->
            FileOutputStream(tmp).use { out ->
              val buf = ByteArray(64 * 1024)
              var got = 0L
              var lastProgress = -1
              while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                got += n
                if (total > 0) {
                  // Example: with total 1,000,000 bytes and got 65,536, pct is 6. Only changes are
                  // emitted, so at most 101 progress events go out however small the reads are.
                  // Multiplying before dividing keeps the precision in the Long.
                  val pct = ((got * 100) / total).toInt().coerceIn(0, 100)
                  if (pct != lastProgress) {
                    lastProgress = pct
                    emit(state = "downloading", progress = pct)
                  }
                }
              }
            }
          }
          conn.disconnect()

          // 校验完整性：哈希对不上就别装。
          if (info.sha256.isNotEmpty()) {
            // Digest of the whole temporary file. A mismatch deletes it and throws, and latest
            // stays set so download() can be retried.
            val got = sha256(tmp)
            if (!got.equals(info.sha256, true)) {
              tmp.delete()
              throw IllegalStateException("安装包校验失败（可能没下完），已丢弃")
            }
          }
          // Clears any older file of the same version so the rename has no existing target.
          if (dst.exists()) dst.delete()
          if (!tmp.renameTo(dst)) throw IllegalStateException("保存安装包失败")
          readyApk = dst
          emit(
            state = "ready",
            progress = 100,
            versionCode = info.versionCode,
            versionName = info.versionName,
            size = info.size,
            changelog = info.changelog,
          )
        } catch (e: Exception) {
          Log.w(TAG, "download failed: ${e.message}")
          tmp.delete()
          emit(state = "error", message = e.message ?: "下载失败")
        }
      } finally {
        // Runs whether the download succeeded or failed, so download() can be called again after
        // an error.
        downloading.set(false)
      }
    }
  }

  /** 调系统安装器装 readyApk。第一次要到「安装未知应用」权限，引导用户去开。 */
  fun install() {
    val apk = readyApk?.takeIf { it.isFile } ?: run {
      emit(state = "error", message = "安装包不在本机了，请重新下载")
      return
    }
    // When the permission is missing, the page gets need_permission and the settings screen opens.
    // Nothing is remembered, so the user must call install() again after granting it.
    if (!activity.packageManager.canRequestPackageInstalls()) {
      // 没开「安装未知应用」，拦在这里让用户去开。开完回来再点一次就行了。
      emit(state = "need_permission")
      main.post {
        try {
          activity.startActivity(
            Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:${activity.packageName}"),
            )
          )
        } catch (e: Exception) {
          Log.w(TAG, "open unknown-app-sources failed: ${e.message}")
        }
      }
      return
    }
    // The installer is given a content URI from the app's provider rather than a file path. If
    // that is null, the install stops with an error.
    val uri = UpdateFileProvider.uriFor(activity, apk) ?: run {
      emit(state = "error", message = "无法准备安装包")
      return
    }
    main.post {
      try {
        activity.startActivity(
          Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
          }
        )
        // Sent only once startActivity returns. It means the installer was launched, not that
        // installation finished.
        emit(state = "installing")
      } catch (e: Exception) {
        emit(state = "error", message = "没有可用的安装器：${e.message}")
      }
    }
  }

  /** 用户点「忽略这个版本」。之后的非手动、非强更检查报 skipped，不再弹窗打扰。 */
  fun skip() {
    val info = latest ?: return
    // Stores only the version code. A later check ignores that version only when the check is
    // neither manual nor forced.
    prefs().edit().putInt(KEY_SKIPPED_VC, info.versionCode).apply()
    emit(state = "skipped")
  }

  fun shutdown() {
    // Queued tasks still finish, but later calls to check or download make execute throw
    // RejectedExecutionException.
    io.shutdown()
  }

  // ---- 设备上报 ----

  private fun reportDevice() {
    // Queued on the same thread ahead of the check. Any failure is logged at debug level and never
    // reaches the page.
    io.execute {
      try {
        val dm = activity.resources.displayMetrics
        val body = mapOf(
          "app" to APP_KEY,
          "device_id" to deviceId(),
          "model" to (Build.MODEL ?: ""),
          "brand" to (Build.BRAND ?: ""),
          "mfr" to (Build.MANUFACTURER ?: ""),
          "os" to "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
          "vc" to BuildConfig.VERSION_CODE.toString(),
          "vn" to BuildConfig.VERSION_NAME,
          "screen" to "${dm.widthPixels}x${dm.heightPixels}@${dm.densityDpi}",
        )
        httpPost("${BASE_URL}/report.php", body)
      } catch (e: Exception) {
        // 上报失败不影响用户，安静。
        Log.d(TAG, "report skipped: ${e.message}")
      }
    }
  }

  /** 每台设备一个稳定的匿名 id，存 SharedPreferences；卸载重装会变。 */
  private fun deviceId(): String {
    val sp = prefs()
    // A blank stored id counts as missing. A new one is a random UUID with its dashes removed,
    // giving 32 hex characters.
    sp.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
    val id = UUID.randomUUID().toString().replace("-", "")
    sp.edit().putString(KEY_DEVICE_ID, id).apply()
    return id
  }

  // ---- 持久化 / 工具 ----

  private fun prefs(): SharedPreferences =
    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun apkDir(): File {
    val d = UpdateFileProvider.apkDir(activity)
    d.mkdirs()
    return d
  }

  /**
   * One file per version code, for example yunjian-42.apk, so a check can find a download from an
   * earlier run.
   */
  private fun apkFile(vc: Int): File = File(apkDir(), "yunjian-$vc.apk")

  private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

  private class HttpResult(val code: Int, val body: String)

  private fun httpGet(url: String): HttpResult {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = CONNECT_TIMEOUT_MS
      readTimeout = READ_TIMEOUT_MS
      requestMethod = "GET"
      setRequestProperty("Accept", "application/json")
    }
    try {
      val code = conn.responseCode
      // For error statuses the error stream is read, so the service's JSON error body can still be
      // parsed. If there is none, the input stream is read, which HttpURLConnection answers with
      // an IOException that check() catches.
      val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
      val body = stream.use { it.readBytes().toString(Charsets.UTF_8) }
      return HttpResult(code, body)
    } finally {
      conn.disconnect()
    }
  }

  private fun httpPost(url: String, params: Map<String, String>) {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = CONNECT_TIMEOUT_MS
      readTimeout = READ_TIMEOUT_MS
      requestMethod = "POST"
      doOutput = true
      setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
    }
    try {
      // Keys and values are encoded separately, so a value "a b" is sent as a+b and an & inside a
      // value cannot split a field.
      val form = params.entries.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
      conn.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
      // The response body is drained and discarded. With an error status and no error stream the
      // method returns early, and disconnect still runs in finally.
      val code = conn.responseCode
      // 响应 body 读完即丢，结果不关心
      (if (code in 200..299) conn.inputStream else (conn.errorStream ?: return))
        .use { it.readBytes() }
    } finally {
      conn.disconnect()
    }
  }

  private fun sha256(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
      val buf = ByteArray(64 * 1024)
      while (true) {
        val n = input.read(buf)
        if (n < 0) break
        md.update(buf, 0, n)
      }
    }
    // Each byte becomes two lowercase hex digits, giving 64 characters. Callers compare this with
    // the server's value ignoring case.
    return md.digest().joinToString("") { "%02x".format(it) }
  }

  // ---- 状态推送（→ window.__yunJian_onUpdate 钩子） ----

  /** 把状态包成 JSON，经 MainActivity.evaluateForUpdate 推给页面的 JS 钩子（钩子不存在就什么也不做）。 */
  private fun emit(
    state: String,
    message: String? = null,
    progress: Int? = null,
    versionCode: Int? = null,
    versionName: String? = null,
    size: Long? = null,
    changelog: String? = null,
    force: Boolean? = null,
    fromUser: Boolean = false,
  ) {
    // The JSON is built by hand. Optional fields appear only when non-null, and fromUser appears
    // only when true.
    val sb = StringBuilder().append('{')
    sb.append("\"phase\":\"").append(state.jsEscape()).append('"')
    sb.append(",\"currentVersionCode\":").append(BuildConfig.VERSION_CODE)
    sb.append(",\"currentVersionName\":\"").append(BuildConfig.VERSION_NAME.jsEscape()).append('"')
    if (fromUser) sb.append(",\"fromUser\":true")
    message?.let { sb.append(",\"message\":\"").append(it.jsEscape()).append('"') }
    progress?.let { sb.append(",\"progress\":").append(it) }
    versionCode?.let { sb.append(",\"versionCode\":").append(it) }
    versionName?.let { sb.append(",\"versionName\":\"").append(it.jsEscape()).append('"') }
    size?.let { sb.append(",\"size\":").append(it) }
    changelog?.let { sb.append(",\"changelog\":\"").append(it.jsEscape()).append('"') }
    force?.let { sb.append(",\"force\":").append(it) }
    sb.append('}')
    // The JSON text is escaped a second time into a JS string literal for JSON.parse. Example: a
    // message a"b becomes "a\"b" in the JSON and "a\\\"b" inside the literal, which the JS parser
    // turns back into the JSON text.
    val js = "if(window.__yunJian_onUpdate){window.__yunJian_onUpdate(JSON.parse(${sb.toString().jsQuote()}))}"
    // Posting to the main looper already lands on the UI thread, where runOnUiThread runs the
    // block at once. So every emit, from any thread, reaches the page on the UI thread in posting
    // order.
    main.post {
      activity.runOnUiThread { safeEval(js) }
    }
  }

  /**
   * Only a MainActivity host receives updates. With any other activity emit does nothing, and
   * exceptions from the evaluation are logged rather than thrown.
   */
  private fun safeEval(js: String) {
    try {
      (activity as? MainActivity)?.evaluateForUpdate(js)
    } catch (e: Exception) {
      Log.w(TAG, "eval failed: ${e.message}")
    }
  }

  /**
   * A carriage return is dropped, not escaped. Other control characters, such as a tab, become
   * \u escapes, which JSON.parse accepts where it rejects the raw character.
   */
  private fun String.jsEscape(): String =
    this.replace("\\", "\\\\")
      .replace("\"", "\\\"")
      .replace("\n", "\\n")
      .replace("\r", "")
      .replace(Regex("[\\x00-\\x1f]")) { "\\u%04x".format(it.value[0].code) }

  /**
   * jsEscape handles backslashes first, so the backslashes it adds for quotes and newlines are not
   * doubled again. This method then wraps the result in double quotes.
   */
  private fun String.jsQuote(): String = '"' + this.jsEscape() + '"'

  companion object {
    private const val TAG = "YunJianUpdate"

    /** 更新服务地址：系统属性 yunjian.update.url 可指向别处（如本机的 stubs/UpdateServer.java）。 */
    val BASE_URL: String get() = System.getProperty("yunjian.update.url", "https://updates.example")
    const val APP_KEY = "yunjian"
    private const val CHANNEL = "stable"

    /**
     * This one preferences file holds the last check time, the device id and the skipped version
     * code.
     */
    private const val PREFS = "yunjian.update"
    private const val KEY_LAST_CHECK = "last_check_ms"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_SKIPPED_VC = "skipped_version_code"

    /** 后台启动检查的节流间隔。手动检查不受这条限制。 */
    private const val CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000

    /**
     * The connect timeout covers opening the connection. The read timeout applies to each blocking
     * read, so it does not limit a long download as a whole.
     */
    private const val CONNECT_TIMEOUT_MS = 12_000
    private const val READ_TIMEOUT_MS = 30_000
  }
}
