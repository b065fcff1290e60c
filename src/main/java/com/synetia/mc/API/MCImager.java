/*
 * Lets the user pick or shoot a photo, uploads it through MCAPIService and shows a percentage
 * progress HUD while it goes. showAddPicturePopupMenu starts either the camera, writing into a
 * file from createImageFile, or the gallery, asking for storage permission first where needed. The
 * host activity must pass its activity result to onPhotoChoiceResult and its permission result to
 * onPermissionResult. preparePhoto turns the returned URI into a file and starts a 200 ms polling
 * loop that runs until an upload callback clears uploadOngoing. All state lives in one shared
 * instance, so it tracks one upload at a time.
 */
package com.synetia.mc.API;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.synetia.mc.R;
import com.synetia.mc.core.MCProgressHUD;
import com.synetia.mc.model.MCPhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class MCImager
{
    /**
     * Also the name of the preferences file that holds the camera output path.
     */
    private static final String TAG = "MCImageUploader";
    /**
     * Eagerly created singleton; every caller shares the upload and photo path fields below.
     */
    private static MCImager INSTANCE = new MCImager();

    public static MCImager sharedClient()
    {
        return INSTANCE;
    }

    private Activity mParentActivity;

    /**
     * Request codes for startActivityForResult, 6298 to 6301 in order. onPhotoChoiceResult acts
     * only on TAKE_PHOTO and PICK_PHOTO; the two JOIN codes reach its default branch, leave the
     * URI null and upload nothing.
     */
    public static final int TAKE_PHOTO = 6298;
    public static final int PICK_PHOTO = TAKE_PHOTO + 1;
    public static final int TAKE_PHOTO_AND_JOIN = PICK_PHOTO + 1;
    public static final int PICK_PHOTO_AND_JOIN = TAKE_PHOTO_AND_JOIN + 1;

    /**
     * Request code passed to requestPermissions and checked again in onPermissionResult.
     */
    public static final int PERMISSION_EXTERNAL_STORAGE = 1053;

    /**
     * True from preparePhoto until an upload callback fires; updateUploadAdvancement reschedules
     * itself only while it is set.
     */
    private boolean uploadOngoing;
    /**
     * Set by createImageFile and read back in onPhotoChoiceResult for TAKE_PHOTO, because the
     * camera result intent carries no URI when EXTRA_OUTPUT is given. It is also saved in the
     * preferences, as the process may be killed while the camera app is open (currentPhotoPath).
     */
    public String mCurrentPhotoPath;
    private static final String PHOTO_PATH_KEY = "currentPhotoPath";
    /**
     * Length of the file being sent, the base of the progress percentage.
     */
    private long photoSize;
    /**
     * Device-wide sent-byte counter read at upload start; progress is measured as the difference
     * from it.
     */
    private long totalSentBytesBeforeUploadStart;

    public void showAddPicturePopupMenu(View v, final Activity activity)
    {
        PopupMenu popup = new PopupMenu(activity, v);
        popup.getMenuInflater().inflate(R.menu.picture_source, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                int itemId = item.getItemId();

                if(itemId == R.id.take_picture)
                {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        // On failure photoFile stays null, a toast shows the Error_i string with
                        // its %i placeholder filled by a fixed code, and the camera is not
                        // started.
                        try {
                            photoFile = createImageFile(activity);
                        } catch (IOException ex) {
                            // Error occurred while creating the File
                            Log.e(TAG, String.valueOf(ex.getMessage()));
                            String errorString = activity.getResources().getString(R.string.Error_i);
                            String formattedError = errorString.replace("%i", "8011");
                            Toast.makeText(activity.getApplicationContext(), formattedError, Toast.LENGTH_LONG).show();
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            Log.w(TAG, Uri.fromFile(photoFile).toString());

                            // The camera app gets a content URI from FileProvider instead of a
                            // file path; the authority packageName + ".fileprovider" must match a
                            // provider declared for this app.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(activity.getApplicationContext(),
                                            activity.getPackageName() + ".fileprovider",
                                            photoFile));  // Point the output to the File object we just created
                            activity.startActivityForResult(takePictureIntent, MCImager.TAKE_PHOTO);

                        }
                    }

                }
                else if (itemId == R.id.choose_picture)
                {
                    // Runtime permission checks exist only from API 23; older versions grant the
                    // storage permissions at install, so the gallery opens straight away.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        if ((ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                                || (ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

                            // The gallery does not open here; it opens from onPermissionResult
                            // once the user answers, so the host activity must forward
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MCImager.PERMISSION_EXTERNAL_STORAGE);
                        } else {
                            openGallery(activity);
                        }
                    }
                    else
                    {
                        openGallery(activity);
                    }
                }
                else
                {
                    Log.wtf(TAG, "Unknown menu item id =" + item.getItemId());
                }
                // Returning true marks every click as handled, including unknown ids.
                return true;
            }
        });

        popup.show();
    }

    /** Opens the gallery once the storage permission asked for by the popup menu is granted. */
    public void onPermissionResult(Activity activity, int requestCode, int[] grantResults)
    {
        // Only the first result is checked, which is READ_EXTERNAL_STORAGE in the order requested.
        // An empty array, as given when the request is cancelled, opens nothing.
        if (requestCode == PERMISSION_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            openGallery(activity);
        }
    }

    public void openGallery(Activity activity)
    {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // If no app handles ACTION_PICK for images, nothing happens.
        if (pickPhotoIntent.resolveActivity(activity.getPackageManager()) != null)
        {
            activity.startActivityForResult(pickPhotoIntent, MCImager.PICK_PHOTO);
        }
    }

    /**
     * Resolves the URI to a file path, records its size and starts the progress loop. The
     * MediaStore path from getPath wins over the raw URI path. Without it, a content URI's image
     * is copied to a file in the cache; the raw path is only the fallback for a file URI.
     */
    private TypedFile preparePhoto(final Uri photoUri, Activity activity)
    {
        mParentActivity = activity;
        String fileManagerString = photoUri.getPath();
        String selectedImagePath = getPath(photoUri, activity);
        if (selectedImagePath == null && ContentResolver.SCHEME_CONTENT.equals(photoUri.getScheme()))
        {
            selectedImagePath = copyToCache(photoUri, activity);
        }
        Log.w(TAG, "filemanagerstring = "+fileManagerString);
        Log.w(TAG, "selectedImagePath = "+selectedImagePath);

        if(selectedImagePath != null)
        {
            fileManagerString = selectedImagePath;
        }

        Log.w(TAG, "Now got path = "+fileManagerString);

        // When no path was found, the File is built from the raw URI path; a file that doesn't
        // exist gives length 0.
        File imgToSend = new File(fileManagerString);
        photoSize = imgToSend.length();
        Log.i(TAG, "Photo to be uploaded is "+photoSize+"bytes");

        Log.i(TAG, "Got URI="+photoUri);
        final String mimeType = activity.getContentResolver().getType(photoUri);
        Log.i(TAG, "Mime type = "+mimeType);

        // The part is always labelled image/jpeg; the MIME type read above is only logged.
        TypedFile typedFilePhoto = new TypedFile("image/jpeg",imgToSend);
        Log.i(TAG, "Typedphoto length="+typedFilePhoto.length());


        // Must be set before the first updateUploadAdvancement call, which otherwise returns at
        // once; that call shows the HUD right away and schedules the next tick.
        uploadOngoing = true;
        totalSentBytesBeforeUploadStart = TrafficStats.getTotalTxBytes();
        updateUploadAdvancement();

        return typedFilePhoto;
    }

    public void uploadAndSendMessage(final Uri photoUri,
                                     Activity activity,
                                     final Callback<Map<String, Object> > cb,
                                     String msgto,
                                     String msg,
                                     String msgtype,
                                     String msgid)
    {
        // preparePhoto has already started the progress loop, so both paths through cb2 must clear
        // uploadOngoing to stop it.
        TypedFile typedFilePhoto = preparePhoto(photoUri, activity);

        final Callback<Map<String, Object> > cb2 = new Callback<Map<String, Object> >()
        {
            @Override
            public void success(Map<String, Object> result, Response response)
            {
                // Cleared before forwarding, so a pending progress tick stops instead of showing
                // the HUD again after the caller dismisses it.
                uploadOngoing = false;
                Log.i(TAG,"Photo upload success");
                Log.i(TAG, "got map=" + result.toString());
                cb.success(result, response);
            }

            @Override
            public void failure(RetrofitError error)
            {
                Log.e(TAG,"Photo upload failure");
                Log.e(TAG,"message="+error.getMessage());
                uploadOngoing = false;
                cb.failure(error);
            }
        };

        // The message fields go to the request unchanged next to the photo part.
        MCAPIService.sharedInterface().sendMessageWithPhoto(typedFilePhoto, msgto, msg, msgtype, msgid, cb2);
    }

    public void upload(final Uri photoUri, Activity activity, final Callback<Response> cb)
    {
        TypedFile typedFilePhoto = preparePhoto(photoUri, activity);

        Callback<Response> cb2 = new Callback<Response>()
        {
            @Override
            public void success(Response result, Response response)
            {
                uploadOngoing = false;
                Log.i(TAG,"Photo upload success");
                cb.success(result, response);
            }

            @Override
            public void failure(RetrofitError error)
            {
                Log.e(TAG,"Photo upload failure");
                uploadOngoing = false;
                cb.failure(error);
            }
        };
        // Same wiring as uploadAndSendMessage, but the raw Retrofit Response is forwarded.
        MCAPIService.sharedInterface().uploadPhoto(typedFilePhoto, cb2);
    }

    private void updateUploadAdvancement()
    {
        if (uploadOngoing)
        {
            // TrafficStats counts bytes sent by the whole device, so other traffic during the
            // upload also moves the bar.
            long bytesTransferredInTheMeantime = TrafficStats.getTotalTxBytes() - totalSentBytesBeforeUploadStart;
            // A fixed 150000 is added to the file size, which also keeps the divisor above zero
            // for an empty file. Example: an 850000-byte photo gives 1000000; after 500000 bytes
            // sent, advancement = 500000 * 100 / 1000000 = 50.
            long totalBytesAboutToBeSent = photoSize + 150000;
            // Long division truncates before the float conversion, so only whole percentages are
            // shown.
            long advancement = bytesTransferredInTheMeantime * 100 / totalBytesAboutToBeSent;
            float realAdvancement = advancement;
            // Capped at 99 so the HUD never reads 100% before the server answers; the callback
            // ends the loop instead.
            if (realAdvancement > 99)
                realAdvancement = 99;

            MCProgressHUD.showWithStatus(mParentActivity, (int) realAdvancement + "%");

            // new Handler() binds to the calling thread's Looper, so this must first run on a
            // thread that has one, such as the UI thread; each tick reschedules itself 200 ms
            // later.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    updateUploadAdvancement();
                }
            }, 200);
        }
    }

    public void onPhotoChoiceResult(final Activity activity, final Callback<Response> callback, int requestCode, int resultCode, Intent data)
    {
        Uri photoUri = null;
        // Cancelled shots or picks upload nothing and never call the callback.
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }

        switch (requestCode)
        {
            case TAKE_PHOTO:
                // Builds a file URI from the path createImageFile stored before the camera was
                // launched.
                photoUri = Uri.fromFile(new File((currentPhotoPath(activity))));
                break;
            case PICK_PHOTO:
                if (data == null)
                    return;

                // The gallery returns a content URI, which preparePhoto resolves to a file path or
                // a cached copy.
                photoUri = data.getData();
                Log.e(TAG, photoUri.toString());
                break;
            default:
                break;
        }

        // Wraps the caller's callback so the progress HUD is dismissed on success and on failure
        // before the caller runs.
        final Callback<Response> callback2 = new Callback<Response>(){

            @Override
            public void success(Response apiReponse, Response response)
            {
                MCProgressHUD.dismiss(activity);
                callback.success(apiReponse, response);
            }

            @Override
            public void failure(RetrofitError error)
            {
                MCProgressHUD.dismiss(activity);
                callback.failure(error);
            }
        };


        // Unhandled request codes leave photoUri null, so no HUD is shown and nothing is sent.
        if (photoUri != null)
        {
            MCProgressHUD.show(activity);
            upload(photoUri, activity, callback2);
        }
    }

    public File createImageFile(Activity activity) throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds a unique number between this prefix and .jpg, so two shots in the
        // same second get different files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // App-private files directory; the camera app reaches the file only through the
        // FileProvider URI.
        File storageDir = activity.getFilesDir();
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        Log.e(TAG, "current abs path = " + mCurrentPhotoPath);
        // commit() writes synchronously, so the path is stored before the camera starts and
        // survives the process being killed.
        activity.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putString(PHOTO_PATH_KEY, mCurrentPhotoPath).commit();

        return image;
    }

    /** The path createImageFile gave, read back from the preferences in a restarted process. */
    public String currentPhotoPath(Context context)
    {
        // The field wins when set; otherwise the stored value is loaded and cached. Null if
        // createImageFile never ran in this or an earlier process.
        if (mCurrentPhotoPath == null)
            mCurrentPhotoPath = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString(PHOTO_PATH_KEY, null);
        return mCurrentPhotoPath;
    }


    private String convertStreamToString(java.io.InputStream is)
    {
        try
        {
            // The \A delimiter matches only the start of input, so next() returns the whole stream
            // as one token; an empty stream has no token and yields the empty string.
            return new Scanner(is).useDelimiter("\\A").next();
        }
        catch (java.util.NoSuchElementException e)
        {
            return "";
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor, no such
     * column or no row.
     */
    public String getPath(Uri uri, Activity a)
    {
        String[] projection = { MediaStore.Images.Media.DATA };
        // Queries the URI itself, which gives a DATA column for MediaStore content URIs; other
        // providers may not.
        Cursor cursor = a.managedQuery(uri, projection, null, null, null);
        if(cursor!=null)
        {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // A missing column gives index -1 and an empty cursor fails moveToFirst; both return
            // null so preparePhoto can fall back to a copy or the raw path.
            if (column_index < 0 || !cursor.moveToFirst())
                return null;
            return cursor.getString(column_index);
        }
        else
            return null;
    }

    /** Copies the image a content URI gives to a new file in the cache; null if it can't be read. */
    private String copyToCache(Uri uri, Activity activity)
    {
        try
        {
            // Each call creates a new file in the cache directory.
            File copy = File.createTempFile("picked", ".jpg", activity.getCacheDir());
            InputStream in = activity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; the loop also stops on a zero-byte read.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            in.close();
            out.close();
            return copy.getAbsolutePath();
        }
        catch (IOException e)
        {
            // Any IOException from creating, reading or writing lands here and gives null.
            Log.e(TAG, "Could not copy " + uri + ": " + e);
            return null;
        }
    }

    /**
     * The four photo actions all call getMyPhotos and differ only in which of its first four
     * arguments carries the photo number as a string: first for remove, second for main, third for
     * private, fourth for public. The other arguments stay null.
     */
    public void makePrivate(final MCPhoto photo, final MCAPICallback callback)
    {
        Log.i(TAG,"About to send request to make photo "+photo.number+" private");
        MCAPIService.sharedInterface().getMyPhotos(null, null, ""+photo.number,null,null,callback);
    }

    public void makePublic(final MCPhoto photo, final MCAPICallback callback)
    {
        Log.i(TAG,"About to send request to make photo "+photo.number+" public");
        MCAPIService.sharedInterface().getMyPhotos(null, null, null,""+photo.number,null,callback);
    }

    public void remove(final MCPhoto photo, final MCAPICallback callback)
    {
        Log.i(TAG,"About to send request to remove photo "+photo.number);
        MCAPIService.sharedInterface().getMyPhotos(""+photo.number,null,null,null,null,callback);
    }

    public void moveToMain(final MCPhoto photo, final MCAPICallback callback)
    {
        Log.i(TAG,"About to send request to make photo "+photo.number+" main");
        MCAPIService.sharedInterface().getMyPhotos(null,""+photo.number,null,null,null,callback);
    }
}
