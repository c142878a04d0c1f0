package cn.galnedor.yunjian

import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps every script the app sends to its WebView, not only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
    }
}

/** Starts MainActivity as the launcher does. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.web: WebView
    get() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

val MainActivity.bridge: MainActivity.Bridge
    get() = shadowOf(web).getJavascriptInterface("YunJian") as MainActivity.Bridge

/** The JSON objects handed to a page hook such as __yunJian_onPicked, in order. */
fun payloads(hook: String): List<JSONObject> = RecordingWebView.scripts
    .filter { it.contains("$hook(JSON.parse(") }
    .map { JSONTokener(it.substringAfter("JSON.parse(").substringBeforeLast("))")).nextValue() as String }
    .map { json -> check(json.none { it < ' ' }) { "JSON.parse rejects a raw control character: ${json.take(200)}" }; JSONObject(json) }

/** Runs the main looper, while background threads work, until a hook gets a matching object. */
fun await(hook: String, timeoutMs: Long = 15_000, match: (JSONObject) -> Boolean = { true }): JSONObject {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        payloads(hook).firstOrNull(match)?.let { return it }
        check(System.currentTimeMillis() < end) { "no $hook push; got ${RecordingWebView.scripts}" }
        Thread.sleep(10)
    }
}
