package net.dranotro.reading_diary.application.book_search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.dranotro.reading_diary.application.common.data.BookSearchResult;
import net.dranotro.reading_diary.application.database.RssBookParser;

import org.xml.sax.SAXException;

/**
 * Queries the Naver book search API and parses its XML reply into a BookSearchResult.
 */
public class NaverBookSearchClient {
    public static BookSearchResult search(String query, int start) throws IOException, SAXException {
        // The query is URL-encoded as UTF-8 so non-ASCII titles stay intact in the query string.
        String encodedQuery = URLEncoder.encode(query, "UTF-8");

        // The system property book_search.address points the search at another server (a stand-in).
        String apiURL = System.getProperty("book_search.address", "https://openapi.naver.com")
                + "/v1/search/book.xml?query=" + encodedQuery + "&start=" + start;

        URL url = new URL(apiURL);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("X-Naver-Client-Id", "YOUR_CLIENT_ID");
        con.setRequestProperty("X-Naver-Client-Secret", "YOUR_CLIENT_SECRET");
        int responseCode = con.getResponseCode();
        BufferedReader br;
        if (responseCode == HttpURLConnection.HTTP_OK) { // 정상 호출
            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
        } else { // 에러 발생
            // A non-200 reply body is still read and passed to the parser, so errors show up as
            // parse failures or empty results; a reply without a body is an IO error.
            InputStream errorStream = con.getErrorStream();
            if (errorStream == null) {
                throw new IOException("HTTP " + responseCode);
            }
            br = new BufferedReader(new InputStreamReader(errorStream));
        }
        String inputLine;
        StringBuffer response = new StringBuffer();
        // Lines are joined without separators, which is fine for XML.
        try {
            while ((inputLine = br.readLine()) != null) {
                response.append(inputLine);
            }
        } finally {
            br.close();
        }
        return RssBookParser.getInstance().parse(response.toString());
    }
}
