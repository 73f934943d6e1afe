/*
 * Writes a zip backup to the content URI in the request's BackupInfo. The scope is chosen the same
 * way as for activation. Each publication in scope yields an "<id>.json" entry: the publication's
 * JSON, holding a "collections" array, where each collection holds an "image" array. It is
 * followed by "<id>.mdl" if that file exists. Each image's resource file is written under
 * "resources/" during the walk, before the JSON entry. The inner Compressor owns the
 * ZipOutputStream; startOperation opens it first and closes it in a finally block. Failures set
 * Operation.Error.Internal and are logged, but most of them do not stop the walk.
 */
package oblaria.internal.operation;

import android.content.Context;
import android.net.Uri;

import oblaria.api.Engine;
import oblaria.api.content.Backup;
import oblaria.api.content.BackupInfo;
import oblaria.api.content.ContentManager;
import oblaria.api.content.Operation;
import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.api.Resource;
import oblaria.internal.managers.StorageManager;
import oblaria.internal.model.DataManager;
import oblaria.internal.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackupOperation extends BaseOperation {

    public BackupOperation(Backup operation) {
        super(operation);
    }

    /**
     * Applies the same status mapping as activation. Status_NotStarted sends nothing.
     */
    @Override
    protected void setStatus(int status) {
        super.setStatus(status);
        if (status == Status_Started)
            ContentManager.instance().setStatus(contentOperation, Operation.Status.Prepairing);
        else if (status == Status_Cancelled)
            ContentManager.instance().setStatus(contentOperation, Operation.Status.Interrupted);
        else if (status == Status_Completed)
            ContentManager.instance().setStatus(contentOperation, Operation.Status.Done);
    }

    @Override
    protected void startOperation() throws CancelException {
        final ContentManager cm = ContentManager.instance();
        checkCanceled();
        // The cast holds because the only constructor takes a Backup.
        BackupInfo backupInfo = ((Backup) contentOperation).getBackupInfo();
        Uri uri = backupInfo.getUri();

        Compressor compressor = new Compressor(uri);
        // When the URI cannot be opened, nothing is written. The error is set and run still marks
        // the operation Completed.
        if (!compressor.open()) {
            ContentManager.instance().setError(contentOperation, Operation.Error.Internal);
            Logger.e("Backup: Can't create zip file!");
            return;
        }

        try {
            // Publication, collection and image nest as in activation. The single-item branches
            // set the outer slots to 1 and move them from 0 to 1 around the call.
            if (contentOperation.getPublication() == null)
                backupPublications(compressor);
            else if (contentOperation.getCollection() == null) {
                /// Backup single publication
                {
                    cm.setProgressCounts(contentOperation, 1, -1, -1);
                    cm.setProgressIndexes(contentOperation, 0, -1, -1);
                    backupPublication(compressor, contentOperation.getPublication());
                    cm.setProgressIndexes(contentOperation, 1, -1, -1);
                }
            } else if (contentOperation.getImage() == null) {
                /// Backup single collection
                {
                    cm.setProgressCounts(contentOperation, 1, 1, -1);
                    cm.setProgressIndexes(contentOperation, 0, 0, -1);
                    backupCollection(compressor, contentOperation.getPublication(), contentOperation.getCollection());
                    cm.setProgressIndexes(contentOperation, 1, 1, -1);
                }
            } else {/// Backup single image
                cm.setProgressCounts(contentOperation, 1, 1, 1);
                cm.setProgressIndexes(contentOperation, 0, 0, 0);
                backupImage(compressor, contentOperation.getPublication(), contentOperation.getCollection(),
                        contentOperation.getImage());
                cm.setProgressIndexes(contentOperation, 1, 1, 1);
            }
        } finally {
            // Closing in finally writes the zip's end even after a cancel, so the entries added
            // before it stay readable.
            compressor.close();
        }
    }

    /**
     * Takes publications from ContentManager. publications.size() is read on each pass, and the
     * final index equals the size.
     */
    private void backupPublications(Compressor compressor) throws CancelException {
        ContentManager cm = ContentManager.instance();
        List<Publication> publications = cm.getPublications();
        cm.setProgressCounts(contentOperation, publications.size(), -1, -1);
        for (int i = 0; i < publications.size(); i++) {
            checkCanceled();
            Publication publication = publications.get(i);
            cm.setProgressIndexes(contentOperation, i, -1, -1);
            backupPublication(compressor, publication);
        }
        cm.setProgressIndexes(contentOperation, publications.size(), -1, -1);
    }

    /**
     * Builds the JSON tree while streaming each image's resource into the zip at once, so resource
     * entries come before the publication's JSON and MDL entries. If a JSONException is thrown
     * before the publication object is built, the object stays null. The error branch then runs
     * and no JSON or MDL entry is written, though resources already added stay in the zip.
     */
    private void backupPublication(Compressor compressor, Publication publication) throws CancelException {
        ContentManager cm = ContentManager.instance();
        JSONObject publicationJSONObject = null;
        try {
            JSONArray collectionsJSONArray = new JSONArray();
            List<Collection> collections = publication.getCollections();
            cm.setProgressCounts(contentOperation, -2, collections.size(), -1);
            for (int i = 0; i < collections.size(); i++) {
                checkCanceled();
                Collection collection = collections.get(i);

                JSONArray imagesJsonArray = new JSONArray();
                List<Image> images = collection.getImages();
                cm.setProgressIndexes(contentOperation, -2, i, -1);
                // The image count is reset for each collection, so the third slot always counts
                // the images of the current collection only.
                cm.setProgressCounts(contentOperation, -2, -2, images.size());
                for (int j = 0; j < images.size(); j++) {
                    checkCanceled();
                    Image image = images.get(j);
                    cm.setProgressIndexes(contentOperation, -2, -2, j);

                    JSONObject imageJSON = image.toJson();
                    imagesJsonArray.put(imageJSON);

                    addResourceFile(image, compressor);
                }
                cm.setProgressIndexes(contentOperation, -2, -2, images.size());

                JSONObject collectionJSON = collection.toJson();
                // A restore must read images under "image" and collections under "collections",
                // the keys used here.
                collectionJSON.put("image", imagesJsonArray);
                collectionsJSONArray.put(collectionJSON);
            }
            cm.setProgressIndexes(contentOperation, -2, collections.size(), -1);

            publicationJSONObject = publication.toJson();
            publicationJSONObject.put("collections",
                    collectionsJSONArray);
        } catch (JSONException ignored) {
        }
        if (publicationJSONObject == null){
            ContentManager.instance().setError(contentOperation, Operation.Error.Internal);
            Logger.e("Backup publication: JSON error!");
        } else {
            addPublicationJson(publicationJSONObject, publication, compressor);
            addPublicationMDL(publication, compressor);
        }
    }

    /**
     * Writes a publication JSON that holds only this collection, so its "<id>.json" entry lists a
     * single collection. The whole publication's MDL file is still added.
     */
    private void backupCollection(Compressor compressor, Publication publication,
                                  final Collection collection) throws CancelException {
        final ContentManager cm = ContentManager.instance();
        JSONObject publicationJSONObject = null;
        try {
            JSONArray collectionsJSONArray = new JSONArray();
            JSONArray imagesJsonArray = new JSONArray();
            List<Image> images = collection.getImages();
            cm.setProgressCounts(contentOperation, 1, 1, images.size());
            for (int j = 0; j < images.size(); j++) {
                checkCanceled();
                Image image = images.get(j);
                cm.setProgressIndexes(contentOperation, -2, -2, j);
                JSONObject imageJSON = image.toJson();
                imagesJsonArray.put(imageJSON);

                addResourceFile(image, compressor);
            }
            cm.setProgressIndexes(contentOperation, -2, -2, images.size());

            JSONObject collectionJSON = collection.toJson();
            collectionJSON.put("image", imagesJsonArray);
            collectionsJSONArray.put(collectionJSON);

            publicationJSONObject = publication.toJson();
            publicationJSONObject.put("collections", collectionsJSONArray);

        } catch (JSONException e) {
            ContentManager.instance().setError(contentOperation, Operation.Error.Internal);
            Logger.e(e);
        }
        if (publicationJSONObject == null) {
            ContentManager.instance().setError(contentOperation, Operation.Error.Internal);
            Logger.e("Backup collection: JSON error!");
            return;
        }
        addPublicationJson(publicationJSONObject, publication, compressor);
        addPublicationMDL(publication, compressor);
    }

    /**
     * Has no cancel check, since it handles one image. The image is wrapped in its collection and
     * then its publication, so the JSON keeps the same nesting as a full backup.
     */
    private void backupImage(Compressor compressor, Publication publication,
                             Collection collection, final Image image) {
        JSONObject publicationJSONObject = null;
        JSONArray collectionsJSONArray = new JSONArray();
        try {
            JSONArray imagesJsonArray = new JSONArray();
            JSONObject imageJSON = image.toJson();
            imagesJsonArray.put(imageJSON);

            addResourceFile(image, compressor);

            JSONObject collectionJSON = collection.toJson();
            collectionJSON.put("image", imagesJsonArray);
            collectionsJSONArray.put(collectionJSON);

            publicationJSONObject = publication.toJson();
            publicationJSONObject.put("collections", collectionsJSONArray);
        } catch (JSONException ignored) {
        }
        if (publicationJSONObject == null) {
            ContentManager.instance().setError(contentOperation, Operation.Error.Internal);
            Logger.e("Backup image: JSON error!");
            return;
        }
        addPublicationJson(publicationJSONObject, publication, compressor);
        addPublicationMDL(publication, compressor);
    }

    /**
     * The entry is named after the publication id, for example "p1.json". Compressor closes the
     * byte stream after copying it.
     */
    private void addPublicationJson(JSONObject publicationJSONObject, Publication publication,
                                    Compressor compressor){
        InputStream inputStream = new ByteArrayInputStream(publicationJSONObject.toString().getBytes());
        String jsonFileName = publication.getId() + ".json";
        compressor.addFile(inputStream, jsonFileName);
    }

    private void addPublicationMDL(Publication publication, Compressor compressor){
        // The MDL path is the storage path for the publication id plus ".mdl". A missing file is
        // skipped without an error.
        String publicationMDLFilePath = StorageManager.instance().getPathForItemResource(publication.getId()) + ".mdl";
        File publicationMDLFile = new File(publicationMDLFilePath);
        if(publicationMDLFile.exists()){
            try {
                InputStream publicationMDLStream = new FileInputStream(publicationMDLFile);
                String mdlFileName = publication.getId() + ".mdl";
                // No close is needed here, because addFile closes the stream once the zip is open.
                compressor.addFile(publicationMDLStream, mdlFileName);
            } catch (FileNotFoundException e) {
                ContentManager.instance().setError(contentOperation, Operation.Error.Internal);
                Logger.e(e);
            }
        }
    }

    /**
     * Derives the entry name from the last path segment. "/data/res/a.png" becomes
     * "resources/a.png". A path with no "/" or ending in "/" is skipped, as is a file that does
     * not exist.
     */
    private void addResourceFile(Image image, Compressor compressor){
        final DataManager dm = DataManager.instance();
        Resource imageResource = dm.getImageResource(image);
        if (imageResource != null) {
            final String resourcePath = imageResource.getPath();
            // With fromIndex set to the last position, this finds the same index as a plain
            // lastIndexOf.
            int index = resourcePath.lastIndexOf("/", resourcePath.length() - 1);
            if(index != -1 && index + 1 < resourcePath.length()) {
                String resourceFileName = resourcePath.substring(index + 1);
                File resourceFile = new File(resourcePath);
                if (resourceFile.exists()) {
                    try {
                        InputStream resourceFileStream = new FileInputStream(resourceFile);
                        String entryName = "resources/" + resourceFileName;
                        // Two images whose resources share a file name map to the same entry name.
                        // The second one ends in the ZipException handled in addFile.
                        compressor.addFile(resourceFileStream, entryName);
                    } catch (FileNotFoundException e) {
                        ContentManager.instance().setError(contentOperation, Operation.Error.Internal);
                        Logger.e(e);
                    }
                }
            }
        }
    }

    /**
     * A non-static inner class, so its failures can set errors on the enclosing operation's
     * contentOperation.
     */
    private final class Compressor {
        private static final int BUFFER_SIZE = 1024;

        /**
         * Holds twice BUFFER_SIZE, but each read fills at most BUFFER_SIZE bytes.
         */
        private final byte[] data = new byte[BUFFER_SIZE * 2];

        private ZipOutputStream outStream;
        private final Uri uri;

        public Compressor(Uri uri) {
            this.uri = uri;
        }

        /**
         * Opens the URI through the app's ContentResolver. A FileNotFoundException is swallowed
         * and returns false, so startOperation reports the error.
         */
        public boolean open() {
            final Context context = Engine.instance().getContext();
            try {
                OutputStream dest = context.getContentResolver().openOutputStream(uri);
                outStream = new ZipOutputStream(new BufferedOutputStream(dest));
                if (outStream != null)
                    return true;
            } catch (FileNotFoundException ignored) {
            }
            return false;
        }

        public void close() {
            if (outStream != null) {
                try {
                    // A zip whose close fails lacks its central directory and can't be read, so the
                    // backup ends with an error.
                    outStream.close();
                } catch (IOException e) {
                    ContentManager.instance().setError(contentOperation, Operation.Error.Internal);
                    Logger.e(e);
                }
                // Clearing the field makes a later addFile return false and makes a second close
                // do nothing.
                outStream = null;
            }
        }

        /**
         * Returns false when the zip is closed or on I/O error, which also sets the operation's
         * error; the input stream is closed either way once the zip is open.
         */
        public boolean addFile(InputStream inputStream, String fileName) {
            boolean added = false;
            if (outStream != null) {
                int count;
                // The entry name is used as given, for example "p1.json" or "resources/a.png".
                ZipEntry entry = new ZipEntry(fileName);
                // try-with-resources closes the buffered stream, which also closes the caller's
                // input stream.
                try (BufferedInputStream bufferedFileStream = new BufferedInputStream(inputStream, BUFFER_SIZE)) {
                    outStream.putNextEntry(entry);
                    // Copies the data in chunks of at most BUFFER_SIZE bytes until read returns
                    // -1.
                    while ((count = bufferedFileStream.read(data, 0, BUFFER_SIZE)) != -1) {
                        outStream.write(data, 0, count);
                    }
                    added = true;
                } catch (ZipException duplicate) {
                    // A resource file that two images share is already in the zip under this name.
                } catch (IOException e) {
                    ContentManager.instance().setError(contentOperation, Operation.Error.Internal);
                    Logger.e(e);
                }
            }
            // A duplicate entry returns false without setting an error.
            return added;
        }
    }
}
