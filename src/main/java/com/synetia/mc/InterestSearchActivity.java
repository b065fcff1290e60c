/*
 * Lets the user look up interests and tick them onto their profile. The list starts with server
 * suggestions, or with a text search when a search intent launched the screen. Each change in the
 * action-bar search box starts a text search, and clearing the box reloads suggestions. searchMode
 * and queryText are shared by these paths: each asynchronous reply checks them and is dropped if
 * the user has moved on, and the reload label reruns whichever mode is current. Ticking a row
 * sends the change to the profile, and the tick is reverted if that request fails.
 */
package com.synetia.mc;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.core.MCToolbarActivity;
import com.synetia.mc.model.MCInterest;

import java.util.ArrayList;
import java.util.List;

public class InterestSearchActivity extends MCToolbarActivity {
    private static final String TAG = "InterestSearchActivity";
    private ListView mListView;
    /**
     * Backing list of mAdapter. It is changed only through the adapter's clear and add calls.
     */
    private ArrayList<String> values;
    private ArrayAdapter<String> mAdapter;
    /**
     * Serves both as a status line (loading, no result, error text) and as a tap target that
     * repeats the current load.
     */
    private TextView mReloadView;
    /**
     * Latest text typed or received by search intent. Text-search replies are compared with it to
     * drop results for older text.
     */
    private String queryText;
    private final static int SEARCH_MODE_SUGGESTIONS=1;
    private final static int SEARCH_MODE_TEXTSEARCH=2;
    /**
     * Each load method sets this as it starts. Suggestion replies are ignored once it has switched
     * to text search, and the reload label reads it to choose what to rerun.
     */
    private int searchMode;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interest_search);

        this.createToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts empty, as nothing has been typed yet; a search intent sets it below.
        queryText="";
        mListView = (ListView) findViewById(R.id.interestlistview);
        // Multiple choice lets several rows stay ticked at once, one per interest on the profile.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        values=new ArrayList<>();
        mAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_checked, android.R.id.text1, values);
        mListView.setAdapter(mAdapter);
        mReloadView = (TextView) findViewById(R.id.reloadView);
        mReloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats whichever load ran last. A text search is rerun with the current
                // queryText rather than the text of the search that failed.
                switch (searchMode) {
                    case SEARCH_MODE_SUGGESTIONS:
                        loadSuggestions();
                        break;
                    case SEARCH_MODE_TEXTSEARCH:
                        doInterestSearch(queryText);
                        break;
                    default:
                        Log.w(TAG,"Unknown searchmode="+searchMode);
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // In multiple-choice mode the ListView toggles the row before calling onItemClick.
                // The checked state read below is therefore the state the user just asked for.
                final String item = mAdapter.getItem(position);
                List<Integer> checkedPositions=new ArrayList<>();
                SparseBooleanArray checked = mListView.getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        checkedPositions.add(checked.keyAt(i));
                    }
                }
                // This is true when the tapped row is now ticked, which means the interest should
                // be added; false means it should be removed.
                final boolean isAdded = checkedPositions.contains(position);
                // Keeps the requested tick visible while the request runs; success below sets the
                // same state again.
                mListView.setItemChecked(position, isAdded);
                MCInterest.MCChangeInterestCallback callback=new MCInterest.MCChangeInterestCallback() {
                    @Override
                    public void success() {
                        mListView.setItemChecked(position, isAdded);
                    }

                    @Override
                    public void failure(RuntimeException e) {
                        // The profile did not change, so the row goes back to its state before the
                        // tap.
                        mListView.setItemChecked(position, !isAdded);
                        String errMsg = MCAPIService.userReadableError(e, InterestSearchActivity.this);
                        Toast.makeText(InterestSearchActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                    }
                };
                // Sends the row's text and the requested state, with this activity as context.
                MCInterest.changeInterestOnMyProfile(item, isAdded, InterestSearchActivity.this,callback);
            }
        });

        Intent intent = getIntent();
        // The query is kept as the current text, so its results pass the stale-query check.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            queryText = query;
            doInterestSearch(query);
        } else {
            searchMode = SEARCH_MODE_SUGGESTIONS;
            loadSuggestions();
        }
    }

    /**
     * Connects the action-bar search box to this activity's searchable configuration. It also
     * makes every text change drive the list.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.interest_search, menu);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // Keeps the search field expanded instead of showing only an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, because the text change has already started a
                // search. Returning true also stops the SearchView from firing its own search
                // intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // This is stored before the search starts so that replies for earlier text fail
                // the equality check in doInterestSearch. For example, typing "ab" starts searches
                // for "a" and "ab"; if "a" answers last it is dropped, since queryText is "ab".
                queryText = newText;
                if (newText.length() > 0) {
                    doInterestSearch(newText);
                }else{
                    // An empty box returns to suggestions. queryText is then "", so any pending
                    // text-search reply is dropped.
                    loadSuggestions();
                }
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                finish(); //Just return to previous activity
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks the server for interests containing query and replaces the list with their names, all
     * unticked. Switching to text-search mode here makes pending suggestion replies ignore
     * themselves.
     */
    private void doInterestSearch(final String query) {
        // The status label is hidden until the reply shows whether there was no result or an
        // error.
        mReloadView.setVisibility(View.GONE);
        searchMode = SEARCH_MODE_TEXTSEARCH;
        MCInterest.MCGetInterestsCallback callback = new MCInterest.MCGetInterestsCallback() {
            @Override
            public void success(ArrayList<MCInterest> suggestions) {
                if (queryText.equals(query) == false){
                    Log.i(TAG,"Dismissing search results as querytext changed in the mean time");
                    return; //Very old query
                }
                mAdapter.clear();
                int position=0;
                for (MCInterest interest : suggestions) {
                    // The ListView keeps ticks by position, not by item. Each reused position is
                    // cleared so a tick from the previous list does not carry over to a new name.
                    mListView.setItemChecked(position, false);
                    mAdapter.add(interest.articleName);
                    position++;
                }
                mAdapter.notifyDataSetChanged();
                // position counts the rows added, so zero means the server found nothing and the
                // label shows the no-result text.
                if (position == 0) {
                    mReloadView.setVisibility(View.VISIBLE);
                    mReloadView.setText(R.string.No_result);
                }
            }
            @Override
            public void failure(RuntimeException e) {
                if (queryText.equals(query) == false){
                    return; //Very old query
                }
                // The error goes into the status label; tapping it reruns the search with
                // queryText.
                mReloadView.setVisibility(View.VISIBLE);
                String text = MCAPIService.userReadableError(e, InterestSearchActivity.this);
                mReloadView.setText(text);
            }
        };
        MCInterest.interestsContaining(query, this, callback);
    }

    /**
     * Shows the loading label, switches to suggestion mode and requests suggested interests. On
     * success the label turns into a prompt whose tap calls this method again.
     */
    private void loadSuggestions() {
        mReloadView.setVisibility(View.VISIBLE);
        mReloadView.setText(getResources().getString(R.string.LoadingEL));
        searchMode=SEARCH_MODE_SUGGESTIONS;
        MCInterest.MCGetInterestsCallback callback = new MCInterest.MCGetInterestsCallback() {
            @Override
            public void success(ArrayList<MCInterest> suggestions) {
                // A reply that arrives after a text search started is dropped, as are its errors.
                if (searchMode != SEARCH_MODE_SUGGESTIONS) {
                    return;
                }
                mReloadView.setText(getResources().getString(R.string.Load_more_suggestions));
                mAdapter.clear();
                int position=0;
                for (MCInterest interest : suggestions) {
                    // Position-based ticks are cleared here for the same reason as in
                    // doInterestSearch.
                    mListView.setItemChecked(position, false);
                    mAdapter.add(interest.articleName);
                    position++;
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RuntimeException e) {
                if (searchMode != SEARCH_MODE_SUGGESTIONS) {
                    return;
                }
                String text = MCAPIService.userReadableError(e, InterestSearchActivity.this);
                // The error replaces the loading text, and the label stays visible so a tap
                // retries.
                mReloadView.setText(text);
                Log.w(TAG, "failed network request");
            }
        };
        MCInterest.getSuggestions(this, callback);
    }
 }
