/*
 * Robolectric tests that drive MainActivity through its Capacitor bridge WebView. Each test sets
 * up the activity and simulates page loads by firing onPageFinished and draining the main looper.
 * It then calls the page-side WelriLorBrouillon interface by reflection, or posts a raw Capacitor
 * message. Assertions read the saved-state Bundle, the last loaded URL, the last evaluated script
 * and the started intents. A WebView shadow records draft-restoring scripts in a static list that
 * is cleared before each test, and an opt-in CookieManager shadow counts flushes.
 */
package app.welrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.VueChargee.class)
public class MainActivityTest {

    private static final String NOTES = "https://localhost/notes?id=3";
    private static final String BROUILLON = "welrilor.brouillon";
    /**
     * Static because the shadow class is static and cannot reach the test instance, so it has to
     * be emptied between tests.
     */
    private static final List<String> REPRISES = new ArrayList<>();

    /** Capacitor ne prévient ses écouteurs qu'à 100 % ; retient les brouillons rendus. */
    @Implements(WebView.class)
    public static class VueChargee extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(final String script, final ValueCallback<String> rappel) {
            // Only scripts naming welriLorReprendreBrouillon are kept, so REPRISES.size() counts
            // draft replays and nothing else.
            if (script.contains("welriLorReprendreBrouillon")) {
                REPRISES.add(script);
            }
            // Still delegates, so getLastEvaluatedJavascript keeps seeing every script, plugin
            // responses included.
            super.evaluateJavascript(script, rappel);
        }
    }

    /** Compte les flush, que Robolectric n'enregistre pas. */
    @Implements(CookieManager.class)
    public static class CookiesComptes {
        /**
         * Static and never reset by the shadow itself, so the test using it zeroes it first.
         */
        static int vidages;

        @Implementation
        protected static CookieManager getInstance() {
            // Each getInstance call returns a new instance, but all of them bump the same static
            // counter, so flushes are counted whichever instance the activity holds.
            return new RoboCookieManager() {
                @Override
                public void flush() {
                    CookiesComptes.vidages++;
                }
            };
        }
    }

    private ActivityController<MainActivity> controleur;
    private WebView vue;

    @Before
    public void demarrer() {
        final PackageInfo webView = new PackageInfo();
        webView.versionName = "120.0.0.0";
        // Set before the activity is built, so the WebView setup inside setup() finds a current
        // WebView package.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Cleared before setup() because setup can already evaluate scripts.
        REPRISES.clear();
        this.lancer(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private void lancer(final ActivityController<MainActivity> controleur) {
        this.controleur = controleur;
        // Must run again after every recreate or new build, because each activity owns a different
        // bridge WebView and the helpers act on this.vue.
        this.vue = controleur.get().getBridge().getWebView();
    }

    /** La page a fini de charger, comme la WebView le dit au client de Capacitor. */
    private void charger(final String adresse) {
        this.vue.loadUrl(adresse);
        // The shadowed loadUrl only records the URL, so the finish callback is fired by hand to
        // reach Capacitor's client.
        shadowOf(this.vue).getWebViewClient().onPageFinished(this.vue, adresse);
        // Runs the work that the page-finished handling posts to the main thread, such as a
        // redirecting loadUrl.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** La page appelle WelriLorBrouillon. */
    private void pont(final String methode, final String... arguments) throws Exception {
        final Object pont = shadowOf(this.vue).getJavascriptInterface("WelriLorBrouillon");
        // With no arguments a no-arg method is looked up (oublier); otherwise the method must take
        // two Strings (garder), and a null element still makes two arguments.
        final Method appel = pont.getClass().getMethod(methode,
                arguments.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class, String.class});
        // Lets the call go through even when the interface object's class is not public.
        appel.setAccessible(true);
        appel.invoke(pont, (Object[]) arguments);
    }

    private Bundle etat() {
        final Bundle etat = new Bundle();
        // Each call takes a fresh snapshot, so assertions always see the state as of that moment.
        this.controleur.saveInstanceState(etat);
        return etat;
    }

    /** La page appelle le plugin Reglages par le pont de Capacitor ; rend la réponse. */
    private String ouvrirLesReglages() {
        ((MessageHandler) shadowOf(this.vue).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"Reglages\","
                + "\"methodName\":\"ouvrirLesAutorisations\",\"options\":{}}");
        // Capacitor runs plugin methods on a handler thread named CapacitorPlugins; that thread is
        // drained first, then the main looper, so the response script has been evaluated before it
        // is read.
        for (final Looper boucle : ShadowLooper.getAllLoopers()) {
            if ("CapacitorPlugins".equals(boucle.getThread().getName())) {
                shadowOf(boucle).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(this.vue).getLastEvaluatedJavascript();
    }

    @Test
    public void leDemarrageChargeLAppliAvecSonPontEtSonPlugin() {
        assertEquals("https://localhost", shadowOf(this.vue).getLastLoadedUrl());
        assertNotNull(this.controleur.get().getBridge().getPlugin("Reglages"));
        assertNotNull(shadowOf(this.vue).getJavascriptInterface("WelriLorBrouillon"));
    }

    @Test
    public void leBrouillonEstGardeJusquaCentMilleSignesPuisOublie() throws Exception {
        this.charger(NOTES);
        // Exactly 100,000 characters is the largest draft accepted; 100,001 is refused further
        // down.
        this.pont("garder", "/notes?id=3", "a".repeat(100_000));
        assertEquals(100_000, this.etat().getString(BROUILLON).length());
        this.pont("oublier");
        assertNull(this.etat().getString(BROUILLON));
    }

    @Test
    public void unDepotRefuseLaisseLeBrouillonPrecedent() throws Exception {
        this.charger(NOTES);
        this.pont("garder", "/notes?id=3", "bon");
        // Refused in turn: null text, oversize text, a deposit while a foreign host is loaded, and
        // one over plain http. The final return to NOTES checks that "bon" survived all of them.
        this.pont("garder", "/notes?id=3", null);
        this.pont("garder", "/notes?id=3", "a".repeat(100_001));
        this.charger("https://ailleurs.example/notes?id=3");
        this.pont("garder", "/notes?id=3", "étranger");
        this.charger("http://localhost/notes?id=3");
        this.pont("garder", "/notes?id=3", "en clair");
        this.charger(NOTES);
        assertEquals("bon", this.etat().getString(BROUILLON));
    }

    @Test
    public void laPageEtLeBrouillonSontSauvesMaisRienPourUnePageEtrangere() throws Exception {
        this.charger(NOTES);
        // Right after a load the address is saved but no draft exists yet.
        assertTrue(this.etat().containsKey("welrilor.adresse") && !this.etat().containsKey(BROUILLON));
        this.pont("garder", "/notes?id=3", "texte");
        assertEquals(NOTES, this.etat().getString("welrilor.adresse"));
        assertEquals("texte", this.etat().getString(BROUILLON));
        this.charger("https://localhost/notes?id=4");
        // Another query on the same host drops the draft, so a draft belongs to one path and
        // query.
        assertNull(this.etat().getString(BROUILLON));
        this.charger("https://ailleurs.example/notes?id=3");
        // A foreign page leaves no welrilor.* key at all.
        assertTrue(this.etat().keySet().stream().noneMatch((cle) -> cle.startsWith("welrilor.")));
    }

    @Test
    public void laRepriseRouvreLaPageUneFoisEtRendLeBrouillonUneFois() throws Exception {
        this.charger(NOTES);
        this.pont("garder", "/notes?id=3", "Il a dit \"oui\",\nl'autre 'non'");
        // recreate saves state, builds a new activity from it and returns its controller.
        this.lancer(this.controleur.recreate());
        this.charger("https://localhost/notes?id=4");
        // The first in-app load after recreation is sent back to the saved page.
        assertEquals(NOTES, shadowOf(this.vue).getLastLoadedUrl());
        this.charger("https://localhost/accueil");
        // The second load is left alone, so the reopening happens once.
        assertEquals("https://localhost/accueil", shadowOf(this.vue).getLastLoadedUrl());
        this.charger(NOTES + "#haut");
        this.charger(NOTES);
        assertEquals(1, REPRISES.size());
        // The draft is passed as a double-quoted JS literal: inner double quotes and the newline
        // are escaped, and single quotes are left as they are.
        assertTrue(REPRISES.get(0).contains("(\"Il a dit \\\"oui\\\",\\nl'autre 'non'\")"));
    }

    @Test
    public void uneAdresseEtrangereOuAbsenteNeRejoueRien() {
        final Bundle etrangere = new Bundle();
        etrangere.putString("welrilor.adresse", "https://ailleurs.example/notes?id=3");
        etrangere.putString(BROUILLON, "texte");
        // Covers both a foreign saved address and an empty Bundle; neither may redirect or replay
        // a draft.
        for (final Bundle etat : new Bundle[] {etrangere, new Bundle()}) {
            this.lancer(Robolectric.buildActivity(MainActivity.class).setup(etat));
            this.charger("https://localhost/");
            assertEquals("https://localhost/", shadowOf(this.vue).getLastLoadedUrl());
        }
        assertTrue(REPRISES.isEmpty());
    }

    @Test
    @Config(shadows = CookiesComptes.class)
    public void lesCookiesSontPoussesALaPause() {
        CookiesComptes.vidages = 0;
        // A single pause must flush exactly once.
        this.controleur.pause();
        assertEquals(1, CookiesComptes.vidages);
    }

    @Test
    public void lesReglagesDeLAppliSOuvrentEtLaPageEstRepondue() {
        final String reponse = this.ouvrirLesReglages();
        final Intent reglages = shadowOf(this.controleur.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, reglages.getAction());
        assertEquals("package:app.welrilor", reglages.getDataString());
        assertTrue((reglages.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(reponse, reponse.contains("\"callbackId\":\"7\"") && reponse.contains("\"success\":true"));
    }

    @Test
    public void sansEcranDeReglagesLAppelEstRejete() {
        // With activity checking on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, which drives the rejected response.
        shadowOf(this.controleur.get().getApplication()).checkActivities(true);
        final String reponse = this.ouvrirLesReglages();
        assertTrue(reponse, reponse.contains("\"success\":false,\"error\":{\"message\":\"Les réglages n'ont pas pu s'ouvrir.\""));
    }
}
