package it.dortalin.nasosanwar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here, under Robolectric (README: mvn -q test -Dtest=Avvio): launches the activity of
 * the manifest's MAIN/LAUNCHER intent, as the launcher would, and prints the address the WebView opened
 * and the message of a dialog if one shows. -Davvio.secondi=N keeps the app running N seconds more.
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {

    @Test
    public void avvia() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        installa(System.currentTimeMillis());
        Intent lancio = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> classe = Class.forName(lancio.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(classe, lancio).setup().get();
        WebView vista = activity.findViewById(R.id.vista);
        System.out.println("Indirizzo aperto: " + indirizzoAperto(vista));
        Dialog finestra = ShadowDialog.getLatestDialog();
        if (finestra != null && finestra.isShowing()) {
            System.out.println("Finestra: " + messaggioFinestra());
        }
        Thread.sleep(Long.getLong("avvio.secondi", 0L) * 1000L);
    }

    /** Sets the package's install time, as a phone's installer does: local mode copies its tree when it changes. */
    static void installa(long aggiornamento) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).lastUpdateTime =
                aggiornamento;
    }

    /** Local mode opens a page only once the probe of the local server ends, within 30 s. */
    static String indirizzoAperto(WebView vista) throws InterruptedException {
        long scadenza = System.currentTimeMillis() + 35000L;
        while (shadowOf(vista).getLastLoadedUrl() == null && System.currentTimeMillis() < scadenza) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100L);
        }
        return shadowOf(vista).getLastLoadedUrl();
    }

    static String messaggioFinestra() {
        TextView messaggio = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return messaggio.getText().toString();
    }
}
