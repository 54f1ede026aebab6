package zalnono.salescrmpro.adapters;

import java.util.Locale;

/**
 * Constants shared across the application
 */
public class CRMConstants {
    // locale of the date and time formats shown and stored by the application
    public static final Locale DATE_TIME_LOCALE = Locale.ENGLISH;

    // preference key of the user's time format pattern
    public static final String TIME_FORMAT = "time_format";

    // intent extra key of the invoice id
    public static final String INVOICE_ID = "invoiceId";
}
