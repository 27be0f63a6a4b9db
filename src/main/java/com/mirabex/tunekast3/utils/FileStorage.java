package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Pattern;

/**
 * Key-Value file storage. 
 * 	Data can be loaded and stored synchronously, same as listing of keys. 
 * 	All methods of this class are thread-safe.
 * 	Data is signed by md5 hash; the previous file is kept as backup when a changed value is saved. 
 * 	When loading data from file, it`s hash check. If check fails - then restore from backup.
 * 
 * For use need to call tryToInitialize() first. Then synchronous data loading/storing can be used.
 * 
 */

public class FileStorage {
	
	//-----------------------------------------------------------------------------------------------
	/**
	 * Internal storage, can be used only by Tunekast3.
	 */
	public final static int TYPE_INTERNAL= 0;			
	/**
	 * External SD storage.
	 */
	public final static int TYPE_EXTERNAL= 1;
	/**
	 * Temp data storage. Can be dropped to clear free space when needed.
	 */
	public final static int TYPE_TEMP= 2;
	public final static int TYPE_FILES= 3;
	
	//-----------------------------------------------------------------------------------------------
	
	/**
	 * Call tryToInitialize() first to set this value.
	 */
	private File dir= null;  
	
	//-----------------------------------------------------------------------------------------------
	public FileStorage() {
		super();
	}
	
	//-----------------------------------------------------------------------------------------------
	/**
	 * Must be called first to use this class.
	 * 
	 * @param dirName -- name of directory for current storage. 
	 * @param context - app context
	 * @param type - type of storage, prefer use internal.
	 * @return true if ready or false if can`t initialize (for example external storage can be not mounted).
	 */
	public boolean tryToInitialize(String dirName, Context context, int type) {
		// dir stays null when initialization fails. Every storage method then dereferences null,
		// so the return value must be checked.
		dir= getDirectoryForType(dirName, context, type);
		return (dir != null);
	}

	//-----------------------------------------------------------------------------------------------
	/**
	 * Build SHA-1 hex string by string.
	 * @param string - source string (uses default platform encoding).
	 * @return SHA-1 hex string or null if string is null.
	 */
	public static String getSHA_1(String string) {
		if (string == null) {
			LogFactory.get().w(FileStorage.class, "Can`t get SHA-1 for string, string is null");
			return null;
		}
        MessageDigest messageDigest= null;
        // This uses the platform default charset, so the hex result can differ between devices for
        // non-ASCII text.
        byte[] digest= string.getBytes();
        try {
            messageDigest= MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
        	LogFactory.get().w(FileStorage.class, "WTF: SHA-1 algorithm not supported!!!");
			return null;
        }
        messageDigest.update(digest);
        return byteArrayToHexString(messageDigest.digest());
	}

	//-------------------------------------------------------------------------------------------------
	/**
	 * Build md5 hash string for data from stream.
	 * @param data - source
	 * @return 16-bytes md5 or null if error occurred or data is null.
	 */
    @SuppressWarnings("resource")
	public static String getMD5ForStream(InputStream data) {
    	try {
	    	if (data == null) {
	    		LogFactory.get().w(FileStorage.class, "Can`t get MD5 stream is null");
	    		return null;
	    	}
	    	MessageDigest messageDigest= null;
	    	
	    	try {
	    		messageDigest= MessageDigest.getInstance("MD5");
	    	} catch (NoSuchAlgorithmException e) {
	    		LogFactory.get().w(FileStorage.class, "Error: MD5 algorithm not supported!!!");
	    		return null;
	    	}
	    	
	    	int len;
	    	try { 
	    		byte[] buffer= new byte[MAX_BUFFER_SIZE];
	    		while ((len= data.read(buffer)) != -1) {
	    			messageDigest.update(buffer, 0, len);
	    		}
	    	} catch (IOException e) {
	    		LogFactory.get().w(FileStorage.class, "Error: fail to get Md5", e);
	    		data.close();
	    		return null;
	    	}
	    	data.close();
	
	    	return byteArrayToHexString(messageDigest.digest());
    	} catch (Throwable e) {
    		LogFactory.get().w(FileStorage.class, "Error: fail to get Md5", e);
    		return null;
    	}
    }  
    
	//-------------------------------------------------------------------------------------------------
	/**
	 * Build md5 hash string for data from string.
	 * @param data - source
	 * @return 16-bytes md5 or null if error occurred or data is null.
	 */
    public static String getMD5ForString(String data) {
    	try {
    		if (data == null) {
    			LogFactory.get().w(FileStorage.class, "Can`t get MD5 String is null");
    			return null;
    		}
    		MessageDigest messageDigest= null;
    		
    		try {
    			messageDigest= MessageDigest.getInstance("MD5");
    		} catch (NoSuchAlgorithmException e) {
    			LogFactory.get().w(FileStorage.class, "Error: MD5 algorithm not supported!!!");
    			return null;
    		}
    		
    		// This uses the platform default charset, unlike store, which hashes UTF-8 bytes.
    		return byteArrayToHexString(messageDigest.digest(data.getBytes()));
    	} catch (Throwable e) {
    		LogFactory.get().w(FileStorage.class, "Error: Fail to get Md5", e);
    	}
    	return null;
    }
 	   
	//-----------------------------------------------------------------------------------------------
	/**
	 * 
	 * @param bytes
	 * @return null if bytes are null
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		if (bytes == null) 
			return null;
		StringBuilder sb= new StringBuilder(bytes.length*2);
		for(byte b: bytes)
			sb.append(String.format("%02x", b & 0xff));  
		return sb.toString(); 
	}  
	
	//-----------------------------------------------------------------------------------------------
    
     /**
     * Store convertible object in blocking mode.
     * Obj must be {@link java.io.Serializable}.	
     * Attention!!! You must use same Jar with same version, using real path of class includes packages! 
     * 		
     * @param key
     * @param obj
     * @return true if was saved. False - object not saved.
     */
    public synchronized boolean storeSerializable(String key, Serializable obj) {
		// This writes the object stream directly, with no hash header and no backup. These files
		// must only be read back with restoreSerializable, never with restore.
		if (!TextUtils.isEmpty(key) && (obj != null)) {
			dir.mkdirs();
			File f = new File(dir, key);
			FileOutputStream fileStream= null;
			ObjectOutputStream objStream= null;
			try {
				fileStream= new FileOutputStream(f);
				objStream = new ObjectOutputStream(fileStream);
				objStream.writeObject(obj);
				objStream.flush();
			} catch (Exception e) {
				LogFactory.get().e(FileStorage.class, "store: Error in store: can`t store key="+key, e);
				return false;
			} finally {
				if (objStream != null) {
					try {
						objStream.close();
					} catch (IOException e1) {
						LogFactory.get().e(FileStorage.class, "store: fail to close objectStream", e1);
					}
				}
				if (fileStream != null) {
					try {
						fileStream.close();
					} catch (IOException e1) {
						LogFactory.get().e(FileStorage.class, "store: fail to close fileStream", e1);
					}
				}
			}
		} else {
			LogFactory.get().e(FileStorage.class, "storeSerializable: key is empty!");
			return false;
		}
		return true;
	}
    
   /**
    * Restore convertible object for key.
    * Obj must be {@link java.io.Serializable}.
    * @param key
    * @param def - default value if key is empty or no file exists for key
    * @return value, null if the stored object can`t be read, or default if value not found.
    */
	public synchronized Object restoreSerializable(String key, Object def) {
		Object result = def;
		if (!TextUtils.isEmpty(key)) {
			File f = new File(dir, key);
			if (f.exists()) {
				// read failure yields null
				result= null;
				FileInputStream fileStream= null;
				ObjectInputStream objStream = null;
				try {
					fileStream= new FileInputStream(f);
					objStream= new ObjectInputStream(fileStream);
					result= objStream.readObject();
				} catch (Exception e) {
					LogFactory.get().e(FileStorage.class, "restore: fail to readObject for key : "+key, e);
				} finally {
					if (objStream != null) {
						try {
							objStream.close();
						}  catch (IOException e) {
							LogFactory.get().e(FileStorage.class, "restore: fail to close objectStream", e);
						}
					}
					if (fileStream != null) {
						try {
							fileStream.close();
						}  catch (IOException e) {
							LogFactory.get().e(FileStorage.class, "restore: fail to close fileStream", e);
						}
					}
				}
			} else {
				LogFactory.get().e(FileStorage.class, "restore: File <"+f+">not exist.");
			}
		}
		return result;
	}
	
	//-----------------------------------------------------------------------------------------------
	/**
	 * Store data to disk in blocking mode.
	 * Check case when App was killed AND while was writing data to disk. 
	 * Then Backup file will be used on restoring.
	 * 
	 * @param key
	 * @param value
	 * @return true if stored successfully.
	 */
	public synchronized boolean store(String key, String value) {
		boolean needWriteData= true;
		if (TextUtils.isEmpty(key)) {
			LogFactory.get().e(FileStorage.class, "store: key is empty!");
			return false;
		}
		File file= new File(dir, key);
		byte[] bytes= null;
		byte[] hash= null;
		
		try {
			// A null value is stored as an empty payload, so restore later returns "" and not the
			// default.
			if (value == null) {
				bytes= new byte[0];
				LogFactory.get().w(FileStorage.class, "store: value is Null, key="+key);
			} else {
				bytes= value.getBytes("utf8");
			}
			MessageDigest messageDigest= null;
			try {
				messageDigest= MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				LogFactory.get().e(FileStorage.class, "store: WTF: MD5 algorithm not supported!!!");
				return false;
			}
			// The new hash is computed before the old file is touched. A failure here leaves the
			// existing file and backup unchanged.
			hash= messageDigest.digest(bytes);
		} catch (Exception e) {
			LogFactory.get().e(FileStorage.class, "store: Error in store: can`t start write key="+key, e);
			return false;
		}

		int validateResult= VALIDATE_FAIL;
		if (file.exists()) {
			// Only a file whose header matches its own payload is kept as the backup. A corrupt
			// current file is deleted instead, so a backup from an earlier save survives.
			validateResult= validateAndCheckHashOfFile(key, hash);
			switch(validateResult) {
			case VALIDATE_NEED_WRITE:
				// hash and data is ok, but hashes are not equal.
				// keep the current file as backup, then write the new data
				File backupFile= new File(dir, key+AUTOSAVE_EXT);
				if (backupFile.exists()) {
					if(!backupFile.delete()) {
						LogFactory.get().e(FileStorage.class, "store: Can`t delete .bak file="+backupFile.getAbsolutePath());
					}
				}
				// After the rename, the key file is gone until the write below completes. If the
				// process dies in between, restore falls back to this backup.
				if (!file.renameTo(backupFile)) {
					LogFactory.get().e(FileStorage.class, "store: Can`t rename file=<"+file.getAbsolutePath()+">, to <"+backupFile.getAbsolutePath()+">");
				}
				break;
			// The stored payload already has the same hash, so the file is left untouched and the
			// backup is not rotated.
			case VALIDATE_NO_NEED_WRITE:
				// all ok, no need write
				needWriteData= false;
				break;
			case VALIDATE_FAIL:
			case VALIDATE_WRONG_ARGS:
			default:
				// if file is broken - delete it
				if (!file.delete()) {
					LogFactory.get().e(FileStorage.class, "store: Can`t delete file="+file.getAbsolutePath());
				}
			}
		}

		if (needWriteData) {
			dir.mkdirs(); // 	try to create dirs.
			File newFile= new File(dir, key);
			try {
				FileOutputStream fileStream= new FileOutputStream(newFile);
				// The header is written before the data. A partial write therefore fails the hash
				// check on restore and triggers the backup.
				fileStream.write(hash);
				fileStream.write(bytes);
				fileStream.close();
			} catch (Exception e) {
				LogFactory.get().e(FileStorage.class, "store: Error in store: in write to file="+newFile, e);
				return false;
			}
		}
		return true;
	}
	
	//-----------------------------------------------------------------------------------------------
	/**
	 * Restore string from storage by key in blocking mode.
	 * Can get value from backup file if read error.
	 * 
	 * @param key
	 * @param defValue
	 * @return value or defaultValue if not found of read error.
	 */
	public synchronized String restore(String key, String defValue) {
		String result= defValue;
		if (!TextUtils.isEmpty(key)) {
			File file= new File(dir, key);
			// The backup is consulted only once. The recursive call passes false so it never looks
			// for key.bak.bak.
			result= internalRestore(file.getAbsolutePath(), true, defValue);
		}
		return result;
	}
	
	//-----------------------------------------------------------------------------------------------
	/**
	 * @param key
	 * @return true if file for key exists.
	 */
	public synchronized boolean hasKey(String key) {
		if (TextUtils.isEmpty(key)) {
			return false;
		}
		File file= new File(dir, key);
		if(file.exists())
			return true;
		return false;
	}
	
	//-----------------------------------------------------------------------------------------------
	/**
	 * Delete file for key. If key is empty or file not found - will be return false. 
	 * @param key
	 * @return success result .
	 */
	public synchronized boolean removeKey(String key) {
		if (TextUtils.isEmpty(key)) {
			return false;
		}
		File file= new File(dir, key);
		if(file.exists()) {
			return file.delete();
		}
		return false;
	}
	
	//-----------------------------------------------------------------------------------------------
	/**
	 * @return list of keys stored in current storage.
	 */
	public synchronized ArrayList<String> listKeys() {
		ArrayList<String> keys= new ArrayList<String>();
		if (dir.listFiles() != null) {
			for (File f: dir.listFiles()) {
				String name= f.getName();
				// Backup files are hidden from the key list. A file named exactly ".bak" is
				// treated as an ordinary key, because stripping the extension would leave an empty
				// name.
				boolean isBackup= name.endsWith(AUTOSAVE_EXT);
				boolean isOnlyBackupExtInName= (name.length() == AUTOSAVE_EXT.length());
				if ((isBackup == false) || ((isBackup == true) && (isOnlyBackupExtInName == true))) {
					keys.add(name);
				}
			}
		}
		return keys;
	}

	//-----------------------------------------------------------------------------------------------
	/**
	 * @return list of keys stored in current storage, that fit to mask. Uses {@link java.util.regex.Pattern}.
	 */
	public synchronized ArrayList<String> listKeys(String mask, int flags) {
		ArrayList<String> keys= new ArrayList<String>();
		// matches() requires the whole file name to fit the mask. A null mask compiles to an empty
		// pattern, which matches no name.
		Pattern pattern= Pattern.compile(mask != null ? mask : "", flags);
		if (dir.listFiles() != null) {
			for (File f: dir.listFiles()) {
				String name= f.getName();
				boolean isBackup= name.endsWith(AUTOSAVE_EXT);
				boolean isOnlyBackupExtInName= (name.length() == AUTOSAVE_EXT.length());
				if ((isBackup == false) || ((isBackup == true) && (isOnlyBackupExtInName == true))) {
					if (pattern.matcher(name).matches()) {
						keys.add(name);
					}
				}
			}
		}
		return keys;
	}
	
	//-----------------------------------------------------------------------------------------------
	//---------------------------------< INTERNAL METHODS >------------------------------------------
	//-----------------------------------------------------------------------------------------------
	private static final String AUTOSAVE_EXT= ".bak";
	public static final int MAX_BUFFER_SIZE 	= 8192;
	
	//-----------------------------------------------------------------------------------------------
	private String internalRestore(String path, boolean useBackup, String defValue) {
		String result= defValue;
		boolean needBackup= true;
		File file= new File(path);
		if (file.exists()) {
			byte[] fileData= readAllBytes(file.getAbsolutePath());
			// A file shorter than 16 bytes cannot hold the header. An exactly 16-byte file is
			// valid and holds an empty value.
			if ((fileData == null) || (fileData.length < MD5_SIZE)) {
				LogFactory.get().e(FileStorage.class, "restore: Can`t read data or data size less size of hash.");
			} else {
				MessageDigest messageDigest= null;
				try {
					messageDigest= MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					LogFactory.get().e(FileStorage.class, "restore: WTF: MD5 algorithm not supported!!!");
					return result;
				}
				
				// now check hash
				byte[] fileHash= new byte[MD5_SIZE]; // 16 bytes in md5
				System.arraycopy(fileData, 0, fileHash, 0, MD5_SIZE);
				messageDigest.update(fileData, MD5_SIZE, fileData.length - MD5_SIZE);
				byte[] myHash= messageDigest.digest();
				// A hash mismatch leaves needBackup set. The caller then tries the ".bak" file and
				// finally falls back to defValue.
				if (MessageDigest.isEqual(myHash, fileHash) == true) {
					try {
						result= new String(fileData, MD5_SIZE, fileData.length - MD5_SIZE, "utf8");
						needBackup= false;
					} catch (UnsupportedEncodingException e) {
						LogFactory.get().e(FileStorage.class, "restore: utf8 - Unsupported Encoding.", e);
					}
				} else {
					LogFactory.get().e(FileStorage.class, "restore: Hashes not equals.");
				}
			}
		} else {
			LogFactory.get().e(FileStorage.class, "restore: File <"+file+">not exist.");
		}
		
		// The default is returned when both the main file and the backup are missing, short or
		// mismatched.
		if (useBackup && needBackup) {
			// try to restore from backup
			return internalRestore(path+AUTOSAVE_EXT, false, defValue);
		}
		
		return result;
	}
	
	//-----------------------------------------------------------------------------------------------
	public static byte[] readAllBytes(String path) {
    	byte[] result= null;
    	FileInputStream file;
    	try {
    		file = new FileInputStream(path);
			LinkedList<byte[]> parts= new LinkedList<byte[]>();
    		byte[] buffer= new byte[MAX_BUFFER_SIZE];
    		int offset= 0;
			int read= 0;
    		while (true) {
    			// Reads fill the current 8192-byte buffer across short reads. Only full buffers
    			// are queued in parts.
    			read= file.read(buffer, offset, MAX_BUFFER_SIZE - offset);
    			if (read > 0) {
    				offset+= read;
        			if (offset >= MAX_BUFFER_SIZE) {
        				// bytes read, now add to parts, and create new buffer
        				parts.addLast(buffer);
        				buffer= new byte[MAX_BUFFER_SIZE];
        				offset= 0;
        			}
    			} else {
    				file.close();
    				break;
    			}
    		}
			
    		// join buffers
			result= new byte[parts.size() * MAX_BUFFER_SIZE + offset];
			ByteBuffer joinedBuffer= ByteBuffer.wrap(result);
			for (byte[] b: parts) {
				joinedBuffer.put(b);
			}
			joinedBuffer.put(buffer, 0, offset);
			parts.clear();
    	} catch (Exception e) {
    		LogFactory.get().e(FileStorage.class, "readAllBytes: Error. file="+path, e);
    	}
		// The result is null when the file cannot be opened or read.
		return result;
	}
	
	//-----------------------------------------------------------------------------------------------
	private static final int MD5_SIZE= 16;
	/**
	 * Validate for data in file and in parameters.
	 * 
	 * @param key 		- key for current data
	 * @param givenMD5	- md5 hash of the data to store
	 * @return 			Success results (file is intact): 
	 * 					{@link #VALIDATE_NO_NEED_WRITE}, 
	 * 					{@link #VALIDATE_NEED_WRITE};
	 * 					Fail results - need to fix storage: 
	 * 					{@link #VALIDATE_FAIL}, 
	 * 					{@link #VALIDATE_WRONG_ARGS};  
	 * 
	 */
	private int validateAndCheckHashOfFile(String key, byte[] givenMD5) {
		boolean wrongArgs= false;
		if (TextUtils.isEmpty(key)) {
			LogFactory.get().e(FileStorage.class, "validate: keys is empty");
			wrongArgs= true;
		}
		if (givenMD5 == null) {
			LogFactory.get().e(FileStorage.class, "validate: Hash data is null");
			wrongArgs= true;
		} else {
			if (givenMD5.length != MD5_SIZE) {
				LogFactory.get().e(FileStorage.class, "validate: wrong hash data (size is not 16 bytes - for md5).");
				wrongArgs= true;
			}
		}
		if (wrongArgs)
			return VALIDATE_WRONG_ARGS;

		File file= new File(dir, key);
		if (!file.exists()) {
			LogFactory.get().e(FileStorage.class, "validate: file <"+file.getAbsolutePath()+"> not exist");
			return VALIDATE_FAIL;
		}
		
		MessageDigest messageDigest= null;
		try {
			messageDigest= MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			LogFactory.get().e(FileStorage.class, "validate: WTF: MD5 algorithm not supported!!!");
			return VALIDATE_FAIL;
		}

		boolean hashsEquals= false;
		boolean md5Result= false;
		try {
			FileInputStream fileStream= new FileInputStream(file);
			byte[] readHash= new byte[MD5_SIZE];
			
			// first, check that file has header hash, 
			// ==> then update messageDigest by file bytes <==
			// and then check that contained hash and stored hash has equals when has header hash
			byte[] myHash= null;
			int offset= 0;
			int read= 0;
    		while (true) {
    			// The header may arrive across several short reads, so the loop keeps reading
    			// until 16 bytes are collected or the stream ends.
    			read= fileStream.read(readHash, offset, MD5_SIZE - offset);
    			offset+= read;
    			if ((read <= 0) || (offset >= MD5_SIZE)) {
    				break;
    			}
    		}
			
			if (offset < MD5_SIZE) {
				fileStream.close(); // no contained hash in file - fail
				return VALIDATE_FAIL; 
			}
			
			// This compares the header with the hash of the value about to be stored. It decides
			// only whether a write is needed, not whether the file is intact.
			hashsEquals= MessageDigest.isEqual(givenMD5, readHash);
			
			// now read cycle by cycle to determine real hash for data
	    	int len;
			byte[] buffer= new byte[MAX_BUFFER_SIZE];
			while (true) {
				len= fileStream.read(buffer);
				if (len > 0) {
					messageDigest.update(buffer, 0, len);
				}
				if (len <= 0) 
					break;
			}
			fileStream.close();
			
			myHash= messageDigest.digest();
			
			// The file counts as intact only when its header equals the MD5 of the rest of its
			// bytes.
			md5Result= MessageDigest.isEqual(readHash, myHash);
		} catch (Exception e) {
			LogFactory.get().e(FileStorage.class, "validate: read error file="+file.getAbsolutePath(), e);
			return VALIDATE_FAIL;
		}
		
		// Intact and same hash means the value is unchanged. Intact but a different hash means the
		// old file can serve as a backup.
		if (md5Result) {
			if (hashsEquals)
				return VALIDATE_NO_NEED_WRITE; // result found and external hash block equals, so no need to write file
			else
				return VALIDATE_NEED_WRITE;
		} else {
			// something changed or corrupted
			return VALIDATE_FAIL;
		}
	}
	private static final int VALIDATE_FAIL			= 0;
	private static final int VALIDATE_NO_NEED_WRITE	= 1;
	private static final int VALIDATE_NEED_WRITE	= 2;
	private static final int VALIDATE_WRONG_ARGS	= 3;
	//-----------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------
	public static File getDirectoryForType(String dirName, Context context, int type) {
		// TYPE_INTERNAL lets the platform create the directory. The other types only build a path,
		// which store creates with mkdirs. An unknown type returns null.
		switch (type) {
		case TYPE_INTERNAL: {
			return context.getDir(dirName, Context.MODE_PRIVATE);
		}
	        
		case TYPE_EXTERNAL: {
			// This is null when external storage is unavailable, and tryToInitialize then reports
			// false.
			File dir= context.getExternalFilesDir(null);
			if (dir != null) {
				return new File(dir, dirName);
			} else 
				return null;
		}
			
		case TYPE_TEMP: {
			return new File(context.getCacheDir(), dirName);
		}
			
		case TYPE_FILES: {
			File dir= context.getFilesDir();
			if (dir != null) {
				return new File(dir, dirName);
			} else 
				return null;
		}
			
		default: {
			return null;
		}
		}
	}

}
