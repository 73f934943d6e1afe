/*
 * Keeps one process-wide proxy that owns at most one open ModelDatabase, tied to a Publication
 * whose storage path plus ".mdl" names the database file. attach closes any current database,
 * opens the publication's file with the proxy as listener, and activates it; detach and close
 * release it. The item methods forward to the open database and only log when none is open.
 * Methods touching the handle are synchronized on the proxy, and its listener callbacks do
 * nothing.
 */
package oblaria.internal.managers;

import oblaria.api.content.print.Publication;
import oblaria.internal.utils.Logger;

import java.io.File;

public final class ModelDatabaseProxy implements ModelDatabaseListener {

  /**
   * Null whenever no database is open; isOpen and the item methods test this.
   */
  private ModelDatabase db          = null;
  private static ModelDatabaseProxy instance = null;

  private Publication publication = null;

  static {
    // Creates the singleton at class load, so instance() normally returns it without taking its
    // lazy branch.
    if (instance == null)
      instance = new ModelDatabaseProxy();
  }

  private ModelDatabaseProxy() { }

  public static ModelDatabaseProxy instance() {
    if (instance == null)
      instance = new ModelDatabaseProxy();

    return instance;
  }

  @Override
  public void onCancel(ModelDatabase db) {

  }

  @Override
  public void onOpen(ModelDatabase db) {

  }

  @Override
  public void onClose(ModelDatabase db) {

  }

  @Override
  public void onSave(ModelDatabase db) {

  }

  @Override
  public void onAdd(ModelDatabase db, String label, ModelDatabase.Error error) {

  }

  @Override
  public void onRemove(ModelDatabase db, String label, ModelDatabase.Error error) {

  }

  @Override
  public void onActivate(ModelDatabase db) {

  }

  @Override
  public void onDeactivate(ModelDatabase db) {

  }

  /**
   * open(p) calls close again, so the old handle is released before the new file opens either way.
   * Activation follows open, and the publication is recorded last.
   */
  public synchronized void attach(Publication p) {
    if (this.db != null) {
      this.db.close();
      this.db = null;
    }

    open(p);
    ModelDatabase.activate(this.db);
    publication = p;
  }

  public synchronized void detach() {
    if (db != null) {
      db.close();
      db = null;
    }

    publication = null;
  }

  public Publication getPublication() {
    return publication;
  }

  /**
   * The file name always ends in ".mdl", so ModelDatabase.open never gets an empty name and db is
   * set to a new instance; the result is true regardless.
   */
  public synchronized boolean open(Publication publication) {
    close();

    String file = StorageManager.instance().getPathForItemResource(publication.getId()) + ".mdl";
    db = ModelDatabase.open(file, instance);

    return true;
  }

  public synchronized void close() {
    if (db != null) {
      db.close();
      db = null;
    }
  }

  /**
   * Deletes the publication's database file from disk without touching the open handle.
   */
  public synchronized void remove(Publication publication) {
    String file = StorageManager.instance().getPathForItemResource(publication.getId()) + ".mdl";
    File f = new File(file);
    if (f.exists()) {
      f.delete();
    }
  }

  public synchronized boolean isOpen() {
    return db != null;
  }

  public synchronized boolean contains(String imageID) {
    if (db == null) {
      Logger.w("Invalid db handle.");
      return false;
    }

    return db.contains(imageID);
  }

  /**
   * Adds only when path names an existing non-directory entry. Otherwise nothing is reported, and
   * any Error returned by ModelDatabase.add is dropped too.
   */
  public synchronized void add(String path, String imageID) {
    if (db == null) {
      Logger.w("Invalid db handle.");
      return;
    }

    File f = new File(path);
    if (f.exists()) {
      if (!f.isDirectory())
        db.add(path, imageID);
    }
  }

  public synchronized void remove(String imageID) {
    if (db == null) {
      Logger.w("Invalid db handle.");
      return;
    }

    db.remove(imageID);
  }

  /**
   * With no open handle or an empty database, the publication's .mdl file is deleted instead of
   * saved, so saving an emptied database removes it from disk. A size of 0 from a missing native
   * call leads to the same deletion.
   */
  public synchronized void save(Publication publication) {
    Logger.d("saveMDL()");

    if (db == null) {
      Logger.e("tret: null");
    }
    if (db == null || db.size() <= 0) {
      String file = StorageManager.instance().getPathForItemResource(publication.getId()) + ".mdl";
      File mdlFile = new File(file);

      if (mdlFile.exists()) {
        mdlFile.delete();
      }
    } else {
      db.save();
    }
  }

}
