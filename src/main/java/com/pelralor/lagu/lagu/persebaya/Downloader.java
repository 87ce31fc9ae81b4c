package com.pelralor.lagu.lagu.persebaya;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's SHOUTcast status page, /7.html, whose body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song".
 */
public class Downloader extends TrackInfoTask<String> {

    public Downloader(Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... addresses) {
        try {
            URLConnection connection = new URL(new URL(addresses[0]), "/7.html").openConnection();
            // The status page is refused to clients that do not say they are a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Lines are joined with nothing between them, so the page is read as one line
                    // of fields.
                    body.append(line);
                }
            }
            // The song comes last and may itself hold commas.
            String[] fields = body.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            DownloadResult result = new DownloadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.title = fields[6];
            return result;
        } catch (IOException | RuntimeException e) {
            // Any failure gives null rather than a partial result: an unreachable server, fewer
            // than seven fields, or a count that is not a number.
            return null;
        }
    }
}
