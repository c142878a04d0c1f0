package cn.galnedor.yunjian

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    private lateinit var activity: MainActivity
    private val png = ByteArray(3000) { it.toByte() }
    private val pngB64 = Base64.encodeToString(png, Base64.NO_WRAP)

    @Before fun setUp() {
        RecordingWebView.scripts.clear()
        System.setProperty("yunjian.update.url", "http://localhost:9")  // nothing listens: the startup check stays quiet
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        activity = launch()
    }

    private fun picked() = await("__yunJian_onPicked")
    private fun saved() = await("__yunJian_onSaved")

    /** A file in the media provider, as a picker would hand it over. */
    private fun mediaFile(name: String, bytes: ByteArray): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download")
        }
        val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        activity.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri
    }

    private fun answer(request: Intent, resultCode: Int, data: Intent?) =
        shadowOf(activity).receiveResult(request, resultCode, data)

    @Test fun launchLoadsBundledPageWithBridge() {
        val shadow = shadowOf(activity.web)
        assertEquals("file:///android_asset/www/index.html", shadow.lastLoadedUrl)
        assertTrue(shadow.getJavascriptInterface("YunJian") is MainActivity.Bridge)
        shadow.webViewClient.onPageFinished(activity.web, shadow.lastLoadedUrl)
        val version = "{versionCode:${BuildConfig.VERSION_CODE},versionName:'${BuildConfig.VERSION_NAME}'}"
        assertTrue(RecordingWebView.scripts.last().contains(version))
    }

    @Test fun bundledPageHoldsWhatNativeCodeAddresses() {
        val page = activity.assets.open("www/index.html").use { it.readBytes().toString(Charsets.UTF_8) }
        for (id in listOf("settingsSheet", "sheetClose", "panelHistory", "historyBackBtn", "panelResult", "panelPick")) {
            assertTrue(id, page.contains("id=\"$id\""))
        }
        for (hook in listOf("__yunJian_onPicked", "__yunJian_onSaved", "__yunJian_onUpdate")) {
            assertTrue(hook, page.contains("window.$hook = function"))
        }
    }

    @Test fun pickImageSendsFileToPage() {
        activity.bridge.pickImage()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        assertArrayEquals(arrayOf("image/*", "application/json", "text/plain"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val uri = mediaFile("a.png", png)
        answer(request, Activity.RESULT_OK, Intent().setData(uri))
        val r = picked()
        assertEquals("a.png", r.getString("name"))
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.png").lastModified() / 1000 * 1000, r.getLong("lastModified"))
        assertEquals(pngB64, r.getString("base64"))
        assertNotEquals(Looper.getMainLooper().thread, FakeMediaStore.readOn)  // a large file must not freeze the UI
    }

    @Test fun pickImageCancelAndEmptyFileGiveErrors() {
        activity.bridge.pickImage()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        answer(request, Activity.RESULT_CANCELED, null)
        assertEquals("已取消或未取到文件", picked().getString("error"))
        RecordingWebView.scripts.clear()
        answer(request, Activity.RESULT_OK, Intent().setData(mediaFile("empty.png", ByteArray(0))))
        assertEquals("文件内容为空", picked().getString("error"))
    }

    @Test fun pickFromGalleryUsesPhotoPicker() {
        activity.bridge.pickFromGallery()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.action)
        answer(request, Activity.RESULT_OK, Intent().setData(mediaFile("g\t1.jpg", png)))
        assertEquals("g\t1.jpg", picked().getString("name"))
    }

    @Test fun fileInputChooserAnswersItsCallback() {
        val got = mutableListOf<List<Uri>?>()
        fun choose(): Intent {
            val params = object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN_MULTIPLE
                override fun getAcceptTypes() = arrayOf("image/*")
                override fun isCaptureEnabled() = false
                override fun getTitle(): CharSequence? = null
                override fun getFilenameHint(): String? = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            }
            val callback = ValueCallback<Array<Uri>> { got.add(it?.toList()) }
            assertTrue(shadowOf(activity.web).webChromeClient.onShowFileChooser(activity.web, callback, params))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        val a = Uri.parse("content://x/a")
        val b = Uri.parse("content://x/b")
        answer(choose(), Activity.RESULT_OK, Intent().setData(a))
        val several = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        answer(choose(), Activity.RESULT_OK, several)
        answer(choose(), Activity.RESULT_CANCELED, null)
        choose()
        choose()
        assertEquals(listOf(listOf(a), listOf(a, b), null, null), got)
    }

    private fun save(name: String, mime: String, folder: String?, b64: String = pngB64, totalLen: Int = b64.length): JSONObject {
        activity.bridge.beginSave(name, totalLen, mime, folder)
        activity.bridge.chunk(b64.substring(0, b64.length / 2))
        activity.bridge.chunk(b64.substring(b64.length / 2))
        return JSONObject(activity.bridge.endSave())
    }

    @Test fun imageSaveLandsInGallery() {
        assertEquals("gallery", save("photo.PNG", "image/png", "修复图片").getString("target"))
        val path = saved().getString("path")
        assertTrue(path, path.matches(Regex("图片/云鉴/修复图片/photo_\\d{8}_\\d{6}\\.png")))
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), path.removePrefix("图片/"))
        assertArrayEquals(png, file.readBytes())

        RecordingWebView.scripts.clear()
        save("x.jpg", "image/jpeg", "../etc")
        assertTrue(saved().getString("path").startsWith("图片/云鉴/其他/x_"))
    }

    @Test fun imageSaveRejectsBadTransfers() {
        activity.bridge.beginSave("a.png", 4, "image/png", "其他")
        assertEquals("没有收到数据", JSONObject(activity.bridge.endSave()).getString("error"))
        assertEquals("数据传输不完整", save("a.png", "image/png", "其他", totalLen = 5).getString("error"))
        assertEquals("数据传输不完整", saved().getString("error"))
        RecordingWebView.scripts.clear()
        assertEquals("数据解码失败", save("a.png", "image/png", "其他", b64 = "@@@=").getString("error"))
        assertTrue(saved().getString("error").startsWith("数据解码失败"))
    }

    @Test fun documentSaveWritesChosenUri() {
        val json = "{\"proof\":1}".toByteArray()
        assertEquals("document", save("proof.json", "application/json", null, Base64.encodeToString(json, Base64.NO_WRAP)).getString("target"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("proof.json", request.getStringExtra(Intent.EXTRA_TITLE))
        val target = File.createTempFile("chosen", ".json")
        answer(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        assertEquals("proof.json", saved().getString("path"))
        assertArrayEquals(json, target.readBytes())

        RecordingWebView.scripts.clear()
        answer(request, Activity.RESULT_CANCELED, null)
        assertEquals("已取消保存", saved().getString("error"))
    }

    @Test fun openPathShowsSavedImage() {
        save("photo.png", "image/png", "图片版证明")
        assertEquals("{\"ok\":true}", activity.bridge.openPath(saved().getString("path")))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/png", view.type)
        assertEquals("cn.galnedor.yunjian.files", view.data!!.authority)
        assertArrayEquals(png, activity.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
        assertEquals("image/png", activity.contentResolver.getType(view.data!!))
        activity.contentResolver.query(view.data!!, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(view.data!!.lastPathSegment, it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(png.size.toLong(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        assertEquals("{\"ok\":false,\"missing\":true}", activity.bridge.openPath("图片/云鉴/其他/none.png"))
    }

    @Test fun openUrlOpensOnlyWebAddresses() {
        assertEquals("{\"ok\":true}", activity.bridge.openUrl(" https://updates.example/a "))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://updates.example/a", view.dataString)
        assertEquals("地址为空", JSONObject(activity.bridge.openUrl("")).getString("error"))
        assertEquals("只允许打开 http/https 地址", JSONObject(activity.bridge.openUrl("file:///etc/passwd")).getString("error"))
    }

    @Test fun copyTextFillsClipboard() {
        assertEquals("{\"ok\":true}", activity.bridge.copyText("图片/云鉴/其他/a.png", "云鉴"))
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("云鉴", clip.description.label)
        assertEquals("图片/云鉴/其他/a.png", clip.getItemAt(0).text)
        assertEquals("内容为空", JSONObject(activity.bridge.copyText("", "云鉴")).getString("error"))
    }

    @Test fun backKeyAsksPageBeforeFinishing() {
        val web = shadowOf(activity.web)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(web.lastEvaluatedJavascript.contains("settingsSheet"))
        web.lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertFalse(activity.isFinishing)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertTrue(activity.isFinishing)
        val other = launch()
        other.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        shadowOf(other.web).lastEvaluatedJavascriptCallback.onReceiveValue(null)
        assertTrue(other.isFinishing)
    }
}
