/*
 * Copies every byte read from a wrapped InputStream into a .raw file under the app's external
 * files directory, next to a .dat text file that records the stream URL and metadata offset. The
 * constructor deletes the oldest files and opens both outputs. If storage is not mounted or
 * opening fails, canWrite stays false and reads only pass through. Once more than MAX_FILE_SIZE
 * bytes are copied, the file is closed and copying stops for good. close releases only the copy
 * file and leaves the wrapped stream open.
 */
package com.mirabex.media;

import android.content.Context;
import android.os.Environment;

import com.axhive.logging.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class AudioSaverStream extends InputStream {

	/**
	 * Orders files by last-modified time, oldest first, so removeOldFiles deletes from the front
	 * of the sorted array.
	 */
	private class SortableFile implements Comparable<Object>{
		private File file;
		public File getFile() {
			return file;
		}
		public SortableFile(File f) {
			file = f;
		}

		@Override
		public int compareTo(Object o) {
			if(this.file.lastModified() > ((SortableFile)o).getFile().lastModified()) {
				return 1;
			} else if (this.file.lastModified() < ((SortableFile)o).getFile().lastModified()) {
				return -1;
			} else {
				return 0;
			}
		}
	}
	
	private InputStream stream = null;
	/**
	 * Checked first by every read; false when storage is missing, opening failed or the size limit
	 * was passed.
	 */
	private boolean canWrite;
	private FileOutputStream outStream;
	private Context context;
	/**
	 * Compared with MAX_FILE_SIZE; bytesRead only feeds the log.
	 */
	private long bytesWrited = 0;
	private long bytesRead;
	
	/**
	 * Counts every entry in the directory, so each snapshot's .raw and .dat files count as two.
	 */
	public static int MAX_FILES = 10;
	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes.
	 */
	public static long MAX_FILE_SIZE = 50*1024*1024;
	
	public AudioSaverStream(InputStream stream, Context context, String mediaUrl, int metaOffset) {
		this.stream = stream;
		this.context = context;
		canWrite = isSDCardAvailable();
		if (!canWrite) {
			LogFactory.get().e(getClass(), "Sd card is unavailable, can`t save Stream.");
		} else {
			try {
				File filesDir = new File(getFilesDir());
				if(!filesDir.exists()) {
					filesDir.mkdirs();
				}
				// Deleting runs before the new pair of files is created.
				removeOldFiles(filesDir);
				outStream = new FileOutputStream(genAudioFileName());
				PrintWriter writer = new PrintWriter(genMetadataFileName());
				writer.println("url: " + mediaUrl);
				writer.println("metadataOffset: " + metaOffset);
				writer.close();
			} catch (Exception e) {
				// Any failure while opening turns copying off, so later reads only pass through.
				canWrite = false;
				LogFactory.get().e(getClass(), "Can`t create Output file, can`t save Stream.", e);
				return;
			}
		}
	}

	public boolean isSDCardAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	private String getFilesDir() {
		return context.getExternalFilesDir(null).getAbsolutePath() + "/stream-snapshot/";
	}
	
	private String genOnlyFileName() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy_hh-mm-ss");
		String filename = sdf.format(date);
		return (getFilesDir() + filename);
	}
	
	private String genAudioFileName() {
		return genOnlyFileName() + ".raw";
	}
	
	private String genMetadataFileName() {
		return genOnlyFileName() + ".dat";
	}
	
	private void removeOldFiles(File staticDir) {
		File[] fileList = staticDir.listFiles();
		if (fileList != null && fileList.length >= MAX_FILES) {
			SortableFile[] sortableFileList = new SortableFile[fileList.length];
			
			for(int i=0; i<fileList.length; i++) {
				sortableFileList[i] = new SortableFile(fileList[i]);
			}
			Arrays.sort(sortableFileList);
			// Leaves room for one more file: with 12 files and MAX_FILES 10, the 3 oldest are
			// deleted and 9 remain.
			int numOfFilesRemove = fileList.length - MAX_FILES + 1;
			for (int i=0; i<numOfFilesRemove; i++) {
				sortableFileList[i].getFile().delete();
			}
		}
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		if (!canWrite) {
			return stream.read(buffer, byteOffset, byteCount);
		}
		
		int realCount = stream.read(buffer, byteOffset, byteCount);
		bytesRead += realCount;
		
		LogFactory.get().i(AudioSaverStream.class, "read = " + bytesRead);
		try {
			// A failed write is only logged; the bytes read still go back to the caller.
			outStream.write(buffer, byteOffset, realCount);
			
			bytesWrited += realCount;
			LogFactory.get().i(AudioSaverStream.class, "written = " + bytesWrited);
			closeIfVeryBig();
		} catch (Exception e) {
			LogFactory.get().e(getClass(), "Can`t write to Output.", e);
		}
		
		return realCount;
	}

	@Override
	public int read() throws IOException {
		if (!canWrite) {
			return stream.read();
		}
		int result = stream.read();
		
		bytesRead++;
		LogFactory.get().i(AudioSaverStream.class, "read = " + bytesRead);
		
		try {
			outStream.write(result);
			
			bytesWrited += 1;
			LogFactory.get().i(AudioSaverStream.class, "written = " + bytesWrited);
			closeIfVeryBig();
		} catch (Exception e) {
			LogFactory.get().e(getClass(), "Can`t write to Output.", e);
		}
		
		
		return result;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		if (!canWrite) {
			return stream.read(buffer);
		}
		int realCount = stream.read(buffer);
		bytesRead += realCount;
		LogFactory.get().i(AudioSaverStream.class, "read = " + bytesRead);
		
		try {
			outStream.write(buffer, 0, realCount);
			
			bytesWrited += realCount;
			LogFactory.get().i(AudioSaverStream.class, "written = " + bytesWrited);
			closeIfVeryBig();
		} catch (Exception e) {
			LogFactory.get().e(getClass(), "Can`t write to Output.", e);
		}
		
		return realCount;
	}

	@Override
	public void close() throws IOException {
		if(outStream != null) {
			 outStream.close();
			 outStream = null;
		}
	}
	
	/**
	 * Runs after the write, so the write that crosses the limit is kept whole; on success,
	 * clearing outStream and canWrite makes later reads skip copying.
	 */
	private void closeIfVeryBig() {
		if (bytesWrited > MAX_FILE_SIZE) {
			try {
				outStream.close();
				outStream = null;
				canWrite = false;
			} catch (Exception e) {
				canWrite = false;
				LogFactory.get().e(getClass(), "Can`t close Output file.", e);
			}
		}
	}

}
