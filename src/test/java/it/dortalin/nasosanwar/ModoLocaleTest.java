package it.dortalin.nasosanwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
            assertTrue(new String(pagina.readAllBytes(), StandardCharsets.UTF_8).contains("PonteBackup.esporta"));
        }
    }

    @Test
    public void lAlberoSiRicopiaSoloQuandoLAggiornamentoCambia() throws Exception {
        File segno = new File(avvia(1000L).getFilesDir(), "nodejs-project/segno");
        assertTrue(segno.createNewFile());
        avvia(1000L);
        assertTrue(segno.exists());
        avvia(2000L);
        assertFalse(segno.exists());
        assertTrue(new File(segno.getParentFile(), "server/server.js").isFile());
    }

    /** Sets the package's install time, as the installer does, and launches the activity. */
    private static MainActivity avvia(long aggiornamento) {
        String pacchetto = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pacchetto).lastUpdateTime = aggiornamento;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
