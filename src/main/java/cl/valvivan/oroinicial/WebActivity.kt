/*
 * Shows one full-screen WebView with JavaScript and DOM storage enabled, loading the URL from the
 * "url" extra, or CODICE when the extra is absent. The back callback is registered after loading,
 * so the back button steps through page history before it closes the activity.
 */
package cl.valvivan.oroinicial

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

/** WebView que abre la URL del extra, o el códice si no viene ninguna. */
class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val wv = WebView(this)
        setContentView(wv)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        // A plain WebViewClient keeps clicked links loading inside this WebView instead of opening
        // another app.
        wv.webViewClient = WebViewClient()
        wv.loadUrl(intent.getStringExtra(EXTRA_URL) ?: CODICE)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Finishing only when no earlier page remains means a single back press never
                // skips past visited pages.
                if (wv.canGoBack()) wv.goBack() else finish()
            }
        })
    }

    companion object {
        const val EXTRA_URL = "url"
        const val MESA = "https://proyectos.example/oro-inicial"
        const val CODICE = "https://proyectos.example/codice-myl"
    }
}
