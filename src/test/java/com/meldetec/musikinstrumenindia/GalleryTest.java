/*
 * Exercises the photo gallery screen under Robolectric with native graphics, so bitmaps really
 * decode and can be compared pixel by pixel. The grid's thumbnails must be the very drawables held
 * in the shared bitmap cache, and a tap opens the photo screen. The long-press context menu sets a
 * wallpaper or shares a photo. The wallpaper tests walk the storage-permission path and the copy
 * into the public Pictures folder. They also check the media-store insert caught by
 * LegacyMediaStore, then the chooser or the direct WallpaperManager fallback. The helpers rows,
 * choose and awaitImage drive the views, while decode and bytes give the expected pixels and file
 * contents from the bundled assets.
 */
package com.meldetec.musikinstrumenindia;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /**
     * Asset folder holding both thumbnails and full photos; each thumbnail name from the string
     * array is appended to it to form the asset path and the cache key.
     */
    private static final String FOLDER = "Gallery95793/gallery_635536_417767_95793/";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gridShowsEveryThumbnailFromTheCache() throws Exception {
        Gallery95793 gallery = Robolectric.buildActivity(Gallery95793.class).setup().get();
        String[] thumbs = app.getResources().getStringArray(R.array.Gallery95793_photo_index_files);
        ViewGroup rows = rows(gallery);
        // One row per entry in the thumbnail array.
        assertEquals(thumbs.length, rows.getChildCount());
        for (int i = 0; i < thumbs.length; i++) {
            ImageView thumbnail = awaitImage(rows.getChildAt(i).findViewById(R.id.thumbnail));
            BitmapDrawable cached = BitmapCache.getInstance(app).getDrawable(FOLDER + thumbs[i], null);
            // assertSame proves the view shows the exact drawable the cache holds under the
            // folder-prefixed key, not a second decode; sameAs then compares its pixels with a
            // direct decode of the asset.
            assertSame(cached, thumbnail.getDrawable());
            assertTrue(cached.getBitmap().sameAs(decode(FOLDER + thumbs[i])));
        }
    }

    @Test
    public void tapOpensThatPhotoAndUpReturns() throws Exception {
        Gallery95793 gallery = Robolectric.buildActivity(Gallery95793.class).setup().get();
        // Row 1 is the second photo, so the photo screen must end up showing photo_2.jpg.
        rows(gallery).getChildAt(1).performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery95793_Content.class.getName(), open.getComponent().getClassName());

        // The intent the gallery started is replayed into a new activity, as the system would, so
        // its extras alone decide which photo loads.
        Gallery95793_Content content = Robolectric.buildActivity(Gallery95793_Content.class, open).setup().get();
        ImageView photo = awaitImage(content.findViewById(R.id.photo));
        assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap().sameAs(decode(FOLDER + "photo_2.jpg")));
        // Up must start the gallery again and finish the photo screen.
        content.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Gallery95793.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
        assertTrue(content.isFinishing());
    }

    @Test
    public void wallpaperAsksForStoragePermissionThenCopiesThePhotoAndOpensTheChooser() throws Exception {
        // The permission starts denied, so choosing the wallpaper entry has to go through the
        // request path.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        Gallery95793 gallery = Robolectric.buildActivity(Gallery95793.class).setup().get();
        // With the rationale flag set, the screen shows its explanation dialog before requesting.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(gallery, 0, R.string.photo_context_menu_wallpaper);

        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.file_save_permission_request), shadowOf(rationale).getMessage());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        // Request code 2 is the code the screen uses here; the result below is sent back with the
        // same code.
        assertEquals(2, request.requestCode);
        // Drops what was started so far, so the chooser is the next activity read below.
        shadowOf(gallery).clearNextStartedActivities();

        // Registered under MediaStore.AUTHORITY before the result, so the screen's insert for the
        // copied file lands in LegacyMediaStore and its data field can be checked.
        LegacyMediaStore media = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The grant on the host plus this callback stand for the system's answer; the callback is
        // what resumes the wallpaper action.
        gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Musik Instrumen India/wallpaper.jpg");
        // The copy must be byte-identical to photo_1.jpg, the asset of row 0.
        assertArrayEquals(bytes(app.getAssets().open(FOLDER + "photo_1.jpg")), bytes(new FileInputStream(copy)));
        // The inserted DATA path is the copy's absolute path.
        assertEquals(copy.getAbsolutePath(), media.data);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android.intent.action.ATTACH_DATA", attach.getAction());
        assertEquals("image/*", attach.getType());
        // LegacyMediaStore.insert appends 1 to the URI it receives, so this data shows the attach
        // intent carries the URI the insert returned.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), attach.getData());
    }

    @Test
    public void withoutRationaleThePermissionIsRequestedAndARefusalSetsNothing() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        Gallery95793 gallery = Robolectric.buildActivity(Gallery95793.class).setup().get();
        // No rationale flag is set here, so the screen requests the permission at once with no
        // dialog in between.
        choose(gallery, 0, R.string.photo_context_menu_wallpaper);
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(gallery).clearNextStartedActivities();
        // A denied result must start nothing and must not create the app's folder under Pictures.
        gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Musik Instrumen India").exists());
    }

    @Test
    public void withNoChooserTheWallpaperIsSetDirectlyAndTheChangeIsToasted() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        Gallery95793 gallery = Robolectric.buildActivity(Gallery95793.class).setup().get();
        // With activity checking on, starting an intent that no activity handles fails, so the
        // chooser cannot start and the wallpaper is set through WallpaperManager instead.
        shadowOf(app).checkActivities(true);
        choose(gallery, 2, R.string.photo_context_menu_wallpaper);
        // Row 2 is photo_3.jpg; the system wallpaper must match its decoded pixels.
        assertTrue(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)
                .sameAs(decode(FOLDER + "photo_3.jpg")));
        // The success toast follows the wallpaper-changed broadcast, which the test sends itself.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedCopyShowsTheFailure() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file where the app's folder belongs keeps the folder from being created, so the
        // copy fails.
        assertTrue(new File(pictures, "Musik Instrumen India").createNewFile());
        Gallery95793 gallery = Robolectric.buildActivity(Gallery95793.class).setup().get();
        choose(gallery, 0, R.string.photo_context_menu_wallpaper);
        // On failure a toast explains it and no chooser starts.
        assertEquals(app.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheProviderUriOfThePhotoWhichOpens() throws Exception {
        Gallery95793 gallery = Robolectric.buildActivity(Gallery95793.class).setup().get();
        choose(gallery, 1, R.string.photo_context_menu_share);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is the provider URI for the asset path, not a copied file; reading it
        // through the content resolver must give the asset's bytes.
        assertEquals("content://com.meldetec.musikinstrumenindia.provider.FileAssetProvider/" + FOLDER + "photo_2.jpg",
                stream.toString());
        assertArrayEquals(bytes(app.getAssets().open(FOLDER + "photo_2.jpg")),
                bytes(app.getContentResolver().openInputStream(stream)));
    }

    /**
     * The system's MediaStore as an app targeting API 26 has it: a row may be added with the path of
     * a file (the host's own MediaStore refuses that, as for apps targeting API 29 and above).
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Last DATA path inserted; null until an insert arrives.
         */
        String data;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only the DATA column is kept; any other values are ignored.
            data = values.getAsString(MediaStore.Images.Media.DATA);
            // Every insert returns row id 1 under the given URI, which the wallpaper test expects
            // as the attach intent's data.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Waits for the background decoding to set the image (it clears the view's tag). */
    private static ImageView awaitImage(ImageView view) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // a result posted there can be applied. The view is returned even if the tag never clears,
        // leaving the caller's pixel check to fail.
        for (int wait = 0; wait < 500 && view.getTag() != null; wait++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return view;
    }

    private static ViewGroup rows(Gallery95793 gallery) {
        // The recycler's first child is the view that holds one child per row.
        return (ViewGroup) ((ViewGroup) gallery.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** Long-presses the photo and picks the context-menu entry titled titleRes. */
    private void choose(Gallery95793 gallery, int position, int titleRes) {
        View row = rows(gallery).getChildAt(position);
        assertTrue(row.performLongClick());
        // The context menu shows as the latest AlertDialog; each adapter entry is a MenuItem whose
        // title is matched against the string resource.
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(app.getString(titleRes))) {
                // Every entry with that title is clicked; if none matches, nothing is clicked and
                // no error is raised here.
                menu.clickOnItem(i);
            }
        }
        // Runs the work the click posted to the main thread before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private android.graphics.Bitmap decode(String asset) throws Exception {
        try (InputStream in = app.getAssets().open(asset)) {
            // A null result, from data that cannot be decoded, makes the sameAs checks against it
            // fail.
            return BitmapFactory.decodeStream(in);
        }
    }

    private static byte[] bytes(InputStream in) throws Exception {
        // Closes the stream it is given, so callers can pass a freshly opened stream inline.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
