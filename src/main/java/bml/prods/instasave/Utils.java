package bml.prods.instasave;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    /**
     * Keeps at most 64 allowed characters: letters, digits, space, underscore and hyphen. The
     * result is trimmed, so it can be shorter than 64 or empty.
     */
    public static String clearString(String s){
        String clean = "";
        int kept = 0;
        for (int i = 0; i < s.length() && kept < 64; i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-') {
                clean += c;
                kept++;
            }
        }

        return clean.trim();
    }

    /**
     * The input is in epoch seconds; the result is that instant in the local time zone.
     */
    public static String getLocalDateStringFromUTC(long epochSeconds){

        // Hyphens and an underscore are used instead of colons and spaces so the result can be
        // used in file names.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(epochSeconds * 1000));
    }
}
