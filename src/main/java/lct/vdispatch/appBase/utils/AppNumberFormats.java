/*
 * Builds a money formatter from the server settings held by UserService, starting from US symbols
 * and replacing the separators, symbol and fraction digits wherever the settings supply them.
 */
package lct.vdispatch.appBase.utils;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;

public class AppNumberFormats {

    /**
     * Money as the server's settings want it: symbol, digits and separators, e.g. "$1,234.50".
     */
    public static NumberFormat getCurrencyFormat() {
        SettingsResponse settings = UserService.getInstance().getSettings();
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        // Only the first character of a separator setting is used; an empty or null one keeps the
        // US default.
        if (!TextUtils.isEmpty(settings.number_fraction_separator)) {
            symbols.setDecimalSeparator(settings.number_fraction_separator.charAt(0));
        }
        if (!TextUtils.isEmpty(settings.number_thousands_separator)) {
            symbols.setGroupingSeparator(settings.number_thousands_separator.charAt(0));
        }
        // The symbol is quoted into the pattern, so each quote inside it is doubled to print
        // literally; a null symbol gives no prefix.
        String symbol = settings.currency_symbol != null ? settings.currency_symbol.replace("'", "''") : "";
        DecimalFormat format = new DecimalFormat("'" + symbol + "'#,##0.00", symbols);
        format.setMinimumFractionDigits(settings.currency_min_fraction_digits != null ? settings.currency_min_fraction_digits : 2);
        // Set after the minimum because NumberFormat lowers the minimum when a smaller maximum is
        // set, e.g. min 3 and max 1 yield one digit.
        format.setMaximumFractionDigits(settings.currency_max_fraction_digits != null ? settings.currency_max_fraction_digits : 2);
        return format;
    }
}
