// Stand-in for the app's backend API: a small JSON reader and writer, JDK only. Objects read as
// LinkedHashMap, arrays as ArrayList, numbers as Long or Double; writes Maps, Collections, strings,
// numbers, booleans and null.
package stubs.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance reads one text, with pos as its cursor; parse and write are the only entry points,
 * so each parse starts from a fresh cursor.
 */
final class Json {

    private final String text;
    /**
     * The index of the next unread character; each reader method leaves it just past what it
     * consumed.
     */
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    /** Throws IllegalArgumentException for text that is not one JSON value. */
    static Object parse(String text) {
        Json reader = new Json(text);
        Object value = reader.value();
        reader.skipSpace();
        // Text left after the first value fails here, so "1 2" or "{} x" is refused.
        if (reader.pos != text.length()) throw reader.error();
        return value;
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    /**
     * Maps are checked before Collections, so a Set or List becomes an array; keys go through
     * String.valueOf; any other object, such as an enum, is written as its toString in quotes.
     */
    private static void write(Object value, StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            String comma = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(comma);
                writeString(String.valueOf(entry.getKey()), out);
                out.append(':');
                write(entry.getValue(), out);
                comma = ",";
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            String comma = "";
            for (Object item : (Collection<?>) value) {
                out.append(comma);
                write(item, out);
                comma = ",";
            }
            out.append(']');
        } else if (value == null || value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            writeString(value.toString(), out);
        }
    }

    private static void writeString(String s, StringBuilder out) {
        out.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }

    private Object value() {
        skipSpace();
        if (pos >= text.length()) throw error();
        char c = text.charAt(pos);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        // Only the word's prefix is checked, so "truex" reads true and then fails on the leftover
        // "x" at a later check.
        if (text.startsWith("true", pos)) return literal("true", Boolean.TRUE);
        if (text.startsWith("false", pos)) return literal("false", Boolean.FALSE);
        if (text.startsWith("null", pos)) return literal("null", null);
        // Anything unmatched falls through to number, which throws when no number characters
        // follow.
        return number();
    }

    private Map<String, Object> object() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Skips the opening brace that value already saw.
        pos++;
        skipSpace();
        if (peek() == '}') {
            pos++;
            return map;
        }
        do {
            skipSpace();
            if (peek() != '"') throw error();
            String key = string();
            skipSpace();
            expect(':');
            // A repeated key keeps its last value.
            map.put(key, value());
            skipSpace();
        } while (next() == ',');
        // next consumed the character after the member; when it is not a comma, stepping back lets
        // expect check that same character, e.g. the closing brace in {"a":1}. A trailing comma
        // fails at the quote check.
        pos--;
        expect('}');
        return map;
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        pos++;
        skipSpace();
        if (peek() == ']') {
            pos++;
            return list;
        }
        do {
            list.add(value());
            skipSpace();
        } while (next() == ',');
        // As in object: "[1,2]" ends with next returning ']', one step back, then expect consumes
        // it; "[1,]" fails in number on the empty text.
        pos--;
        expect(']');
        return list;
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        pos++;
        // An unterminated string throws through peek at the end of the text.
        for (char c = next(); c != '"'; c = next()) {
            if (c == '\\') {
                c = next();
                switch (c) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) throw error();
                        try {
                            // Exactly four hex digits make one char, so a surrogate pair arrives
                            // as two escapes appended in order.
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException e) {
                            throw error();
                        }
                        pos += 4;
                        break;
                    // Covers \", \\ and \/, and also turns an unknown escape such as \q into q.
                    default: out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private Object number() {
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
        String n = text.substring(start, pos);
        try {
            // Only a plain integer such as -12 becomes a Long; 1.5, 1e3 or +5 become Double, and
            // an integer beyond the long range throws rather than falling back to Double.
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        } catch (NumberFormatException e) {
            throw error();
        }
    }

    private Object literal(String word, Object value) {
        // value already matched the word, so this only moves the cursor past it.
        pos += word.length();
        return value;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private char peek() {
        // Throws at end of text instead of returning a sentinel, which is how any unterminated
        // value fails.
        if (pos >= text.length()) throw error();
        return text.charAt(pos);
    }

    private char next() {
        char c = peek();
        pos++;
        return c;
    }

    private void expect(char c) {
        if (next() != c) throw error();
    }

    /**
     * The message carries the cursor where reading stopped.
     */
    private IllegalArgumentException error() {
        return new IllegalArgumentException("Malformed JSON at " + pos);
    }
}
