/*
 * Shows a route between two coordinates passed in the intent. onCreate turns from_lat, from_lon,
 * to_lat and to_lon into microdegree GeoPoints. Each onResume starts a background thread that
 * requests KML from the directions URL and collects every coordinate inside LineString elements.
 * Back on the UI thread it zooms the map to the points' bounding box and adds a path overlay plus
 * start and end markers. Any exception, or fewer than two points, shows a dialog whose button
 * finishes the activity.
 */
package com.lanvevel.tellenia.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tellenia.android.snapp.R;
import com.google.android.maps.GeoPoint;
import com.lanvevel.tellenia.activities.directions.DirectionsOverlay;
import com.lanvevel.tellenia.activities.directions.DirectionsOverlayNew;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DirectionsActivity extends BaseMapActivity {

	private GeoPoint from;
	private GeoPoint to;

	/**
	 * Lets the inner runnables reach the activity without writing DirectionsActivity.this.
	 */
	private DirectionsActivity self = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directions);

		Intent intent = getIntent();
		// Degrees are scaled by 1E6 and truncated to int, so 52.370216 becomes 52370216; missing
		// extras become 0.
		from = new GeoPoint((int) (intent.getDoubleExtra("from_lat", 0) * 1E6), (int) (intent
				.getDoubleExtra("from_lon", 0) * 1E6));
		to = new GeoPoint((int) (intent.getDoubleExtra("to_lat", 0) * 1E6), (int) (intent.getDoubleExtra("to_lon", 0) * 1E6));

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen downloads the route again and adds
		// another set of overlays.
		getDirections();
	}

	private void getDirections() {
		showLoading("Loading directions...");
		new Thread(new Runnable() {
			public void run() {

				StringBuilder urlString = new StringBuilder();
				// The base URL can be overridden with the system property directions.url.
				urlString.append(System.getProperty("directions.url", "http://maps.google.com/maps") + "?f=d&hl=en");
				urlString.append("&saddr=");// from
				// Divides back to degrees, so 52370216 / 1E6 gives 52.370216.
				urlString.append((from.getLatitudeE6() / 1E6));
				urlString.append(",");
				urlString.append((from.getLongitudeE6() / 1E6));
				urlString.append("&daddr=");// to
				urlString.append((to.getLatitudeE6() / 1E6));
				urlString.append(",");
				urlString.append((to.getLongitudeE6() / 1E6));
				urlString.append("&ie=UTF8&0&om=0&output=kml");

				ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
				Log.d("XD", "URL: " + urlString.toString());

				try {
					URL url = new URL(urlString.toString());
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.connect();
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Do not expand entity references from the downloaded document
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse(urlConnection.getInputStream());

					if (doc.getElementsByTagName("LineString").getLength() > 0) {
						NodeList node_list = doc.getElementsByTagName("LineString");
						for (int i = 0; i < node_list.getLength(); i++) {
							//GET configuration tags
							NodeList config_items = node_list.item(i).getChildNodes();

							for (int x = 0; x < config_items.getLength(); x++) {
								//GET values from XML item paths
								NodeList path = config_items.item(x).getChildNodes();

								String path_value = path.item(0).getNodeValue();
								// KML coordinates are space-separated "lon,lat[,alt]" tuples, so
								// index 1 is latitude and index 0 longitude: "4.89,52.37,0"
								// becomes GeoPoint(52370000, 4890000).
								String[] pairs = path_value.trim().split(" ");
								for (int j = 0; j < pairs.length; j++) {
									String[] lngLat = pairs[j].split(",");
									geoPoints.add(new GeoPoint((int) (Double.parseDouble(lngLat[1]) * 1E6), (int) (Double
											.parseDouble(lngLat[0]) * 1E6)));
								}
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					// The error dialog is shown only while the activity is not finishing.
					if (!self.isFinishing()) {
						self.runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(self).setTitle("Directions")
										.setMessage("Directions are not available to this location.")
										.setNegativeButton("Back", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												self.finish();
											}
										}).show();
							}
						});
					}
					return;
				}

				// A route needs at least two points; zero or one falls through to the same "not
				// available" dialog below.
				if (geoPoints.size() > 1) {
					// Starting bounds that the loop narrows to the route's bounding box in
					// microdegrees.
					int minLatitude = 81000000;
					int minLongitude = 181000000;
					int maxLatitude = -81000000;
					int maxLongitude = -181000000;
					final GeoPoint start = geoPoints.get(0);
					final GeoPoint end = geoPoints.get(geoPoints.size() - 1);

					for (int i = 0; i < geoPoints.size(); i++) {
						GeoPoint loc = geoPoints.get(i);
						int latitude = loc.getLatitudeE6();
						int longitude = loc.getLongitudeE6();
						if (minLatitude > latitude)
							minLatitude = latitude;
						if (maxLatitude < latitude)
							maxLatitude = latitude;
						if (minLongitude > longitude)
							minLongitude = longitude;
						if (maxLongitude < longitude)
							maxLongitude = longitude;
					}

					// Final copies so the UI-thread runnable can read the bounds.
					final int _maxLatitude = maxLatitude;
					final int _maxLongitude = maxLongitude;
					final int _minLatitude = minLatitude;
					final int _minLongitude = minLongitude;

					final ArrayList<GeoPoint> _geoPoints = geoPoints;
					self.runOnUiThread(new Runnable() {
						public void run() {
							map.setBuiltInZoomControls(true);
							// Span is the box size and the centre its midpoint: latitudes 52000000
							// to 52400000 give a span of 400000 and a centre of 52200000.
							map.getController().zoomToSpan(_maxLatitude - _minLatitude, _maxLongitude - _minLongitude);
							map.getController().animateTo(
									new GeoPoint((_maxLatitude + _minLatitude) / 2, (_maxLongitude + _minLongitude) / 2));

							// The path overlay is added first, then start and end markers, each
							// given the same point twice.
							map.getOverlays().add(new DirectionsOverlayNew(_geoPoints));
							map.getOverlays().add(new DirectionsOverlay(start, start, 1));
							map.getOverlays().add(new DirectionsOverlay(end, end, 3));

							// The loading dialog is hidden only on this success path.
							self.hideLoading();
						}
					});
					return;
				}
				// Reached when the parse succeeded but yielded fewer than two points.
				self.runOnUiThread(new Runnable() {

					public void run() {
						new AlertDialog.Builder(self).setTitle("Directions")
								.setMessage("Directions are not available to this location.")
								.setNegativeButton("Back", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										self.finish();
									}
								}).show();
					}
				});
			}

		}).start();
	}

}
