/*
 * Maps premium menu options to their string labels and back: a tapped label is compared with each
 * option's text in the current language.
 */
package app.dialog;

import android.content.Context;

import dev.leus.inboxgames.R;

public class NavigationDialog {

    public enum Options {
        PREMIUM_VERSION(R.string.premium_version), PREMIUM_PROMO(R.string.premium_promo);

        private final int label;

        Options(int label) {
            this.label = label;
        }

        public String get(Context context) {
            return context.getString(label);
        }

        /**
         * The option shown with that label, or null.
         */
        public static Options get(Context context, String label) {
            for (Options option : values()) {
                // Matching is by exact text, so a label in another language finds nothing and
                // gives null.
                if (option.get(context).equals(label)) {
                    return option;
                }
            }
            return null;
        }
    }
}
