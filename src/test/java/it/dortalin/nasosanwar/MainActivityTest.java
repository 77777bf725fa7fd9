/*
 * Robolectric tests that drive MainActivity through its WebView. Each test starts from a freshly
 * set-up activity, then plays the page or the system itself: it calls the WebView's clients and
 * the PonteBackup interface object directly, and answers the activity's start-for-result intents
 * through the shadow activity. Export checks register an output stream for a content URI first, so
 * the write that follows a RESULT_OK answer lands in a buffer. File choosing is checked through a
 * callback that records every Uri[] it is handed, nulls included.
 */
package it.dortalin.nasosanwar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView vista;
    /**
     * Collects each value given to callback, in order, so a null answer shows up as a null entry
     * rather than as no entry.
     */
    private final List<Uri[]> risposte = new ArrayList<>();
    private final ValueCallback<Uri[]> callback = risposte::add;

    @Before
    public void avvia() {
        // setup() takes the activity through create, start and resume to visible, so the first
        // page load and the WebView settings are already in place when a test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        vista = activity.findViewById(R.id.vista);
    }

    @Test
    public void conLaConfigurazioneDataApreServerUrlConPonteEImpostazioni() {
        // Pins the configured address; the next assertion then shows that the activity loaded
        // exactly this resource string.
        assertEquals("http://127.0.0.1:3000/", activity.getString(R.string.server_url));
        assertEquals(activity.getString(R.string.server_url), shadowOf(vista).getLastLoadedUrl());
        WebSettings impostazioni = vista.getSettings();
        assertTrue(impostazioni.getJavaScriptEnabled());
        assertTrue(impostazioni.getDomStorageEnabled());
        assertTrue(impostazioni.getDatabaseEnabled());
        assertFalse(impostazioni.getMediaPlaybackRequiresUserGesture());
        assertTrue(shadowOf(vista).getJavascriptInterface("PonteBackup") != null);
    }

    @Test
    public void esportaScriveIlJsonInUtf8NelDocumentoScelto() throws Exception {
        // Registered before the answer arrives, because the activity writes only once rispondi
        // delivers RESULT_OK with this same URI.
        ByteArrayOutputStream scritto = documento("content://documenti/backup");
        esporta("partita.nswar", "{\"giocatore\":\"Niccolò\"}");
        Intent salva = richiesta(Intent.ACTION_CREATE_DOCUMENT);
        assertEquals("partita.nswar", salva.getStringExtra(Intent.EXTRA_TITLE));
        rispondi(salva, Activity.RESULT_OK, "content://documenti/backup");
        // The non-ASCII ò round-trips only if the bytes were written as UTF-8, where it takes two
        // bytes.
        assertEquals("{\"giocatore\":\"Niccolò\"}", scritto.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void esportaSenzaNomeUsaIlNomePredefinitoEAnnullandoNonScrive() throws Exception {
        ByteArrayOutputStream scritto = documento("content://documenti/backup");
        // A name made only of spaces counts as missing, so the title falls back to
        // nasosanwar_backup.nswar.
        esporta("  ", "{}");
        Intent salva = richiesta(Intent.ACTION_CREATE_DOCUMENT);
        assertEquals("nasosanwar_backup.nswar", salva.getStringExtra(Intent.EXTRA_TITLE));
        // A cancel carries no data intent, as a real one would.
        rispondi(salva, Activity.RESULT_CANCELED, null);
        assertEquals(0, scritto.size());
    }

    @Test
    public void unaScritturaFallitaMostraLaFinestraBackup() throws Exception {
        Uri uri = Uri.parse("content://documenti/rotto");
        // Any write of at least one byte throws, since OutputStream's default array writes go
        // through write(int).
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disco pieno");
            }
        });
        esporta("partita.nswar", "{}");
        rispondi(richiesta(Intent.ACTION_CREATE_DOCUMENT), Activity.RESULT_OK, uri.toString());
        // Reads the message view of the latest dialog, so this checks both that a dialog appeared
        // and its text.
        assertEquals("Salvataggio del backup non riuscito.", Avvio.messaggioFinestra());
    }

    @Test
    public void ilFileSceltoTornaAllaPagina() {
        // Returning true tells the WebView that the activity now holds the callback;
        // FileChooserParams is passed as null here.
        assertTrue(shadowOf(vista).getWebChromeClient().onShowFileChooser(vista, callback, null));
        rispondi(richiesta(Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK, "content://documenti/scelto");
        assertEquals(1, risposte.size());
        assertArrayEquals(new Uri[] { Uri.parse("content://documenti/scelto") }, risposte.get(0));
    }

    @Test
    public void unaSecondaSceltaRispondeNullAllaPrimaEAnnullareDaNull() {
        shadowOf(vista).getWebChromeClient().onShowFileChooser(vista, callback, null);
        // The first request is left unanswered while a second chooser is opened.
        richiesta(Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(vista).getWebChromeClient().onShowFileChooser(vista, callback, null);
        assertEquals(1, risposte.size());
        // Opening the second chooser answered the pending first callback with null.
        assertNull(risposte.get(0));
        rispondi(richiesta(Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_CANCELED, null);
        assertEquals(2, risposte.size());
        // Cancelling the second request gives its callback null too, the second entry.
        assertNull(risposte.get(1));
    }

    @Test
    public void unErroreDellaPaginaPrincipaleMostraLaPaginaDiErrore() {
        // richiestaWeb(true) makes the request report the main frame; the error argument is null.
        shadowOf(vista).getWebViewClient().onReceivedError(vista, richiestaWeb(true), null);
        assertTrue(shadowOf(vista).getLastLoadDataWithBaseURL().data.contains("Connessione non riuscita"));
    }

    @Test
    public void unErroreDiUnaRisorsaLasciaLaPagina() {
        shadowOf(vista).getWebViewClient().onReceivedError(vista, richiestaWeb(false), null);
        // No loadDataWithBaseURL happened, and the server page is still the last load.
        assertNull(shadowOf(vista).getLastLoadDataWithBaseURL());
        assertEquals(activity.getString(R.string.server_url), shadowOf(vista).getLastLoadedUrl());
    }

    @Test
    public void indietroTornaNellaCronologia() {
        // With history reported, the back press goes to goBack instead of finishing.
        shadowOf(vista).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(vista).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void indietroSenzaCronologiaChiudeLActivity() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, shadowOf(vista).getGoBackInvocations());
        assertTrue(activity.isFinishing());
        // Where the default action leaves the activity alive, a later back still reaches the page history.
        shadowOf(vista).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(vista).getGoBackInvocations());
    }

    @Test
    public void laVistaSegueIlCicloDiVitaDellActivity() {
        ShadowWebView ombra = shadowOf(vista);
        assertTrue(ombra.wasOnResumeCalled());
        controller.pause();
        assertTrue(ombra.wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(ombra.wasDestroyCalled());
        // Destroy leaves about:blank as the last load, so the activity blanks the view during
        // teardown.
        assertEquals("about:blank", ombra.getLastLoadedUrl());
    }

    /** The page's call of PonteBackup.esporta, as the WebView makes it on the interface object. */
    private void esporta(String nomeFile, String json) throws Exception {
        Object ponte = shadowOf(vista).getJavascriptInterface("PonteBackup");
        Method esporta = ponte.getClass().getMethod("esporta", String.class, String.class);
        // Lets the reflective call through even when the interface object's class is not
        // accessible from this package.
        esporta.setAccessible(true);
        esporta.invoke(ponte, nomeFile, json);
    }

    private ByteArrayOutputStream documento(String uri) {
        ByteArrayOutputStream scritto = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(uri), scritto);
        return scritto;
    }

    private Intent richiesta(String azione) {
        // Takes the next recorded start-for-result, so each call consumes one request; the action
        // check rejects a request of the wrong kind.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(azione, intent.getAction());
        return intent;
    }

    private void rispondi(Intent richiesta, int esito, String uri) {
        shadowOf(activity).receiveResult(richiesta, esito, uri == null ? null : new Intent().setData(Uri.parse(uri)));
    }

    private static WebResourceRequest richiestaWeb(boolean principale) {
        // The proxy answers every call with principale, which is what isForMainFrame reports.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (proxy, metodo, argomenti) -> principale);
    }
}
