/* Stand-in for kotlin.text.Regex: a pattern and its replace(input, replacement). */
package Y5;

import kotlin.text.Regex;

public final class f_2 {
    private final Regex regex;

    public f_2(String pattern) {
        regex = new Regex(pattern);
    }

    public String b(CharSequence input, String replacement) {
        return regex.replace(input, replacement);
    }
}
