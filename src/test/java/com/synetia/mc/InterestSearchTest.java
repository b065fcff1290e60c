/*
 * Robolectric tests of the interest search screen cover the suggestion list it loads first, the
 * results for text typed into the toolbar's SearchView or sent by a search intent, and checking a
 * row to add or remove that interest on the server. The reload text view reads "Load more
 * suggestions" under suggestions, and otherwise shows "No result" or an error text. Each add or
 * remove answer resets the shared UserStatus picture address, so the tests clear that field and
 * wait for it to come back to know that an answer was handled.
 */
package com.synetia.mc;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.synetia.mc.core.UserStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InterestSearchTest extends AppTestBase {

    @Test
    public void suggestionsSearchAndCheckingAddsOrRemovesAnInterest() {
        String me = member("Iris", 2, 1);
        InterestSearchActivity interests = open(InterestSearchActivity.class, me);
        ListView list = interests.findViewById(R.id.interestlistview);
        TextView reload = interests.findViewById(R.id.reloadView);
        // The first suggestion page holds 8 interests.
        waitFor(() -> list.getCount() == 8);
        assertEquals("Load more suggestions", reload.getText().toString());

        // With submit false, the text change alone starts the search.
        searchView(interests).setQuery("yog", false);
        waitFor(() -> rows(list).equals(List.of("Yoga")));
        // The first tap checks Yoga and adds it; the second tap on the same row takes it off.
        tapAndWaitForTheAnswer(list, 0);
        assertTrue(list.isItemChecked(0));
        assertTrue(interests(me).contains("\"Yoga\""));
        tapAndWaitForTheAnswer(list, 0);
        assertFalse(list.isItemChecked(0));
        assertFalse(interests(me).contains("\"Yoga\""));
    }

    @Test
    public void searchesWithoutResultAndRefusalsAreShown() {
        String me = member("Una", 2, 1);
        // Twenty interests already held make the next add the 21st.
        for (int i = 1; i <= 20; i++) act(me, "interest.php", "articlename", "Hobby " + i);
        InterestSearchActivity interests = open(InterestSearchActivity.class, me);
        ListView list = interests.findViewById(R.id.interestlistview);
        TextView reload = interests.findViewById(R.id.reloadView);
        SearchView search = searchView(interests);
        search.setQuery("zzz", false);
        waitFor(() -> "No result".equals(reload.getText().toString()));
        assertEquals(0, list.getCount());
        // A 21st interest is refused: the check is taken back and the reason shown.
        search.setQuery("yoga", false);
        waitFor(() -> list.getCount() == 1);
        // The list itself is passed as the clicked view; only the position matters.
        list.performItemClick(list, 0, 0);
        String refused = "Unknown error Server refused or returned invalid response";
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(list.isItemChecked(0));
        // Clearing the field brings the suggestions back.
        search.setQuery("", false);
        waitFor(() -> "Load more suggestions".equals(reload.getText().toString()));
        assertTrue(list.getCount() > 1);

        // Typing again before the suggestions answer: their late answer is dropped. The server
        // holds it while a search fails offline.
        search.setQuery("yoga", false);
        waitFor(() -> list.getCount() == 1);
        // Holding the server's store lock stalls the requests that need it, so the suggestions
        // asked for by clearing the field cannot be answered until the block ends.
        synchronized (ReflectionHelpers.getField(server, "store")) {
            search.setQuery("", false);
            offline(() -> {
                search.setQuery("yog", false);
                return null;
            });
            // By now the offline "yog" search has failed and shows its error in the reload view.
            waitFor(() -> reload.getVisibility() == View.VISIBLE);
            // Cleared while the held answer still waits; its return after the lock is released
            // sets the field again.
            UserStatus.sharedUser().thumbnailpic180 = null;
        }
        String failed = reload.getText().toString();
        waitFor(() -> UserStatus.sharedUser().thumbnailpic180 != null);
        // The late suggestions answer changes neither the error text nor the Yoga row left by the
        // last search that succeeded.
        assertEquals(failed, reload.getText().toString());
        assertEquals(List.of("Yoga"), rows(list));
    }

    @Test
    public void aSearchIntentShowsItsResults() {
        login(member("Vera", 2, 1));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterestSearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ing");
        InterestSearchActivity interests =
                Robolectric.buildActivity(InterestSearchActivity.class, intent).setup().get();
        ListView list = interests.findViewById(R.id.interestlistview);
        waitFor(() -> list.getCount() > 0);
        assertTrue(rows(list).containsAll(List.of("Hiking", "Cooking", "Dancing")));
    }

    // Taps a row; each member answer sets the member state (its photo address) before the callback.
    private static void tapAndWaitForTheAnswer(ListView list, int position) {
        UserStatus.sharedUser().thumbnailpic180 = null;
        list.performItemClick(list, position, position);
        waitFor(() -> UserStatus.sharedUser().thumbnailpic180 != null);
    }

    private static SearchView searchView(InterestSearchActivity interests) {
        Toolbar toolbar = interests.findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // The adapter items are plain strings, the interest names.
        for (int i = 0; i < list.getCount(); i++) rows.add((String) list.getItemAtPosition(i));
        return rows;
    }

    private static String interests(String username) {
        // Keeps only the JSON array after "interets"; the callers check for "\"Yoga\"" with its
        // quotes, so only a whole element matches.
        return act(username, "profile.php").replaceAll(".*\"interets\":(\\[[^]]*]).*", "$1");
    }
}
