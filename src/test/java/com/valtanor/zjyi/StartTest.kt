package com.valtanor.zjyi

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valtanor.zjyi.stub.StubServer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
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

/**
 * The activity's compose rule. Its effects run on a StandardTestDispatcher, so that a coroutine
 * resumes on the main thread after withContext(Dispatchers.IO), as on a device: the default
 * unconfined one resumes it on the IO thread, where its state writes race the main thread's layout.
 * Whenever the main looper goes idle, the coroutines queued on it run, as a device runs them there.
 */
@OptIn(ExperimentalTestApi::class)
fun appRule() = StandardTestDispatcher().let { effects ->
    Looper.getMainLooper().queue.addIdleHandler { effects.scheduler.runCurrent(); true }
    createAndroidComposeRule<MainActivity>(effectContext = effects)
}

/**
 * Outermost rule of every test class: once the test and its activity have closed, waits for the
 * requests still under way and runs the main looper, so that no Compose work is queued when
 * Robolectric resets the looper (a dropped dispatch would leave every later Compose test not idle).
 */
class Settle : TestWatcher() {
    override fun finished(description: Description) {
        val end = System.currentTimeMillis() + 5_000
        while (Api.client.dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }
}

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val stub = StubServer().start()
    @get:Rule(order = 0) val settle = Settle()
    @get:Rule(order = 1) val compose = appRule()

    @Test fun startsOnTheTranslatorAndOpensTheShop() {
        compose.onNodeWithText("商城", substring = true).performClick()
        compose.onNodeWithText("‹ 翻译").performClick()
        compose.onNodeWithText("商城", substring = true).assertExists()
    }
}

private fun settleLooper() { Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle() }

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val stub = StubServer().start().apply { store.settings.put("update_version_code", 2).put("update_version_name", "1.1") }
    @get:Rule(order = 0) val settle = Settle()
    @get:Rule(order = 1) val compose = appRule()

    @Test fun newerVersionPromptsOnceAndHandsTheApkToTheInstaller() {
        val act = compose.activity
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("有新版本 1.1", shadowOf(dialog).title)
        shadowOf(act.packageManager).setCanRequestPackageInstalls(true)
        compose.runOnUiThread { dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        waitFor { shadowOf(act).peekNextStartedActivity() != null }
        val i = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content://com.valtanor.zjyi.fileprovider/cache/zjyi-update.apk", i.data.toString())

        // The same version is not offered again on the next start's check.
        ShadowAlertDialog.reset()
        UpdateChecker.check(act)
        waitFor { stub.paths.count { it == "/native-version.json" } == 2 }
        settleLooper()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateSameVersionTest {
    private val stub = StubServer().start()
    @get:Rule(order = 0) val settle = Settle()
    @get:Rule(order = 1) val compose = appRule()

    @Test fun sameVersionShowsNothing() {
        waitFor { "/native-version.json" in stub.paths }
        settleLooper()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
