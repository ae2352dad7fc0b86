/*
 * Exposes one Capacitor method that opens the system details screen for this app's own package,
 * where its permissions are managed, and resolves the call once the screen is launched or rejects
 * it if launching throws.
 */
package app.welrilor;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Reglages")
public class ReglagesPlugin extends Plugin {

    /**
     * Ouvre l'écran de réglages propre à l'application, pour en gérer les
     * autorisations.
     */
    @PluginMethod
    public void ouvrirLesAutorisations(final PluginCall appel) {
        try {
            final Intent reglages = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", this.getContext().getPackageName(), null)
            );
            reglages.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getContext().startActivity(reglages);
            appel.resolve();
        } catch (final RuntimeException erreur) {
            // Any runtime failure, such as no activity handling the intent, rejects the call with
            // a message instead of crashing.
            appel.reject("Les réglages n'ont pas pu s'ouvrir.");
        }
    }
}
