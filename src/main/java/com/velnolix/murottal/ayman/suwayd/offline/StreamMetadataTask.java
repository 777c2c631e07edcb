/*
 * Fetches and parses a live stream server's status page. read builds the /7.html address from the
 * stream URI's scheme, host and port, downloads roughly the first 64 KB in the charset the
 * response names, and passes the text to parse, which turns the comma list into an AudioResult.
 * deliverResult and deliverError hand that result, or any exception thrown along the way, to the
 * StreamListener.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's /7.html page. The page answers only to a
 * browser User-Agent; its body is "current,status,peak,max,unique,bitrate,song title", and the
 * song title may itself hold commas.
 */
public class StreamMetadataTask extends MetadataTask<String, AudioResult> {

    /**
     * Sent with every request, because the status page answers only to a browser User-Agent.
     */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile";

    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    private final StreamListener listener;

    public StreamMetadataTask(StreamListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioResult read(String streamUri) throws Exception {
        // Whitespace is trimmed first, since new URI rejects it. A URI without a host, such as a
        // bare path, fails with IOException.
        URI stream = new URI(streamUri.trim());
        if (stream.getHost() == null) {
            throw new IOException("No server in " + streamUri);
        }
        URI page = new URI(stream.getScheme(), null, stream.getHost(), stream.getPort(), "/7.html", null, null);
        HttpURLConnection connection = (HttpURLConnection) page.toURL().openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int code = connection.getResponseCode();
            // Any status other than 200 fails the read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + page);
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(readPage(in, charsetOf(connection.getContentType())));
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the status line, taking what is inside the body tags when the page has them.
     * Fewer than seven fields or a field that is not a number throws IOException.
     */
    static AudioResult parse(String page) throws IOException {
        String body = page;
        String lower = page.toLowerCase(Locale.US);
        // Tags are searched in a lower-cased copy so any letter case matches. With no closing tag
        // the body runs to the end of the page, and with no body tag the whole page is used.
        int start = lower.indexOf("<body");
        int open = start >= 0 ? lower.indexOf('>', start) : -1;
        if (open >= 0) {
            int end = lower.indexOf("</body>", open);
            body = page.substring(open + 1, end >= 0 ? end : page.length());
        }
        // The limit of 7 stops splitting after the sixth comma, so commas in the title survive:
        // "5,1,10,100,4,128,Surah, part 2" gives the title "Surah, part 2".
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Short status page: " + body.trim());
        }
        int[] numbers = new int[6];
        // Only the first six fields are numbers. Each is trimmed before parsing, so " 5 " reads as
        // 5.
        for (int i = 0; i < numbers.length; i++) {
            try {
                numbers[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                throw new IOException("Bad status page field " + i + ": " + fields[i], e);
            }
        }
        return new AudioResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }

    private String readPage(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The size is checked before each read, so reading stops once 64 KB is gathered, and the
        // text can exceed that by less than one buffer. Cancellation is checked after each read.
        while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
            if (isCancelled()) {
                throw new IOException("Cancelled");
            }
            out.write(buffer, 0, n);
        }
        // A charset name Java does not know throws UnsupportedEncodingException, an IOException,
        // and the read fails.
        return out.toString(charset);
    }

    /** The charset named in a Content-Type header, else ISO-8859-1 as these servers send. */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase(Locale.US).startsWith("charset=")) {
                    // For text/html; charset="UTF-8" the eight characters of "charset=" are
                    // skipped and the quotes removed, giving UTF-8.
                    return part.substring(8).replace("\"", "").trim();
                }
            }
        }
        return "ISO-8859-1";
    }

    @Override
    protected void deliverResult(AudioResult result) {
        listener.onResult(result);
    }

    @Override
    protected void deliverError(Exception exception) {
        listener.onError(exception);
    }
}
