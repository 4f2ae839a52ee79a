/*
 * Serves the app's bundled assets to other apps through a content provider, addressed by URI. The
 * URI path without its leading slash is the asset name. openAssetFile and openTypedAssetFile
 * return a descriptor from the AssetManager captured in onCreate. query returns a one-row cursor
 * describing the asset. Every asset is labelled as a JPEG, and insert, update, delete and openFile
 * return empty results.
 */
package com.meldetec.musikinstrumenindia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set in onCreate, and every open or query below uses it, so onCreate must have run first.
     */
    private AssetManager assetManager;

    /**
     * Formats a string resource with the URI, giving the message for each FileNotFoundException
     * thrown here.
     */
    private static String buildErrorMessage(Uri uri) {
        return AndromoApplication.getAppResources().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every asset is reported as a JPEG image.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Strip the leading slash to get the asset name
        String name = uri.getPath().substring(1);
        if (name == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
        try {
            // openFd only works for assets stored uncompressed in the package; any IOException it
            // throws is reported to the caller as FileNotFoundException.
            return assetManager.openFd(name);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    /**
     * Ignores mimeTypeFilter and opts and opens the asset exactly as openAssetFile does.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        String name = uri.getPath().substring(1);
        if (name == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
        try {
            return assetManager.openFd(name);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Query the length from the file
        long length = 0;

        String name = uri.getPath().substring(1);
        if (name != null) {
            try {
                // The descriptor is opened only to read the asset's length and is closed straight
                // away; if opening fails, length stays 0.
                AssetFileDescriptor fd = assetManager.openFd(name);
                if (fd != null) {
                    length = fd.getLength();
                    fd.close();
                }
            } catch (IOException e) {
            }
        }

        // The size column is left out when the length is unknown
        String[] columnNames = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATA };
        // A missing or empty asset leaves length at 0, so the SIZE column is dropped. Each row
        // below must list its values in the same order as these columns.
        if (length == 0) {
            columnNames = new String[]{ OpenableColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATA };
        }

        MatrixCursor cursor = new MatrixCursor(columnNames);
        if (length == 0) {
            // For a URI path "/img/photo.jpg", the asset "img/photo.jpg" is opened, while both the
            // display name and DATA hold only "photo.jpg".
            cursor.addRow(new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() });
        } else {
            cursor.addRow(new Object[]{uri.getLastPathSegment(), length, "image/jpeg", uri.getLastPathSegment() });
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
