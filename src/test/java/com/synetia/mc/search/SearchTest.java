/*
 * Robolectric tests of the search screen: criteria rows for gender, ages and location, the
 * location menus and pickers, submission to the result fragment, paging, and opening a profile.
 * The tests act as a user through helpers. tap clicks a criteria row, pick chooses an item of the
 * latest context menu and choose fires a number picker's change listener. results waits until the
 * result fragment has its first page and no load running. Members with set birth dates, countries
 * and postcodes are created on the test server, so results are checked by username.
 */
package com.synetia.mc.search;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.synetia.mc.AppTestBase;
import com.synetia.mc.Profile.ProfileActivity;
import com.synetia.mc.R;
import com.synetia.mc.core.MCGeography;
import com.synetia.mc.core.UserStatus;
import com.synetia.mc.model.MCCountry;
import com.synetia.mc.model.MCProfile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestBase {

    /**
     * Positions of the rows in the criteria list; SUBMIT is the row after the three criteria,
     * which rows reads as positions 0 to 2.
     */
    private static final int GENDER = 0, AGE = 1, LOCATION = 2, SUBMIT = 3;

    // ---- Searching

    @Test
    public void criteriaAreSetAndKeptForTheNextSearch() {
        login(member("Anton", 1, 2));
        // The controller is kept so recreate below can rebuild the activity as a configuration
        // change does.
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity search = screen.get();
        // The default age range is derived from this value: at age 30 the row reads "20 - 40".
        int age = UserStatus.sharedUser().age;
        // Defaults: the gender I look for, my age give or take ten, anywhere.
        assertEquals(Arrays.asList("Woman", (age - 10) + " - " + (age + 10), "Anywhere"), rows(search));

        tap(search, GENDER);
        // Choosing both genders turns "Woman" into "Man or woman".
        pick(R.id.choose_woman_or_man);
        tap(search, AGE);
        setAges(30, 40);
        tap(search, LOCATION);
        // Nearby is offered only with location services (none here: no permission).
        assertFalse(menu().contains(R.id.nearby));
        pick(R.id.by_country);
        // The picker value is the index of "BE" in the geography's country list, which the row
        // shows as "Belgium".
        choose(R.id.mcPicker, countries(search).indexOf("BE"));
        assertEquals(Arrays.asList("Man or woman", "30 - 40", "Belgium"), rows(search));
        tap(search, SUBMIT);
        results(search);
        // Turned on the results, then back: the criteria are the ones submitted.
        search = screen.recreate().get();
        // After a rebuild on the results, back must show the submitted criteria rather than the
        // defaults.
        search.onBackPressed();
        assertEquals(Arrays.asList("Man or woman", "30 - 40", "Belgium"), rows(search));
        tap(search, LOCATION);
        pick(R.id.anywhere);
        assertEquals("Anywhere", rows(search).get(LOCATION));
        tap(search, SUBMIT);
        results(search);

        // The next search starts from the gender and ages chosen; the place always starts anywhere.
        SearchActivity next = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // A new search screen keeps gender and ages but resets the location to "Anywhere".
        assertEquals(Arrays.asList("Man or woman", "30 - 40", "Anywhere"), rows(next));
    }

    @Test
    public void nearbyNeedsALocationFixAndSearchesWithIt() {
        String me = member("Nina", 2, 1);
        String lyon = member("Marc", 1, 2, "1990-05-17", "FR", "69001", "Lyon");
        String brussels = member("Marc", 1, 2, "1990-05-17", "BE", "1000", "Bruxelles");
        // Granting location permissions and enabling GPS makes the nearby item appear, unlike in
        // the first test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SearchActivity search = open(SearchActivity.class, me);

        tap(search, LOCATION);
        pick(R.id.nearby);
        assertEquals("Nearby", rows(search).get(LOCATION));
        tap(search, SUBMIT);
        // Without a fix yet, submitting shows the error dialog and the screen stays on the
        // criteria.
        assertEquals("Unable to get location", dialogText());
        assertTrue(search.inCriteriaMode);

        // Once a fix arrives, its coordinates are sent as the strings "45.76" and "4.84".
        simulateLocation(45.76, 4.84);
        waitFor(() -> search.mcLocator.latestLocation != null);
        tap(search, SUBMIT);
        SearchResultFragment results = results(search);
        assertEquals("45.76", results.criteriaMap.get("lat"));
        assertEquals("4.84", results.criteriaMap.get("lng"));
        // The server knows only the members' countries: near me is my country.
        assertTrue(names(results).contains(lyon));
        // Both Marcs differ only in country, postcode and city, so the country decides who is
        // near.
        assertFalse(names(results).contains(brussels));
    }

    @Test
    public void resultsAreListedPagedAndEndInNewSearchOrNoResult() {
        List<String> mine = new ArrayList<>();
        int age = 77;
        // 55 members aged 77 are more than the 50 a first page holds, so a second page is needed.
        for (int i = 0; i < 55; i++) mine.add(member("Ida", 2, 1, bornAged(age), "FR", "75011", "Paris"));
        SearchActivity search = open(SearchActivity.class, member("Paul", 1, 2));
        tap(search, AGE);
        setAges(age, age);
        tap(search, SUBMIT);

        SearchResultFragment results = results(search);
        // The first page holds exactly 50 profiles.
        assertEquals(50, results.profiles.size());
        assertTrue(mine.contains(names(results).get(0)));
        ListView list = search.findViewById(R.id.search_result_view);
        // Selecting row 45, near the end of the first page, triggers loading of the next page
        // until hasReachedEnd.
        list.setSelection(45);
        waitFor(() -> results.hasReachedEnd);
        assertTrue(names(results).containsAll(mine));
        // Once the end is reached, the row after the results reads "New search".
        assertEquals("New search", info(list));

        // Tapping that last row returns to the criteria, keeping the ages just submitted.
        tapResult(list, list.getAdapter().getCount() - 1);
        assertTrue(search.inCriteriaMode);
        assertEquals(age + " - " + age, rows(search).get(AGE));
        tap(search, AGE);
        setAges(99, 99);
        tap(search, SUBMIT);
        assertEquals(0, results(search).profiles.size());
        // Nobody is aged 99, so no profile comes back and the info row reads "No result".
        assertEquals("No result", info(search.findViewById(R.id.search_result_view)));
    }

    @Test
    public void aResultOpensItsProfileWithTheListForPreviousAndNext() {
        int age = 71;
        for (int i = 0; i < 3; i++) member("Tom", 1, 2, bornAged(age), "FR", "75011", "Paris");
        SearchActivity search = open(SearchActivity.class, member("Lea", 2, 1));
        tap(search, AGE);
        setAges(age, age);
        tap(search, SUBMIT);
        SearchResultFragment results = results(search);

        // Tapping result 1 starts the profile with that member's name and the whole list of names
        // for previous and next.
        tapResult(search.findViewById(R.id.search_result_view), 1);
        Intent profile = nextStarted(search, ProfileActivity.class);
        assertEquals(names(results).get(1), profile.getStringExtra("name"));
        assertEquals(names(results), profile.getStringArrayListExtra("profilearray"));
    }

    // ---- Rules

    /**
     * What each location mode sends (the country of the picker; my country and the region id of
     * MCGeography; nothing for anywhere), and results that follow the genders, ages (the upper
     * bound included) and place sent.
     */
    @Test
    public void eachLocationModeSendsItsKeysAndTheServerFiltersByThem() {
        String me = member("Hugo", 1, 1);
        String birth = "1990-05-17";
        // age2 is ten years over the age of the shared birth date; a member aged age2 is found and
        // one aged age2 + 1 is not, so the upper bound is included.
        int age2 = Period.between(LocalDate.parse(birth), LocalDate.now()).getYears() + 10;
        String paris = member("Leo", 1, 1, birth, "FR", "75011", "Paris");
        String rennes = member("Leo", 1, 1, birth, "FR", "35000", "Rennes");
        String brussels = member("Leo", 1, 1, birth, "BE", "1000", "Bruxelles");
        String oldest = member("Leo", 1, 1, bornAged(age2), "FR", "75011", "Paris");
        // Each of these differs from the matching members in one point only: one year older, or
        // another value for one of the two numbers given to member.
        List<String> never = Arrays.asList(member("Max", 1, 1, bornAged(age2 + 1), "FR", "75011", "Paris"),
                member("Max", 1, 2, birth, "FR", "75011", "Paris"), member("Eva", 2, 1, birth, "FR", "75011", "Paris"));
        SearchActivity search = open(SearchActivity.class, me);

        // Submitting the defaults searches anywhere, which sends neither a countrycode nor a
        // regionid key.
        tap(search, SUBMIT);
        SearchResultFragment results = results(search);
        assertNull(results.criteriaMap.get("countrycode"));
        assertNull(results.criteriaMap.get("regionid"));
        assertTrue(names(results).containsAll(Arrays.asList(paris, rennes, brussels, oldest)));
        // The name is the assertion message, so a failure tells which member wrongly appeared.
        for (String name : never) assertFalse(name, names(results).contains(name));

        search.onBackPressed();
        tap(search, LOCATION);
        pick(R.id.by_country);
        choose(R.id.mcPicker, countries(search).indexOf("BE"));
        tap(search, SUBMIT);
        results = results(search);
        assertEquals("BE", results.criteriaMap.get("countrycode"));
        assertTrue(names(results).contains(brussels));
        assertFalse(names(results).contains(paris));

        search.onBackPressed();
        // Back from the results shows the location last submitted, Belgium.
        assertEquals("Belgium", rows(search).get(LOCATION));
        tap(search, LOCATION);
        pick(R.id.by_region);
        // The picker value is the index of region id 6 in the region ids for FR, which the row
        // shows as "Bretagne".
        choose(R.id.mcPicker, MCGeography.sharedGeography(search).getRegionIdsForCountry("FR").indexOf(6));
        assertEquals("Bretagne", rows(search).get(LOCATION));
        tap(search, SUBMIT);
        results = results(search);
        assertEquals("FR", results.criteriaMap.get("countrycode"));
        // A region search sends the region's country code along with the region id.
        assertEquals("6", results.criteriaMap.get("regionid"));
        assertTrue(names(results).contains(rennes));
        assertFalse(names(results).contains(paris));
    }

    // ---- Helpers

    private static ListView criteria(SearchActivity search) {
        // Idling the main looper lays out pending list updates before rows are read or clicked.
        shadowOf(Looper.getMainLooper()).idle();
        return search.findViewById(R.id.search_list_view);
    }

    /** The values the criteria rows show: gender, ages, location. */
    private static List<String> rows(SearchActivity search) {
        ListView list = criteria(search);
        List<String> values = new ArrayList<>();
        for (int i = GENDER; i <= LOCATION; i++) values.add(text(row(list, i), R.id.detailLine));
        return values;
    }

    /** Taps a criteria row as the user does. */
    private static void tap(SearchActivity search, int position) {
        ListView list = criteria(search);
        // getChildAt takes an index among visible children, so the first visible position is
        // subtracted; with position 3 and first visible 0 it takes child 3.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, 0);
    }

    /** The ids of the items of the context menu showing. */
    private static List<Integer> menu() {
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<Integer> ids = new ArrayList<>();
        // Each item of the latest alert dialog's list is a MenuItem whose id identifies the
        // choice.
        for (int i = 0; i < items.getAdapter().getCount(); i++) ids.add(((MenuItem) items.getAdapter().getItem(i)).getItemId());
        return ids;
    }

    /** Picks an item of the context menu showing. */
    private static void pick(int id) {
        assertTrue("no menu item " + id, menu().contains(id));
        // The menu item is clicked at its index in the dialog's list, with no view.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, menu().indexOf(id), 0);
    }

    /** Turns a number picker of the dialog showing to the value, as scrolling it does. */
    private static void choose(int pickerId, int value) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(pickerId);
        // The listener gets the picker's current value as the old one and the target as the new
        // one, as a scroll would report it.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, picker.getValue(), value);
    }

    private static void setAges(int age1, int age2) {
        // Raising the upper bound to 99 first keeps the lower bound from passing it while both
        // move, e.g. going from 20 - 40 to 77 - 77.
        choose(R.id.agePicker2, 99);
        choose(R.id.agePicker1, age1);
        choose(R.id.agePicker2, age2);
    }

    private static List<String> countries(SearchActivity search) {
        List<String> codes = new ArrayList<>();
        // Country codes are listed in the geography's own order, so an index here matches the
        // country picker's values.
        for (MCCountry country : MCGeography.sharedGeography(search).countryList) codes.add(country.code);
        return codes;
    }

    /** The result fragment once its first page is in. */
    private static SearchResultFragment results(SearchActivity search) {
        SearchResultFragment[] found = new SearchResultFragment[1];
        // The one-slot array lets the lambda store the fragment it finds; the wait needs the tag,
        // a finished first load and no load running.
        waitFor(() -> (found[0] = (SearchResultFragment) search.getFragmentManager()
                .findFragmentByTag("searchresultfragment")) != null && found[0].hasFinishedInitialLoad && !found[0].isLoading);
        return found[0];
    }

    private static ArrayList<String> names(SearchResultFragment results) {
        ArrayList<String> names = new ArrayList<>();
        for (MCProfile profile : results.profiles) names.add(profile.username);
        return names;
    }

    private static void tapResult(ListView list, int position) {
        list.performItemClick(null, position, 0);
        // Idling lets the click's effect, a started activity or a return to the criteria, take
        // place before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the row after the results. */
    private static String info(ListView list) {
        // The info row is the adapter's last item, after every result row.
        return text(row(list, list.getAdapter().getCount() - 1), R.id.inboxInfoText);
    }
}
