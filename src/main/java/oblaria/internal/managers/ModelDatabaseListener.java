/*
 * Receives ModelDatabase events from its static dispatchers; add and remove also carry the item
 * label and the status as an Error.
 */
package oblaria.internal.managers;

public interface ModelDatabaseListener {

  void onCancel(ModelDatabase db);
  void onOpen  (ModelDatabase db);
  void onClose (ModelDatabase db);
  void onSave  (ModelDatabase db);
  void onAdd   (ModelDatabase db, String label, ModelDatabase.Error error);
  void onRemove(ModelDatabase db, String label, ModelDatabase.Error error);
  void onActivate  (ModelDatabase db);
  void onDeactivate(ModelDatabase db);

}
