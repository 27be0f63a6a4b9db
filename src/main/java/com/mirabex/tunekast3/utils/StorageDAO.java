/*
 * Saves and loads objects by key, in Android's default SharedPreferences or in one of three
 * FileStorage instances (temp, files, persistence) created in the constructor. JSON writes store
 * the string from JsonStorable.getJsonData and also a companion key, the data key plus
 * "_EMPTY_VALUE", that records whether the object was stored as empty. Restores read the raw
 * string back and pass it to a parser that ParserFactory picks for the requested class. Any of the
 * three storages can be null after construction: the JSON methods check for that and log, while
 * the Serializable methods call it directly. The key-listing methods hide the companion marker
 * keys.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.parsers.ParserFactory;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

@Singleton
public class StorageDAO
{
  /**
   * Suffix appended to a data key to form its marker key, for example "Playlist" gives
   * "Playlist_EMPTY_VALUE". The methods below repeat the literal rather than using this constant,
   * so the two must stay equal.
   */
  public static final String EMPTY_RESTORED_NAME = "_EMPTY_VALUE";
  @Inject
  private Context context;
  /**
   * Each storage field is either an initialized FileStorage or null, and it never changes after
   * the constructor.
   */
  private FileStorage filesStorage;
  private FileStorage persistenceStorage;

  @Inject
  private ParserFactory parserFactory;
  private FileStorage tempStorage;

  @Inject
  public StorageDAO(Provider<Context> contextProvider)
  {
    // The context is taken from the provider here because the storages below need it during
    // construction, which runs before field injection.
    this.context = contextProvider.get();
    // All three storages use the same name "dao" and differ only in the mode argument. Temp tries
    // mode 2 first and then mode 3.
    this.tempStorage = new FileStorage();

    if (!this.tempStorage.tryToInitialize("dao", this.context, 2))
    {
      LogFactory.get().w(StorageDAO.class, "Can`t create Temp File storage - try to create Files storage.");

      if (!this.tempStorage.tryToInitialize("dao", this.context, 3))
      {
        LogFactory.get().e(StorageDAO.class, "Can`t create Temp File storage.");
        this.tempStorage = null;
      }
    }

    // Files storage has no fallback: if mode 3 fails, the field stays null for the object's
    // lifetime.
    this.filesStorage = new FileStorage();

    if (!this.filesStorage.tryToInitialize("dao", this.context, 3))
    {
      LogFactory.get().w(StorageDAO.class, "Can`t create Files File storage.");
      this.filesStorage = null;
    }

    // Persistence tries mode 1 and falls back to mode 3, the mode the files storage uses, so both
    // may end up backed by the same kind of storage.
    this.persistenceStorage = new FileStorage();

    if (!this.persistenceStorage.tryToInitialize("dao", this.context, 1))
    {
      LogFactory.get().w(StorageDAO.class, "Can`t create Persistence File storage - try to create Files storage.");

      if (!this.persistenceStorage.tryToInitialize("dao", this.context, 3))
      {
        LogFactory.get().e(StorageDAO.class, "Can`t create Persistence File storage.");
        this.persistenceStorage = null;
      }
    }
  }

  public boolean isExternalStorageWritable()
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other state, such as read-only,
    // returns false.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Writes to SharedPreferences. When data is non-null, the key comes from data's runtime class,
   * not from clazz. So backing up a subclass instance stores it under the subclass name, and
   * restoreData(clazz) finds it only if it is given that subclass.
   */
  public void backupData(Class<?> clazz, JsonStorable data)
  {
    if (data != null)
    {
      String key = data.getClass().getSimpleName();

      // An object that has not finished loading is stored as "" with the marker set to true, so a
      // later restore can tell "saved but empty" apart from real JSON.
      if (data.getLoadComplete())
      {
        String json = data.getJsonData(this.context);
        // commit() writes synchronously on the calling thread, and the data and marker go into one
        // edit so they are saved together.
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString(key, json).putBoolean(key + "_EMPTY_VALUE", false).commit();
      }
      else
      {
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString(key, "").putBoolean(key + "_EMPTY_VALUE", true).commit();
      }
    }
    else
    {
      // With null data only clazz gives the key, and the entry is stored as empty in the same way
      // as an incomplete object.
      String key = clazz.getSimpleName();
      PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString(key, "").putBoolean(key + "_EMPTY_VALUE", true).commit();
    }
  }

  public boolean hasEmptyRestore(Class<?> clazz)
  {
    boolean hasEmpty = false;

    if (clazz != null)
      hasEmpty = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(clazz.getSimpleName() + "_EMPTY_VALUE", false);

    return hasEmpty;
  }

  public <T> T restoreData(Class<T> clazz)
  {
    T restored = null;

    if (clazz != null)
    {
      // Yields null when the key was never written. That null goes to the parser unchanged, so
      // what comes back for a missing entry depends on the parser.
      String str = PreferenceManager.getDefaultSharedPreferences(this.context).getString(clazz.getSimpleName(), null);
      restored = this.parserFactory.getParser(clazz).parse(str);
    }

    return restored;
  }

  public boolean removeData(Class<?> clazz)
  {
    return clazz != null ? removeData(clazz.getSimpleName()) : false;
  }

  /**
   * Removes only the data key, not its "_EMPTY_VALUE" boolean, so hasEmptyRestore can still return
   * true after a removal. Returns true only when the key existed, and false for a null or empty
   * name.
   */
  public boolean removeData(String className)
  {
    boolean res = false;

    if (!TextUtils.isEmpty(className))
    {
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);

      if (settings.contains(className))
      {
        settings.edit().remove(className).commit();
        res = true;
      }
    }

    return res;
  }

  public <T> T restoreDataWithParam(Class<T> clazz, Object param)
  {
    T restored = null;

    if (clazz != null)
    {
      String str = PreferenceManager.getDefaultSharedPreferences(this.context).getString(clazz.getSimpleName(), null);
      // Same lookup as restoreData, but it uses the parser variant that takes an extra argument,
      // and param is passed to it as given.
      restored = this.parserFactory.getParserWithParams(clazz).parseWithParams(str, param);
    }

    return restored;
  }

  public Object restoreDataFromFiles(Class<?> clazz, String fileName)
  {
    Object restored = null;

    // Returns null without logging when clazz is null or fileName is empty. It logs only when the
    // storage itself is missing.
    if ((clazz != null) && (!TextUtils.isEmpty(fileName)))
      if (this.filesStorage != null)
      {
        // A missing file gives "" rather than null, so the parser always gets a non-null string
        // here. Compare restoreData, which can pass null.
        String str = this.filesStorage.restore(fileName, "");
        restored = this.parserFactory.getParser(clazz).parse(str);
      }
      else
      {
        LogFactory.get().e(StorageDAO.class, "restoreDataFromFiles: filesStorage is null");
      }

    return restored;
  }

  public Object restoreDataFromTemp(Class<?> clazz, String fileName)
  {
    Object restored = null;

    if ((clazz != null) && (!TextUtils.isEmpty(fileName)))
      if (this.tempStorage != null)
      {
        // Temp counterpart of restoreDataFromFiles, with the same null results and the same "" for
        // a missing key.
        String str = this.tempStorage.restore(fileName, "");
        restored = this.parserFactory.getParser(clazz).parse(str);
      }
      else
      {
        LogFactory.get().e(StorageDAO.class, "restoreDataFromTemp: tempStorage is null");
      }

    return restored;
  }

  public <T> T restoreDataFromFilesWithParam(Class<T> clazz, String fileName, Object param)
  {
    T restored = null;

    if ((clazz != null) && (!TextUtils.isEmpty(fileName)))
      if (this.filesStorage != null)
      {
        // Same as restoreDataFromFiles, but the param-taking parser is used and the result is
        // typed as T.
        String str = this.filesStorage.restore(fileName, "");
        restored = this.parserFactory.getParserWithParams(clazz).parseWithParams(str, param);
      }
      else
      {
        LogFactory.get().e(StorageDAO.class, "restoreDataFromFilesWithParam: filesStorage is null");
      }

    return restored;
  }

  public Object restoreDataFromTempWithParam(Class<?> clazz, String fileName, Object param)
  {
    Object restored = null;

    if ((clazz != null) && (!TextUtils.isEmpty(fileName)))
      if (this.tempStorage != null)
      {
        String str = this.tempStorage.restore(fileName, "");
        restored = this.parserFactory.getParserWithParams(clazz).parseWithParams(str, param);
      }
      else
      {
        LogFactory.get().e(StorageDAO.class, "restoreDataFromTempWithParam: tempStorage is null");
      }

    return restored;
  }

  /**
   * Writes two entries per object, fileName with the JSON or "", and fileName + "_EMPTY_VALUE"
   * with "true" or "false". The two writes are separate, so the marker is not stored if the first
   * write throws.
   */
  public void backupDataToFiles(String fileName, JsonStorable data)
  {
    if (!TextUtils.isEmpty(fileName))
    {
      if (this.filesStorage != null)
      {
        // An incomplete object and a null one are stored the same way, as "" with the marker
        // "true".
        if (data != null)
          if (data.getLoadComplete())
          {
            String json = data.getJsonData(this.context);
            this.filesStorage.store(fileName, json);
            this.filesStorage.store(fileName + "_EMPTY_VALUE", Boolean.FALSE.toString());
          }
          else
          {
            this.filesStorage.store(fileName, "");
            this.filesStorage.store(fileName + "_EMPTY_VALUE", Boolean.TRUE.toString());
          }
        else
        {
          this.filesStorage.store(fileName, "");
          this.filesStorage.store(fileName + "_EMPTY_VALUE", Boolean.TRUE.toString());
        }
      }
      else
      {
        LogFactory.get().e(StorageDAO.class, "backupDataToFiles: filesStorage is null");
        return;
      }
    }
    else
      LogFactory.get().e(StorageDAO.class, "backupDataToFiles: key is null or empty");
  }

  /**
   * Same two-entry write as backupDataToFiles, aimed at temp storage.
   */
  public void backupDataToTemp(String fileName, JsonStorable data)
  {
    if (!TextUtils.isEmpty(fileName))
    {
      if (this.tempStorage != null)
      {
        if (data != null)
          if (data.getLoadComplete())
          {
            String json = data.getJsonData(this.context);
            this.tempStorage.store(fileName, json);
            this.tempStorage.store(fileName + "_EMPTY_VALUE", Boolean.FALSE.toString());
          }
          else
          {
            this.tempStorage.store(fileName, "");
            this.tempStorage.store(fileName + "_EMPTY_VALUE", Boolean.TRUE.toString());
          }
        else
        {
          this.tempStorage.store(fileName, "");
          this.tempStorage.store(fileName + "_EMPTY_VALUE", Boolean.TRUE.toString());
        }
      }
      else
      {
        LogFactory.get().e(StorageDAO.class, "backupDataToTemp: tempStorage is null");
        return;
      }
    }
    else
      LogFactory.get().e(StorageDAO.class, "backupDataToTemp: key is null or empty");
  }

  public boolean hasEmptyRestoreInFiles(String fileName)
  {
    boolean hasEmpty = false;

    if (this.filesStorage != null)
    {
      if (!TextUtils.isEmpty(fileName))
        hasEmpty = Boolean.parseBoolean(this.filesStorage.restore(fileName + "_EMPTY_VALUE", Boolean.TRUE.toString()));
    }
    else
      LogFactory.get().e(StorageDAO.class, "hasEmptyRestoreInFiles: filesStorage is null");

    return hasEmpty;
  }

  public boolean hasEmptyRestoreInTemp(String fileName)
  {
    boolean hasEmpty = false;

    if (this.tempStorage != null)
    {
      if (!TextUtils.isEmpty(fileName))
        hasEmpty = Boolean.parseBoolean(this.tempStorage.restore(fileName + "_EMPTY_VALUE", Boolean.TRUE.toString()));
    }
    else
      LogFactory.get().e(StorageDAO.class, "hasEmptyRestoreInTemp: tempStorage is null");

    return hasEmpty;
  }

  /**
   * Uses the simple class name as the key, which matches the key used by
   * backupDataToPersistence(JsonStorable) and the no-name Serializable backups.
   */
  public boolean hasInPersistence(Class<?> clazz)
  {
    boolean has = false;

    if (clazz != null)
      has = hasInPersistence(clazz.getSimpleName());

    return has;
  }

  public boolean hasInPersistence(String fileName)
  {
    boolean has = false;

    if (this.persistenceStorage != null)
    {
      if (!TextUtils.isEmpty(fileName))
        has = this.persistenceStorage.hasKey(fileName);
    }
    else
      LogFactory.get().e(StorageDAO.class, "hasInPersistence: persistenceStorage is null");

    return has;
  }

  public boolean hasInFiles(Class<?> clazz)
  {
    boolean has = false;

    if (clazz != null)
      has = hasInFiles(clazz.getSimpleName());

    return has;
  }

  public boolean hasInFiles(String fileName)
  {
    boolean has = false;

    if (this.filesStorage != null)
    {
      if (!TextUtils.isEmpty(fileName))
        has = this.filesStorage.hasKey(fileName);
    }
    else
      LogFactory.get().e(StorageDAO.class, "hasInFiles: filesStorage is null");

    return has;
  }

  public boolean hasInTemp(Class<?> clazz)
  {
    boolean has = false;

    if (clazz != null)
      has = hasInTemp(clazz.getSimpleName());

    return has;
  }

  public boolean hasInTemp(String fileName)
  {
    boolean has = false;

    if (this.tempStorage != null)
    {
      if (!TextUtils.isEmpty(fileName))
        has = this.tempStorage.hasKey(fileName);
    }
    else
      LogFactory.get().e(StorageDAO.class, "hasInTemp: tempStorage is null");

    return has;
  }

  public Object restoreDataFromPersistence(Class<?> clazz, String fileName)
  {
    Object restored = null;

    if (this.persistenceStorage != null)
    {
      // Unlike the files and temp restores, this checks hasKey first, so a missing key returns
      // null without calling the parser at all.
      if ((clazz != null) && (!TextUtils.isEmpty(fileName)) && (this.persistenceStorage.hasKey(fileName)))
      {
        String str = this.persistenceStorage.restore(fileName, "");
        restored = this.parserFactory.getParser(clazz).parse(str);
      }
    }
    else
      LogFactory.get().e(StorageDAO.class, "restoreDataFromPersistence: persistenceStorage is null");

    return restored;
  }

  public <T> T restoreDataFromPersistenceT(Class<T> clazz, String fileName)
  {
    T restored = null;

    if (!TextUtils.isEmpty(fileName))
    {
      if (this.persistenceStorage != null)
      {
        // No hasKey check and no null check on clazz here. A missing key reaches the parser as "".
        // The log line below runs only when the persistence storage is null.
        String str = this.persistenceStorage.restore(fileName, "");
        restored = (T) this.parserFactory.getParser(clazz).parse(str);
      }
      else
      {
        LogFactory.get().e(StorageDAO.class, "restoreDataFromPersistenceT: key is null or empty");
      }
    }

    return restored;
  }

  public <T> T restoreDataFromPersistence(Class<T> clazz)
  {
    // clazz must be non-null because getSimpleName is called before the null check in the
    // two-argument overload.
    return (T) restoreDataFromPersistence(clazz, clazz.getSimpleName());
  }

  /**
   * The Serializable methods call the storage directly, so they require that the storage was
   * created, since the field is null when construction failed. They read and write no
   * "_EMPTY_VALUE" marker, so the has-empty checks do not apply to them.
   */
  public <T extends Serializable> T restoreSerialazableFromPersistence(String fileName)
  {
    return (T) this.persistenceStorage.restoreSerializable(fileName, null);
  }

  public <T extends Serializable> T restoreSerialazableFromPersistence(Class<T> clazz)
  {
    // The key is the simple name of the requested class. It matches
    // backupSerializableToPersistence(Serializable) only when the saved object's runtime class has
    // that simple name.
    return (T) this.persistenceStorage.restoreSerializable(clazz.getSimpleName(), null);
  }

  public <T extends Serializable> T restoreSerialazableFromTemp(String fileName)
  {
    return (T) this.tempStorage.restoreSerializable(fileName, null);
  }

  public <T extends Serializable> T restoreSerialazableFromFiles(String fileName)
  {
    return (T) this.filesStorage.restoreSerializable(fileName, null);
  }

  public <T extends Serializable> T restoreSerialazableFromTemp(Class<T> clazz)
  {
    return (T) this.tempStorage.restoreSerializable(clazz.getSimpleName(), null);
  }

  public void backupSerializableToPersistence(String fileName, Serializable data)
  {
    this.persistenceStorage.storeSerializable(fileName, data);
  }

  public void backupSerializableToFiles(String fileName, Serializable data)
  {
    this.filesStorage.storeSerializable(fileName, data);
  }

  public void backupSerializableToTemp(String fileName, Serializable data)
  {
    this.tempStorage.storeSerializable(fileName, data);
  }

  public void backupSerializableToPersistence(Serializable data)
  {
    // The key is the runtime simple name, so two classes in different packages with the same
    // simple name overwrite each other.
    this.persistenceStorage.storeSerializable(data.getClass().getSimpleName(), data);
  }

  public void backupSerializableToTemp(Serializable data)
  {
    this.tempStorage.storeSerializable(data.getClass().getSimpleName(), data);
  }

  /**
   * Persistence counterpart of backupDataToFiles, with the same pair of data and marker writes.
   * Entries written here are what restoreDataFromPersistence and hasEmptyRestoreInPersistence
   * read.
   */
  public void backupDataToPersistence(String fileName, JsonStorable data)
  {
    if (!TextUtils.isEmpty(fileName))
    {
      if (this.persistenceStorage != null)
      {
        if (data != null)
          if (data.getLoadComplete())
          {
            String json = data.getJsonData(this.context);
            this.persistenceStorage.store(fileName, json);
            this.persistenceStorage.store(fileName + "_EMPTY_VALUE", Boolean.FALSE.toString());
          }
          else
          {
            this.persistenceStorage.store(fileName, "");
            this.persistenceStorage.store(fileName + "_EMPTY_VALUE", Boolean.TRUE.toString());
          }
        else
        {
          this.persistenceStorage.store(fileName, "");
          this.persistenceStorage.store(fileName + "_EMPTY_VALUE", Boolean.TRUE.toString());
        }
      }
      else
      {
        LogFactory.get().e(StorageDAO.class, "backupDataToPersistence: persistenceStorage is unavalable");
        return;
      }
    }
    else
      LogFactory.get().e(StorageDAO.class, "backupDataToPersistence: key is null or empty");
  }

  public void backupDataToPersistence(JsonStorable data)
  {
    if (data != null)
      backupDataToPersistence(data.getClass().getSimpleName(), data);
    else
      LogFactory.get().e(StorageDAO.class, "backupDataToPersistence: Data is null");
  }

  /**
   * clazz serves only as a null guard. The marker key is built from fileName alone. A missing
   * marker reads as "false", so entries that were never written count as not empty.
   */
  public boolean hasEmptyRestoreInPersistence(Class<?> clazz, String fileName)
  {
    boolean hasEmpty = false;

    if ((clazz != null) && (this.persistenceStorage != null))
      hasEmpty = Boolean.parseBoolean(this.persistenceStorage.restore(fileName + "_EMPTY_VALUE", Boolean.FALSE.toString()));
    else
      LogFactory.get().e(StorageDAO.class, "hasEmptyRestoreInPersistence: restored or persistenceStorage is null");

    return hasEmpty;
  }

  public boolean hasEmptyRestoreInPersistence(Class<?> clazz)
  {
    boolean hasEmpty = false;

    if ((clazz != null) && (this.persistenceStorage != null))
      hasEmpty = Boolean.parseBoolean(this.persistenceStorage.restore(clazz.getSimpleName() + "_EMPTY_VALUE", Boolean.FALSE.toString()));
    else
      LogFactory.get().e(StorageDAO.class, "hasEmptyRestoreInPersistence: restored or persistenceStorage is null");

    return hasEmpty;
  }

  public boolean removeKeyInPersistence(String fileName)
  {
    boolean res = false;

    if ((!TextUtils.isEmpty(fileName)) && (this.persistenceStorage != null))
    {
      // The result reflects only the data key. The marker is removed as well, but whether that
      // succeeded is ignored, so both entries are gone afterwards in any case.
      res = this.persistenceStorage.removeKey(fileName);
      // This runs even when the data key was absent, so a marker left on its own is still cleaned
      // up.
      this.persistenceStorage.removeKey(fileName + "_EMPTY_VALUE");
    }

    return res;
  }

  public boolean removeKeyInFiles(String fileName)
  {
    boolean res = false;

    if ((!TextUtils.isEmpty(fileName)) && (this.filesStorage != null))
    {
      // Same removal of the pair as in persistence, but this variant also logs when the name is
      // empty or the storage is missing.
      res = this.filesStorage.removeKey(fileName);
      this.filesStorage.removeKey(fileName + "_EMPTY_VALUE");
    }
    else
    {
      LogFactory.get().e(StorageDAO.class, "removeKeyInFiles: key or filesStorage is null");
    }

    return res;
  }

  public boolean removeKeyInTemp(String fileName)
  {
    boolean res = false;

    if ((!TextUtils.isEmpty(fileName)) && (this.tempStorage != null))
    {
      // Temp counterpart. It returns false and logs when the name is empty or the storage is null.
      res = this.tempStorage.removeKey(fileName);
      this.tempStorage.removeKey(fileName + "_EMPTY_VALUE");
    }
    else
    {
      LogFactory.get().e(StorageDAO.class, "removeKeyInTemp: key or tempStorage is null");
    }

    return res;
  }

  public ArrayList<String> getKeysInPersistence()
  {
    // The result is an empty list when the storage is missing, never null.
    ArrayList list = new ArrayList();

    if (this.persistenceStorage != null)
      list = getKeysInFileStorage(this.persistenceStorage);
    else
      LogFactory.get().e(StorageDAO.class, "getKeysInPersistence: persistenceStorage is null");

    return list;
  }

  public ArrayList<String> getKeysInTemp()
  {
    ArrayList list = new ArrayList();

    if (this.tempStorage != null)
      list = getKeysInFileStorage(this.tempStorage);
    else
      LogFactory.get().e(StorageDAO.class, "getKeysInPersistence: tempStorage is null");

    return list;
  }

  public ArrayList<String> getKeysInPersistence(String regex, int flags)
  {
    // flags are java.util.regex.Pattern flags, such as Pattern.CASE_INSENSITIVE, and they are
    // passed through to Pattern.compile.
    ArrayList list = new ArrayList();

    if (this.persistenceStorage != null)
      list = getKeysInFileStorage(this.persistenceStorage, regex, flags);
    else
      LogFactory.get().e(StorageDAO.class, "getKeysInPersistence: persistenceStorage is null");

    return list;
  }

  public ArrayList<String> getKeysInTemp(String regex, int flags)
  {
    ArrayList list = new ArrayList();

    if (this.tempStorage != null)
      list = getKeysInFileStorage(this.tempStorage, regex, flags);
    else
      LogFactory.get().e(StorageDAO.class, "getKeysInTemp: tempStorage is null");

    return list;
  }

  /**
   * There is no files variant without a regex. Callers who want every key can pass ".*" with flags
   * 0.
   */
  public ArrayList<String> getKeysInFiles(String regex, int flags)
  {
    ArrayList list = new ArrayList();

    if (this.filesStorage != null)
      list = getKeysInFileStorage(this.filesStorage, regex, flags);
    else
      LogFactory.get().e(StorageDAO.class, "getKeysInFiles: filesStorage is null");

    return list;
  }

  // Skips the "_EMPTY_VALUE" marker keys; a key that is only the marker itself is kept.
  private ArrayList<String> getKeysInFileStorage(FileStorage storage)
  {
    // The list is sized at half the key count because each backed-up JSON entry usually has one
    // marker. For example, keys ["Foo", "Foo_EMPTY_VALUE", "_EMPTY_VALUE"] give ["Foo",
    // "_EMPTY_VALUE"].
    ArrayList allList = storage.listKeys();
    ArrayList list = new ArrayList(allList.size() / 2);
    Iterator iterator = allList.iterator();

    while (true)
    {
      if (!iterator.hasNext())
        return list;

      String key = (String)iterator.next();

      // A key ending in the suffix is dropped unless it is exactly the suffix. With nothing before
      // it, it cannot be the marker of a non-empty data key.
      if (!key.endsWith("_EMPTY_VALUE"))
        list.add(key);
      else
        if (key.length() == "_EMPTY_VALUE".length())
          list.add(key);
    }
  }

  private ArrayList<String> getKeysInFileStorage(FileStorage storage, String regex, int flags)
  {
    ArrayList notEmptyArray = new ArrayList();

    // A null regex becomes "", and matches() then accepts only an empty key, so passing null
    // filters out every non-empty key rather than returning all keys.
    if (regex == null)
      regex = "";

    // An invalid regex makes Pattern.compile throw PatternSyntaxException, which is not caught
    // here.
    Pattern p = Pattern.compile(regex, flags);
    ArrayList allList = storage.listKeys();

    // A null or empty key list gives an empty result, not an exception.
    if ((allList != null) && (allList.size() > 0))
    {
      Iterator iterator = allList.iterator();

      while (true)
      {
        if (!iterator.hasNext())
          return notEmptyArray;

        String key = (String)iterator.next();
        boolean endsWithEmptyVersion = key.endsWith("_EMPTY_VALUE");
        boolean keyIsOnlyMarker = key.length() == "_EMPTY_VALUE".length();

        // The marker filter is applied together with the regex, and matches() needs the whole key
        // to match. For example, with "Foo.*" and CASE_INSENSITIVE, keys ["FooA",
        // "fooB_EMPTY_VALUE", "Bar"] give ["FooA"].
        if (((!endsWithEmptyVersion) || (keyIsOnlyMarker)) && (p.matcher(key).matches()))
          notEmptyArray.add(key);
      }
    }

    return notEmptyArray;
  }
}
