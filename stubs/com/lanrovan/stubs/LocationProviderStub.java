/*
 * Stand-in for the location-service app (package com.lanrovan365.locationService), another app that
 * this project does not rebuild. It is its ContentProvider for content://com.lanrovan365.locationProvider/locations
 * as ChooseTargetNearBy queries it: the selection is a JSON object (page from 1, size, optional query,
 * lat and lon), the answer one page of the places it was given, those matching the query by name or
 * address, nearest first when a position is sent, with the columns the app reads.
 * Register it with Robolectric.setupContentProvider(LocationProviderStub.class, AUTHORITY) and mark
 * PACKAGE installed through ShadowPackageManager.
 */
package com.lanrovan.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationProviderStub extends ContentProvider {
	public static final String AUTHORITY = "com.lanrovan365.locationProvider";
	public static final String PACKAGE = "com.lanrovan365.locationService";
	private static final String[] COLUMNS = { "_id", "lat", "lon", "source", "uuid", "name", "address", "distance" };

	private static final class Place {
		long id;
		String name, address;
		double lat, lon, meters;
	}

	private final List<Place> places = new ArrayList<>();

	/** Every cursor this service has answered with, in order. */
	public final List<Cursor> answers = new ArrayList<>();

	/** Adds a place this service knows of. */
	public synchronized void addPlace(String name, String address, double lat, double lon) {
		Place p = new Place();
		p.id = places.size() + 1;
		p.name = name;
		p.address = address;
		p.lat = lat;
		p.lon = lon;
		places.add(p);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		try {
			JSONObject options = new JSONObject(selection);
			int page = Math.max(1, options.optInt("page", 1)), size = options.optInt("size", 20);
			String query = options.optString("query", "").toLowerCase(Locale.ROOT);
			boolean located = options.has("lat") && options.has("lon");
			List<Place> found = new ArrayList<>();
			for (Place p : places) {
				if (p.name.toLowerCase(Locale.ROOT).contains(query) || p.address.toLowerCase(Locale.ROOT).contains(query)) {
					if (located) {
						p.meters = meters(options.getDouble("lat"), options.getDouble("lon"), p.lat, p.lon);
					}
					found.add(p);
				}
			}
			if (located) {
				found.sort(Comparator.comparingDouble(p -> p.meters));
			}
			MatrixCursor cursor = new MatrixCursor(COLUMNS);
			for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
				Place p = found.get(i);
				cursor.addRow(new Object[] { p.id, String.valueOf(p.lat), String.valueOf(p.lon), 1, "place-" + p.id, p.name,
						p.address, located ? Math.round(p.meters) + " m" : "" });
			}
			answers.add(cursor);
			return cursor;
		} catch (JSONException e) {
			return null;
		}
	}

	/** Great-circle distance in metres. */
	private static double meters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
