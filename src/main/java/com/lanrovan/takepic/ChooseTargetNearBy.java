/*
 * Shows nearby places from a location content provider and lets the user search them. onCreate
 * wires the buttons to NearbyClickListener and, when ApkDownloader reports the location service
 * installed, starts a NearbySearchTask; otherwise it prompts a download, sets page to 0 and shows
 * the no-connection layout. queryLocations packs paging, search text, the current position and a
 * timeout into a JSON string sent as the query selection. loadPage turns each returned row into a
 * string map appended to items and sets hasMore, and showResults picks the layout and builds a
 * fresh NearbyTargetAdapter over the list.
 */
package com.lanrovan.takepic;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseTargetNearBy extends LanrovanActivity
{
	private static final String LOCATION_PROVIDER_URI = "content://com.lanrovan365.locationProvider/locations";

    /**
     * Example: pageSize 20, pageIndex 2, query "cafe" and timeout 15 give a selection with page 2,
     * size 20, query cafe and responsetimeout 15, plus lat and lon when MyApp.hasLocation() is
     * true. A JSONException is swallowed, so keys added before it are still sent.
     */
    static Cursor queryLocations(Context context, int pageSize, int pageIndex, String query, int timeout)
    {
        Uri uri = Uri.parse(LOCATION_PROVIDER_URI);
        JSONObject jSelection = new JSONObject();
        try
        {
            jSelection.put("page", pageIndex);
            jSelection.put("size", pageSize);
            
            if (query != null && !query.equals(""))
            	jSelection.put("query", query);
            
            if (MyApp.hasLocation())
            {
            	jSelection.put("lat", MyApp.latitude);
                jSelection.put("lon", MyApp.longitude);
            }
            jSelection.put("responsetimeout", timeout);
        }
        catch(JSONException e)
        {}
        
        // The JSON text goes in the selection argument; projection, selection args and sort order
        // are null.
        return context.getContentResolver().query(uri, null, jSelection.toString(), null, null);
    }
	
	ListView listView;
	LinearLayout connectedLayout;
	LinearLayout noConnectionLayout;
	String searchQuery;
	private Button leftButton;
	private TextView titleTextView;
	private ImageButton clearButton;
	ImageView searchButton;
	private ImageView updateButton;
	EditText searchEdit;
	TextView listHintView;
	ProgressBar progressBar;
	TextView titleView;
	
	/**
	 * hasMore is true when the last page came back full; page starts at 1 and onCreate sets it to
	 * 0 when the location service is missing.
	 */
	boolean hasMore = false;
	int page = 1;
	NearbyTargetAdapter adapter;
	/**
	 * items is only appended to by loadPage, so rows from earlier pages stay in the list.
	 */
	ArrayList<Hashtable<String, String>> items = new ArrayList<Hashtable<String, String>>();
	
	/**
	 * Repeats the install check made in onCreate and prompts a download when the service is
	 * missing.
	 */
	static void checkLocationService(ChooseTargetNearBy activity)
	{
		if (!ApkDownloader.isLocationServiceInstalled(activity))
			ApkDownloader.promptDownload(activity);
	}

	// Loads one page of nearby locations into the item list
	static void loadPage(ChooseTargetNearBy activity, int pageIndex, String query)
	{
		// Page 0, the value onCreate leaves when the service is missing, is read as page 1.
		if (pageIndex == 0)
			pageIndex = 1;
		Cursor cursor;
		// The saved query is searched on every page, so later pages match the first.
		if (query != null && !query.equals(""))
			cursor = queryLocations(activity, 20, pageIndex, query.trim(), 15);
		else
			cursor = queryLocations(activity, 20, pageIndex, null, 15);
		try
		{
			if (cursor != null && cursor.moveToFirst())
			{
				// A full page of 20 rows sets hasMore: 20 rows gives true and 13 gives false,
				// while no rows reaches the else branch and gives false.
				activity.hasMore = cursor.getCount() >= 20;
				do
				{
					Hashtable<String, String> item = new Hashtable<String, String>();
					item.put("lat", cursor.getString(cursor.getColumnIndexOrThrow("lat")));
					item.put("lon", cursor.getString(cursor.getColumnIndexOrThrow("lon")));
					item.put("source", cursor.getString(cursor.getColumnIndexOrThrow("source")));
					// The provider's uuid column is stored under sourceid and its _id column under
					// itemid.
					item.put("sourceid", cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
					item.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
					item.put("address", cursor.getString(cursor.getColumnIndexOrThrow("address")));
					item.put("distance", cursor.getString(cursor.getColumnIndexOrThrow("distance")));
					item.put("itemid", cursor.getString(cursor.getColumnIndexOrThrow("_id")));
					activity.items.add(item);
				} while (cursor.moveToNext());
			}
			else
				activity.hasMore = false;
		}
		finally
		{
			// The cursor is closed even when getColumnIndexOrThrow throws for a missing column.
			if (cursor != null)
				cursor.close();
		}
	}

	// Before a load: the keyboard goes away from the search box.
	static void prepareLoad(ChooseTargetNearBy activity)
	{
		AppUtil.hideKeyboard(activity, activity.searchEdit);
	}

	static void showResults(ChooseTargetNearBy activity)
	{
		// An empty list shows the no-connection layout and clears hasMore, whatever left it empty.
		if (activity.items.size() <= 0)
		{
			activity.connectedLayout.setVisibility(View.GONE);
			activity.noConnectionLayout.setVisibility(View.VISIBLE);
			activity.hasMore = false;
		}
		else
		{
			activity.connectedLayout.setVisibility(View.VISIBLE);
			activity.noConnectionLayout.setVisibility(View.GONE);
			// A new adapter and click listener are attached on each call instead of refreshing the
			// previous adapter.
			activity.adapter = new NearbyTargetAdapter(activity, activity, R.layout.list_item_line2_nearby);
			activity.listView.setOnItemClickListener(new NearbyItemClickListener(activity));
			activity.listView.setAdapter(activity.adapter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private View.OnClickListener clickListener = new NearbyClickListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_target_nearby);
		listView = (ListView)findViewById(R.id.lvNearby);
		connectedLayout = (LinearLayout)findViewById(R.id.isconnecttion);
		noConnectionLayout = (LinearLayout)findViewById(R.id.noconnecttion);
		leftButton = (Button)findViewById(R.id.btnLeft);
		titleTextView = (TextView)findViewById(R.id.tvTitle);
		searchEdit = (EditText)findViewById(R.id.etSearchNerby);
		clearButton = (ImageButton)findViewById(R.id.btnClearNearby);
		searchButton = (ImageView)findViewById(R.id.btnSearch);
		updateButton = (ImageView)findViewById(R.id.btnUpdate);
		listHintView = (TextView)findViewById(R.id.id_listhint);
		connectedLayout = (LinearLayout)findViewById(R.id.isconnecttion);
		noConnectionLayout = (LinearLayout)findViewById(R.id.noconnecttion);
		titleTextView.setText(R.string.txtNearByTitle);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);
        updateButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        
        if (!ApkDownloader.isLocationServiceInstalled(this))
        {
	        ApkDownloader.promptDownload(this);
	        page = 0;
        	connectedLayout.setVisibility(View.GONE);
            noConnectionLayout.setVisibility(View.VISIBLE);
        }
        else
        	loadLocations();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	final void loadLocations()
	{
		// Each call starts a new NearbySearchTask with an empty argument array.
		NearbySearchTask searchTask = new NearbySearchTask(this);
		searchTask.execute(new Integer[]{});

	}
}
