/*
 * Downloads a URL's body as text and returns both content and failures through the same String.
 * Errors become "##" plus the exception message, and a missing connection or stream gives an empty
 * string.
 */
package com.umeng.socialize.weixin.a;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class TextFetcher {
    public static String fetch(String url) {

        String result = "";
        try {

            URLConnection connection = new URL(url).openConnection();
            if (connection != null) {
                connection.connect();

                InputStream is = connection.getInputStream();

                if (is != null) {
                    result = read(is);
                }
            }
        } catch (Exception e) {
            // Any failure lands here, including a malformed URL or an IOException from
            // getInputStream. Callers can tell it from content by the "##" prefix.
            result = "##" + e.getMessage();
        }
        return result;
    }

    /**
     * Reads line by line and always closes the stream. A read error gives "##" followed by its
     * message, as for fetch(String).
     */
    public static String read(InputStream is) {

        // Decodes with the platform default charset. Each line ends in "\n" whatever the source
        // used, so "a\r\nb" comes back as "a\nb\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "##" + e.getMessage();
        } finally {
            try {
                is.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }
}
