/*
 * Restores print content from a backup archive in two phases. First it opens the backup's URI
 * through the content resolver and reads each ZIP entry fully into memory. Resource and model
 * database entries are written to storage, and publications are collected from JSON entries and
 * from model database file names. Then, inside one data transaction, it opens the model database
 * for each collected publication, marks the images found there as added, saves the collections
 * holding such images and the publication, and finally asks the data manager to check consistency.
 * Open, parse and I/O failures record an Internal error and end the operation early.
 */
package oblaria.internal.operation;

import android.content.Context;
import android.net.Uri;

import oblaria.api.Engine;
import oblaria.api.content.BackupInfo;
import oblaria.api.content.ContentManager;
import oblaria.api.content.Operation;
import oblaria.api.content.Restore;
import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.managers.ModelDatabaseProxy;
import oblaria.internal.managers.SettingsManager;
import oblaria.internal.managers.StorageManager;
import oblaria.internal.model.DataManager;
import oblaria.internal.model.PrintContentParser;
import oblaria.internal.utils.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final public class RestoreOperation extends BaseOperation {

    public RestoreOperation(Restore content)
    {
        super(content);
    }

    @Override
    protected void setStatus(int status) {
        super.setStatus(status);
        if (status == Status_Started) {
            ContentManager.instance().setStatus(contentOperation, Operation.Status.Prepairing);
        } else if (status == Status_Cancelled) {
            ContentManager.instance().setStatus(contentOperation, Operation.Status.Interrupted);
        } else if (status == Status_Completed) {
            ContentManager.instance().setStatus(contentOperation, Operation.Status.Done);
        }
    }

    @Override
    protected void startOperation() throws CancelException
    {
        ModelDatabaseProxy mdp = ModelDatabaseProxy.instance();
        ContentManager cm = ContentManager.instance();
        DataManager dm = DataManager.instance();

        Context context = Engine.instance().getContext();

        // Checked before the archive is opened; the next check comes only after every entry has
        // been read, so a cancel during extraction leaves all files already written in place.
        checkCanceled();

        BackupInfo backupInfo = ((Restore) contentOperation).getBackupInfo();
        Uri uri = backupInfo.getUri();
        InputStream inputStream;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            cm.setError(contentOperation, Operation.Error.Internal);
            Logger.e(e);
            return;
        }


        // Read before any entry is processed, so a model database file is matched only against
        // publications stored before this restore, never against ones parsed from JSON entries in
        // the same archive.
        List<Publication> allPublicationList = dm.getAllPublications();
        List<Publication> addedPublicationList = new ArrayList<Publication>();

        try {
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            try {
                ZipEntry entry;
                // Each entry is buffered whole before its name is examined, so entries of any
                // other kind are read and then ignored.
                while ((entry = zipInputStream.getNextEntry()) != null) {

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    byte data[] = new byte[BUFFER_SIZE];


                    int count;
                    while ((count = zipInputStream.read(data)) != -1) {
                        byteArrayOutputStream.write(data, 0, count);
                    }

                    String filename = entry.getName();

                    // Resource extraction
                    if (filename.startsWith("resources/")) {
                        // Strips the ten-character "resources/" prefix; e.g. "resources/img/a.png"
                        // becomes "img/a.png".
                        filename = filename.substring(10);
                        Logger.e("Resources: "+filename);
                        if (!isRelativeInnerPath(filename)) {
                            Logger.e("Restore: skipping resource entry '" + filename + "'");
                            continue;
                        }
                        File resourceFile = new File(StorageManager.instance().getPathForItemResource(filename));
                        // An existing resource file is kept as it is, unlike model database files
                        // below, which are deleted and rewritten.
                        if (!resourceFile.exists()) {
                            FileOutputStream fileOutputStream = new FileOutputStream(resourceFile);
                            try {
                                byteArrayOutputStream.writeTo(fileOutputStream);
                            } finally {
                                fileOutputStream.close();
                            }
                        }
                        continue;
                    }

                    // JSON parsing
                    if (filename.endsWith(".json")) {

                        // Decodes the bytes with the platform's default charset.
                        String jsonString = byteArrayOutputStream.toString();

                        PrintContentParser.ParsingResult parsingResult = PrintContentParser.create().parse(jsonString, PrintContentParser.ParsingContent.Restore);
                        if (parsingResult.isSuccessful()) {
                            addedPublicationList.addAll(parsingResult.getPublicationList());
                        } else {
                            Logger.e("Restore: JSON parsing error!");
                            cm.setError(contentOperation, Operation.Error.Internal);
                            // The finally below still closes the ZIP stream, but no transaction
                            // has started, so publications parsed from earlier JSON entries are
                            // not saved.
                            return;
                        }

                        continue;
                    }

                    // Custom extract, for example: ".mdl"
                    if (filename.endsWith(".mdl")) {

                        // only restore a ".mdl" that belongs to an already known publication
                        boolean containInAdded = false;
                        for (Publication publication : allPublicationList) {
                            // With a stored publication whose id is 42, only an entry named
                            // exactly "42.mdl" matches; the same name under a directory does not.
                            if (filename.equals(publication.getId()+".mdl")) {
                                addedPublicationList.add(publication);
                                containInAdded = true;
                                break;
                            }
                        }

                        if (containInAdded) {

                            String publicationMDLFilePath = StorageManager.instance().getPathForItemResource(filename);
                            File publicationMDL = new File(publicationMDLFilePath);

                            if (publicationMDL.exists()) {
                                publicationMDL.delete();
                            }

                            FileOutputStream fileOutputStream = new FileOutputStream(publicationMDL);
                            try {
                                byteArrayOutputStream.writeTo(fileOutputStream);
                            } finally {
                                fileOutputStream.close();
                            }
                        }

                        continue;
                    }

                }

            } finally {
                // Closing the ZIP stream also closes the input stream it wraps, whether reading
                // succeeded, parsing failed or an I/O error was thrown.
                zipInputStream.close();
            }
        } catch (IOException e) {
            cm.setError(contentOperation, Operation.Error.Internal);
            Logger.e(e);
            return;
        }

        checkCanceled();

        SettingsManager.DataTransaction transaction = dm.startTransaction();
        try {

            for (Publication publication : addedPublicationList) {

                // Marked before the model database is opened, so a publication whose database then
                // fails to open is still marked referred.
                dm.setContentReferred(publication.getContent(), true);

                boolean closeRequired = false;
                if (!mdp.isOpen()) {
                    if (mdp.open(publication)) {
                        closeRequired = true;
                    } else {
                        Logger.d("Can't open database");
                        cm.setError(contentOperation, Operation.Error.Internal);
                        // This return ends the whole restore and leaves later publications
                        // unprocessed; the outer finally still ends the transaction, but
                        // checkConsistency is skipped.
                        return;
                    }
                }

                try {

                    for (Collection collection : publication.getCollections()) {

                        // A collection is saved only if at least one of its images is in the open
                        // model database, and each image found there is marked as added.
                        boolean collectionIsActive = false;
                        for (Image image : collection.getImages()) {
                            if (mdp.contains(image.getId())) {
                                collectionIsActive = true;
                                dm.setImageAddedToMDL(image, true);
                            }
                        }

                        if (collectionIsActive) {
                            dm.saveCollection(collection, transaction);
                        }
                    }

                    dm.savePublication(publication, transaction);

                } finally {
                    // Saved even if saving a collection or the publication throws, and closed only
                    // when it was opened for this publication.
                    mdp.save(publication);
                    if (closeRequired) {
                        mdp.close();
                    }
                }

            }

        } finally {
            dm.endTransaction(transaction);
        }

        dm.checkConsistency();
    }

    private static final int BUFFER_SIZE = 1024;

    private static boolean isRelativeInnerPath(String name) {
        // Rejects paths starting with a slash or backslash, any name containing a colon, and any
        // ".." segment: "img/a.png" passes, while "/a", "c:x" and "a/../b" fail; "x..y" passes
        // because only whole segments are compared.
        if (name.startsWith("/") || name.startsWith("\\") || name.indexOf(':') >= 0) {
            return false;
        }
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
