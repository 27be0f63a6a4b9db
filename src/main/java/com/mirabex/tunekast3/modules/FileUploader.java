package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.parsers.UserInfoParser;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

import roboguice.RoboGuice;

/**
 * Injected singleton that hands out an uploader chosen by the type set through setUploaderType.
 */
@Singleton
public class FileUploader {
	
	public static final String AMAZON_S3_UPLOADER = "AmazonS3";
	public static final String MIRABEX_UPLOADER = "Mirabex";
	public static final String DEFAULT_UPLOADER_NAME = MIRABEX_UPLOADER;
	
	public static interface AmazonS3Helper {
		public void uploadWithTransferUtility(File file, String uploadKey, HandlerWrapper handler, Runnable onSuccess, Runnable onError);
	}
	
	private String uploaderType;
	
	public void setUploaderType(String type) {
		this.uploaderType = type;
	}
	
	/**
	 * Base for uploaders; callers fill the parameter map with UploadParameters keys before calling
	 * uploadRecordedAudio.
	 */
	public static abstract class Uploader {
		protected HashMap<Integer, Object> parameters = new HashMap<Integer, Object>();

		public abstract void uploadRecordedAudio(HandlerWrapper ui, int type);
		
		public abstract String getName();
		
		public Object parameter(int id) {
			return parameters.get(id);
		}
		
		/**
		 * A null value removes the key, so parameter() then returns null for it; returns this so
		 * calls can be chained.
		 */
		public Uploader set(int id, Object value) {
			if (value != null)
				parameters.put(id, value);
			else 
				parameters.remove(id);
			return this;
		}
		
	}
	
	public static class UploadParameters {
		public static final int TYPE_SELECT_IMAGE = 13;
		public static final int TYPE_TAKE_PICTURE = 12;
		public static final int TYPE_RECORDED_VIDEO = 11;
		public static final int TYPE_RECORDED_AUDIO = 10;
		public static final int DATA_USER_INFO = 50;
		public static final int PATH_TO_FILE = 100;
		public static final int PATH_TO_ENCODE_64_FILE = 101;
		public static final int FILE_EXTENSION = 102;
		public static final int FILE_DIRECTORY = 103;
		public static final int UPLOAD_URL = 150;
		public static final int REMOTE_FOLDER = 151;
		public static final int ON_SUCCESS = 200;
		public static final int ON_FAIL = 201;
		
		public static final int ERROR_NETWORK = 500;
		public static final int ERROR_ENCODER = 501;
	}

	/**
	 * Sends the recording through MirabexHttpUtils; does nothing unless type is
	 * TYPE_RECORDED_AUDIO.
	 */
	public static class MirabexFileUploader extends Uploader {
		private Runnable onSuccess;
		private RunnableWithParams<Object> onError;
		private String audioMessageUrl;
		private MirabexHttpUtils mirabexHttpUtils;

		public MirabexFileUploader(MirabexHttpUtils mirabexHttpUtils) {
			this.mirabexHttpUtils = mirabexHttpUtils;
		}
		
		@Override
		public void uploadRecordedAudio(final HandlerWrapper ui, int type) {
			if (type == UploadParameters.TYPE_RECORDED_AUDIO) {
				mirabexHttpUtils.uploadRecordedAudio(ui,
						(UserInfo) parameter(UploadParameters.DATA_USER_INFO),
						(String) parameter(UploadParameters.UPLOAD_URL),
						(String) parameter(UploadParameters.PATH_TO_FILE),
						(String) parameter(UploadParameters.PATH_TO_ENCODE_64_FILE),
						(Runnable) parameter(UploadParameters.ON_SUCCESS),
						new Runnable() {
							// Encoder failure: the ON_FAIL runnable gets ERROR_ENCODER and is
							// posted to the UI handler, so ON_FAIL must be set before a failure
							// happens.
							@Override
							public void run() {
								RunnableWithParams<Object> error = (RunnableWithParams<Object>) parameter(UploadParameters.ON_FAIL);
								error.setParam(UploadParameters.ERROR_ENCODER);
								ui.post(error);
							}
						}, new Runnable() {
							// Network failure: the same ON_FAIL runnable is reused with
							// ERROR_NETWORK as its parameter.
							@Override
							public void run() {
								RunnableWithParams<Object> error = (RunnableWithParams<Object>) parameter(UploadParameters.ON_FAIL);
								error.setParam(UploadParameters.ERROR_NETWORK);
								ui.post(error);
							}
						});
			}
		}
		
		@Override
		public String getName() {
			return MIRABEX_UPLOADER;
		}
	}

	/**
	 * Inner (non-static) class because it reads the outer config and parserFactory fields.
	 */
	public class AmazonS3FileUploader extends Uploader {

		private AmazonS3Helper s3helper;
		@Inject private ApplicationModuleFactory applicationModuleFactory;
		public AmazonS3FileUploader(Context context) {
			// Members must be injected before applicationModuleFactory is used on the next line.
			RoboGuice.injectMembers(context, this);
			ApplicationModule module = applicationModuleFactory.getModule(AMAZON_S3_UPLOADER);
			// When no module implementing AmazonS3Helper is registered, s3helper stays null and
			// uploads are silently skipped.
			if ((module != null) && (module instanceof AmazonS3Helper)) {
				s3helper = (AmazonS3Helper)module;
			}
		}

		/**
		 * Overwrites the file with the string's bytes in the platform default charset; returns
		 * false and logs on IOException.
		 */
		private boolean saveStringToFile(String content, File file) {
			boolean result = true;
			
			try {
				if (file.exists()) {
					file.delete();
				}

				FileOutputStream fileOutputStream = new FileOutputStream(file);
				fileOutputStream.write(content.getBytes());
				fileOutputStream.close();
			} catch (IOException e) {
				result = false;
				LogFactory.get().e(FileUploader.class, "fail to save user data to : " +
						file.getAbsolutePath(), e);
			}
			
			return result;
		}

		@Override
		public void uploadRecordedAudio(final HandlerWrapper handler, int type) {
			// Without an S3 helper neither callback runs, so the caller gets no result at all.
			if (s3helper != null) {
				String path = (String) parameter(UploadParameters.PATH_TO_FILE);
				String directoryPath = (String) parameter(UploadParameters.FILE_DIRECTORY);
				String uid = UUID.randomUUID().toString();
				String ext = (String) parameter(UploadParameters.FILE_EXTENSION);
				// Remote prefix is "public/<stationGroupId>/<stationId>" followed by REMOTE_FOLDER
				// with no separator added, so REMOTE_FOLDER must supply its own slashes.
				String remote = "public/" + 
						config.getProperty("stationGroupId") + "/" +
						config.getProperty("stationId") +
						(String) parameter(UploadParameters.REMOTE_FOLDER);
				
				final UserInfo userData = (UserInfo) parameter(UploadParameters.DATA_USER_INFO);
				
				File dfile = new File(path);
				// The recording is renamed to a random UUID plus FILE_EXTENSION in FILE_DIRECTORY,
				// e.g. "dir/<uuid>.m4a"; the extension must include its dot.
				File file = new File(directoryPath + "/"  + uid + ext);
				if (file.exists())
					file.delete();
				// The rename result is not checked; on failure the upload is attempted on a file
				// that may not exist.
				dfile.renameTo(file);
				final String url = remote + uid + ext;
				final Runnable onSuccess = (Runnable) parameter(UploadParameters.ON_SUCCESS);
				final RunnableWithParams<Object> onFail = (RunnableWithParams<Object>) parameter(UploadParameters.ON_FAIL);
				
				final UserInfoParser parser = (UserInfoParser) parserFactory.getParser(UserInfo.class);
				final JSONObject json = parser.serialize(userData, null);
				
				// The user info JSON shares the UUID, so audio and metadata end up side by side
				// under the same remote prefix.
				final File jsonFile = new File(directoryPath + "/"  + uid + ".json");
				final String jsonUrl = remote + uid + ".json";
				
				// upload the audio file first, then the user info JSON next to it
				if (!saveStringToFile(json.toString(), jsonFile)) {
					onFail.setParam(UploadParameters.ERROR_ENCODER);
					handler.post(onFail);
				} else {
					s3helper.uploadWithTransferUtility(file, url, handler, new Runnable() {
						
						@Override
						public void run() {
							// The JSON upload starts only after the audio upload succeeds;
							// ON_SUCCESS fires only when both are done, and a failure of either
							// posts onFail.
							s3helper.uploadWithTransferUtility(jsonFile, jsonUrl, handler, onSuccess, onFail);							
						}
					}, onFail);				
				}
			}
		}
		
		@Override
		public String getName() {
			return AMAZON_S3_UPLOADER;
		}

	}
	
	@Inject private ParserFactory parserFactory;
	@Inject private Context context;
	@Inject private Config config;
	@Inject private MirabexHttpUtils mirabexHttpUtils;
	
	@Inject
	public FileUploader(Context context) {
		this.context = context;
	}
	
	/**
	 * uploaderType must have been set; switching on a null string throws NullPointerException. Any
	 * unknown name falls back to the Mirabex uploader.
	 */
	public Uploader createUploader() {
		Uploader uploader = null;
		switch (uploaderType) {
		case AMAZON_S3_UPLOADER:
			uploader = new AmazonS3FileUploader(context);
			break;
		case MIRABEX_UPLOADER:
		default:
			uploader = new MirabexFileUploader(mirabexHttpUtils);
			break;
		
		}
		return uploader;
	}
	
	/**
	 * Copies until end of stream without closing either stream; bufferSize must be positive.
	 */
	public static void streamCopy(InputStream in, OutputStream out, int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		for (;;) {
			int count = in.read(buffer);
			if (count < 0) 
				break;
			out.write(buffer, 0, count);
		}
	}
	
}
