package app.welrilor;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    private static final String CLE_ADRESSE = "welrilor.adresse";
    private static final String CLE_BROUILLON = "welrilor.brouillon";
    private static final String JOURNAL = "WelriLorReprise";

    /**
     * Plafond du brouillon déposé par la page ; au-delà, le texte est refusé.
     */
    private static final int TAILLE_MAX_BROUILLON = 100_000;

    /** Dernière page connue, mise à jour à chaque chargement de page. */
    private volatile String pageCourante;

    /** Brouillon déposé par la page, gardé en mémoire (dernier dépôt valable). */
    private volatile String brouillon;

    /** Chemin de la page d'où vient le brouillon, déposé avec lui. */
    private volatile String cheminBrouillon;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because the bridge is built there with
        // the plugins known at that moment.
        registerPlugin(ReglagesPlugin.class);
        super.onCreate(savedInstanceState);
        if (this.bridge == null) {
            return;
        }
        final WebView vue = this.bridge.getWebView();

        // Le pont page → application : la page dépose ici un brouillon de saisie,
        // rappelé après une reprise.
        vue.addJavascriptInterface(new Pont(), "WelriLorBrouillon");

        // Mémoriser la page courante, dès le départ : le pont l'emploie pour
        // refuser tout dépôt venant d'une page étrangère.
        this.bridge.addWebViewListener(new WebViewListener() {

            @Override
            public void onPageLoaded(final WebView vue) {
                // Written on the UI thread and read from the JavaScript bridge thread, hence
                // volatile.
                MainActivity.this.pageCourante = vue.getUrl();
            }
        });

        // Reprise après un arrêt par le système : on rouvre la dernière page de
        // chez nous, puis on lui rend son brouillon.
        if (savedInstanceState != null) {
            final String adresse = savedInstanceState.getString(CLE_ADRESSE);
            // Le brouillon n'est rendu qu'à la page d'où il vient.
            final String aRendre = savedInstanceState.getString(CLE_BROUILLON);
            // Returning here skips only the restore; the page-tracking listener above stays in
            // place.
            if (!this.deChezNous(adresse)) {
                // Adresse inconnue ou étrangère : ne rien rejouer, on laisse
                // la page d'accueil de l'application s'afficher.
                return;
            }
            this.bridge.addWebViewListener(new WebViewListener() {
                // Guards the single reload, so a reload that ends on another page does not loop.
                private boolean rouverte = false;

                @Override
                public void onPageLoaded(final WebView vue) {
                    final String ici = vue.getUrl();
                    if (!deChezNous(ici)) {
                        return; // page étrangère ou transitoire, on attend
                    }
                    if (!memePage(ici, adresse)) {
                        // Autre page affichée : une seule reprise, sur place.
                        if (!this.rouverte) {
                            this.rouverte = true;
                            vue.loadUrl(adresse);
                            Log.i(JOURNAL, "page reprise");
                        }
                        return;
                    }
                    final WebViewListener ecouteur = this;
                    // Removal is posted to run after this callback, so the listener list is not
                    // changed during the notification in progress.
                    vue.post(() -> MainActivity.this.bridge.removeWebViewListener(ecouteur));
                    if (aRendre != null) {
                        // JSONObject.quote turns the draft into a JavaScript string literal, so
                        // quotes or line breaks in the text cannot break the script; if the page
                        // has no restore function, the result is 'absent'.
                        vue.evaluateJavascript(
                                "window.welriLorReprendreBrouillon"
                                + " ? window.welriLorReprendreBrouillon("
                                + JSONObject.quote(aRendre) + ") : 'absent'",
                                (resultat) -> Log.i(JOURNAL, "brouillon : " + resultat));
                    }
                }
            });
        }
    }

    /**
     * App en arrière-plan : on pousse les cookies en mémoire vers le stockage
     * (flush), pour qu'ils survivent à un arrêt de l'application.
     */
    @Override
    public void onPause() {
        super.onPause();
        CookieManager.getInstance().flush();
    }

    /**
     * L'activité peut être tuée par le système (mémoire prise, rotation…) :
     * on se rappelle de la page en cours et du brouillon pour les jouer à la reprise.
     */
    @Override
    public void onSaveInstanceState(final Bundle etatSortant) {
        super.onSaveInstanceState(etatSortant);
        if (this.bridge == null) {
            return;
        }
        final String adresse = this.bridge.getWebView().getUrl();
        // Nothing is saved for a foreign page, so the restore in onCreate finds no address and
        // does nothing.
        if (!this.deChezNous(adresse)) {
            return;
        }
        etatSortant.putString(CLE_ADRESSE, adresse);
        final String texte = this.brouillon;
        // With no draft, or a draft from another page, getString later returns null and nothing
        // is replayed.
        if (texte != null && memePage(this.cheminBrouillon, adresse)) {
            etatSortant.putString(CLE_BROUILLON, texte);
        }
    }

    /** Deux adresses désignent-elles la même page, paramètres compris ? */
    private static boolean memePage(final String une, final String autre) {
        // Host and fragment are ignored: "/a?x=1" and "/a?x=1#top" match, and two addresses
        // without a query both give "null", so they match too.
        if (une == null || autre == null) {
            return false;
        }
        final Uri uneUri = Uri.parse(une);
        final Uri autreUri = Uri.parse(autre);
        return uneUri.getPath() != null
                && uneUri.getPath().equals(autreUri.getPath())
                && String.valueOf(uneUri.getQuery())
                        .equals(String.valueOf(autreUri.getQuery()));
    }

    /**
     * L'adresse appartient-elle à notre serveur ? Seul https, sur l'hôte de
     * l'application, est accepté.
     */
    private boolean deChezNous(final String adresse) {
        if (adresse == null || this.bridge == null) {
            return false;
        }
        final Uri page = Uri.parse(adresse);
        final Uri depart = Uri.parse(this.bridge.getAppUrl());
        // Port is not compared; http on the same host is refused, and an app URL without a host
        // refuses everything.
        return "https".equals(page.getScheme())
                && depart.getHost() != null
                && depart.getHost().equals(page.getHost());
    }

    /**
     * Pont page → application. La page y dépose le texte en cours de saisie ;
     * l'application le rejoue quand la même page est reprise.
     */
    private final class Pont {

        @JavascriptInterface
        public void garder(final String chemin, final String texte) {
            // An oversized or refused deposit leaves the previous draft in place. Called on a
            // WebView background thread.
            if (texte == null || texte.length() > TAILLE_MAX_BROUILLON
                    || !deChezNous(MainActivity.this.pageCourante)) {
                return;
            }
            MainActivity.this.cheminBrouillon = chemin;
            MainActivity.this.brouillon = texte;
        }

        @JavascriptInterface
        public void oublier() {
            MainActivity.this.brouillon = null;
        }
    }
}
