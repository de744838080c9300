/*
 * Opens WebActivity under Robolectric, with or without EXTRA_URL, and reads its WebView through
 * ShadowWebView. Back presses go through the OnBackPressedDispatcher, and the page history is
 * filled on the shadow by hand.
 */
package cl.valvivan.oroinicial

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private fun open(url: String?): Pair<WebActivity, WebView> {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)
        if (url != null) intent.putExtra(WebActivity.EXTRA_URL, url)
        val act = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        // The WebView is expected as the first child of android.R.id.content, which is where
        // setContentView places the view it is given.
        return act to act.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    @Test
    fun loadsItsUrlAndBackGoesBackInHistoryThenCloses() {
        val (act, wv) = open(WebActivity.MESA)
        assertEquals(WebActivity.MESA, shadowOf(wv).lastLoadedUrl)
        // The page's history as WebView keeps it: the first page, then a link followed from it.
        shadowOf(wv).pushEntryToHistory(WebActivity.MESA)
        shadowOf(wv).pushEntryToHistory("https://proyectos.example/oro-inicial/reglas")
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        assertFalse(act.isFinishing)
        act.onBackPressedDispatcher.onBackPressed()
        assertTrue(act.isFinishing)
    }

    @Test
    fun withoutAnExtraItLoadsTheCodice() {
        // With no extra the activity falls back to CODICE.
        assertEquals(WebActivity.CODICE, shadowOf(open(null).second).lastLoadedUrl)
    }
}
