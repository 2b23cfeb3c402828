package com.ixnerio.pavdharia;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves the song playing now on a live SHOUTcast stream from the server's 7.html status page,
 * whose body reads "listeners,status,peak,max,unique,bitrate,song".
 */
public class TrackInfoLoader extends AsyncTask<String, Void, ResolvedTrack> {

	public interface TrackLoadListener {
		void onTrackResolved(ResolvedTrack track);

		void onError(String message, int errorCode);
	}

	/**
	 * Reluctant, so the match stops at the first closing tag; DOTALL lets the body span lines.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// A status page is small; a server that sends its stream instead would never end.
	private static final int MAX_PAGE = 8192;
	/**
	 * In milliseconds, for connecting and for each read.
	 */
	private static final int TIMEOUT = 15000;

	private final TrackLoadListener listener;
	private final Runnable onFailure;
	private String errorMessage;
	/**
	 * -2 when the page couldn't be fetched, -1 when it lacks the song field.
	 */
	private int errorCode;

	/**
	 * @param onFailure runs after the listener's onError, on the main thread.
	 */
	public TrackInfoLoader(TrackLoadListener listener, Runnable onFailure) {
		this.listener = listener;
		this.onFailure = onFailure;
	}

	@Override
	protected ResolvedTrack doInBackground(String... streamUrls) {
		String html;
		try {
			URL stream = new URL(streamUrls[0]);
			// Same host and port as the stream, with the path replaced; a URL without a port gives
			// -1, which means the protocol's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
					stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// SHOUTcast servers give the page only to browsers; anyone else gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			try {
				// At most MAX_PAGE bytes are read; a longer page is cut.
				html = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorMessage = e.toString();
			errorCode = -2;
			return null;
		}
		Matcher body = BODY.matcher(html);
		if (body.find()) {
			// The song's title may hold commas itself.
			String[] fields = body.group(1).split(",", 7);
			// Fewer than seven fields is not a status page and ends as an error.
			if (fields.length == 7) {
				return new ResolvedTrack(fields[6]);
			}
		}
		// The page text itself becomes the error message.
		errorMessage = html;
		errorCode = -1;
		return null;
	}

	private static String read(InputStream in) throws IOException {
		byte[] page = new byte[MAX_PAGE];
		int length = 0;
		// Stops at the end of the stream or when the buffer is full.
		for (int n; length < page.length && (n = in.read(page, length, page.length - length)) > 0; ) {
			length += n;
		}
		return new String(page, 0, length, "UTF-8");
	}

	@Override
	protected void onPostExecute(ResolvedTrack track) {
		if (track != null) {
			listener.onTrackResolved(track);
		} else {
			// The listener is told first, then onFailure runs.
			listener.onError(errorMessage, errorCode);
			onFailure.run();
		}
	}
}
