package com.synetia.mc.MP;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.API.MCImager;
import com.synetia.mc.Drawer.DrawerActivity;
import com.synetia.mc.R;
import com.synetia.mc.model.MCConversation;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The messages screen: the inbox in content_frame; a selected conversation replaces it there, on
 * the back stack, so back returns to the inbox.
 */
public class ConversationListActivity extends DrawerActivity implements ConversationListFragment.Callbacks, ConversationDetailFragment.OnConversationActionListener {
    /**
     * The tags are how both fragments are found again, including after the activity is recreated.
     */
    private static final String LIST_FRAGMENT_TAG = "conversationlistfragment";
    private static final String DETAIL_FRAGMENT_TAG = "conversationdetailfragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);
        // Toolbar
        super.createToolbar();
        // Drawer
        super.createDrawer();

        // A recreated activity keeps the fragments the manager restored.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new ConversationListFragment(), LIST_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onItemSelected(MCConversation conv) {
        // The conversation goes in the arguments, so a fragment recreated by the manager still
        // gets it.
        ConversationDetailFragment detailFragment = new ConversationDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ConversationDetailFragment.CONVERSATION_PARCEL, conv);
        detailFragment.setArguments(arguments);

        // replace takes the inbox off the screen, and the back stack entry lets back bring it
        // again. Each selection adds one entry.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, detailFragment, DETAIL_FRAGMENT_TAG)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onConversationDeleted(String conversationId) {
        FragmentManager fragmentManager = getFragmentManager();
        // Returns to the inbox before it is told about the deletion.
        fragmentManager.popBackStack();

        // The list fragment stays in the manager while the conversation covers it.
        ConversationListFragment listFragment = (ConversationListFragment) fragmentManager.findFragmentByTag(LIST_FRAGMENT_TAG);
        // The conversation leaves the inbox without a new request to the server, then the list is
        // drawn again.
        listFragment.inbox.removeConversationLocally(conversationId);
        listFragment.reloadAdapter();
    }

    @Override
    public void onBackPressed() {
        // Back from a conversation returns to the inbox; from the inbox it goes as on any drawer screen.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The conversation starts the camera and the gallery from this activity, so their results
     * arrive here: a photo to join to a message goes to the conversation, a picture for my profile
     * to MCImager, which uploads it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MCImager.TAKE_PHOTO_AND_JOIN || requestCode == MCImager.PICK_PHOTO_AND_JOIN) {
            // joiningPhoto does not look at the result code, so a cancelled capture must not reach it.
            if (resultCode == RESULT_OK) {
                // Joining starts from a conversation on screen, so the result goes to the fragment
                // tagged as the conversation.
                detailFragment().joiningPhoto(requestCode, data);
            }
        } else if (requestCode == MCImager.TAKE_PHOTO || requestCode == MCImager.PICK_PHOTO) {
            // The upload's outcome is shown as a short toast, in the user's words when it failed.
            Callback<Response> onAddedImageCallback = new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    String message = getString(R.string.Picture_sent);
                    Toast.makeText(ConversationListActivity.this, message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void failure(RetrofitError error) {
                    String message = MCAPIService.userReadableError(error, ConversationListActivity.this);
                    Toast.makeText(ConversationListActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            };
            // MCImager receives the result code itself, cancelled choices included.
            MCImager.sharedClient().onPhotoChoiceResult(this, onAddedImageCallback, requestCode, resultCode, data);
        } else {
            // Any other request code is left to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The conversation asks for the storage permission before picking a photo to join; once it is
     * granted, the gallery it asked for is opened.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class gets every result first, so its own request codes are still handled.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request gives no results, hence the length check. Only the first result
        // is looked at.
        if (requestCode == MCImager.PERMISSION_EXTERNAL_STORAGE
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            detailFragment().openGallery(this);
        }
    }

    /**
     * Null when no conversation is in the manager under its tag.
     */
    private ConversationDetailFragment detailFragment() {
        return (ConversationDetailFragment) getFragmentManager().findFragmentByTag(DETAIL_FRAGMENT_TAG);
    }
}
