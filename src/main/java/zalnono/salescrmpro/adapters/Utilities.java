package zalnono.salescrmpro.adapters;

/**
 * General helpers
 */
public class Utilities {
    private static final String[] UNITS = {"", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine",
            "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen"};

    private static final String[] TENS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"};

    // names of the groups of three digits, from the lowest
    private static final String[] GROUPS = {"", " Thousand", " Million", " Billion", " Trillion", " Quadrillion", " Quintillion"};

    /**
     * English words for a whole number of at least 1, each word capitalised: 216 gives "Two
     * Hundred Sixteen", 1005 gives "One Thousand Five"
     */
    public static String convertNumberToWords(long number) {
        StringBuilder words = new StringBuilder();
        for (int group = 0; number > 0; group++, number /= 1000) {
            int hundreds = (int) (number % 1000);
            if (hundreds > 0) {
                String part = wordsBelowThousand(hundreds) + GROUPS[group];
                words.insert(0, words.length() > 0 ? part + " " : part);
            }
        }
        return words.toString();
    }

    /**
     * Words for 1 to 999
     */
    private static String wordsBelowThousand(int number) {
        StringBuilder words = new StringBuilder();
        if (number >= 100) {
            words.append(UNITS[number / 100]).append(" Hundred");
            number %= 100;
        }
        if (number >= 20) {
            words.append(words.length() > 0 ? " " : "").append(TENS[number / 10]);
            number %= 10;
        }
        if (number > 0) {
            words.append(words.length() > 0 ? " " : "").append(UNITS[number]);
        }
        return words.toString();
    }
}
