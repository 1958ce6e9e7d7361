/*
 * Shows the four check-in networks (Facebook, Twitter, Foursquare, Friendswhere) as tappable rows
 * and toggles each one on or off for the account. initUI reads each network's enabled state from
 * BaseActivity.db once, styles the rows and attaches one click handler per row. The per-network
 * flags and countEnabled are shared between those handlers and their asynchronous enable
 * callbacks, and together they refuse to disable the last enabled network. onWindowFocusChanged
 * lays the settings list over the inherited map view and centres the map on the last known
 * location.
 */
package com.lanvevel.tellenia.activities.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.gson.JsonObject;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;
import com.lanvevel.tellenia.lib.Network;
import com.lanvevel.tellenia.lib.ServerRequest;
import com.lanvevel.tellenia.lib.network.Network_Facebook;
import com.lanvevel.tellenia.lib.network.Network_Foursquare;
import com.lanvevel.tellenia.lib.network.Network_Friendswhere;
import com.lanvevel.tellenia.lib.network.Network_Twitter;

/**
 * Class to deal with Social Networks
 */
public class SettingsNetworksActivity extends BaseMapActivity {
    /**
     * Outer-activity reference for the anonymous listeners below, where `this` would be the
     * listener rather than the activity that AlertDialog.Builder needs.
     */
    private SettingsNetworksActivity context = this;

    /**
     * These flags hold the database state as read in initUI, and the click handlers update them
     * afterwards. The next tap on a row checks its flag, not the database, to choose between
     * enabling and disabling.
     */
    private boolean facebook_enabled = false;
    private boolean twitter_enabled = false;
    private boolean foursquare_enabled = false;
    private boolean friendswhere_enabled = false;
    /**
     * Number of flags currently true. It is only incremented in initUI and never reset, so it
     * relies on initUI running once, from onCreate. Example: if only Twitter is enabled the count
     * is 1, so tapping Twitter shows the "at least one network" dialog instead of disabling it.
     */
    private int countEnabled = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Setup UI */
        setContentView(R.layout.settings_networks);

        /* Init UI */
        initUI();
    }

    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        /* Set map view in background */
        LinearLayout main = (LinearLayout) findViewById(R.id.main);
        LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A negative top margin equal to the map's height pulls the main layout up over the map,
        // leaving the map as a background. The height is read here because a view reports 0 until
        // it has been laid out.
        main_params.setMargins(0, 0-mapview.getHeight(), 0, 0);
        main.setLayoutParams(main_params);

        /* Init Map center */
        if(BaseActivity.latestLocation != null) {
            MapController map_controller = mapview.getController();
            // GeoPoint takes integer microdegrees. The cast truncates toward zero, so a latitude
            // of 51.5074 becomes 51507400.
            GeoPoint center = new GeoPoint((int) (BaseActivity.latestLocation.getLatitude() * 1E6), (int) (BaseActivity.latestLocation.getLongitude() * 1E6));
            map_controller.setCenter(center);
            map_controller.setZoom(18);
        }
    }

    private void initUI() {
        /* Collect current settings */
        facebook_enabled = BaseActivity.db.networkCheckinEnabled("facebook");
        twitter_enabled = BaseActivity.db.networkCheckinEnabled("twitter");
        foursquare_enabled = BaseActivity.db.networkCheckinEnabled("foursquare");
        friendswhere_enabled = BaseActivity.db.networkCheckinEnabled("friendswhere");

        /* Count enabled networks - must be at least one */
        if(facebook_enabled)
            countEnabled++;
        if(twitter_enabled)
            countEnabled++;
        if(foursquare_enabled)
            countEnabled++;
        if(friendswhere_enabled)
            countEnabled++;

        // Each view is looked up once and held in a final local, so the listener and callback
        // classes below can capture it.
        final LinearLayout opt_network_facebook = (LinearLayout) findViewById(R.id.opt_network_facebook);
        final LinearLayout opt_network_twitter = (LinearLayout) findViewById(R.id.opt_network_twitter);
        final LinearLayout opt_network_foursquare = (LinearLayout) findViewById(R.id.opt_network_foursquare);
        final LinearLayout opt_network_friendswhere = (LinearLayout) findViewById(R.id.opt_network_friendswhere);
        final ImageView tick_facebook = (ImageView) findViewById(R.id.tick_facebook);
        final ImageView tick_twitter = (ImageView) findViewById(R.id.tick_twitter);
        final ImageView tick_foursquare = (ImageView) findViewById(R.id.tick_foursquare);
        final ImageView tick_friendswhere = (ImageView) findViewById(R.id.tick_friendswhere);

        /* Facebook */
        if(!facebook_enabled) {
            // The pressed drawable with a hidden tick marks a disabled network. blue_gradient_alpha with
            // a visible tick marks an enabled one.
            opt_network_facebook.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
            tick_facebook.setVisibility(View.GONE);
        }
        opt_network_facebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The connection check runs before anything else. Offline, the tap only shows a
                // dialog and leaves the flag, count and row unchanged.
                if(!ServerRequest.hasConnection(false)) {
                    new AlertDialog.Builder(context).setTitle("Facebook Network").setMessage("You currently have no network connection, which is required for adding / removing networks from your account.").setNegativeButton("OK", null).show();
                    return;
                }

                /* Check Facebook SDK has been inited */
                BaseActivity.initFacebook();

                /* Enable / Disable toggle */
                if(facebook_enabled) {
                    // Since facebook_enabled is true here, a count of 1 means Facebook is the only
                    // enabled network, so disabling is refused.
                    if(countEnabled == 1) {
                        new AlertDialog.Builder(context).setTitle("Disable Facebook").setMessage("You need atleast one network connected to your account").setNegativeButton("OK", null).show();
                    } else {
                        // Disabling takes no listener, so the row, preference, count and flag are
                        // updated straight after the call without waiting for any result.
                        new Network_Facebook().disable();
                        opt_network_facebook.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
                        tick_facebook.setVisibility(View.GONE);
                        // Only the Facebook branch touches placeNetwork. It resets the value to 0
                        // only when it currently holds 1, and leaves any other value alone.
                        if(preferences.getInt("placeNetwork", 0) == 1)
                            preferences.edit().putInt("placeNetwork", 0).commit();
                        // The count and flag change together so that the next tap on any row sees
                        // a consistent total.
                        countEnabled--;
                        facebook_enabled = false;
                    }
                } else {
                    // Enabling is asynchronous. State changes only in networkDidEnable, so a
                    // failed or cancelled login leaves the row, flag and count exactly as they
                    // were.
                    new Network_Facebook().enable(new Network.NetworkListener() {
                        public void networkDidEnable(String ref, JsonObject data) {
                            opt_network_facebook.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_alpha));
                            tick_facebook.setVisibility(View.VISIBLE);
                            countEnabled++;
                            facebook_enabled = true;
                        }
                        // A cancelled attempt ends silently. Any other failure shows an error
                        // dialog and asks the user to try again.
                        public void networkDidNotEnable(boolean cancelled) {
                            if(!cancelled)
                                new AlertDialog.Builder(context).setTitle("Facebook Login").setMessage("There was a problem logging you in with Facebook. Please try again.").setNegativeButton("OK", null).show();
                        }
                    }, false);
                }
            }
        });

        /* Twitter */
        if(!twitter_enabled) {
            // Same pattern as the Facebook row, but without the Facebook SDK initialisation and
            // without the placeNetwork reset.
            opt_network_twitter.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
            tick_twitter.setVisibility(View.GONE);
        }
        opt_network_twitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!ServerRequest.hasConnection(false)) {
                    new AlertDialog.Builder(context).setTitle("Twitter Network").setMessage("You currently have no network connection, which is required for adding / removing networks from your account.").setNegativeButton("OK", null).show();
                    return;
                }

                /* Enable / Disable toggle */
                if(twitter_enabled) {
                    // Disabling is refused when Twitter is the last enabled network, for the same
                    // reason as the Facebook row.
                    if(countEnabled == 1) {
                        new AlertDialog.Builder(context).setTitle("Disable Twitter").setMessage("You need atleast one network connected to your account").setNegativeButton("OK", null).show();
                    } else {
                        new Network_Twitter().disable();
                        opt_network_twitter.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
                        tick_twitter.setVisibility(View.GONE);
                        countEnabled--;
                        twitter_enabled = false;
                    }
                } else {
                    // The row style, count and flag are updated only once the callback reports
                    // success.
                    new Network_Twitter().enable(new Network.NetworkListener() {
                        public void networkDidEnable(String ref, JsonObject data) {
                            opt_network_twitter.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_alpha));
                            tick_twitter.setVisibility(View.VISIBLE);
                            countEnabled++;
                            twitter_enabled = true;
                        }
                        public void networkDidNotEnable(boolean cancelled) {
                            if(!cancelled)
                                new AlertDialog.Builder(context).setTitle("Twitter Login").setMessage("There was a problem logging you in with Twitter. Please try again.").setNegativeButton("OK", null).show();
                        }
                    }, false);
                }
            }
        });

        /* Foursquare */
        if(!foursquare_enabled) {
            // Same pattern again. Foursquare has no extra setup and no extra preference to clear.
            opt_network_foursquare.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
            tick_foursquare.setVisibility(View.GONE);
        }
        opt_network_foursquare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!ServerRequest.hasConnection(false)) {
                    new AlertDialog.Builder(context).setTitle("Foursquare Network").setMessage("You currently have no network connection, which is required for adding / removing networks from your account.").setNegativeButton("OK", null).show();
                    return;
                }

                /* Enable / Disable toggle */
                if(foursquare_enabled) {
                    // Disabling is blocked when Foursquare is the only enabled network.
                    if(countEnabled == 1) {
                        new AlertDialog.Builder(context).setTitle("Disable Foursquare").setMessage("You need atleast one network connected to your account").setNegativeButton("OK", null).show();
                    } else {
                        new Network_Foursquare().disable();
                        opt_network_foursquare.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
                        tick_foursquare.setVisibility(View.GONE);
                        countEnabled--;
                        foursquare_enabled = false;
                    }
                } else {
                    // The count is raised only in the success callback, so it keeps matching the
                    // number of true flags.
                    new Network_Foursquare().enable(new Network.NetworkListener() {
                        public void networkDidEnable(String ref, JsonObject data) {
                            opt_network_foursquare.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_alpha));
                            tick_foursquare.setVisibility(View.VISIBLE);
                            countEnabled++;
                            foursquare_enabled = true;
                        }
                        public void networkDidNotEnable(boolean cancelled) {
                            if(!cancelled)
                                new AlertDialog.Builder(context).setTitle("Foursquare Login").setMessage("There was a problem logging you in with Foursquare. Please try again.").setNegativeButton("OK", null).show();
                        }
                    }, false);
                }
            }
        });

        // The Friendswhere row uses the same toggle pattern as the three rows above it.
        if(!friendswhere_enabled) {
            opt_network_friendswhere.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
            tick_friendswhere.setVisibility(View.GONE);
        }
        opt_network_friendswhere.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!ServerRequest.hasConnection(false)) {
                    new AlertDialog.Builder(context).setTitle("Friendswhere Network").setMessage("You currently have no network connection, which is required for adding / removing networks from your account.").setNegativeButton("OK", null).show();
                    return;
                }

                /* Enable / Disable toggle */
                if(friendswhere_enabled) {
                    // Disabling is blocked when Friendswhere is the only enabled network.
                    if(countEnabled == 1) {
                        new AlertDialog.Builder(context).setTitle("Disable Friendswhere").setMessage("You need atleast one network connected to your account").setNegativeButton("OK", null).show();
                    } else {
                        new Network_Friendswhere().disable();
                        opt_network_friendswhere.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
                        tick_friendswhere.setVisibility(View.GONE);
                        countEnabled--;
                        friendswhere_enabled = false;
                    }
                } else {
                    // The flag and count change only once the callback reports success. A
                    // non-cancelled failure shows a login error.
                    new Network_Friendswhere().enable(new Network.NetworkListener() {
                        public void networkDidEnable(String ref, JsonObject data) {
                            opt_network_friendswhere.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_alpha));
                            tick_friendswhere.setVisibility(View.VISIBLE);
                            countEnabled++;
                            friendswhere_enabled = true;
                        }
                        public void networkDidNotEnable(boolean cancelled) {
                            if(!cancelled)
                                new AlertDialog.Builder(context).setTitle("Friendswhere Login").setMessage("There was a problem logging you in with Friendswhere. Please try again.").setNegativeButton("OK", null).show();
                        }
                    }, false);
                }
            }
        });
    }
}
