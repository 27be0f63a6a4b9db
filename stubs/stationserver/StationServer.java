/*
 * Stand-in for the station's web service (the code's *.stationapi.example hosts): a small HTTP
 * server on 127.0.0.1 that serves the station's data files from stubs/stationserver/data with
 * their stationapi.example URLs pointed back at itself, stores what the app uploads and answers
 * with what it received, and serves a live MP3/AAC stream with ICY metadata whose frames FFmpeg
 * encodes from tones the server makes: on its own clock it plays the playlist's songs in turn, then
 * an ad break marked with the station's ad key. The current master gives the song the stream
 * carries, song info the song asked. Short clips (/audio/NAME.mp3) and podcast episodes
 * (/media/NAME.mp3) are finite MP3 files of the same tones, the video (/media/NAME.mp4) a short
 * test picture made by FFmpeg's own program, and a search (search_text) answers only the items
 * whose titles and descriptions hold the searched words. The weather (its answer and its page) is
 * that of the place in weather.json nearest the coordinates asked (lat, lon). answer(path, text)
 * makes a path answer other text.
 */
package stationserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.FloatPointer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

public class StationServer {
	private static final Pattern STATION_URL =
			Pattern.compile("https?:(\\\\?/)\\\\?/([A-Za-z0-9-]+\\.)*stationapi\\.example(:\\d+)?");
	private static final int META_INT = 16000;
	private static final int RATE = 44100;
	/** Seconds of each song and each ad break: one pass of the tune. */
	private static final int SEGMENT = 10;
	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*)';");
	private static final Map<String, String> TYPES = Map.of("php", "application/json", "json", "application/json",
			"xml", "application/xml", "rss", "application/xml", "txt", "text/plain", "html", "text/html",
			"m3u", "audio/x-mpegurl", "pls", "audio/x-scpls", "png", "image/png", "jpg", "image/jpeg");
	private static final Map<String, List<byte[]>> ENCODED = new HashMap<>();
	private static byte[] VIDEO;

	private final File dataDir;
	private final File uploadDir;
	private final AtomicInteger uploads = new AtomicInteger();
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private final Map<String, String> answers = new ConcurrentHashMap<>();
	private final long onAir = System.nanoTime();
	private ServerSocket socket;
	private ExecutorService executor;

	public StationServer(File dataDir) {
		this.dataDir = dataDir;
		try {
			uploadDir = Files.createTempDirectory("stationserver-uploads").toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Listens on 127.0.0.1 (port 0: any free port). Plain sockets rather than the JDK's HttpServer,
	 * which capitalises header names: the JDK's HttpURLConnection looks up "icy-metaint" by case.
	 */
	public void start(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StationServer");
			t.setDaemon(true);
			return t;
		});
		executor.execute(() -> {
			while (!socket.isClosed()) {
				try {
					Socket s = socket.accept();
					open.add(s);
					executor.execute(() -> serve(s));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	public File getUploadDir() {
		return uploadDir;
	}

	/**
	 * From now on answers a GET of path with text (its URLs pointed back here, as for a data file)
	 * in place of the data file: a changed station profile (a forced update), an empty answer.
	 * A null text serves the data file again.
	 */
	public void answer(String path, String text) {
		if (text == null) {
			answers.remove(path);
		} else {
			answers.put(path, text);
		}
	}

	public void stop() {
		try {
			socket.close();
			for (Socket s : open) {
				s.close();
			}
		} catch (IOException e) {
			// already closed
		}
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		StationServer s = new StationServer(new File(args.length > 1 ? args[1] : "stubs/stationserver/data"));
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Station server at " + s.getBaseUrl() + ", uploads in " + s.getUploadDir());
		Thread.currentThread().join();
	}

	/** Answers one request per connection. */
	private void serve(Socket s) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
				int colon = h.indexOf(':');
				if (colon > 0) {
					headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
				}
			}
			if (request.length < 2) {
				return;
			}
			int q = request[1].indexOf('?');
			String path = q < 0 ? request[1] : request[1].substring(0, q);
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			if (path.startsWith("/stream/")) {
				stream(out, path, headers);
			} else if (path.startsWith("/media/") || path.startsWith("/audio/")) {
				media(out, path);
			} else {
				handle(out, request[0], path, q < 0 ? null : request[1].substring(q + 1), headers,
						in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))));
			}
			out.flush();
		} catch (IOException e) {
			// client gone or server stopped
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			open.remove(s);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private void handle(OutputStream out, String method, String path, String query, Map<String, String> headers,
			byte[] body) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		parseQuery(query, params);
		Map<String, byte[]> files = new LinkedHashMap<>();
		if ("POST".equals(method)) {
			parseBody(headers.get("content-type"), body, params, files);
		}
		File file = new File(dataDir, path);
		if (params.containsKey("msg") && !file.isFile()) {
			String msg = params.get("msg");
			send(out, 200, "application/json", msg.isEmpty() ? "{\"status\":\"error\",\"message\":\"Empty message\"}"
					: "{\"status\":\"ok\",\"message\":\"Message of " + msg.length() + " characters received from "
					+ json(params.getOrDefault("email", "")) + "\"}");
		} else if ("POST".equals(method)) {
			send(out, 200, "application/json", storeUploads(params, files));
		} else if (answers.containsKey(path)) {
			sendText(out, TYPES.getOrDefault(path.substring(path.lastIndexOf('.') + 1), "text/plain"), answers.get(path));
		} else if (!file.isFile()) {
			send(out, 404, "text/plain", "Not found: " + path);
		} else {
			serveFile(out, file, params);
		}
	}

	private void serveFile(OutputStream out, File file, Map<String, String> params) throws IOException {
		byte[] raw = Files.readAllBytes(file.toPath());
		String name = file.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String type = TYPES.getOrDefault(ext, "application/octet-stream");
		if (type.startsWith("image/") || type.endsWith("octet-stream")) {
			head(out, 200, type, "Content-Length: " + raw.length + "\r\n");
			out.write(raw);
			return;
		}
		String md5 = md5(raw);
		if ("md5".equals(params.get("data"))) {
			send(out, 200, "application/json", "{\"list_md5\":\"" + md5 + "\"}");
			return;
		}
		String text = new String(raw, StandardCharsets.UTF_8).replace("${LIST_MD5}", md5);
		String search = params.get("search_text");
		if (search != null && !search.isBlank()) {
			text = filterItems(text, search);
		}
		if (name.equals("getCurrentMaster.php")) {
			text = currentMaster(text, params.get("stream_meta"));
		} else if (name.equals("getWeatherMaster.php") || name.equals("weather.html")) {
			text = weather(text, params.get("lat"), params.get("lon"));
		} else if (name.equals("getSongInfo.php")) {
			text = songInfo(text, params.get("song_id"));
			if (text == null) {
				send(out, 404, "text/plain", "No song " + params.get("song_id"));
				return;
			}
		}
		sendText(out, type, text);
	}

	private JsonObject data(String path) throws IOException {
		return JsonParser.parseString(Files.readString(new File(dataDir, path).toPath())).getAsJsonObject();
	}

	/** The playlist's songs in the order the stream plays them (the playlist lists the latest first). */
	private List<JsonObject> songs() throws IOException {
		List<JsonObject> songs = new ArrayList<>();
		for (JsonElement cell : data("ws/content/getPlaylistMaster.php").getAsJsonArray("cells")) {
			songs.add(0, cell.getAsJsonObject());
		}
		return songs;
	}

	private static String title(JsonObject song) {
		return song.get("cell_subtitle").getAsString() + " - " + song.get("cell_title").getAsString();
	}

	private double clock() {
		return (System.nanoTime() - onAir) / 1e9;
	}

	/** What the stream carries at second t of its clock: each song in turn, then an ad break marked with the ad key. */
	private String titleAt(double t) throws IOException {
		List<JsonObject> songs = songs();
		int i = (int) (t / SEGMENT) % (songs.size() + 1);
		return i < songs.size() ? title(songs.get(i)) : data("ws/getAdSync.php").get("ad_sync_id").getAsString();
	}

	/**
	 * The current master's item names the song the app heard (stream_meta), else the one the stream
	 * carries now (during an ad break the one before it), and links to the song's info.
	 */
	private String currentMaster(String text, String streamMeta) throws IOException {
		List<JsonObject> songs = songs();
		int i = (int) (clock() / SEGMENT) % (songs.size() + 1);
		JsonObject song = songs.get(Math.min(i, songs.size() - 1));
		Matcher heard = STREAM_TITLE.matcher(String.valueOf(streamMeta));
		String title = heard.matches() ? heard.group(1) : null;
		for (JsonObject s : songs) {
			if (title(s).equals(title)) {
				song = s;
			}
		}
		JsonObject master = JsonParser.parseString(text).getAsJsonObject();
		JsonObject item = master.getAsJsonArray("items").get(0).getAsJsonObject();
		item.add("line2", song.get("cell_title"));
		item.add("line3", song.get("cell_subtitle"));
		for (String key : new String[]{"cell_img", "cell_img_md5", "cell_atn_url"}) {
			item.add(key, song.get(key));
		}
		master.addProperty("items_md5", md5(master.get("items").toString().getBytes(StandardCharsets.UTF_8)));
		return master.toString();
	}

	/** The song info of the playlist's song songId: its title and artist with the album's info; null for no such song. */
	private String songInfo(String text, String songId) throws IOException {
		for (JsonObject song : songs()) {
			if (song.get("cell_id").getAsString().equals(songId)) {
				JsonObject info = JsonParser.parseString(text).getAsJsonObject();
				info.add("line2", song.get("cell_title"));
				info.add("line4", song.get("cell_subtitle"));
				return info.toString();
			}
		}
		return null;
	}

	/**
	 * Fills the weather answer or page (its ${key}s) with the place of weather.json nearest the
	 * coordinates asked: its name, its weather and its clips. With none asked, the first place, the
	 * station's own city.
	 */
	private String weather(String text, String lat, String lon) throws IOException {
		JsonArray places = data("weather.json").getAsJsonArray("places");
		JsonObject nearest = places.get(0).getAsJsonObject();
		try {
			double latitude = Double.parseDouble(lat);
			double longitude = Double.parseDouble(lon);
			double best = Double.MAX_VALUE;
			for (JsonElement e : places) {
				JsonObject place = e.getAsJsonObject();
				double d = distance(latitude, longitude, place.get("lat").getAsDouble(), place.get("lon").getAsDouble());
				if (d < best) {
					best = d;
					nearest = place;
				}
			}
		} catch (NullPointerException | NumberFormatException e) {
			// no coordinates asked
		}
		for (String key : nearest.keySet()) {
			text = text.replace("${" + key + "}", nearest.get(key).getAsString());
		}
		return text;
	}

	/** The angle between two places on the globe, in radians (haversine). */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * Math.asin(Math.sqrt(a));
	}

	/** Sends text with its stationapi.example URLs pointed back at this server. */
	private void sendText(OutputStream out, String type, String text) throws IOException {
		Matcher m = STATION_URL.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String slash = m.group(1);
			m.appendReplacement(sb, Matcher.quoteReplacement("http:" + slash + slash + "127.0.0.1:" + socket.getLocalPort()));
		}
		m.appendTail(sb);
		send(out, 200, type, sb.toString());
	}

	/** Keeps the items whose titles and descriptions hold each searched word. */
	private static String filterItems(String text, String search) {
		JsonObject json = JsonParser.parseString(text).getAsJsonObject();
		Set<String> asked = words(search);
		JsonArray kept = new JsonArray();
		for (JsonElement item : json.getAsJsonArray("items")) {
			Set<String> words = new HashSet<>();
			for (String field : new String[]{"line_name", "line_description", "podcast_show", "podcast_episode_description"}) {
				JsonElement value = item.getAsJsonObject().get(field);
				if (value != null) {
					words.addAll(words(value.getAsString()));
				}
			}
			if (words.containsAll(asked)) {
				kept.add(item);
			}
		}
		json.add("items", kept);
		return json.toString();
	}

	private static Set<String> words(String text) {
		Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
		words.remove("");
		return words;
	}

	/**
	 * An MP3 file of the stream's tones, made on request: an episode (/media/, the ten-second loop)
	 * or a short clip (/audio/: breaking news, audio ads, traffic reports, the weather; its first three seconds); or the video file.
	 */
	private void media(OutputStream out, String path) throws IOException {
		byte[] file;
		String type;
		if (path.endsWith(".mp3")) {
			List<byte[]> frames = encoded("libmp3lame");
			if (path.startsWith("/audio/")) {
				frames = frames.subList(0, (int) (3.0 * RATE / 1152));
			}
			ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
			for (byte[] frame : frames) {
				mp3.write(frame);
			}
			file = mp3.toByteArray();
			type = "audio/mpeg";
		} else if (path.endsWith(".mp4")) {
			file = video();
			type = "video/mp4";
		} else {
			send(out, 404, "text/plain", "No media at " + path);
			return;
		}
		head(out, 200, type, "Content-Length: " + file.length + "\r\n");
		out.write(file);
	}

	/** Three seconds of FFmpeg's test picture and tone, 160x120, made once with the ffmpeg program. */
	private static synchronized byte[] video() throws IOException {
		if (VIDEO == null) {
			File mp4 = File.createTempFile("stationserver-video", ".mp4");
			String ffmpeg = org.bytedeco.javacpp.Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
			Process p = new ProcessBuilder(ffmpeg, "-y", "-loglevel", "error", "-f", "lavfi", "-i",
					"testsrc=duration=3:size=160x120:rate=10", "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
					"-c:v", "mpeg4", "-c:a", "aac", "-shortest", mp4.getPath()).inheritIO().start();
			try {
				if (p.waitFor() != 0) {
					throw new IOException("ffmpeg could not make the video");
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			VIDEO = Files.readAllBytes(mp4.toPath());
			mp4.delete();
		}
		return VIDEO;
	}

	/** Saves each file part and each base64 field audio/log_file; answers what was received. */
	private String storeUploads(Map<String, String> params, Map<String, byte[]> files) throws IOException {
		for (String field : new String[]{"audio", "log_file"}) {
			String value = params.get(field);
			if (value != null) {
				files.put(field, decodeBase64(value));
			}
		}
		StringBuilder got = new StringBuilder();
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			if (e.getValue().length == 0) {
				continue;
			}
			String field = e.getKey();
			String suffix = field.equals("audio") ? "." + params.getOrDefault("audio_fmt", "bin")
					: field.equals("log_file") ? ".txt" : "";
			Files.write(new File(uploadDir, uploads.incrementAndGet() + "-" + field + suffix).toPath(), e.getValue());
			got.append(got.length() == 0 ? "" : ", ").append(e.getValue().length).append(" bytes of ").append(field);
		}
		if (got.length() == 0) {
			return "{\"status\":\"error\",\"description\":\"No " + (params.containsKey("log_type") ? "log_file" : "audio")
					+ " received\"}";
		}
		return "{\"status\":\"ok\",\"description\":\"Received " + json(got.toString()) + "\"}";
	}

	private static byte[] decodeBase64(String value) {
		String s = value.replaceAll("[^A-Za-z0-9+/]", "");
		return Base64.getDecoder().decode(s.length() % 4 == 1 ? s.substring(0, s.length() - 1) : s);
	}

	private static void parseQuery(String query, Map<String, String> params) {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** Fills params from an urlencoded or multipart body; multipart parts with a filename go to files. */
	private static void parseBody(String contentType, byte[] body, Map<String, String> params, Map<String, byte[]> files) {
		String type = String.valueOf(contentType);
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!type.startsWith("multipart/form-data") || !b.find()) {
			parseQuery(new String(body, StandardCharsets.ISO_8859_1), params);
			return;
		}
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + b.group(1)))) {
			if (part.startsWith("--")) {
				break;
			}
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				continue;
			}
			String head = part.substring(0, headEnd);
			String content = part.substring(headEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			Matcher n = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
			Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (!n.find()) {
				continue;
			}
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (f.find()) {
				files.put(n.group(1), bytes);
			} else {
				params.put(n.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static void send(OutputStream out, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		head(out, code, type + "; charset=utf-8", "Content-Length: " + bytes.length + "\r\n");
		out.write(bytes);
	}

	private static void head(OutputStream out, int code, String type, String more) throws IOException {
		out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type + "\r\n"
				+ more + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String md5(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) {
				sb.append(String.format("%02x", x));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends the encoded loop endlessly on the stream's clock: what it played in the last five seconds
	 * at once, as a live stream's burst, then at real time; each metadata block names what plays.
	 */
	private void stream(OutputStream out, String path, Map<String, String> headers) throws IOException {
		boolean mp3 = path.equals("/stream/live.mp3");
		if (!mp3 && !path.equals("/stream/live.aac")) {
			send(out, 404, "text/plain", "No stream at " + path);
			return;
		}
		List<byte[]> frames = encoded(mp3 ? "libmp3lame" : "aac");
		double frameSeconds = (mp3 ? 1152.0 : 1024.0) / RATE;
		boolean icy = "1".equals(headers.get("icy-metadata"));
		head(out, 200, mp3 ? "audio/mpeg" : "audio/aac", "icy-name: Station Live\r\n" + (icy ? "icy-metaint: " + META_INT + "\r\n" : ""));
		int count = 0;
		String lastTitle = null;
		try {
			for (long f = (long) (Math.max(0, clock() - 5) / frameSeconds); ; f++) {
				double ahead = f * frameSeconds - clock();
				if (ahead > 0) {
					out.flush();
					Thread.sleep((long) (ahead * 1000) + 1);
				}
				byte[] frame = frames.get((int) (f % frames.size()));
				for (int off = 0; off < frame.length; ) {
					if (icy && count == META_INT) {
						String title = "StreamTitle='" + titleAt(f * frameSeconds) + "';";
						byte[] t = title.getBytes(StandardCharsets.UTF_8);
						int blocks = title.equals(lastTitle) ? 0 : (t.length + 15) / 16;
						byte[] meta = new byte[1 + blocks * 16];
						meta[0] = (byte) blocks;
						if (blocks > 0) {
							System.arraycopy(t, 0, meta, 1, t.length);
						}
						out.write(meta);
						lastTitle = title;
						count = 0;
					}
					int n = icy ? Math.min(frame.length - off, META_INT - count) : frame.length - off;
					out.write(frame, off, n);
					off += n;
					count += n;
				}
			}
		} catch (InterruptedException e) {
			// server stopped
		}
	}

	/** Encodes (once per format) ten seconds of stereo tones: MP3 frames or ADTS-framed AAC. */
	private static synchronized List<byte[]> encoded(String encoder) {
		List<byte[]> frames = ENCODED.get(encoder);
		if (frames != null) {
			return frames;
		}
		frames = new ArrayList<>();
		AVCodec codec = avcodec_find_encoder_by_name(encoder);
		AVCodecContext c = avcodec_alloc_context3(codec);
		c.sample_rate(RATE);
		c.bit_rate(128000);
		c.sample_fmt(AV_SAMPLE_FMT_FLTP);
		av_channel_layout_default(c.ch_layout(), 2);
		if (encoder.equals("libmp3lame")) {
			av_opt_set(c.priv_data(), "reservoir", "0", 0); // frames stand alone, so the loop joins cleanly
		}
		if (avcodec_open2(c, codec, (org.bytedeco.ffmpeg.avutil.AVDictionary) null) < 0) {
			throw new IllegalStateException("Cannot open encoder " + encoder);
		}
		AVFrame frame = av_frame_alloc();
		frame.nb_samples(c.frame_size());
		frame.format(c.sample_fmt());
		av_channel_layout_copy(frame.ch_layout(), c.ch_layout());
		av_frame_get_buffer(frame, 0);
		AVPacket packet = av_packet_alloc();
		int[] notes = {60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65, 64, 67, 71, 76, 71, 67, 60, 55};
		int noteLength = RATE / 2;
		int total = notes.length * noteLength;
		float[] left = new float[c.frame_size()];
		float[] right = new float[c.frame_size()];
		for (int pos = 0; pos < total; pos += c.frame_size()) {
			for (int i = 0; i < left.length; i++) {
				int s = pos + i;
				if (s >= total) {
					left[i] = right[i] = 0;
					continue;
				}
				double f = 440 * Math.pow(2, (notes[s / noteLength] - 69) / 12.0);
				int inNote = s % noteLength;
				double env = Math.min(1, Math.min(inNote, noteLength - inNote) / 2000.0) * 0.3;
				left[i] = (float) (env * Math.sin(2 * Math.PI * f * s / RATE));
				right[i] = (float) (env * Math.sin(2 * Math.PI * f * 1.5 * s / RATE));
			}
			av_frame_make_writable(frame);
			new FloatPointer(frame.data(0)).put(left, 0, left.length);
			new FloatPointer(frame.data(1)).put(right, 0, right.length);
			frame.pts(pos);
			avcodec_send_frame(c, frame);
			drain(c, packet, frames, encoder.equals("aac"));
		}
		avcodec_send_frame(c, null);
		drain(c, packet, frames, encoder.equals("aac"));
		av_packet_free(packet);
		av_frame_free(frame);
		avcodec_free_context(c);
		ENCODED.put(encoder, frames);
		return frames;
	}

	private static void drain(AVCodecContext c, AVPacket packet, List<byte[]> frames, boolean adts) {
		while (avcodec_receive_packet(c, packet) == 0) {
			int size = packet.size();
			int h = adts ? 7 : 0;
			byte[] b = new byte[size + h];
			packet.data().get(b, h, size);
			if (adts) {
				int len = size + 7;
				// ADTS: MPEG-4 AAC LC, 44100 Hz (index 4), 2 channels, no CRC
				b[0] = (byte) 0xFF;
				b[1] = (byte) 0xF1;
				b[2] = (byte) ((1 << 6) | (4 << 2));
				b[3] = (byte) ((2 << 6) | (len >> 11));
				b[4] = (byte) (len >> 3);
				b[5] = (byte) (((len & 7) << 5) | 0x1F);
				b[6] = (byte) 0xFC;
			}
			frames.add(b);
			av_packet_unref(packet);
		}
	}
}
