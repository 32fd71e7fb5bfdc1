package com.adventnet.wms.common;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the WMS client library's wire format. getString writes a Hashtable (any Map),
 * an ArrayList (any List) or a String, nested, as URL-encoded text that stands in a query as it
 * is; getObject reads it back with the same types. Each value is tagged and length-counted:
 * H&lt;n&gt;: n key/value pairs, L&lt;n&gt;: n items, S&lt;n&gt;: n characters, N: null. Other values
 * travel as their toString().
 */
public class HttpDataWraper {

    public static String getString(Object obj) {
        StringBuilder sb = new StringBuilder();
        write(obj, sb);
        return URLEncoder.encode(sb.toString(), StandardCharsets.UTF_8);
    }

    public static Object getObject(String str) {
        String text = URLDecoder.decode(str, StandardCharsets.UTF_8);
        int[] pos = {0};
        return read(text, pos);
    }

    private static void write(Object obj, StringBuilder sb) {
        if (obj == null) {
            sb.append('N');
        } else if (obj instanceof Map) {
            Map map = (Map) obj;
            sb.append('H').append(map.size()).append(':');
            for (Object key : map.keySet()) {
                write(key, sb);
                write(map.get(key), sb);
            }
        } else if (obj instanceof List) {
            List list = (List) obj;
            sb.append('L').append(list.size()).append(':');
            for (Object item : list) {
                write(item, sb);
            }
        } else {
            String s = obj.toString();
            sb.append('S').append(s.length()).append(':').append(s);
        }
    }

    private static Object read(String text, int[] pos) {
        char tag = text.charAt(pos[0]++);
        if (tag == 'N') {
            return null;
        }
        int colon = text.indexOf(':', pos[0]);
        int n = Integer.parseInt(text.substring(pos[0], colon));
        pos[0] = colon + 1;
        if (tag == 'S') {
            pos[0] += n;
            return text.substring(colon + 1, pos[0]);
        } else if (tag == 'H') {
            Hashtable ht = new Hashtable();
            for (int i = 0; i < n; i++) {
                Object key = read(text, pos);
                Object value = read(text, pos);
                if (key != null && value != null) {
                    ht.put(key, value);
                }
            }
            return ht;
        } else if (tag == 'L') {
            ArrayList list = new ArrayList();
            for (int i = 0; i < n; i++) {
                list.add(read(text, pos));
            }
            return list;
        }
        throw new IllegalArgumentException("Not WMS data at " + (pos[0] - 1) + ": " + text);
    }
}
