// Stands in for the device's external-storage documents provider behind the system folder chooser: each storage root is a folder of this machine.
package com.dordarel.nata.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class StorageDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final Map<String, File> roots = new HashMap<>();

    /** Mounts a folder as a storage root ("primary" is the device's own) and returns the tree URI the chooser hands for {@code path} in it. */
    public static Uri tree(String rootId, File folder, String path) {
        roots.put(rootId, folder);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, rootId + ":" + path);
    }

    private static File file(String documentId) throws FileNotFoundException {
        String[] id = documentId.split(":", 2);
        File root = roots.get(id[0]);
        if (root == null) throw new FileNotFoundException(documentId);
        return id[1].isEmpty() ? root : new File(root, id[1]);
    }

    private static String id(String parentId, String name) {
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document's row, or its children's rows for a ".../children" URI. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String documentId = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            File file = file(documentId);
            boolean children = "children".equals(uri.getLastPathSegment());
            for (File f : children ? file.listFiles() : file.exists() ? new File[]{file} : new File[0]) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, children ? id(documentId, f.getName()) : documentId)
                        .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                                | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
            }
        } catch (FileNotFoundException e) {
            // an unmounted root has no documents
        }
        return cursor;
    }

    /** The documents contract's create and delete calls. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only create and delete are handled here; any other method, renaming included, returns an
        // empty bundle, whereas the device's provider renames and throws for methods it does not
        // support.
        Uri uri = extras.getParcelable("uri");
        String documentId = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        try {
            if (method.equals("android:createDocument")) {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                boolean dir = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
                int dot = dir || name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
                String childId = id(documentId, name);
                // as the device's provider does, a name that exists gives a free one: "name (1).ext"
                for (int n = 1; file(childId).exists(); n++) {
                    childId = id(documentId, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
                }
                File file = file(childId);
                // A failed mkdir or createNewFile leaves the bundle without a URI, where the
                // device's provider throws IllegalStateException.
                if (dir ? file.mkdir() : file.createNewFile()) {
                    out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, childId));
                }
            } else if (method.equals("android:deleteDocument") && !file(documentId).delete()) {
                throw new IllegalStateException("Failed to delete " + documentId);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while DocumentsProvider returns the document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
