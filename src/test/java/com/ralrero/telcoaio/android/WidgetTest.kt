package com.ralrero.telcoaio.android

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WidgetTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** Taps refresh and waits for the widget to show a new status. */
    private fun refresh(id: Int): View {
        val before = app.getSharedPreferences("ip_widget", Context.MODE_PRIVATE).getString("status", null)
        widgets.getViewFor(id).findViewById<View>(R.id.widget_refresh).performClick()
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end && app.getSharedPreferences("ip_widget", Context.MODE_PRIVATE).getString("status", null) == before) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return widgets.getViewFor(id)
    }

    @Test
    fun refreshShowsTheAddressAndTapOpensPublicIp() {
        DeviceStandIns.install(app)
        val id = widgets.createWidget(PublicIpWidget::class.java, R.layout.public_ip_widget)
        assertEquals("never checked", text(widgets.getViewFor(id), R.id.widget_status))
        val view = refresh(id)
        assertEquals("127.0.0.1", text(view, R.id.widget_ip))
        assertTrue(text(view, R.id.widget_status).startsWith("seen "))
        view.findViewById<View>(R.id.widget_root).performClick()
        assertEquals("PUBLIC_IP", shadowOf(app).nextStartedActivity.getStringExtra(ROUTE))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = refresh(id)
        assertEquals("offline", text(offline, R.id.widget_status))
        assertEquals("127.0.0.1", text(offline, R.id.widget_ip))
    }

    @Test
    fun cellularAndFailedChecks() {
        DeviceStandIns.install(app, wifi = false)
        val id = widgets.createWidget(PublicIpWidget::class.java, R.layout.public_ip_widget)
        assertTrue(text(refresh(id), R.id.widget_status).endsWith(" · over cellular"))
        System.setProperty("telcoaio.ipEndpoint", "http://127.0.0.1:8080/site/")
        try {
            val failed = refresh(id)
            assertEquals("check failed", text(failed, R.id.widget_status))
            assertEquals("127.0.0.1", text(failed, R.id.widget_ip))
        } finally {
            System.setProperty("telcoaio.ipEndpoint", "http://127.0.0.1:8080/ip")
        }
    }
}
