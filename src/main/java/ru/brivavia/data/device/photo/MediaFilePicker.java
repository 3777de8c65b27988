/*
 * Lets an activity or fragment get media files from the camera or from a picker and hands them
 * back as local files through a listener. A request method creates the target file or builds a
 * picker intent and starts it with a request code. The host then forwards its result to
 * onActivityResult. Camera captures are reported at once from the stored file path. Picked content
 * URIs are first matched to new temp files, then copied off the main thread by SaveFileTask.
 * mediaFileType chooses the intent, the directory, the file prefix and the extension throughout.
 */
package ru.brivavia.data.device.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.annotation.IntDef;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.brivavia.R;

import timber.log.Timber;

public class MediaFilePicker {

    /**
     * Values for MediaFileType; any value other than TYPE_VIDEO or TYPE_FILE falls to the photo
     * branches in the switches below.
     */
    public final static int TYPE_PHOTO = 1;
    public final static int TYPE_VIDEO = 2;
    public final static int TYPE_FILE = 3;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_PHOTO, TYPE_VIDEO, TYPE_FILE})
    @interface MediaFileType {
    }

    /**
     * Bundle keys shared by saveState and the constructors, so the two sides must keep using the
     * same strings.
     */
    private final static String EXTRA_CUR_FILE_PATH = "EXTRA_CUR_FILE_PATH";
    private final static String EXTRA_CUR_MEDIA_FILE_TYPE = "EXTRA_CUR_MEDIA_FILE_TYPE";

    private final static String FILE_IMAGE_EXTENSION = ".jpg";
    private final static String FILE_VIDEO_EXTENSION = ".mp4";
    /**
     * Request codes tell onActivityResult which flow produced a result; any other code is ignored
     * there.
     */
    private static final int REQUEST_CAMERA_CAPTURE = 254;
    private static final int REQUEST_PICK_GALLERY = 255;

    /**
     * Read by every switch in the class, so changing it between a request and its result changes
     * how later files are named.
     */
    private @MediaFileType
    int mediaFileType;
    /**
     * Held weakly so the picker does not keep a finished activity alive; every get() here may
     * return null once the activity is collected.
     */
    private final WeakReference<Activity> activity;
    private Fragment fragment;
    /**
     * Absolute path of the last file made by createTempFile; the camera result reports this path,
     * and saveState carries it across recreation.
     */
    private String mCurrentFilePath;
    private final WeakReference<OnFilePickerListener> listener;
    private boolean isPrivateDir;
    /**
     * Kept so the write grant given to camera apps can be revoked when the capture returns.
     */
    private Uri uriForCameraIntentFile;
    private boolean isMultiplePhotoSelection;

    /**
     * Starts in photo mode with no restored state.
     */
    public MediaFilePicker(Activity hostActivity, OnFilePickerListener listener, boolean isMultiplePhotoSelection) {
        this(hostActivity, listener, TYPE_PHOTO, isMultiplePhotoSelection, null);
    }

    public MediaFilePicker(Activity hostActivity, OnFilePickerListener listener, boolean isMultiplePhotoSelection, Bundle savedInstanceState) {
        // With a saved Bundle the type comes from it, falling back to TYPE_PHOTO when the key is
        // absent.
        this(hostActivity, listener, savedInstanceState == null ? TYPE_PHOTO : savedInstanceState.getInt(
                EXTRA_CUR_MEDIA_FILE_TYPE,
                TYPE_PHOTO),
                isMultiplePhotoSelection,
                savedInstanceState);
    }

    public MediaFilePicker(Activity activity, OnFilePickerListener listener, @MediaFileType int mediaFileType, boolean isMultiplePhotoSelection, Bundle savedInstanceState) {
        this.activity = new WeakReference<>(activity);
        this.listener = new WeakReference<>(listener);
        this.mediaFileType = mediaFileType;
        this.isMultiplePhotoSelection = isMultiplePhotoSelection;
        if (savedInstanceState != null) {
            // Restoring the path lets a camera result that arrives after activity recreation still
            // find the captured file.
            mCurrentFilePath = savedInstanceState.getString(EXTRA_CUR_FILE_PATH);
        }
    }

    // Stores the current file path and media type so a new picker can be restored from it
    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putString(EXTRA_CUR_FILE_PATH, mCurrentFilePath);
        state.putInt(EXTRA_CUR_MEDIA_FILE_TYPE, mediaFileType);
        return state;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public boolean requestCameraIntent(@MediaFileType int mediaFileType) {
        this.mediaFileType = mediaFileType;
        return requestCameraIntent();
    }

    public boolean requestCameraIntent() {

        // The action is picked from mediaFileType, so set the type before calling.
        Intent intent = new Intent(getCameraIntentAction());

        File createdFile = null;
        try {
            // A null URI makes TYPE_FILE use the image extension, since there is no source to take
            // an extension from.
            createdFile = createTempFile(null);
        } catch (IOException e) {
            Timber.e(e);
            return false;
        }

        Timber.i("I am here, after creating temp");

        if (createdFile != null) {
            Activity hostActivity = activity.get();
            // The authority is the package name plus ".provider" and has to match a FileProvider
            // declared in the manifest, or getUriForFile throws.
            uriForCameraIntentFile =
                    FileProvider.getUriForFile(hostActivity,
                            hostActivity.getApplicationContext().getPackageName() + ".provider",
                            createdFile);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForCameraIntentFile);

            // Without these grants the camera app could not write into the content URI it is
            // handed through EXTRA_OUTPUT.
            grantUriPermission(intent, hostActivity, uriForCameraIntentFile);

            try {
                // Any launch failure, such as having no camera app, turns into a false return.
                startActivityForResult(intent, REQUEST_CAMERA_CAPTURE);
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Grants read and write on the URI to each activity that resolves the intent under
     * MATCH_DEFAULT_ONLY; an empty resolve list grants nothing.
     */
    private void grantUriPermission(Intent intent, Context context, Uri uri) {
        List<ResolveInfo> resInfoList =
                context.getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Removes both grants given in grantUriPermission from every package at once.
     */
    private void revokeUriPermission(Context context, Uri uri) {
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private String getCameraIntentAction () {
        switch (mediaFileType) {
            case TYPE_VIDEO: return MediaStore.ACTION_VIDEO_CAPTURE;
            default: return MediaStore.ACTION_IMAGE_CAPTURE;
        }
    }

    public boolean requestGalleryIntent(@MediaFileType int mediaFileType) {
        this.mediaFileType = mediaFileType;
        return requestGalleryIntent();
    }

    /**
     * Photos use ACTION_PICK on the MediaStore images collection and are the only type that can
     * allow multiple selection. Video and TYPE_FILE use ACTION_OPEN_DOCUMENT with
     * CATEGORY_OPENABLE, so the returned URIs can be opened as streams.
     */
    public boolean requestGalleryIntent() {
        Intent intent = null;
        switch (mediaFileType) {
            case TYPE_VIDEO: {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*"});
                break;
            }
            case TYPE_FILE: {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                break;
            }
            default: {
                intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (isMultiplePhotoSelection) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
            }
        }

        try {
            startActivityForResult(intent, REQUEST_PICK_GALLERY);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * A set fragment takes precedence, so the result is delivered to the fragment's
     * onActivityResult. With no fragment and a collected activity, nothing is started.
     */
    private void startActivityForResult(Intent intent, int code) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, code);
        } else {
            Activity myActivity = activity.get();
            if (myActivity != null) {
                myActivity.startActivityForResult(intent, code);
            }
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        }
    };

    /**
     * Gives a prefix plus a timestamp shaped like yyyyMMdd_HHmmss, for example "JPEG_" followed by
     * eight digits, an underscore and six digits. File.createTempFile then appends random digits,
     * so two files in the same second do not collide.
     */
    private String generateFileName() {
        switch (mediaFileType) {
            case TYPE_PHOTO:
                return "JPEG_" + DATE_FORMATTER.get().format(new Date());
            case TYPE_VIDEO:
                return "MP4_" + DATE_FORMATTER.get().format(new Date());
            default:
                return "FILE_" + DATE_FORMATTER.get().format(new Date());
        }
    }

    public void setPrivateDir(boolean isPrivateDir) {
        this.isPrivateDir = isPrivateDir;
    }

    /**
     * Private mode prefers the external cache and drops to internal cache when it is missing or
     * not writable. Otherwise it uses the shared public directory of the given type.
     */
    private static File getParentDirectory(String type, Boolean isPrivate, Context context) {
        if (isPrivate) {
            File externalCache = context.getExternalCacheDir();
            if (externalCache != null && externalCache.canWrite()) {
                return externalCache;
            }
            return context.getCacheDir();
        }
        return Environment.getExternalStoragePublicDirectory(
                type);
    }

    /**
     * Besides creating the file, this overwrites mCurrentFilePath, so with a multiple selection it
     * ends up pointing at the last destination.
     */
    private File createTempFile(Uri fileUri) throws IOException {
        String fileExtension;
        String targetDirectoryType;

        switch (mediaFileType) {
            case TYPE_VIDEO: {
                targetDirectoryType = Environment.DIRECTORY_MOVIES;
                fileExtension = FILE_VIDEO_EXTENSION;
                break;
            }
            case TYPE_FILE: {
                targetDirectoryType = Environment.DIRECTORY_DOCUMENTS;
                // The source URI's type decides the extension. For example, a content URI of type
                // application/pdf yields "pdf".
                fileExtension = fileUri == null ? FILE_IMAGE_EXTENSION : getMimeType(activity.get().getBaseContext(), fileUri);
                break;
            }
            default: {
                targetDirectoryType = Environment.DIRECTORY_PICTURES;
                fileExtension = FILE_IMAGE_EXTENSION;
            }
        }

        // Files go into a subfolder named after the app string resource under the chosen parent
        // directory. mkdirs does nothing when the folder already exists.
        File storageDir = new File(getParentDirectory(targetDirectoryType, isPrivateDir, activity.get()), activity.get().getString(R.string.app_name));

        storageDir.mkdirs();

        String imageFileName = generateFileName();

        // Adds the missing dot, so "pdf" becomes ".pdf". A null extension is passed on as is, and
        // createTempFile then uses its default suffix.
        if (fileExtension != null && !fileExtension.startsWith(".")) {
            fileExtension = "." + fileExtension;
        }

        Timber.i("Creating file with " + imageFileName + " and " + fileExtension);

        File image = File.createTempFile(
                imageFileName,
                fileExtension,
                storageDir
        );

        mCurrentFilePath = image.getAbsolutePath();

        return image;
    }

    /**
     * Despite returning a String, the result is a file extension, not a MIME type. For content
     * URIs it is looked up from the resolver's reported type. For other URIs it is taken from the
     * path.
     */
    public static String getMimeType(Context context, Uri uri) {
        String extension;

        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }

        return extension;
    }

    /**
     * Resolves the same app-named folder that createTempFile uses, without creating it.
     */
    private static File getStorageDir(String folder, Context context, Boolean isPrivate) {
        File rawFolder = getParentDirectory(folder, isPrivate, context);
        File photoFolder = new File(rawFolder, context.getString(R.string.app_name));
        return photoFolder;
    }

    /**
     * Asks the media scanner to index the file so it appears in gallery apps.
     */
    private void galleryAddPic(File imageFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        mediaScanIntent.setData(contentUri);
        activity.get().sendBroadcast(mediaScanIntent);
    }

    @SuppressLint("StaticFieldLeak")
    private static class SaveFileTask extends AsyncTask<Void, Void, ArrayList<File>> {

        private final WeakReference<OnFilePickerListener> listener;
        /**
         * uris and destinations are parallel lists, and index i of one pairs with index i of the
         * other.
         */
        private ArrayList<Uri> uris;
        private ArrayList<File> destinations;
        private final WeakReference<Activity> activity;

        SaveFileTask(final WeakReference<OnFilePickerListener> listener, final ArrayList<Uri> uris, final ArrayList<File> destinations, final WeakReference<Activity> activity) {
            this.listener = listener;
            this.uris = uris;
            this.destinations = destinations;
            this.activity = activity;
        }

        @Override
        protected ArrayList<File> doInBackground(Void... params) {

            // The first stream that fails to open or copy ends the task with null, so the listener
            // gets null. Files already copied stay on disk.
            for (int i = 0; i < uris.size(); i++) {
                File fileDest = destinations.get(i);
                Uri fileUri = uris.get(i);

                InputStream in;
                try {
                    in = activity.get().getContentResolver().openInputStream(fileUri);
                } catch (FileNotFoundException e) {
                    return null;
                }

                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(fileDest);
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                } catch (FileNotFoundException e) {
                    Timber.e(e);
                    return null;
                } catch (IOException e) {
                    Timber.e(e);
                    return null;
                } finally {
                    // Both streams are closed whether the copy succeeded or not, and close errors
                    // are ignored.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

            }
            return destinations;
        }

        @Override
        protected void onPostExecute(ArrayList<File> result) {
            Timber.i("Post execute huh!");
            OnFilePickerListener listener = this.listener.get();
            if (listener != null) {
                // Called even when result is null, so listeners must handle null.
                listener.onFilesPicked(result);
            }
        }

    }


    /**
     * Returns true when the result belonged to this picker and was handled. Any non-OK result,
     * including a cancel, returns false without calling the listener.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return false;

        switch (requestCode) {
            case REQUEST_CAMERA_CAPTURE: {
                // Revokes the grant given before launch. The file is reported without checking
                // that the camera actually wrote to it.
                revokeUriPermission(activity.get(), uriForCameraIntentFile);
                OnFilePickerListener listener = this.listener.get();
                if (listener != null) {
                    listener.onFilesPicked(Collections.singletonList(new File(mCurrentFilePath)));
                }
                return true;
            }
            case REQUEST_PICK_GALLERY: {
                try {

                    ArrayList<Uri> uris = new ArrayList<>();
                    ArrayList<File> files = new ArrayList<>();
                    ClipData clipData = data.getClipData();

                    // ClipData holds the items of a multiple selection. When it is absent, or
                    // multiple selection is off, only getData is used.
                    if (isMultiplePhotoSelection && clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            Uri uri = clipData.getItemAt(i).getUri();
                            uris.add(uri);
                            // Destination files are created here on the calling thread, before the
                            // copy task starts.
                            files.add(createTempFile(uri));
                        }
                    } else {
                        Timber.i("Then I add it");
                        uris.add(data.getData());
                        files.add(createTempFile(data.getData()));
                    }

                    // The weak references are passed on, so the task also stops calling back once
                    // the listener is collected.
                    new SaveFileTask(listener, uris, files, activity).execute();
                } catch (IOException e) {
                    Timber.e(e);
                    OnFilePickerListener listener = this.listener.get();
                    if (listener != null) {
                        // A failure to create a destination file is reported as a null list rather
                        // than as an exception.
                        listener.onFilesPicked(null);
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    public @MediaFileType
    int getMediaFileType() {
        return mediaFileType;
    }

    public void setMediaFileType(@MediaFileType int mediaFileType) {
        this.mediaFileType = mediaFileType;
    }

    /**
     * Receives the local files, or null when a gallery copy failed.
     */
    public interface OnFilePickerListener {
        void onFilesPicked(List<File> files);
    }

}
