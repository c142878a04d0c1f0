package cn.galnedor.yunjian

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's start with Robolectric as its host: MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class Start {
    @Test fun start() {
        val activity = launch()
        val web = shadowOf(activity.web)
        web.webViewClient.onPageFinished(activity.web, web.lastLoadedUrl)  // the WebView's part
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }  // the startup check's answer
        println("loaded: " + web.lastLoadedUrl)
        RecordingWebView.scripts.forEach { println("script: $it") }
        println("bridge: YunJian = " + web.getJavascriptInterface("YunJian"))
    }
}
