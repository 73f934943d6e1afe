/*
 * Wraps a native model database behind a Java object. open builds an instance that subscribes the
 * given listener and passes itself to the native side, and the instance methods forward add,
 * remove, lookup, save and close to static native calls. The static on* methods fan events out to
 * the subscribed listeners, turning integer status codes into Error values. Native calls carry no
 * handle except the instance given at open. Every wrapper except activate and deactivate catches
 * UnsatisfiedLinkError, logs it and returns a default, so a missing native library shows up as
 * null, zero or false rather than an exception.
 */
package oblaria.internal.managers;

import oblaria.api.Subscription;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

public final class ModelDatabase extends Subscription<ModelDatabaseListener> {

  /**
   * Status values mapped from native integer codes. A constant matches a single code, a list of
   * codes or an inclusive range, and Unknown matches none, so it is only reached as the fallback
   * of fromValue.
   */
  public enum Error {
    Ok(0),
    Failed(401, 408),
    InvalidFile(new int[]{409, 502}),
    Unknown;

    /**
     * Exact codes to match; stays null for the range-based constant and for Unknown.
     */
    private int[] codes = null;
    /**
     * Inclusive range bounds; -1 in either one marks the constant as not range-based.
     */
    private int   start = -1;
    private int   end   = -1;

    private Error() { }

    private Error(int code) {
      this.codes = new int[1];
      this.codes[0] = code;
    }

    private Error(int start, int end) {
      this.start = start;
      this.end   = end;
    }

    /**
     * Copies the array so later changes to the caller's array cannot alter the codes matched here.
     */
    private Error(int[] codes) {
      this.codes = new int[codes.length];
      System.arraycopy(codes, 0, this.codes, 0, codes.length);
    }

    /**
     * Scans constants in declaration order and returns the first match, testing the range when
     * both bounds are set and the code list otherwise. For example 0 gives Ok, 405 falls in
     * 401..408 and gives Failed, 502 gives InvalidFile, and 500 matches nothing and gives Unknown.
     */
    public static Error fromValue(int code) {
      for (Error value : values()) {
        if (value.start != -1 && value.end != -1) {
          if (code >= value.start && code <= value.end) {
            Logger.i("Code " + code + " -> " + value.name());
            return value;
          }
        } else if (value.codes != null) {
          for (int valueCode : value.codes) {
            if (valueCode == code) {
              Logger.i("Code " + code + " -> " + value.name());
              return value;
            }
          }
        }
      }
      Logger.i("Code " + code + " wasn't found. Consider unknown.");
      return Unknown;
    }
  }

  static {
    // Runs once when the class loads, before any native method here can be called.
    SystemControl.ensureInitialized();
  }

  /**
   * Subscribes first so the listener is in place before the native open, which receives this
   * instance.
   */
  private ModelDatabase(String file, ModelDatabaseListener listener) {
    subscribe(listener);

    try {
      Native.open(file, this);
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }
  }

  /**
   * Returns null for a null or empty path instead of building an instance; a non-null result does
   * not mean the native open succeeded.
   */
  public static ModelDatabase open(String file, ModelDatabaseListener listener) {
    if (file != null && !file.isEmpty()) {
      return new ModelDatabase(file, listener);
    } else {
      return null;
    }
  }

  public void close() {
    try {
      Native.close();
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }
  }

  public void save() {
    try {
      Native.save();
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }
  }

  /**
   * Checks run in order: an empty image gives InvalidFile, an empty id gives Failed, and an id
   * already present gives Failed. Otherwise the native add runs and Ok is returned, even if the
   * native call was missing and only logged.
   */
  public Error add(String image, String id) {
    if (image == null || image.isEmpty())
      return Error.InvalidFile;

    if (id == null || id.isEmpty())
      return Error.Failed;

    if (contains(id)) {
      Logger.w("Item " + id + " is already added to db.");
      return Error.Failed;
    }

    try {
      Native.add(image, id);
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }

    return Error.Ok;
  }

  /**
   * Mirrors add: an empty id or an id not present gives Failed, and Ok is returned once the native
   * remove has been attempted.
   */
  public Error remove(String id) {
    if (id == null || id.isEmpty())
      return Error.Failed;

    if (!contains(id)) {
      Logger.w("Item " + id + " not in db");
      return Error.Failed;
    }

    try {
      Native.remove(id);
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }

    return Error.Ok;
  }

  /**
   * The index is passed through without range checks; null is returned when the native call is
   * unavailable.
   */
  public String at(int index) {
    String id = null;

    try {
      id = Native.at(index);
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }

    return id;
  }

  /**
   * Returns 0 when the native call is unavailable, which callers cannot tell apart from an empty
   * database.
   */
  public int size() {
    int size = 0;

    try {
      size = Native.size();
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }

    return size;
  }

  /**
   * Also serves as the duplicate and presence check in add and remove; false when the native call
   * is unavailable.
   */
  public boolean contains(String id) {
    boolean contains = false;

    try {
      contains = Native.contains(id);
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }

   return contains;
  }

  public String getPath() {
    String path = null;

    try {
      path = Native.getPath();
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }

    return path;
  }

  /**
   * Calls the native activate directly, so an UnsatisfiedLinkError reaches the caller.
   */
  public static boolean activate(ModelDatabase db) {
    return Native.activate();
  }

  public static boolean deactivate(ModelDatabase db) {
    return Native.deactivate();
  }

  /**
   * Every event dispatcher follows the same pattern. A null db is ignored, an absent or empty
   * listener list only logs a warning, and null entries in the list are skipped.
   */
  protected static void onCancel(ModelDatabase db) {
    if (db != null) {
      if (db.listeners == null || db.listeners.size() == 0) {
        Logger.w("Skip. No listeners subscribed.");
      } else {
        for (ModelDatabaseListener listener : db.listeners) {
          if (listener != null)
            listener.onCancel(db);
        }
      }
    }
  }

  protected static void onOpen(ModelDatabase db) {
    if (db != null) {
      if (db.listeners == null || db.listeners.size() == 0) {
        Logger.w("Skip. No listeners subscribed.");
      } else {
        for (ModelDatabaseListener listener : db.listeners) {
          if (listener != null)
            listener.onOpen(db);
        }
      }
    }
  }

  protected static void onClose(ModelDatabase db) {
    if (db != null) {
      if (db.listeners == null || db.listeners.size() == 0) {
        Logger.w("Skip. No listeners subscribed.");
      } else {
        for (ModelDatabaseListener listener : db.listeners) {
          if (listener != null)
            listener.onClose(db);
        }
      }
    }
  }

  protected static void onSave(ModelDatabase db) {
    if (db != null) {
      if (db.listeners == null || db.listeners.size() == 0) {
        Logger.w("Skip. No listeners subscribed.");
      } else {
        for (ModelDatabaseListener listener : db.listeners) {
          if (listener != null)
            listener.onSave(db);
        }
      }
    }
  }

  /**
   * The integer status is converted through Error.fromValue once per listener, so each conversion
   * is also logged.
   */
  protected static void onAdd(ModelDatabase db, String item, int error) {
    if (db != null) {
      if (db.listeners == null || db.listeners.size() == 0) {
        Logger.w("Skip. No listeners subscribed.");
      } else {
        for (ModelDatabaseListener listener : db.listeners) {
          if (listener != null)
            listener.onAdd(db, item, Error.fromValue(error));
        }
      }
    }
  }

  protected static void onRemove(ModelDatabase db, String item, int error) {
    if (db != null) {
      if (db.listeners == null || db.listeners.size() == 0) {
        Logger.w("Skip. No listeners subscribed.");
      } else {
        for (ModelDatabaseListener listener : db.listeners) {
          if (listener != null)
            listener.onRemove(db, item, Error.fromValue(error));
        }
      }
    }
  }

  protected static void onEnable(ModelDatabase db) {
    Logger.unimplemented();
  }

  protected static void onActivate(ModelDatabase db) {
    if (db != null) {
      if (db.listeners == null || db.listeners.size() == 0) {
        Logger.w("Skip. No listeners subscribed.");
      } else {
        for (ModelDatabaseListener listener : db.listeners) {
          if (listener != null)
            listener.onActivate(db);
        }
      }
    }
  }

  protected static void onDeactivate(ModelDatabase db) {
    if (db != null) {
      if (db.listeners == null || db.listeners.size() == 0) {
        Logger.w("Skip. No listeners subscribed.");
      } else {
        for (ModelDatabaseListener listener : db.listeners) {
          if (listener != null)
            listener.onDeactivate(db);
        }
      }
    }
  }

  protected static void onRename(ModelDatabase db) {
    Logger.unimplemented();
  }

  protected static void onMerge(ModelDatabase db) {
    Logger.unimplemented();
  }

  protected static void onStartTransaction(ModelDatabase db) {
    Logger.unimplemented();
  }

  protected static void onStopTransaction(ModelDatabase db) {
    Logger.unimplemented();
  }

  /**
   * Static native entry points. None takes a database handle, so whatever state open creates is
   * held natively, not in fields of this class.
   */
  private static final class Native {

    native static void open(String file, ModelDatabase instance);
    native static void close();
    native static void save();
    native static boolean contains(String id);
    native static void add(String image, String id);
    native static void remove(String id);
    native static boolean activate();
    native static boolean deactivate();
    native static String at(int index);
    native static int size();
    native static String getPath();

  }

}
