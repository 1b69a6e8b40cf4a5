/*
 * Reads the whole resource into bytes and decodes it as UTF-8. It then splits the text into
 * trimmed key/value pairs held in a public table. get looks a key up, and getList cuts a key's
 * value at each '|'.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A text resource of key=value lines, read from the root of the classpath. A list is a value whose
 * items are separated by '|'. Values are kept as written, so a backslash-n pair stays two
 * characters.
 */
public class TextBundle {
    public Hashtable entries = new Hashtable();

    public TextBundle(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException(name + " not found");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n = in.read(buf); n != -1; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        in.close();

        final String s = new String(out.toByteArray(), "UTF-8");
        int from = 0;
        while (from < s.length()) {
            int end = s.indexOf('\n', from);
            if (end < 0) {
                end = s.length();
            }
            final String line = s.substring(from, end).trim();
            final int eq = line.indexOf('=');
            // Because eq must be above 0, lines without '=' and lines that start with it are
            // skipped, so blank lines and empty keys never enter the table. A repeated key keeps
            // the later value.
            if (eq > 0) {
                entries.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            from = end + 1;
        }
    }

    public String get(String key) {
        return (String) entries.get(key);
    }

    public String[] getList(String key) {
        final String value = get(key);
        Vector v = new Vector();
        int from = 0;
        // Each '|' closes one item, and the text after the last one is added below. So "a||b"
        // yields a, an empty string and b, and a value with no '|' yields one item.
        for (int end = value.indexOf('|'); end >= 0; end = value.indexOf('|', from)) {
            v.addElement(value.substring(from, end));
            from = end + 1;
        }
        v.addElement(value.substring(from));

        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }
}
