package cn.galnedor.yunjian

import android.content.Context
import android.content.Intent
import android.provider.Settings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.random.Random

/** Runs stubs/UpdateServer.java in its own JVM and keeps the lines it prints. */
class Stub(appKey: String, versionCode: Int, val apk: File) : AutoCloseable {
    private val proc = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/UpdateServer.java",
        "0", appKey, apk.path, "$versionCode", "1.8", "1.\t修复若干问题", "false",
    ).redirectErrorStream(true).start()
    private val out = proc.inputStream.bufferedReader()
    val url: String = out.readLine()
    val lines = CopyOnWriteArrayList<String>()

    init {
        thread(isDaemon = true) { out.forEachLine { lines.add(it) } }
    }

    fun await(prefix: String, count: Int = 1): List<String> {
        val end = System.currentTimeMillis() + 15_000
        while (lines.count { it.startsWith(prefix) } < count) {
            check(System.currentTimeMillis() < end) { "stub got no $prefix: $lines" }
            Thread.sleep(10)
        }
        return lines.filter { it.startsWith(prefix) }
    }

    override fun close() = proc.destroy()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class UpdateTest {
    private val apk = File.createTempFile("release", ".apk").apply { writeBytes(Random.nextBytes(200_000)) }
    private var stub: Stub? = null

    @Before fun setUp() = RecordingWebView.scripts.clear()

    @After fun tearDown() {
        stub?.close()
        apk.delete()
    }

    private fun serve(appKey: String = "yunjian", versionCode: Int = 9): Stub =
        Stub(appKey, versionCode, apk).also {
            stub = it
            System.setProperty("yunjian.update.url", it.url)
        }

    private fun update(match: (JSONObject) -> Boolean) = await("__yunJian_onUpdate", match = match)

    /** Launches the app, checks by hand and waits for the release the stub offers. */
    private fun launchWithRelease(): MainActivity {
        val activity = launch()
        activity.bridge.checkUpdate()
        update { it.optString("phase") == "available" && it.optBoolean("fromUser") }
        return activity
    }

    private fun download(activity: MainActivity): File {
        activity.bridge.downloadUpdate()
        update { it.optString("phase") == "ready" }
        return File(activity.cacheDir, "updater/yunjian-9.apk")
    }

    @Test fun manualCheckReportsStubRelease() {
        val stub = serve()
        val info = JSONObject(launchWithRelease().bridge.updateInfo())
        assertEquals(listOf("yunjian", 8, "1.7", stub.url), listOf("appKey", "versionCode", "versionName", "baseUrl").map { info.get(it) })
        val s = update { it.optString("phase") == "available" && it.optBoolean("fromUser") }
        assertEquals(9, s.getInt("versionCode"))
        assertEquals("1.8", s.getString("versionName"))
        assertEquals(apk.length(), s.getLong("size"))
        assertEquals("1.\t修复若干问题", s.getString("changelog"))
    }

    @Test fun upToDateAppReportsLatest() {
        serve(versionCode = 8)
        launch().bridge.checkUpdate()
        update { it.optString("phase") == "latest" && it.optBoolean("fromUser") }
    }

    @Test fun unknownAppKeyReportsNotFound() {
        serve(appKey = "other")
        launch().bridge.checkUpdate()
        val s = update { it.optString("phase") == "error" }
        assertEquals("本软件还没有在更新服务登记版本（app_key=yunjian）", s.getString("message"))
    }

    @Test fun downloadPushesProgressThenReady() {
        serve()
        val file = download(launchWithRelease())
        val phases = payloads("__yunJian_onUpdate").map { it.optString("phase") to it.optInt("progress", -1) }
        val progress = phases.filter { it.first == "downloading" }.map { it.second }
        assertEquals(0, progress.first())
        assertTrue(progress.size > 2 && progress == progress.sorted())
        assertTrue(phases.indexOfLast { it.first == "downloading" } < phases.indexOfFirst { it.first == "ready" })
        assertArrayEquals(apk.readBytes(), file.readBytes())
    }

    @Test fun wrongChecksumGivesErrorAndLeavesNoApk() {
        serve()
        val activity = launchWithRelease()
        apk.writeBytes(Random.nextBytes(200_000))  // the served bytes no longer match the checked SHA-256
        activity.bridge.downloadUpdate()
        val s = update { it.optString("phase") == "error" }
        assertEquals("安装包校验失败（可能没下完），已丢弃", s.getString("message"))
        assertEquals(emptyList<String>(), File(activity.cacheDir, "updater").list()!!.toList())
    }

    @Test fun installAsksForUnknownSourcesThenOpensInstaller() {
        serve()
        val activity = launchWithRelease()
        download(activity)
        val pm = shadowOf(activity.packageManager)
        pm.setCanRequestPackageInstalls(false)
        activity.bridge.installUpdate()
        update { it.optString("phase") == "need_permission" }
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:cn.galnedor.yunjian", settings.dataString)

        pm.setCanRequestPackageInstalls(true)
        activity.bridge.installUpdate()
        update { it.optString("phase") == "installing" }
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertEquals("cn.galnedor.yunjian.updates", view.data!!.authority)
        val bytes = activity.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() }
        assertArrayEquals(apk.readBytes(), bytes)
    }

    @Test fun skippedReleaseIsReportedSkippedByNextBackgroundCheck() {
        serve()
        val activity = launchWithRelease()
        activity.bridge.skipUpdate()
        update { it.optString("phase") == "skipped" }
        RecordingWebView.scripts.clear()
        backdateLastCheck(activity)
        launch()
        val s = update { it.optString("phase") in setOf("available", "skipped") }
        assertEquals("skipped", s.getString("phase"))
    }

    @Test fun startupCheckRunsAtMostOnceInSixHours() {
        val stub = serve()
        launch()
        update { it.optString("phase") == "available" }
        val second = launch()
        second.bridge.checkUpdate()
        update { it.optBoolean("fromUser") && it.optString("phase") == "available" }
        assertEquals(2, stub.await("check").size)  // the first start's and the manual one

        backdateLastCheck(second)
        launch()
        stub.await("check", 3)
    }

    @Test fun deviceReportReachesStub() {
        val stub = serve()
        launch()
        val report = stub.await("report").first()
        for (field in listOf("app=yunjian", "device_id=", "model=", "brand=", "mfr=", "os=Android", "vc=8", "vn=1.7", "screen=")) {
            assertTrue(report, report.contains(field))
        }
        assertFalse(report.contains("device_id=,"))
    }

    private fun backdateLastCheck(activity: MainActivity) {
        val prefs = activity.getSharedPreferences("yunjian.update", Context.MODE_PRIVATE)
        prefs.edit().putLong("last_check_ms", System.currentTimeMillis() - 7 * 60 * 60 * 1000L).commit()
    }
}
