/*
 * Shows bundled photo assets as a grid of square thumbnails, opens a detail screen on tap, and
 * offers a long-press menu to set a photo as wallpaper or share it. A wallpaper request goes from
 * onContextItemSelected through a storage-permission check to setAsWallpaper. On old platforms
 * setAsWallpaper streams the asset straight to WallpaperManager. Otherwise it copies the asset
 * into the public Pictures folder, obtains a MediaStore content URI for the copy and launches an
 * attach-data chooser. pendingPosition carries the chosen item across the asynchronous permission
 * request, and wallpaperPending links each direct wallpaper set to the success toast shown by
 * WallpaperReceiver.
 */
package com.meldetec.musikinstrumenindia;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The base-class hooks below return fixed answers; the real behaviour lives in the context menu,
 * permission, wallpaper and adapter code.
 */
public class Gallery95793 extends AndromoActivity {
    /**
     * Static, so one checker is shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
    /**
     * Set to 2 by the wallpaper menu action so that the rationale dialog's permission request
     * lands in the case 2 branch of onRequestPermissionsResult.
     */
    int pendingRequestCode;
    /**
     * -1 means not resolved yet; onCreate asks AppThemeHelper only while it still holds -1.
     */
    int themeId = -1;
    private int selectedIndex = -1;
    /**
     * Evaluated once per instance; when false the wallpaper menu entry is not added and
     * setAsWallpaper returns at once.
     */
    private boolean wallpaperEnabled = !DeviceCheck.isWallpaperUnsupported();
    /**
     * Not reassigned anywhere in this class, so the share entry is offered for every thumbnail.
     */
    private boolean shareEnabled = true;
    /**
     * Adapter position chosen for the wallpaper, kept here because the permission grant arrives
     * later in a separate callback.
     */
    private int pendingPosition;
    // Flag atribute used to catch the wallpaper change event
    private boolean wallpaperPending = false;
    /**
     * The same instance must be passed to registerReceiver in onCreate and unregisterReceiver in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Edge in pixels of each square thumbnail; 0 until onCreate computes it, then read by every
     * ThumbnailHolder when it sizes its ImageView.
     */
    private int thumbnailSize = 0;
    /**
     * Grid column count derived in onCreate from the display width and passed to the
     * GridLayoutManager.
     */
    private int columnCount = 0;

    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate only when the layout contains the recycler view.
     */
    PhotoIndexAdapter photoAdapter;

    // Layout mode: 0 is a list, 1 is a grid
    private int layoutMode = 1;

    // Turns an asset content into a file on the gallery
    private Uri copyAssetToGallery(int position, boolean overwrite) {
        // Yields the file URI of the new copy, or null when the position has no asset; the URI is
        // returned even when copying threw, because the IOException is only logged.
        String origin = getAssetPath(position);
        if (origin != "") {
            Uri sourceUri = Uri.parse(origin);
            if (sourceUri != null) {
                // Extract extension from original file
                String lastSegment = sourceUri.getLastPathSegment();
                String fileName = lastSegment;
                // The extension keeps its leading dot, so for photo.png it is .png and can be
                // appended straight to a base name.
                String fileExtension = lastSegment.substring(lastSegment.lastIndexOf("."));

                // Set file name according to usage to avoid conflicts
                if (overwrite) {
                    // In overwrite mode the base name is replaced with wallpaper, so uniqueFileUri
                    // produces wallpaper.png, then wallpaper1.png, wallpaper2.png and so on for
                    // later copies.
                    if (fileName != null && !"".equals(fileName)) {
                        fileName = "wallpaper";
                        fileExtension = lastSegment.substring(lastSegment.lastIndexOf("."));
                    } else {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExtension = ".jpg";
                    }
                }

                // Create the containing folder
                File dir = null;
                // From API 8 the public Pictures directory is requested directly; older releases
                // build the same path from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Musik Instrumen India");
                } else {
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Musik Instrumen India");
                }
                if (!dir.exists()) {
                    // mkdirs also creates any missing parent folders.
                    dir.mkdirs();
                }
                // Create the target file
                String dirPath = dir.getAbsolutePath();
                String destinationUri = null;
                if (dirPath != null)
                    destinationUri = uniqueFileUri(dirPath, fileName, fileExtension);
                Uri targetUri = null;
                File targetFile = null;
                if (destinationUri != null) {
                    targetUri = Uri.parse(destinationUri);
                    if (targetUri != null)
                        targetFile = new File(targetUri.getPath());
                }

                // Copy contents to the created file
                if (targetFile != null) {
                    try {
                        // The media scanner broadcast asks the system to index the new file, which
                        // is what lets setAsWallpaper later find the copy in MediaStore by path.
                        copyStream(getResources().getAssets().openFd(origin), targetFile);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return targetUri;
            }
        }
        return null;
    }

    // Return the Android path to open an asset
    private String getAssetPath(int position) {
        Resources resources = this.getResources();
        int arrayResId = R.array.Gallery95793_photo_files;
        String[] photoFiles = resources.getStringArray(arrayResId);
        String resultString = "";
        // The resource array holds relative names; an empty entry gives an empty result, which
        // callers treat as no image, and a position outside the array throws.
        if (!"".equals(photoFiles[position])) {
            // Full-size images come from the photo_files array, while the adapter's thumbnails
            // come from photo_index_files; both live under this asset folder and the same position
            // indexes both.
            resultString = "Gallery95793/gallery_635536_417767_95793/" + photoFiles[position];
        }
        return resultString;
    }

    // Generates a file name not in use
    private static String uniqueFileUri(String dirname, String fileBasename, String fileExtension) {
        String result;

        // Tries base plus extension first, then inserts a counter: with image.jpg and image1.jpg
        // already present, the loop stops at i = 2 and yields image2.jpg. It only tests for
        // existence and does not create the file.
        File newFile = new File(dirname, fileBasename + fileExtension);
        int i = 0;
        while (newFile.exists()) {
            i++;
            newFile = new File(dirname, fileBasename + i + fileExtension);
        }

        result = "file://" + dirname + File.separator + newFile.getName();
        return result;
    }

    // Copies an asset to the target file
    private static void copyStream(AssetFileDescriptor afd, File target) throws IOException {
        // Both streams start as null so the finally block closes only the ones that were actually
        // opened.
        InputStream in = null;
        BufferedOutputStream out = null;
        try {
            // The copy reads into an 8 KB buffer until read returns -1.
            byte[] buf = new byte[0x2000]; // 8K
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(target));
            int c;
            while ((c = in.read(buf)) != -1) {
                // Writing only c bytes keeps a short final read from repeating stale buffer
                // content.
                out.write(buf, 0, c);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is rethrown after logging, so the caller's catch block sees the
            // failure.
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    // Closing the buffered output flushes its remaining bytes to the file, so an
                    // error raised here is also rethrown.
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    // Android wallpaper
    private void setAsWallpaper(int position) {
        Uri resultUri = null;

        if (!wallpaperEnabled) {
            return;
        }
        // Stream the asset straight to the wallpaper manager on old platforms
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.prefersChooser()) {
            // Direct path, used below API 9 unless WallpaperHelper prefers the chooser: the asset
            // stream goes straight to WallpaperManager with no copy or gallery entry.
            String origin = getAssetPath(position);
            if (origin != "") {
                try (InputStream inputStream = getResources().getAssets().open(origin)) {
                    // The flag is raised before setStream so that the resulting wallpaper-changed
                    // broadcast is recognised as ours; it is lowered again on failure so that a
                    // later unrelated change shows no toast.
                    wallpaperPending = true;
                    WallpaperManager wpm = WallpaperManager.getInstance(this);
                    wpm.setStream(inputStream);
                } catch (IOException e) {
                    wallpaperPending = false;

                    // Inform the user about the failure
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            // Otherwise use the wallpaper selector
        } else {
            if (wallpaperEnabled) {
                // Copy the original image from assets to the gallery
                String origin = getAssetPath(position);
                if (origin != "") {
                    // Passes wallpaperEnabled as the overwrite argument, and it is true here, so
                    // the copy is named wallpaper with a numeric suffix when needed.
                    resultUri = copyAssetToGallery(position, wallpaperEnabled);
                    File newFile = new File(resultUri.getPath());

                    // Retrieve the gallery content URI to call the wallpaper selector
                    Uri imageContentUri = null;
                    String filePath = newFile.getAbsolutePath();
                    String[] projection = new String[]{MediaStore.Files.FileColumns._ID};
                    // Looks the copy up in MediaStore by its absolute path (DATA column), because
                    // the attach-data intent takes a content URI rather than a file path.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
                    // If the scanner has not indexed the file yet, the query finds nothing; the
                    // row is then inserted by hand when the file exists, which yields a content
                    // URI at once.
                    if (cursor != null && cursor.moveToFirst()) {
                        int imageIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                        int imageId = cursor.getInt(imageIndex);
                        imageContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                    } else if (newFile.exists()) {
                        // Force insertion into the gallery database
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        imageContentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    // The cursor is closed whichever branch produced the URI.
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (imageContentUri != null) {
                        // ACTION_ATTACH_DATA with an image type lets the user pick a wallpaper
                        // setter or another image handler from the chooser.
                        Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        wallpaperIntent.setDataAndType(imageContentUri, "image/*");
                        wallpaperIntent.putExtra("mimeType", "image/*");

                        // Try to start the intent
                        Intent chooser = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(chooser);
                            // Fall back if no activity can handle the intent
                        } catch (ActivityNotFoundException e) {
                            // Fallback order: the chooser first, then WallpaperHelper's fallback
                            // if it is available, and as a last resort the same direct setStream
                            // used on old platforms.
                            if (WallpaperHelper.isFallbackAvailable()) {
                                WallpaperHelper.startFallback(this);
                                // Set the wallpaper directly as last resort
                            } else {
                                try {
                                    if (origin != "") {
                                        try (InputStream inputStream = getResources().getAssets().open(origin)) {
                                            // Same pending-flag rule as the direct path, so the
                                            // receiver's success toast also covers this last
                                            // resort.
                                            wallpaperPending = true;
                                            WallpaperManager wpm = WallpaperManager.getInstance(this);
                                            wpm.setStream(inputStream);
                                        } catch (IOException ioe) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) {

                                }
                            }
                        }
                    } else {
                        // The copy or its gallery entry failed
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }

                }
            }
        }
    }

    /**
     * @see AndromoActivity#getActivityTypeForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // Label reported for this screen type.
        return "Photo Index";
    }

    /**
     * @see AndromoActivity#getHandleCustomWindowColor()
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @see AndromoActivity#getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names are read from a resource array on every call.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @see AndromoActivity#isDetailActivity()
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @see AndromoActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the key material.
        return navHelper.isReachable(this, "material");
    }

    /**
     * @see AndromoActivity#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the adapter position set in onCreateContextMenu, and the group id
        // chooses the action: 1 for wallpaper, 3 for share.
        int itemId = item.getItemId();
        boolean result;

        // NO_POSITION (-1) appears when the holder had no adapter position while the menu was
        // built; such items are passed to the base class.
        if (itemId != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        pendingRequestCode = 2;
                        // Both values are stored before any permission request so that either
                        // permission path can finish the job later.
                        pendingPosition = itemId;

                        // Ask for permission if will write to the sd card
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Display an explanation dialog if it is necessary
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // The rationale dialog's OK button requests the permission with
                                // pendingRequestCode; cancel does nothing, so no wallpaper is set.
                                String dialogMessage = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button is handled; the negative button
                                        // reaches this switch and falls through silently.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery95793.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                break;
                                        }
                                    }
                                };
                                new android.support.v7.app.AlertDialog.Builder(this).setMessage(dialogMessage).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();

                                // Else ask directly for permission
                            } else {
                                // The literal 2 matches the case in onRequestPermissionsResult,
                                // which calls setAsWallpaper if the permission is granted.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                                return true;
                            }
                        } else {
                            // Permission already held, so the wallpaper is set immediately.
                            setAsWallpaper(pendingPosition);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    // Group 2 is consumed without any action; onCreateContextMenu in this class
                    // never adds items to that group.
                    result = true;
                    break;
                case 3:
                    // Create an intent to share the image
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (shareEnabled) {
                            // The type is fixed to image/jpeg whatever the asset's extension, and
                            // this path makes no file copy and no storage permission check.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String origin = getAssetPath(itemId);
                            if (origin != "") {
                                // The stream is the app's asset provider URI with the asset path
                                // appended, so the receiving app reads the asset through that
                                // provider.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.meldetec.musikinstrumenindia.provider.FileAssetProvider/" + origin));
                                // Wrapped in a chooser titled with the share_using string.
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                shareIntent = null;
                            }
                        } else {
                            shareIntent = null;
                        }

                        // Start activity if possible
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                default:
                    // Groups other than 1, 2 and 3 are left to the base class.
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register broadcast receiver to catch events of changing the wallpaper
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the activity's whole lifetime so that the flag set by setAsWallpaper can
        // be answered by the receiver's toast.
        registerReceiver(this.wallpaperReceiver, intentFilter);
        if (themeId == -1) {
            themeId = AppThemeHelper.getThemeId(this);
        }
        // Set activity title
        setToolbarTitle(R.string.Gallery95793_activity_title);

        // Create the photo adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Calculate thumbnail size
            Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // A thumbnail is at most a third of the narrower screen side, which guarantees at
            // least three columns. Example: 1080x1920 gives min(360, 640) = 360.
            this.thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);

            // Calculate current column count & fix thumbnail size
            this.columnCount = display.getWidth() / this.thumbnailSize;
            // Rounds the column count up when the width isn't an exact multiple. For 1920 wide
            // with a 360 thumbnail, 1920 / 360 = 5 but 5.33 > 5, so 6 columns are used.
            if (this.columnCount < (double) display.getWidth() / this.thumbnailSize) {
                this.columnCount += 1;
            }
            // Re-derives the size so that the columns fill the width, for example 1920 / 6 = 320,
            // or 1080 / 3 = 360 in portrait.
            this.thumbnailSize = display.getWidth() / this.columnCount;

            recyclerView.setHasFixedSize(true);
            // set up the RecyclerView
            switch (layoutMode) {
                // layoutMode is initialised to 1, so the grid branch is the one taken unless that
                // field changes.
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            // The adapter reads its file list and thumbnailSize through its holders, so it must be
            // created after the size calculation above.
            photoAdapter = new PhotoIndexAdapter(this);

            // Here the decor for the cards is implemented
            if (layoutMode == 1) {
                // Spacing decoration is added only in grid mode.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }

            recyclerView.setAdapter(photoAdapter);
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad container is looked up without a null check and passed to AdLoader as found.
        AdLoader.load(this, layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver stops receiving once the
        // activity is destroyed.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Receives the grant result for writing permission
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pendingPosition);
                }
                // Returns without calling super for code 2; all other codes go to the base class.
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the recycler and contentAdLayout views looked up in
        // onCreate.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Core adapter class handles data notifications for the RecyclerView.
     */
    public final class PhotoIndexAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        /**
         * Shared bitmap cache obtained from the context; it serves thumbnails by asset path.
         */
        private BitmapCache imageLoader = null;
        private Context context;

        int arrayResId = R.array.Gallery95793_photo_index_files;
        Resources resources = getResources();
        /**
         * Field initialisers run on construction and use the outer activity's resources; the
         * length of this array is the item count.
         */
        String[] fileNames = resources.getStringArray(arrayResId);

        public PhotoIndexAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.imageLoader = BitmapCache.getInstance(context);
        }

        @Override
        public final int getItemCount() {
            return this.fileNames.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecyclerView.ViewHolder holderPlain = holder;
            ThumbnailHolder holderItem = (ThumbnailHolder) holderPlain;

            if (holderItem != null && holderItem.thumbnail != null) {
                // Same asset folder as getAssetPath, but names come from the thumbnail index
                // array.
                String origin = "Gallery95793/gallery_635536_417767_95793/";
                final String assetPath = origin + fileNames[position];

                ThumbnailTask task = new ThumbnailTask(holderItem.thumbnail, assetPath);

                // The view is tagged with its path before the cache lookup. A drawable returned at
                // once is shown and the tag cleared; on null the tag stays set to this path while
                // the task is pending.
                holderItem.thumbnail.setTag(assetPath);
                final BitmapDrawable bmpDraw = imageLoader.getDrawable(assetPath, task);
                if (bmpDraw != null) {
                    holderItem.thumbnail.setImageDrawable(bmpDraw);
                    holderItem.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);

            final ThumbnailHolder tHolder = new ThumbnailHolder(v);
            return tHolder;
        }

        /**
         * Holder class to cache references to each entry's visual components.
         */
        public final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;

            public ThumbnailHolder(View item) {
                super(item);
                item.setOnClickListener(this);
                // The long-press menu listener is attached only when at least one menu action is
                // enabled.
                if (wallpaperEnabled || shareEnabled) {
                    item.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) item.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Set thumbnail size
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View view) {
                // Position at tap time, sent to the detail screen as the index_position extra.
                int i = getAdapterPosition();

                // Launch activity associated to this element
                try {
                    // The detail class is loaded by name, and if it cannot be found the tap is
                    // silently ignored.
                    Class<?> cls = Class.forName("com.meldetec.musikinstrumenindia.Gallery95793_Content");

                    Intent intent = new Intent(Gallery95793.this, cls);
                    // CLEAR_TOP reuses an existing detail screen in the task rather than stacking
                    // another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("index_position", i);
                    Navigator.start(Gallery95793.this, intent);
                } catch (ClassNotFoundException e) {
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The item id of each entry is this position, which onContextItemSelected reads
                // back.
                int currPosition = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    // Group ids 1 and 3 are the values that onContextItemSelected switches on.
                    menu.add(1, currPosition, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, currPosition, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * This BroadcastReceiver catches event of changing the wallpaper.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Toasts only when setAsWallpaper raised the flag, then clears it, so one set yields
            // one toast and wallpaper changes made elsewhere show nothing.
            if (Gallery95793.this.wallpaperPending) {
                // Inform the user about the success
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery95793.this.wallpaperPending = false;
            }
        }
    }
}
