/*
 * Opens a media source, either a URL over a network connection that asks for ICY in-stream
 * metadata or a local file path, and serves reads from it, optionally through an AudioSaverStream
 * that wraps it. tryCreateStream must succeed before read is called. On failure it retries with a
 * minimum spacing until the error budget runs out. Each connection records the metadata interval
 * and content type for other callers. closeStream, clearStream and isStreamClear let the owner
 * tear down or mark the stream between reconnects.
 */
package com.mirabex.media.utils;

import android.content.Context;

import com.mirabex.media.AudioSaverStream;
import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;
import com.axhive.utils.TesterServiceAccessor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class NetworkStreamProvider implements ReconnectingStreamProvider {

	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	@SuppressWarnings("unused")
	private static final boolean SET_TK5_USER_AGENT = false;
	@SuppressWarnings("unused")
	private static final boolean SET_EMPTY_USER_AGENT = false;

	private InputStream stream = null;

	private String url;
	/**
	 * Failed attempts over the life of this instance; it is only incremented, so maxErrors limits
	 * failures across all calls of tryCreateStream, not per call.
	 */
	private int nowErrors;
	/**
	 * Counts successful connections, the first one included.
	 */
	private int reconnections;
	/**
	 * Audio bytes between ICY metadata blocks as reported by the server, or 0 when the header is
	 * absent or the source is a file.
	 */
	private int metaDataOffset ;
	private int maxErrors;
	
	private Context context;
	private String contentType;
	private Object contentTypeLocker = new Object();
	
	private AudioSaverStream saverStream = null;
	private boolean saveStream;

	private static final int CONNECTION_TIMEOUT = 10000;
	/**
	 * Minimum spacing in milliseconds between the starts of two connection attempts.
	 */
	private static final int RECONNECTION_TIMEOUT = 2000;

	public NetworkStreamProvider(String url, int maxErrors, Context context) {
		this.url = url;
		this.maxErrors = maxErrors;
		this.context = context;
		metaDataOffset = 0;
		nowErrors = 0;
		reconnections = 0;
	}

	/**
	 * Loops until a connection succeeds (true), or until the error limit is hit or the retry wait
	 * is interrupted (false). With maxErrors 3 on a fresh instance, failures one and two retry and
	 * the third returns false; with maxErrors 0 or less the first failure returns false.
	 */
	public boolean tryCreateStream() {
		while (true) {
			long start = Calendar.getInstance().getTimeInMillis();
			try {
				if (url.indexOf(':') > 0) {
					LogFactory.get().i(NetworkStreamProvider.class, "before opening stream");
					URL newUrl = new URL(url);
					URLConnection urlConnection = newUrl.openConnection();
					// Asks for in-band metadata; a server that honours it replies with the
					// icy-metaint header giving the interval.
					urlConnection.addRequestProperty("Icy-MetaData", "1");
					urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
					urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
					
					urlConnection.connect();

					Map<String, List<String>> fields = urlConnection.getHeaderFields();

					int offset = 0;
					if (fields != null && fields.containsKey("icy-metaint")) {
						// A non-numeric header value throws here and is counted as a failed
						// attempt by the catch below.
						offset = Integer.parseInt(fields.get("icy-metaint").get(0));
					}

					setMetaDataOffset(offset);
					
                    String contType = urlConnection.getContentType();
                    setContentType(contType == null ? "UnknownContentType" : contType);

					stream = urlConnection.getInputStream();
				} else {
					stream = new FileInputStream(url);
				}
				reconnections++;
				LogFactory.get().i(NetworkStreamProvider.class,
						"Connected to stream success. Metadata offset : " + metaDataOffset + ", Content type : "
								+ contentType + ", url :" + url);
				
				saveStream = TesterServiceAccessor.get().isSaveStreamEnabled();
				if (saveStream) {
					if (saverStream != null) {
						saverStream.close();
					}
					// Any previous saver is closed first; the new one wraps the fresh stream with
					// the current metadata interval.
					saverStream = new AudioSaverStream(stream, context, url, getMetaDataOffset());
				}
				
				return true;
			} catch (Exception e) {
				LogFactory.get().e(NetworkReconectingStream.class, "Can`t connect to url=" + url, e);

				// Nulling the stream makes isStreamClear report true after a failed attempt.
				stream = null;
				nowErrors++;
				if (nowErrors >= maxErrors) {
					LogFactory.get().i(NetworkStreamProvider.class, "too many errors");
					return false;
				} else {
					LogFactory.get().i(NetworkStreamProvider.class, "reconnecting");
					// Waits out the rest of the 2000 ms window: an attempt that failed after 500
					// ms sleeps 1500 ms, while one that hit the 10000 ms timeout retries at once.
					long timeDelta = Calendar.getInstance().getTimeInMillis() - start;
					if (timeDelta < RECONNECTION_TIMEOUT) {
						try {
							Thread.sleep(RECONNECTION_TIMEOUT - timeDelta);
						} catch (InterruptedException e1) {
							LogFactory.get().e(NetworkReconectingStream.class, "Interrupted while reconnecting", e1);
							return false;
						}
					}
				}
			}
		}
	}

	@Override
	public synchronized int read(byte buffer[], int byteOffset, int byteCounts) throws Exception {
		if (saveStream) {
			synchronized (this) {
				return saverStream.read(buffer, byteOffset, byteCounts);
			}
		} else {
			return stream.read(buffer, byteOffset, byteCounts);
		}
	}

	@Override
	public synchronized void closeStream() throws IOException {
		if (saveStream && saverStream != null) {
			saverStream.close();
			saverStream = null;
		}

		if (stream != null) {
			stream.close();
		}
	}

	@Override
	public void clearStream() {
		stream = null;
	}

	@Override
	public boolean isStreamClear() {
		return stream == null;
	}

	@Override
	public int getMetaDataOffset() {
		return metaDataOffset;
	}

	private void setMetaDataOffset(int offset) {
		metaDataOffset = offset;
	}

	@Override
	public int getReconnectionsCount() {
		return reconnections;
	}
	
	@Override
	public String getContentType() {
	    // Getter and setter share contentTypeLocker, so a reader on another thread sees the value
	    // last set by the connecting thread.
	    synchronized (contentTypeLocker) {			
            return contentType;
		}   
	}

    public void setContentType(String contentType) {
        synchronized (contentTypeLocker) {
            this.contentType = contentType;
        }
    }   

}
