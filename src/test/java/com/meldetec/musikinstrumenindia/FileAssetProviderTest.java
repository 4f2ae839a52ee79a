/*
 * Checks the content provider that serves bundled assets under its authority. A query on a content
 * URI gives the file's display name, MIME type and size, and opening the same URI reads the asset.
 * A path with no asset behind it yields a cursor without a size column, and opening it throws
 * FileNotFoundException. Robolectric sets up the provider once per test instance, and the tests
 * call it directly, with no content resolver in between.
 */
package com.meldetec.musikinstrumenindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {

    /**
     * Everything after this base is read as the asset path, so BASE + PHOTO names the bundled
     * photo_1.jpg.
     */
    private static final String BASE = "content://com.meldetec.musikinstrumenindia.provider.FileAssetProvider/";
    private static final String PHOTO = "Gallery95793/gallery_635536_417767_95793/photo_1.jpg";

    private final FileAssetProvider provider = Robolectric.setupContentProvider(FileAssetProvider.class);

    @Test
    public void queryGivesNameSizeAndTypeAndOpenReadsTheAsset() throws Exception {
        Uri uri = Uri.parse(BASE + PHOTO);
        try (Cursor cursor = provider.query(uri, null, null, null, null);
             AssetFileDescriptor fd = provider.openAssetFile(uri, "r")) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo_1.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex("mime_type")));
            long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            assertTrue(size > 0);
            // The size reported by the cursor must equal the descriptor's length, so a client may
            // rely on either one.
            assertEquals(size, fd.getLength());
            byte[] head = new byte[2];
            assertEquals(2, fd.createInputStream().read(head));
            // 0xFF 0xD8 is the start marker every JPEG file begins with, which agrees with the
            // image/jpeg type above.
            assertEquals((byte) 0xFF, head[0]);
            assertEquals((byte) 0xD8, head[1]);
        }
    }

    @Test
    public void missingAssetHasNoSizeAndFailsToOpen() {
        Uri uri = Uri.parse(BASE + "Gallery95793/none.jpg");
        try (Cursor cursor = provider.query(uri, null, null, null, null)) {
            // getColumnIndex returns -1 for an absent column, so the size is left out entirely
            // rather than reported as zero.
            assertFalse(cursor.getColumnIndex(OpenableColumns.SIZE) >= 0);
        }
        try {
            provider.openAssetFile(uri, "r");
            fail();
        } catch (FileNotFoundException e) {
            // The message carries the whole URI that failed.
            assertEquals("Unable to open file: " + uri, e.getMessage());
        }
    }
}
