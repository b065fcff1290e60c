/*
 * Shows the user's own photos in a grid of three sections (main picture, public pictures and
 * private pictures) and lets each tile be added, removed, made main or switched between public and
 * private. performRequest fetches the photo list, and imageRequestCallback rebuilds publicPhotos,
 * privatePhotos and mainPhoto from the response through reinitialize and processData. It then
 * tells MyPhotosAdapter, which reads those public fields directly, to redraw. Every edit from the
 * popup menus reuses that same callback, so the grid is rebuilt from whatever photos each response
 * carries. Picked images come back through onActivityResult to MCImager, and a successful result
 * triggers a fresh performRequest.
 */
package com.synetia.mc.MyProfile;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.API.MCImager;
import com.synetia.mc.ConnectionErrorFragment;
import com.synetia.mc.Drawer.DrawerActivity;
import com.synetia.mc.R;
import com.synetia.mc.core.MCProgressHUD;
import com.synetia.mc.model.MCPhoto;

import java.util.ArrayList;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyPhotosActivity extends DrawerActivity {

    private static final String TAG = "MyPhotosActivity";

    /**
     * Read directly by MyPhotosAdapter. reinitialize replaces these with new empty lists, and only
     * processData fills them.
     */
    public ArrayList<MCPhoto> publicPhotos;
    public ArrayList<MCPhoto> privatePhotos;
    public MCPhoto mainPhoto;
    /**
     * False until a response is handled; while it is false the adapter reports no headers and no
     * items, so the grid is blank.
     */
    public boolean hasLoaded;
    protected MyPhotosAdapter mImageAdapter;
    protected GridView thumbGridView;
    /**
     * Non-null while an error fragment sits in content_frame. MCfailure adds one only when this is
     * null, and reload removes it.
     */
    protected ConnectionErrorFragment connectionErrorFragment;
    /**
     * Cached column width in pixels; any value below 1 means the display has not been measured
     * yet.
     */
    private float columnWidth_px = 0f;

    /**
     * Measures the display once and caches the result, so the grid and every tile the adapter
     * inflates share one width. The column count grows with the width in dp, then gains one more
     * column if the columns would still be wider than 400 px.
     */
    public int getTargetColumnWidth() {
        if (columnWidth_px < 1f) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width_px = size.x;
            float density = getResources().getDisplayMetrics().density;
            int width_dp = Math.round(((float) width_px) / density);
            int nTargetColumns = 3;

            Log.d(TAG, "Screen has width = " + width_dp +"dp, "+ width_px + "px. Density="+density);
            // Thresholds are strict: a display exactly 400 dp wide keeps 3 columns, while 401 dp
            // gets 4.
            if (width_dp > 1000) {
                nTargetColumns = 10;
            } else if (width_dp > 800) {
                nTargetColumns = 8;
            } else if (width_dp > 700) {
                nTargetColumns = 7;
            } else if (width_dp > 600) {
                nTargetColumns = 6;
            } else if (width_dp > 500) {
                nTargetColumns = 5;
            } else if (width_dp > 400) {
                nTargetColumns = 4;
            }
            // Dense screens can be narrow in dp yet wide in pixels. For example, 1440 px at
            // density 4 is 360 dp, giving 3 columns of 480 px; that exceeds 400, so the count
            // becomes 4.
            if (width_px / nTargetColumns > 400) {
                nTargetColumns++;
            }
            // Integer division happens before the value is stored as a float, and one pixel per
            // column plus one is taken off first. Continuing the example, (1440 - 4 - 1) / 4 = 358
            // px.
            columnWidth_px =(width_px-nTargetColumns-1)/nTargetColumns;
        }
        return Math.round(columnWidth_px);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Zeroed before anything asks for the width, so the first call to getTargetColumnWidth
        // measures this activity's display.
        columnWidth_px = 0f;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumbnails);
        // A recreated activity gets back the error fragment it showed, so reload can remove it.
        connectionErrorFragment = (ConnectionErrorFragment) getFragmentManager().findFragmentById(R.id.content_frame);

        super.createDrawer();
        createToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        thumbGridView = (GridView) findViewById(R.id.thumbGridView);
        // The grid's column width and the square tile size set in MyPhotosAdapter.getView both
        // come from getTargetColumnWidth.
        thumbGridView.setColumnWidth(getTargetColumnWidth());
        mImageAdapter = new MyPhotosAdapter(this);
        thumbGridView.setAdapter(mImageAdapter);
        thumbGridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A null item is an empty slot: either the main slot when there is no main photo,
                // or the trailing add tile of the public section.
                MCPhoto photo = (MCPhoto) mImageAdapter.getItem(position);
                if (photo == null) {
                    int[] array = mImageAdapter.getSectionAndPosition(position);
                    // Every section opens the same add-picture menu from MCImager.
                    switch (array[0]) {
                        case 0: //Main photo
                            MCImager.sharedClient().showAddPicturePopupMenu(v, MyPhotosActivity.this);
                            break;
                        case 1: //Public picture
                            MCImager.sharedClient().showAddPicturePopupMenu(v, MyPhotosActivity.this);
                            break;
                        default: //Private picture
                            MCImager.sharedClient().showAddPicturePopupMenu(v, MyPhotosActivity.this);
                            break;
                    }
                } else {
                    Log.i(TAG, "Clicked on photo num=" + photo.number);
                    // Section 0 is the main photo, 1 is public and 2 is private, as mapped by
                    // getSectionAndPosition.
                    int[] array = mImageAdapter.getSectionAndPosition(position);
                    switch (array[0]) {
                        case 0: //Main photo
                            showEditMainPicturePopupMenu(v);
                            break;
                        case 1: //Public picture
                            showEditPublicPicturePopupMenu(v, photo);
                            break;
                        case 2: //Private picture
                            showEditPrivatePicturePopupMenu(v, photo);
                            break;
                    }
                }

            }
        });


        // Starts from empty lists with hasLoaded false, so the grid stays blank until the first
        // response arrives.
        reinitialize();
        performRequest();
    }

    /**
     * Drops the current photos and clears hasLoaded. Callers that then have data must set
     * hasLoaded again, as processData and the null-photos branch do.
     */
    protected void reinitialize() {
        publicPhotos = new ArrayList<MCPhoto>();
        privatePhotos = new ArrayList<MCPhoto>();
        mainPhoto = null;
        hasLoaded = false;
        reloadAdapter();
    }

    /**
     * Shows the HUD before the call; every branch of imageRequestCallback dismisses it.
     */
    protected void performRequest() {
        MCProgressHUD.show(this);
        MCAPIService.sharedInterface().getMyPhotos(null, null, null, null, null, imageRequestCallback);
    }

    public void reloadAdapter() {
        mImageAdapter.notifyDataSetChanged();
    }

    /**
     * Sorts each map by its flags. Private photos go to privatePhotos whatever their number, a
     * public photo numbered 0 becomes mainPhoto, and the rest are appended to publicPhotos in
     * response order. If two public photos are numbered 0, the later one is kept as main. Non-map
     * entries are logged and skipped. Expects lists already reset by reinitialize.
     */
    public void processData(ArrayList<Object> photosArray) {
        for(Object o: 	photosArray) {
            if(o instanceof Map){
                Map<String, Object> photoDictionary = (Map<String, Object>) o;
                MCPhoto photo = MCPhoto.loadFromMap(photoDictionary);
                Log.i(TAG, "Loaded photo with URL " + photo.pic180);
                if (photo.isPrivate) {
                    privatePhotos.add(photo);
                } else {
                    if (photo.number == 0) {
                        mainPhoto = photo;
                    } else {
                        publicPhotos.add(photo);
                    }
                }
            } else {
                Log.w(TAG, "photo is not a map, it's a " + o.getClass().getName());
            }
        }
        hasLoaded = true;
    }

    /**
     * Shared by the initial load, reload, and every edit from the popup menus; the response's
     * photos entry replaces the whole local state.
     */
    private MCAPICallback imageRequestCallback = new MCAPICallback(this) {
        @Override
        public void MCsuccess(Map<String, Object> response) {
            MCProgressHUD.dismiss(MyPhotosActivity.this);

            Object photos = response.get("photos");
            // An array rebuilds everything. A missing entry means no photos, which leaves two
            // tiles: the empty main slot and the public add tile. Any other type logs and leaves
            // the current lists and hasLoaded untouched.
            if (photos instanceof ArrayList) {
                reinitialize();
                processData((ArrayList) photos);
                reloadAdapter();
            } else if (photos == null) {
                reinitialize();
                hasLoaded = true;
                reloadAdapter();
            } else {
                Log.wtf(TAG, "Photos are not an array! It's a " + photos.getClass().getName());
            }

        }

        @Override
        public void MCnotallowed() {
            MCProgressHUD.dismiss(MyPhotosActivity.this);
        }

        @Override
        public void MCfailure(RuntimeException error) {
            MCProgressHUD.dismiss(MyPhotosActivity.this);

            // Keeps a single error fragment; a second failure while one is shown only logs.
            if (connectionErrorFragment == null) {
                String errorMessage = MCAPIService.userReadableError(error, MyPhotosActivity.this);
                connectionErrorFragment = new ConnectionErrorFragment();
                Bundle args = new Bundle();
                args.putString("com.mc.message", errorMessage);
                connectionErrorFragment.setArguments(args);
                getFragmentManager().beginTransaction().add(R.id.content_frame, connectionErrorFragment).commit();
            } else {
                Log.e(TAG, "There already is a connection error fragment!");
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handed to MCImager along with the activity result. On success a toast confirms the send
        // and the grid is fetched again so it shows the change; on failure a toast shows the
        // readable error.
        retrofit.Callback<Response> callback = new retrofit.Callback<Response>() {
            @Override
            public void success(Response o, Response response) {

                String sentString = getString(R.string.Picture_sent);
                Toast.makeText(MyPhotosActivity.this, sentString, Toast.LENGTH_SHORT).show();

                performRequest();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                String error = MCAPIService.userReadableError(retrofitError, MyPhotosActivity.this);
                Toast.makeText(MyPhotosActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        };

        MCImager.sharedClient().onPhotoChoiceResult(this, callback , requestCode, resultCode, data);
    }


    /**
     * The public photo menu keeps all three items. Each action shows the HUD and routes the server
     * response through imageRequestCallback, which dismisses the HUD and rebuilds the grid.
     */
    private void showEditPublicPicturePopupMenu(View view, final MCPhoto photo) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.picture_change, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.move_to_main) {
                    MCProgressHUD.show(MyPhotosActivity.this);
                    MCImager.sharedClient().moveToMain(photo, imageRequestCallback);
                } else if (item.getItemId() == R.id.change_privacy) {
                    MCProgressHUD.show(MyPhotosActivity.this);
                    MCImager.sharedClient().makePrivate(photo, imageRequestCallback);
                } else if (item.getItemId() == R.id.remove_picture) {
                    MCProgressHUD.show(MyPhotosActivity.this);
                    MCImager.sharedClient().remove(photo, imageRequestCallback);
                } else {
                    Log.wtf(TAG, "Unknown edit picture menu item id =" + item.getItemId());
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * The main photo can only be removed, so the move and privacy items are hidden. The click uses
     * the mainPhoto field as it is at click time rather than a captured photo.
     */
    private void showEditMainPicturePopupMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.picture_change, popup.getMenu());
        popup.getMenu().findItem(R.id.move_to_main).setVisible(false);
        popup.getMenu().findItem(R.id.change_privacy).setVisible(false);


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.remove_picture) {
                    MCProgressHUD.show(MyPhotosActivity.this);
                    MCImager.sharedClient().remove(mainPhoto, imageRequestCallback);
                } else {
                    Log.wtf(TAG, "Unknown edit picture menu item id =" + item.getItemId());
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * A private photo cannot be made main from here, and the privacy item is relabelled to make it
     * public.
     */
    private void showEditPrivatePicturePopupMenu(View view, final MCPhoto photo) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.picture_change, popup.getMenu());
        popup.getMenu().findItem(R.id.move_to_main).setVisible(false);
        popup.getMenu().findItem(R.id.change_privacy).setTitle(R.string.Make_public);


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.change_privacy) {
                    MCProgressHUD.show(MyPhotosActivity.this);
                    MCImager.sharedClient().makePublic(photo, imageRequestCallback);
                } else if (item.getItemId() == R.id.remove_picture) {
                    MCProgressHUD.show(MyPhotosActivity.this);
                    MCImager.sharedClient().remove(photo, imageRequestCallback);
                } else {
                    Log.wtf(TAG, "Unknown edit picture menu item id =" + item.getItemId());
                }
                return true;
            }
        });

        popup.show();
    }


    /**
     * Removes any error fragment before retrying. MCfailure adds a fragment only when the field is
     * null, so a failure of this retry can show a new one.
     */
    public void reload(View v) {
        if (connectionErrorFragment != null) {
            getFragmentManager().beginTransaction().remove(connectionErrorFragment).commit();
            connectionErrorFragment = null;
        }
        performRequest();
    }

    /** MCImager asks for the storage permission before it opens the gallery. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MCImager.sharedClient().onPermissionResult(this, requestCode, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back ends this activity directly instead of going through the superclass.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow closes the screen; every other item goes to DrawerActivity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
