package it.dortalin.nasosanwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(ModoLocaleTest.PacchettoLocale.class)
public class ModoLocaleTest {

    /** Gives this class the resource package whose config_avvio.json holds "modo": "locale". */
    public static class PacchettoLocale extends RobolectricTestRunner {
        public PacchettoLocale(Class<?> classe) throws InitializationError {
            super(classe);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties proprieta = super.getBuildSystemApiProperties();
            // The property names the built resource package; for example a path ending in app.ap_
            // becomes the same path ending in app-locale.ap_.
            proprieta.setProperty("android_resource_apk",
                    proprieta.getProperty("android_resource_apk").replace("app.ap_", "app-locale.ap_"));
            return proprieta;
        }
    }

    @Test
    public void copiaLAlberoAvviaNodeEApreIlServerLocale() throws Exception {
        MainActivity activity = avvia(1000L);
        assertTrue(new File(activity.getFilesDir(), "nodejs-project/server/config.json").isFile());
        assertEquals("http://127.0.0.1:8080/", Avvio.indirizzoAperto(activity.findViewById(R.id.vista)));
        HttpURLConnection connessione = (HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection();
        try (InputStream pagina = connessione.getInputStream()) {
            // The page served at that address must carry the PonteBackup.esporta call.
            assertTrue(new String(pagina.readAllBytes(), StandardCharsets.UTF_8).contains("PonteBackup.esporta"));
        }
    }

    @Test
    public void lAlberoSiRicopiaSoloQuandoLAggiornamentoCambia() throws Exception {
        File segno = new File(avvia(1000L).getFilesDir(), "nodejs-project/segno");
        // A marker file that no copy creates, so it survives only while the tree is left alone.
        assertTrue(segno.createNewFile());
        avvia(1000L);
        // Same update time, 1000, so no copy happened.
        assertTrue(segno.exists());
        avvia(2000L);
        // A new time, 2000, replaced the tree, which dropped the marker and brought back
        // server.js.
        assertFalse(segno.exists());
        assertTrue(new File(segno.getParentFile(), "server/server.js").isFile());
    }

    @Test
    public void unActivityChiusaPrimaDelServerNonRiceveLaPagina() throws Exception {
        // No setup() here: the activity is only resumed, then torn down before the server can
        // answer.
        ActivityController<MainActivity> controller = installa(1000L).create().start().resume();
        WebView vista = controller.get().findViewById(R.id.vista);
        controller.pause().stop().destroy();
        // Once the server answers, the probe answers within its 300 ms pause; the main looper runs it only now.
        long scadenza = System.currentTimeMillis() + 35000L;
        while (!rispondeIlServer() && System.currentTimeMillis() < scadenza) {
            Thread.sleep(100L);
        }
        // The extra two seconds cover the probe's pause after the server first answers.
        Thread.sleep(2000L);
        // Runs whatever the probe queued on the main looper; the destroyed view must still show
        // about:blank.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowOf(vista).getLastLoadedUrl());
    }

    private static boolean rispondeIlServer() {
        try (Socket sonda = new Socket()) {
            // Refused or unanswered within 500 ms both count as not answering.
            sonda.connect(new InetSocketAddress("127.0.0.1", 8080), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Launches the activity of a package installed at the given time. */
    private static MainActivity avvia(long aggiornamento) {
        return installa(aggiornamento).setup().get();
    }

    private static ActivityController<MainActivity> installa(long aggiornamento) {
        Avvio.installa(aggiornamento);
        return Robolectric.buildActivity(MainActivity.class);
    }
}
