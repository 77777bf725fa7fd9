/*
 * Hosts the game in a WebView that loads either a remote address or a Node.js server started
 * inside the app from bundled assets, chosen by the "modo" key of app/config_avvio.json. In local
 * mode, onCreate loads the native libraries and re-copies the assets/app tree into internal
 * storage when the package's last-update time differs from the saved one. It then starts Node on a
 * background thread and polls the configured port for up to 30 seconds before loading it, and each
 * failure on that path falls back to the remote address. Backups pass through the page: file
 * choosers open a system document picker whose result goes back to the WebView callback.
 * JavaScript calls PonteBackup.esporta, which parks the content in two fields until the
 * save-document result arrives and scriviExport writes it. Back presses walk the WebView history
 * before leaving.
 */
package it.dortalin.nasosanwar;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and nulled in onDestroy; the UI-thread callbacks posted by the Node and
     * probe threads check it for null, so a late result after destruction loads nothing.
     */
    private WebView vista;
    /**
     * Becomes true when the startup config asks for local mode; both onCreate and risolviIndirizzo
     * set it.
     */
    private boolean modoLocaleRichiesto = false;
    /**
     * Pending WebView file-chooser callback; it is answered once, with a URI array or null, and
     * then cleared.
     */
    private ValueCallback<Uri[]> callbackFileScelto = null;
    /**
     * Content and file name of a backup waiting for the user to pick a destination; set by
     * PonteBackup.esporta and cleared after the save-document result whatever the outcome.
     */
    private String contenutoExportInSospeso = null;
    private String nomeFileExportInSospeso = null;
    private ActivityResultLauncher<Intent> lanciatoreImportBackup = null;
    private ActivityResultLauncher<Intent> lanciatoreExportBackup = null;

    /**
     * Implemented by the native-lib library, so calling it before caricaLibrerieNative succeeds
     * throws UnsatisfiedLinkError; it is called on a dedicated thread.
     */
    public native Integer startNodeWithArguments(String[] arguments);

    /**
     * Used when app/server/config.json is missing, unreadable or has no usable "porta" value.
     */
    private final int portaLocalePredefinita = 8080;
    private boolean librerieNativePronte = false;

    /**
     * Loads node before native-lib and caches success, so later calls return at once; a failed
     * load leaves the flag false so a later call tries again. Throwable is caught because a
     * missing or incompatible library shows up as an Error, not an Exception.
     */
    private boolean caricaLibrerieNative() {
        if (librerieNativePronte) {
            return true;
        }
        try {
            System.loadLibrary("node");
            System.loadLibrary("native-lib");
            librerieNativePronte = true;
        } catch (Throwable libraryLoadError) {
            librerieNativePronte = false;
        }
        return librerieNativePronte;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        vista = findViewById(R.id.vista);

        // The picked document goes back to the WebView chooser; a cancel or missing data sends
        // null, which tells the WebView no file was chosen, and the callback is cleared so it is
        // not answered twice.
        lanciatoreImportBackup = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Uri uri = null;
            if (result != null && result.getResultCode() == RESULT_OK && result.getData() != null) {
                uri = result.getData().getData();
            }
            if (callbackFileScelto != null) {
                callbackFileScelto.onReceiveValue(uri != null ? new Uri[] { uri } : null);
                callbackFileScelto = null;
            }
        });

        // A chosen URI is written with the pending content; the pending fields are cleared on
        // every outcome, including cancel, so an old export cannot be written by a later dialog.
        lanciatoreExportBackup = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result != null && result.getResultCode() == RESULT_OK && result.getData() != null) {
                Uri uri = result.getData().getData();
                if (uri != null) {
                    scriviExport(uri);
                }
            }
            contenutoExportInSospeso = null;
            nomeFileExportInSospeso = null;
        });

        WebSettings impostazioni = vista.getSettings();
        // JavaScript must be on for the page to reach the PonteBackup bridge registered below.
        impostazioni.setJavaScriptEnabled(true);
        impostazioni.setDomStorageEnabled(true);
        impostazioni.setDatabaseEnabled(true);
        impostazioni.setMediaPlaybackRequiresUserGesture(false);

        vista.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures replace the page; a failed image or script inside a
                // loaded page leaves it as it is.
                if (request != null && request.isForMainFrame()) {
                    String paginaErrore = "<html><head><meta charset='utf-8'></head><body style='font-family:sans-serif;padding:2em;text-align:center'>"
                            + "<h2>Connessione non riuscita</h2>"
                            + "<p>Impossibile raggiungere il server di gioco. Verifica la connessione di rete e riprova.</p>"
                            + "</body></html>";
                    view.loadDataWithBaseURL(null, paginaErrore, "text/html", "utf-8", null);
                }
            }
        });

        vista.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A chooser still open from an earlier request is answered with null first, so no
                // callback is left without a value when it is replaced.
                if (callbackFileScelto != null) {
                    callbackFileScelto.onReceiveValue(null);
                }
                callbackFileScelto = filePathCallback;
                try {
                    Intent intentScelta = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intentScelta.addCategory(Intent.CATEGORY_OPENABLE);
                    intentScelta.setType("*/*");
                    // The result arrives in lanciatoreImportBackup's handler, which answers
                    // callbackFileScelto; returning true tells the WebView the chooser is being
                    // handled.
                    lanciatoreImportBackup.launch(intentScelta);
                    return true;
                } catch (Exception e) {
                    // If no picker can be launched, the callback is dropped and false reports the
                    // chooser as not handled.
                    callbackFileScelto = null;
                    return false;
                }
            }
        });

        // Exposes the bridge to page scripts under the name PonteBackup; only its
        // @JavascriptInterface methods are callable.
        vista.addJavascriptInterface(new PonteBackup(), "PonteBackup");

        // In local mode the page is loaded later by avviaServerLocale; otherwise it loads at once
        // from risolviIndirizzo.
        if (modoLocaleRichiesto()) {
            modoLocaleRichiesto = true;
            avviaServerLocale();
        } else {
            vista.loadUrl(risolviIndirizzo());
        }

        // Registered with this activity as lifecycle owner, so it is removed when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (vista != null && vista.canGoBack()) {
                    vista.goBack();
                } else {
                    // The callback is disabled before re-dispatching so the dispatcher does not
                    // route back here and instead applies the default back action. It is enabled
                    // again after, for when that action leaves the activity alive.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    /**
     * Returns host_remoto only when modo is "remoto" (also the default when the key is absent) and
     * the trimmed value is an http or https URL with a host. Every other case, including a missing
     * or malformed file, yields the server_url string resource; for example a host_remoto with an
     * ftp scheme, or an empty one, gives the resource.
     */
    private String risolviIndirizzo() {
        String indirizzoPredefinito = getString(R.string.server_url);
        try {
            InputStream input = getAssets().open("app/config_avvio.json");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            input.close();
            JSONObject cfg = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            String modo = cfg.optString("modo", "remoto");
            String host = cfg.optString("host_remoto", "");
            // Local mode returns the resource address, which is what the fallback paths load when
            // the local server cannot be used.
            if (modo.equals("locale")) {
                modoLocaleRichiesto = true;
                return indirizzoPredefinito;
            }
            if (!modo.equals("remoto") || host == null || host.trim().isEmpty()) {
                return indirizzoPredefinito;
            }
            String hostPulito = host.trim();
            if (!indirizzoValido(hostPulito)) {
                return indirizzoPredefinito;
            }
            return hostPulito;
        } catch (Exception e) {
            return indirizzoPredefinito;
        }
    }

    /**
     * Accepts only http or https, in any letter case, with a non-empty host; Uri.parse does not
     * validate, so a string without a scheme gives a null scheme and is rejected here.
     */
    private boolean indirizzoValido(String indirizzo) {
        if (indirizzo == null || indirizzo.trim().isEmpty()) {
            return false;
        }
        try {
            Uri uri = Uri.parse(indirizzo.trim());
            String schema = uri.getScheme();
            String host = uri.getHost();
            if (schema == null || host == null || host.isEmpty()) {
                return false;
            }
            return schema.equalsIgnoreCase("http") || schema.equalsIgnoreCase("https");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shown after falling back to the remote address because the native libraries did not load; a
     * failure to open the dialog is swallowed.
     */
    private void mostraMessaggioLocale() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle("Modo locale")
                    .setMessage("Il modo locale non e' ancora disponibile in questa versione. Verra' usato il modo online.")
                    .setCancelable(true)
                    .setPositiveButton("OK", null)
                    .show();
        } catch (Exception e) {
            // nessun messaggio se la finestra non puo' aprirsi
        }
    }

    /**
     * Reads the same file as risolviIndirizzo but only answers whether modo is exactly "locale",
     * case-sensitive; any read or parse error counts as remote.
     */
    private boolean modoLocaleRichiesto() {
        try {
            InputStream input = getAssets().open("app/config_avvio.json");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            input.close();
            JSONObject cfg = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            String modo = cfg.optString("modo", "remoto");
            return modo.equals("locale");
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Reads the port from the bundled server's own config, so the probe targets the port that
     * server is configured with; optInt gives 8080 if the key is absent or not convertible to an
     * int.
     */
    private int leggePortaLocale() {
        try {
            InputStream input = getAssets().open("app/server/config.json");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            input.close();
            JSONObject cfg = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            return cfg.optInt("porta", portaLocalePredefinita);
        } catch (Exception e) {
            return portaLocalePredefinita;
        }
    }

    /**
     * Order matters: libraries, then the asset copy, then Node on its own thread, then the port
     * probe that decides what the page loads.
     */
    private void avviaServerLocale() {
        if (!caricaLibrerieNative()) {
            // Librerie native non caricate: il modo locale non e' disponibile.
            // Si resta sul server remoto, con un avviso all'utente.
            vista.loadUrl(risolviIndirizzo());
            mostraMessaggioLocale();
            return;
        }
        // Node runs from a copy in internal storage because assets live inside the APK and are not
        // plain files on disk.
        String cartellaNode = getApplicationContext().getFilesDir().getAbsolutePath() + "/nodejs-project";
        try {
            // The old tree is deleted first so files removed from the assets do not linger, and
            // the timestamp is saved last, so a copy that fails or is interrupted is redone on the
            // next launch.
            if (apkAggiornato()) {
                cancellaCartella(new File(cartellaNode));
                copiaCartellaAsset(getAssets(), "app", cartellaNode);
                salvaVersioneApk();
            }
        } catch (Exception e) {
            vista.loadUrl(risolviIndirizzo());
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The arguments follow argv form: the program name, then the script path
                    // inside the copied tree.
                    startNodeWithArguments(new String[]{"node", cartellaNode + "/server/server.js"});
                } catch (Throwable t) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The view is null once the activity has been destroyed.
                            if (vista != null) {
                                vista.loadUrl(risolviIndirizzo());
                            }
                        }
                    });
                }
            }
        }).start();
        // Polling starts right after the Node thread is launched, without waiting for it.
        attendiServerECarica();
    }

    private void attendiServerECarica() {
        final int porta = leggePortaLocale();
        final String indirizzoLocale = "http://127.0.0.1:" + porta + "/";
        new Thread(new Runnable() {
            @Override
            public void run() {
                long scadenza = System.currentTimeMillis() + 30000L;
                boolean funziona = false;
                while (!funziona && System.currentTimeMillis() < scadenza) {
                    // A new socket is used for each attempt and closed in finally, so a successful
                    // probe leaves no connection open.
                    Socket sondaggio = new Socket();
                    try {
                        sondaggio.connect(new InetSocketAddress("127.0.0.1", porta), 500);
                        funziona = true;
                    } catch (Exception e) {
                        funziona = false;
                    } finally {
                        try {
                            sondaggio.close();
                        } catch (Exception ignoratoChiusura) {
                            // nulla da fare
                        }
                    }
                    if (!funziona) {
                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException e) {
                            // interrotto: si smette di attendere il server locale
                            break;
                        }
                    }
                }
                // Copied into a final local so the inner Runnable can read it.
                final boolean caricaLocale = funziona;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The page loads the local server only if a TCP connect to it succeeded
                        // before the deadline. Otherwise it falls back to the address from
                        // risolviIndirizzo. Nothing loads once the activity has been destroyed.
                        if (vista != null) {
                            vista.loadUrl(caricaLocale ? indirizzoLocale : risolviIndirizzo());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Compares the package's lastUpdateTime with the value saved by salvaVersioneApk; the stored
     * default of 0 makes the first launch count as updated, and a lookup failure also answers
     * true, so doubt always leads to a fresh copy.
     */
    private boolean apkAggiornato() {
        try {
            long aggiornamentoApk = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            long aggiornamentoSalvato = getSharedPreferences("nasosanwar", MODE_PRIVATE).getLong("apk_lastupdate", 0);
            return aggiornamentoApk != aggiornamentoSalvato;
        } catch (Exception e) {
            return true;
        }
    }

    private void salvaVersioneApk() {
        try {
            long aggiornamentoApk = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            getSharedPreferences("nasosanwar", MODE_PRIVATE)
                    .edit()
                    .putLong("apk_lastupdate", aggiornamentoApk)
                    .apply();
        } catch (Exception e) {
            // se non si riesce a salvare, al prossimo avvio si ricopiano gli asset: non e' grave
        }
    }

    /**
     * Deletes depth-first because File.delete removes a directory only when it is empty; listFiles
     * gives null for a plain file, which is then deleted directly. Failed deletions are ignored.
     */
    private void cancellaCartella(File cartella) {
        if (cartella == null || !cartella.exists()) {
            return;
        }
        File[] figli = cartella.listFiles();
        if (figli != null) {
            for (File figlio : figli) {
                if (figlio.isDirectory()) {
                    cancellaCartella(figlio);
                } else {
                    figlio.delete();
                }
            }
        }
        cartella.delete();
    }

    /**
     * Recurses through the asset tree, mirroring each directory under destinazione; a path whose
     * listing is empty is copied as one file. For example "app/server/server.js" is written to
     * destinazione + "/server/server.js".
     */
    private void copiaCartellaAsset(AssetManager assets, String percorsoAsset, String destinazione) throws IOException {
        String[] figli = assets.list(percorsoAsset);
        if (figli == null || figli.length == 0) {
            copiaFileAsset(assets, percorsoAsset, destinazione);
            return;
        }
        // The directory must exist before its children are written into it.
        new File(destinazione).mkdirs();
        for (String figlio : figli) {
            copiaCartellaAsset(assets, percorsoAsset + "/" + figlio, destinazione + "/" + figlio);
        }
    }

    /**
     * Streams in 8 KB chunks; read and write errors propagate to avviaServerLocale's catch, while
     * errors from closing are ignored.
     */
    private void copiaFileAsset(AssetManager assets, String percorsoAsset, String destinazione) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = assets.open(percorsoAsset);
            output = new FileOutputStream(destinazione);
            byte[] buffer = new byte[8192];
            int lettura;
            while ((lettura = input.read(buffer)) != -1) {
                output.write(buffer, 0, lettura);
            }
            output.flush();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignorato) {
                    // nulla da fare
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignorato) {
                    // nulla da fare
                }
            }
        }
    }

    /**
     * Called by page scripts on a WebView background thread rather than the UI thread, so the
     * picker launch is posted with runOnUiThread.
     */
    private class PonteBackup {
        @JavascriptInterface
        public void esporta(String nomeFile, String contenutoJson) {
            // Null content becomes an empty string so scriviExport, which returns on null content,
            // still writes a file; a blank name becomes the default file name.
            contenutoExportInSospeso = contenutoJson == null ? "" : contenutoJson;
            nomeFileExportInSospeso = (nomeFile == null || nomeFile.trim().isEmpty()) ? "nasosanwar_backup.nswar" : nomeFile;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intentSalva = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intentSalva.addCategory(Intent.CATEGORY_OPENABLE);
                        intentSalva.setType("application/json");
                        // EXTRA_TITLE proposes the file name in the system save dialog.
                        intentSalva.putExtra(Intent.EXTRA_TITLE, nomeFileExportInSospeso);
                        lanciatoreExportBackup.launch(intentSalva);
                    } catch (Exception e) {
                        // If no save dialog can be launched, the pending export is dropped and the
                        // user is told.
                        contenutoExportInSospeso = null;
                        nomeFileExportInSospeso = null;
                        mostraMessaggioErroreBackup("Impossibile aprire il salvataggio del backup su questo dispositivo.");
                    }
                }
            });
        }
    }

    /**
     * Writes the pending content as UTF-8 to the chosen document, then clears the pending fields
     * on every path, including the early return for a null stream.
     */
    private void scriviExport(Uri uri) {
        if (uri == null || contenutoExportInSospeso == null) {
            return;
        }
        OutputStream stream = null;
        Writer writer = null;
        try {
            stream = getContentResolver().openOutputStream(uri);
            // openOutputStream can return null from a content provider; that case alerts and
            // returns without writing.
            if (stream == null) {
                mostraMessaggioErroreBackup("Impossibile salvare il backup nel file scelto.");
                contenutoExportInSospeso = null;
                nomeFileExportInSospeso = null;
                return;
            }
            writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
            writer.write(contenutoExportInSospeso);
            writer.flush();
        } catch (Exception e) {
            mostraMessaggioErroreBackup("Salvataggio del backup non riuscito.");
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignorato) {
                    // nulla da fare
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignorato) {
                    // nulla da fare
                }
            }
        }
        contenutoExportInSospeso = null;
        nomeFileExportInSospeso = null;
    }

    private void mostraMessaggioErroreBackup(String messaggio) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle("Backup")
                    .setMessage(messaggio)
                    .setCancelable(true)
                    .setPositiveButton("OK", null)
                    .show();
        } catch (Exception e) {
            // nessun messaggio se la finestra non puo' aprirsi
        }
    }

    /**
     * The WebView is paused before the activity's own pause work and resumed after the activity
     * resumes, so it does not run while the activity is paused.
     */
    @Override
    protected void onPause() {
        if (vista != null) {
            vista.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (vista != null) {
            vista.onResume();
        }
    }

    /**
     * Loading stops and the WebView is destroyed before nulling vista; the null is what makes late
     * callbacks from the Node and probe threads load nothing.
     */
    @Override
    protected void onDestroy() {
        if (vista != null) {
            vista.stopLoading();
            vista.loadUrl("about:blank");
            vista.destroy();
            vista = null;
        }
        super.onDestroy();
    }
}
