/*
 * Thin wrappers over jsoup: parse an HTML string into a Document, or open a Connection to a url.
 */
package html;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlUtils {

    public static Document parse(String html) {
        return Jsoup.parse(html);
    }

    public static Connection connect(String url) {
        return Jsoup.connect(url);
    }
}
