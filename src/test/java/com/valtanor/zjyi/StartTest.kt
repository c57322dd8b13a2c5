package com.valtanor.zjyi

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valtanor.zjyi.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Waits, running the main looper, until [cond] holds (work on other threads, e.g. the network). */
fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(30)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val stub = StubServer().start()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheTranslatorAndOpensTheShop() {
        compose.onNodeWithText("商城", substring = true).performClick()
        compose.onNodeWithText("‹ 翻译").performClick()
        compose.onNodeWithText("商城", substring = true).assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val stub = StubServer().start()

    private fun settle() { Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun newerVersionPromptsOnceAndHandsTheApkToTheInstaller() {
        stub.store.settings.put("update_version_code", 2).put("update_version_name", "1.1")
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("有新版本 1.1", shadowOf(dialog).title)
        shadowOf(act.packageManager).setCanRequestPackageInstalls(true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(act).peekNextStartedActivity() != null }
        val i = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content://com.valtanor.zjyi.fileprovider/cache/zjyi-update.apk", i.data.toString())

        // The same version is not offered again on the next start.
        ShadowAlertDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun sameVersionShowsNothing() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { stub.paths.isNotEmpty() }
        settle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
