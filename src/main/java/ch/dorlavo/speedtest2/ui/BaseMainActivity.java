/*
 * Base screen activity for a speed test: it turns location fixes and network changes into display
 * strings and publishes them on the EventHandler singleton as updateLocation and updateCell
 * events, and it drives a bound TestService over Messengers. Location comes from the inner
 * LocationTracker, which falls back across the GPS, network and passive providers.
 * ConnectionChangeHandler funnels ConnectionHelper callbacks into updateConnectionStatus.
 * MessageHandler receives the service's messages and re-dispatches most of them as measurement
 * events, while stop requests go back to the service as what=4 messages. onResume must run before
 * location or connection data are used, and onResumeFragments then shows a changelog or starts an
 * upload and refreshes stale static data while no test is running; onPause, onStop and onDestroy
 * undo the monitoring, and onDestroy also unbinds the service and drops the event listener.
 */
package ch.dorlavo.speedtest2.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.network.ConnectionHelper;
import ch.dorlavo.android.commons.network.ConnectionHelper.BaseNetworkConnection;
import ch.dorlavo.android.commons.network.ConnectionHelper.DataActivity;
import ch.dorlavo.android.commons.network.ConnectionHelper.DataConnection;
import ch.dorlavo.android.commons.network.ConnectionHelper.MobileConnectionInfo;
import ch.dorlavo.android.commons.network.ConnectionHelper.MobileNetworkConnection;
import ch.dorlavo.android.commons.network.ConnectionHelper.SimpleMobileNetworkConnection;
import ch.dorlavo.android.commons.network.ConnectionHelper.WifiConnectionInfo;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.db.task.ServerUploadTask;
import ch.dorlavo.speedtest2.db.task.StaticDataUpdateTask;
import ch.dorlavo.speedtest2.model.ConnectionModel;
import ch.dorlavo.speedtest.library.data.services.ClientAddressInfoRoot;
import ch.dorlavo.speedtest2.service.TestService;
import ch.dorlavo.speedtest2.ui.handler.MainWidgetProvider;
import ch.dorlavo.speedtest2.ui.task.FetchConnectionDataTask;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.ui.utils.EventHandlerListener;
import ch.dorlavo.speedtest2.ui.utils.UIUtils;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;

import java.util.Calendar;
import java.util.Locale;

/**
 * Suppresses lint's check that each activity is declared in the manifest and its API-level
 * warnings for every call in the class, which covers calls such as invalidateOptionsMenu and the
 * themed AlertDialog.Builder constructor.
 */
@SuppressLint({"Registered", "NewApi"})
public class BaseMainActivity extends FragmentActivity {

	// Location handling
	private class LocationTracker implements LocationListener {
		/**
		 * The same manager the outer activity registers this tracker with; the tracker only reads
		 * last-known fixes and provider states from it.
		 */
		private final LocationManager locationManager;
        /**
         * Most recent fix shown on screen, null until the first fix or fallback arrives. The outer
         * getCurrentOrLastKnownLocation reads this field directly, so a new tracker created on
         * each resume starts empty again.
         */
        private Location lastLocation = null;

		public LocationTracker(LocationManager locationManager) {
			this.locationManager = locationManager;
		}

		@Override
		public void onLocationChanged(Location location) {
            if (lastLocation != null) {
                lastLocation.reset();
            }
            lastLocation = location;
			showLocation(lastLocation);
		}

		@Override
		public void onProviderDisabled(String provider) {
            Location loc = null;

            try {
                loc = (LocationManager.GPS_PROVIDER.equals(provider) || !this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                        ? loc
                        : this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), String.format("Can't fetch current location from provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            } catch (SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            }

            try {
                // The loc != null test keeps a fix found in an earlier step, so a later provider
                // is only asked when nothing was found yet.
                loc = (LocationManager.NETWORK_PROVIDER.equals(provider) || loc != null || !this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                        ? loc
                        : this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), String.format("Can't fetch current location from provider=[%s]. Message: %s", LocationManager.NETWORK_PROVIDER, e.getMessage()), e);
            } catch (SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            }

            try {
                loc = (LocationManager.PASSIVE_PROVIDER.equals(provider) || loc != null || !this.locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER))
                        ? loc
                        : this.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), String.format("Can't fetch current location from provider=[%s]. Message: %s", LocationManager.PASSIVE_PROVIDER, e.getMessage()), e);
            } catch (SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            }
            // Replaces and redisplays only when a fallback was found; a null result leaves the
            // current fix in place.
            if (loc != null) {
                if (lastLocation != null) {
                    lastLocation.reset();
                }

                lastLocation = loc;
                showLocation(lastLocation);
            }
		}

		@Override
		public void onProviderEnabled(String provider) {
            Location loc = null;

            try {
                loc = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        ? this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        : loc;
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), String.format("Can't fetch current location from provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            } catch (SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            }

            try {
                loc = (loc != null || !this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                        ? loc
                        : this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), String.format("Can't fetch current location from provider=[%s]. Message: %s", LocationManager.NETWORK_PROVIDER, e.getMessage()), e);
            } catch (SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            }

            try {
                loc = (loc != null || !this.locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER))
                        ? loc
                        : this.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), String.format("Can't fetch current location from provider=[%s]. Message: %s", LocationManager.PASSIVE_PROVIDER, e.getMessage()), e);
            } catch (SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            }
            if (loc != null) {
                if (lastLocation != null) {
                    lastLocation.reset();
                }
                lastLocation = loc;
                showLocation(lastLocation);
            }
		}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {

            Location loc = null;

            try {
                // Both conditions must hold for GPS to be queried: the reporting provider is GPS
                // and its new status is AVAILABLE.
                loc = !LocationManager.GPS_PROVIDER.equals(provider) || LocationProvider.AVAILABLE != status
                        ? loc
                        : this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                loc = !LocationManager.NETWORK_PROVIDER.equals(provider) || LocationProvider.AVAILABLE != status || loc != null
                        ? loc
                        : this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                loc = !LocationManager.PASSIVE_PROVIDER.equals(provider) || LocationProvider.AVAILABLE != status || loc != null
                        ? loc
                        : this.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } catch (SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            }

            try {
                // Fallback phase, reached with loc still null whenever the reporting provider had
                // no usable fix.
                loc = loc != null || !this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        ? loc
                        : this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), String.format("Can't fetch current location from provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            } catch (SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            }

            try {
                loc = loc != null || !this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        ? loc
                        : this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), String.format("Can't fetch current location from provider=[%s]. Message: %s", LocationManager.NETWORK_PROVIDER, e.getMessage()), e);
            } catch (SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            }

            try {
                loc = loc != null || !this.locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
                        ? loc
                        : this.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), String.format("Can't fetch current location from provider=[%s]. Message: %s", LocationManager.PASSIVE_PROVIDER, e.getMessage()), e);
            } catch (SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            }
            // As in the other callbacks, the old object is reset and replaced only when a fix was
            // actually found.
            if (loc != null) {
                if (lastLocation != null) {
                    lastLocation.reset();
                }

                lastLocation = loc;

                showLocation(lastLocation);
            }
		}
	}

	// Package versionName, "?" until loadPackageInfo succeeds during onResume.
	public String getVersion() {
		return this.versionName;
	}

	// The versionCode as text, "0" until loaded; for versionCode 42 it is "42".
	public String getRevision() {
		return this.revision;
	}

	// -1 until loaded; checkVersionChanged treats -1 as "no change".
	public int getVersionCode() {
		return this.versionCode;
	}

	// Null until the first setConnectionMonitoring(true) in onResume; the same helper is reused
	// afterwards.
	public ConnectionHelper getConnectionHelper() {
		return this.connectionHelper;
	}

	private void initLocationUpdates() {
		// Runs on every resume and builds a new tracker each time, so the previous tracker's fix
		// is dropped; the old tracker was unregistered by setLocationUpdates(false) in onPause.
		// The tracker must exist before it is registered below.
		this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		this.locationTracker = new BaseMainActivity.LocationTracker(locationManager);

		this.setLocationUpdates(true);
	}

	// Enabling registers the tracker for GPS and network updates at most every 1000 ms and 5 m;
	// each provider sits in its own try so a failure on one still lets the other register.
	// Disabling removes the tracker from all providers with one removeUpdates call.
	private void setLocationUpdates(boolean enable) {
		if (enable) {
			try {
				this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, locationTracker);
			} catch (IllegalArgumentException e) {
				Log.e(this.getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
			} catch (SecurityException e) {
				Log.e(this.getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
			}
			try {
				this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 5, locationTracker);
			} catch (IllegalArgumentException e) {
				Log.e(this.getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.NETWORK_PROVIDER, e.getMessage()), e);
			} catch (SecurityException e) {
				Log.e(this.getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
			}
			try {
				this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (IllegalArgumentException e) {
				Log.e(this.getClass().getName(), String.format("Can't fetch last location from provider=[%s]. Message: %s", LocationManager.NETWORK_PROVIDER, e.getMessage()), e);
			} catch (SecurityException e) {
				Log.e(this.getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
			}
		} else {
            try {
                // One call unregisters the tracker from every provider it was added to.
                this.locationManager.removeUpdates(locationTracker);
            } catch (SecurityException e) {
                Log.e(this.getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            }
		}
	}

	// Network handling
	private class ConnectionChangeHandler implements ConnectionHelper.ChangeHandler {

		/**
		 * Of the seven ConnectionHelper callbacks in this class, only the base, mobile and
		 * mobile-info changes are handled; each combines the changed value with the helper's
		 * current values for the other two and passes the full set to notifyConnectionChanged. The
		 * other four callbacks do nothing.
		 */
		@Override
		public void onBaseNetworkConnectionChanged(BaseNetworkConnection connection) {
			// The helper is needed to look up the values that did not change.
			if (connectionHelper == null) {
				return; // can't do anything while we don't have a helper
			}

			MobileNetworkConnection mobileConnection = connectionHelper.getMobileNetworkConnection();
			SimpleMobileNetworkConnection simpleConnection = SimpleMobileNetworkConnection.fromMobileNetworkConnection(mobileConnection);
			MobileConnectionInfo mobileConnectionInfo = connectionHelper.getMobileConnectionInfo();

			notifyConnectionChanged(connection, mobileConnection, simpleConnection, mobileConnectionInfo);
		}

		@Override
		public void onConnectionStateChanged(boolean isConnected) {
			// N/A
		}

		@Override
		public void onMobileNetworkConnectionChanged(MobileNetworkConnection connection) {
			if (connectionHelper == null) {
				return; // can't do anything while we don't have a helper
			}	

			BaseNetworkConnection baseConnection = connectionHelper.getBaseNetworkConnection();
			SimpleMobileNetworkConnection simpleConnection = SimpleMobileNetworkConnection.fromMobileNetworkConnection(connection);
			MobileConnectionInfo mobileConnectionInfo = connectionHelper.getMobileConnectionInfo();		
			
			notifyConnectionChanged(baseConnection, connection, simpleConnection, mobileConnectionInfo);
		}

		@Override
		public void onDataActivityChanged(DataActivity dataActivity) {
			// N/A
		}

		@Override
		public void onMobileConnectionInfoChanged(MobileConnectionInfo connectionInfo) {
			if (connectionHelper == null) {
				return; // can't do anything while we don't have a helper
			}

			MobileNetworkConnection mobileConnection = connectionHelper.getMobileNetworkConnection();
			SimpleMobileNetworkConnection simpleConnection = SimpleMobileNetworkConnection.fromMobileNetworkConnection(mobileConnection);
			BaseNetworkConnection baseConnection = connectionHelper.getBaseNetworkConnection();
			
			notifyConnectionChanged(baseConnection, mobileConnection, simpleConnection, connectionInfo);
		}

		/**
		 * Reduces the mobile info to a cell id, using -1 when the info or its cid is null;
		 * updateConnectionStatus takes -1 as "no cell id". Example: getCid() returns 4711, so 4711
		 * is passed on.
		 */
		private void notifyConnectionChanged(BaseNetworkConnection baseConnection, MobileNetworkConnection mobileConnection, SimpleMobileNetworkConnection simpleConnection, MobileConnectionInfo mobileConnectionInfo) {
					
			int cid = (mobileConnectionInfo != null) && (mobileConnectionInfo.getCid() != null)
					? mobileConnectionInfo.getCid()
					: -1;

			updateConnectionStatus(baseConnection, mobileConnection, simpleConnection, cid);
		}

		@Override
		public void onDataConnectionChanged(DataConnection connection) {
			// N/A
		}

		@Override
		public void onWifiConnectionInfoChanged(WifiConnectionInfo connectionInfo) {
			// N/A
		}
	}

	// The helper is created only once, on the first enable. A later enable re-adds the change
	// handler and restarts listening on the existing helper.
	private void setConnectionMonitoring(boolean enable) {
		// Called with true from onResume and with false from onPause, onStop and onDestroy.
		if (enable) {
			if (this.connectionHelper == null) {
				this.connectionHelper = new ConnectionHelper(this);
			}
			// The same handler instance is added on each enable and removed on disable, so its
			// registration follows the resume and pause cycle.
			this.connectionHelper.addChangeHandler(this.connectionChangeHandler);
			this.connectionHelper.start();
		} else if (this.connectionHelper != null) {
			this.connectionHelper.removeChangeHandler(this.connectionChangeHandler);
			this.connectionHelper.stop();
		}
	}

	// Package info defaults, overwritten by loadPackageInfo on each resume when the lookup
	// succeeds.
	private String versionName = "?";
	private String revision = "0";
	private int versionCode = -1;

	// Created in initLocationUpdates; null before the first onResume, so
	// getCurrentOrLastKnownLocation must not be called earlier.
	private LocationTracker locationTracker;

	private LocationManager locationManager;

	private ConnectionHelper connectionHelper = null;

	// One shared instance, so removeChangeHandler can remove exactly the handler that
	// addChangeHandler added.
	private BaseMainActivity.ConnectionChangeHandler connectionChangeHandler = new ConnectionChangeHandler();

	// The same array is used to add and to remove the listener, so subscriptions and
	// unsubscriptions match.
	private static final String[] subscribedEvents = new String[] {
		EventConstants.stopRequested,
	};

	// Set by uploadServerData and cleared only in onDestroy, so one activity instance starts at
	// most one ServerUploadTask, however often it resumes.
	private ServerUploadTask uploadTask;

	// Reacts only to stopRequested. The event source has to be a Boolean, and a null source is
	// ignored.
	private EventHandlerListener eventListener = new EventHandlerListener() {

		@Override
		public void onEvent(EventHandler.Event event) {
			// The name is compared by reference with ==, so the listener fires only when the
			// dispatcher passed the EventConstants.stopRequested constant itself, as
			// showStopTestDialog does.
			if (EventConstants.stopRequested == event.getName()) {
				if (event.getSource() == null)
					return;

				// A source that is not a Boolean throws ClassCastException here.
				Boolean b = (Boolean) event.getSource();

				if (null == b) { return; } // ignore unknown

				boolean value = b.booleanValue();

				// When the stop dialog is confirmed, requestStop runs once directly and once more
				// through this listener, because the dialog also dispatches stopRequested.
				requestStop(value);
			}
		}
	};

	public Location getCurrentOrLastKnownLocation() {
		// Lookup order is the tracker's current fix, then the last-known GPS, network and passive
		// fixes; each provider is asked only while nothing has been found and only when it is
		// enabled. Returns null when every step fails. The result may be the tracker's own object,
		// which is reset when the next fix arrives.
		Location location = this.locationTracker.lastLocation;

		if (location == null) {
			//first, try location from gps
			try {
				location = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
						? this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
						: null;
			} catch (IllegalArgumentException e) {
				Log.e(this.getClass().getName(), String.format("Can't fetch current location from provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
			} catch (SecurityException e) {
				Log.e(this.getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
			}
		}
		
		//second, try location from network
		try {
			location = (location != null) || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
					? location
					: this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (IllegalArgumentException e) {
			Log.e(this.getClass().getName(), String.format("Can't fetch current location from provider=[%s]. Message: %s", LocationManager.NETWORK_PROVIDER, e.getMessage()), e);
		} catch (SecurityException e) {
			Log.e(this.getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
		}

		//third, try location from the passive provider
		try {
			location = (location != null) || !locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
					? location
					: this.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		} catch (IllegalArgumentException e) {
			Log.e(this.getClass().getName(), String.format("Can't fetch current location from provider=[%s]. Message: %s", LocationManager.PASSIVE_PROVIDER, e.getMessage()), e);
		} catch (SecurityException e) {
			Log.e(this.getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
		}
		
		return location;
	}

	/**
	 * Shows or updates current state location on screen
	 * @param location Location object
	 */
	protected void showLocation(Location location) {

		//build string
		StringBuilder str = new StringBuilder();

		// A null location is shown as the dash string.
		if (location != null)
		{
            // Any provider whose name contains "gps" gets the long format with accuracy and
            // altitude; every other provider gets the short format with accuracy only. Example: a
            // network fix with accuracy 25.0 is formatted with main_LocGPS_short and 25.0.
            if (location.getProvider().contains(LocationManager.GPS_PROVIDER)) {
                str.append(String.format(
                                getString(R.string.main_LocGPS),
                                location.getAccuracy(),
                                location.getAltitude()
                        )
                );
            } else {
                str.append(String.format(
                                getString(R.string.main_LocGPS_short),
                                location.getAccuracy()
                        )
                );
            }
		}
		else
			str.append(getString(R.string.dash));

		// The text is the event source and updateLocation the event name; listeners elsewhere put
		// it on screen.
		EventHandler.getInstance().dispatch(str.toString(), EventConstants.updateLocation);
	}

	protected void updateConnectionStatus(BaseNetworkConnection base, MobileNetworkConnection mobile, SimpleMobileNetworkConnection simpleConnection, int cid) {

		String formatStr = this.getString(R.string.main_connUpdate_cellFormat_simple);
		int word1 = -1;
		int word2 = -1;

		// Example of the fallback case: cid 4711 on a connection that is neither _3G nor _4G gives
		// word1 4711 and word2 -1, so the simple format is used; cid -1 leaves both words at -1.
		if (cid != -1) {

			if ((simpleConnection != null) && (SimpleMobileNetworkConnection._3G == simpleConnection)) {

				// For 3G the cid is split into its lower and upper word with ConnectionHelper's
				// helpers.
				word1 = ConnectionHelper.getLowerWord(cid);
				word2 = ConnectionHelper.getUpperWord(cid);

				if (-1 != word2) {
					formatStr = this.getString(R.string.main_connUpdate_cellFormat_3g);
				}
			} else if ((simpleConnection != null) && (SimpleMobileNetworkConnection._4G == simpleConnection)) {

				// For 4G the split uses the low byte and the value with that byte dropped.
				word1 = ConnectionHelper.getLowByte(cid);
				word2 = ConnectionHelper.dropLowByte(cid);

				if (-1 != word2) {
					formatStr = this.getString(R.string.main_connUpdate_cellFormat_4g);
				}
			} else {
				word1 = cid;
			}
		}

		StringBuilder connStr = new StringBuilder();

		// The three checks are independent. Null or UNKNOWN gives the dash; UNKNOWN is also not
		// WIFI, so the cell text follows the dash. A null base gives only the dash.
		if ((base == null) || (BaseNetworkConnection.UNKNOWN == base)) {
			connStr.append(getString(R.string.dash));
		}

		if ((base != null) && (BaseNetworkConnection.WIFI != base)) {
			// The detailed mobile type is preferred over the base type when it is known.
			connStr.append((mobile != null) ? mobile.getValue() : base.getValue());
			connStr.append(" ");
			// Both words are always passed; the simple format may use only the first.
			connStr.append(String.format(formatStr, Integer.valueOf(word1), Integer.valueOf(word2)));
		}

		if ((base != null) && (BaseNetworkConnection.WIFI == base)) {
			connStr.append(base.getValue());

            // Assumes connectionHelper is set whenever base is WIFI; the change handler only gets
            // here after its null check.
            WifiInfo info = this.connectionHelper.getWifiInfo();

            // Without WifiInfo only the WIFI label is shown.
            if (info != null) {
                String ssid = this.shortenSsid(info.getSSID());
                String bssid = this.formatBssid(info.getBSSID());

                connStr.append(" ");
                connStr.append(getString(R.string.main_connUpdate_cellFormat_wifi, ssid, bssid));
            }
		}

		EventHandler.getInstance().dispatch(connStr.toString() , EventConstants.updateCell);
	}

    private String shortenSsid(String longSSID) {
        // Strips every double and single quote, which also removes the double quotes Android puts
        // around UTF-8 SSIDs, then cuts to 10 characters plus the three_dots string. Example:
        // "HomeNetwork5G" is 13 characters and becomes "HomeNetwor" followed by three_dots. Null
        // gives "".
        String result = "";

        if (longSSID != null) {
            String shortened = longSSID.replace("\"","").replace("'","");

            if (shortened.length() > 10) {
                shortened = shortened.substring(0, 10).concat(getString(R.string.three_dots));
            }

            result = shortened;
        }

        return result;
    }

    private String formatBssid(String longBSSID) {
        // Keeps only the last two colon-separated groups, uppercased and prefixed with three_dots.
        // Example: aa:bb:cc:dd:ee:ff splits into 6 groups; i=5 gives "ff", i=4 gives "ee:ff", the
        // result is three_dots plus "EE:FF". Expects at least two groups; null or empty input
        // gives "".
        String result = "";

        if ((longBSSID != null) && (!longBSSID.isEmpty())) {
            String[] bssidChunks = longBSSID.split("[:]");
            String reversedBssid = "";

            // Runs exactly twice, for the last and second-to-last group, and prepends each one, so
            // the original order is kept.
            for (int i = bssidChunks.length - 1; i >= bssidChunks.length - 2; i--) {
                reversedBssid = new StringBuilder()
                        .append(bssidChunks[i])
                        .append(reversedBssid.isEmpty() ? "" : ":")
                        .append(reversedBssid)
                        .toString();
            }

            result = getString(R.string.three_dots).concat(reversedBssid.toUpperCase(Locale.ENGLISH));
        }

        return result;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Access the database export directory early; failures are ignored
		try {
			SpeedTestDBAccess.getInstance(this).getExportDir();
		} catch (Exception e) {
		}

		// The listener is also added in onResume and removed once in onDestroy.
		EventHandler.getInstance().addListener(eventListener, subscribedEvents);

		// The client address and the connection types are fetched for this main screen.
		new FetchConnectionDataTask(this).execute();
	}

	// Menu and Button handling
	private boolean allowSettings = true;
	private boolean stopRequested = false;

	// Invalidating the options menu makes it rebuild so it reflects the new flag; onBackPressed
	// reads the flag as well.
	public void setAllowSettings(boolean value) {
		this.allowSettings = value;
		this.invalidateOptionsMenu();
	}

	public boolean isAllowSettings() {
		return this.allowSettings;
	}

	// Also sends what=4 with arg1 1 or 0 from value and the reply messenger to the service. The message is only
	// sent while serviceMessenger is connected. A RemoteException is logged and otherwise ignored.
	public void setStopRequested(boolean value) {
		// The local flag and the menu are updated first, so the UI changes even when no service is
		// bound.
		this.stopRequested = value;
		this.invalidateOptionsMenu();

		// The message has no target handler; it only goes through serviceMessenger.
		Message message = Message.obtain(null, 4);
		try {
			message.replyTo = this.replyMessenger;
			message.arg1 = value ? 1 : 0;
            if (this.serviceMessenger != null) {
                this.serviceMessenger.send(message);
            }
		} catch(RemoteException e){
			Log.d(getClass().getSimpleName(), e.getMessage(), e);
		}
	}

	public boolean isStopRequested() {
		return this.stopRequested;
	}

	// Goes through setStopRequested, which already sends a what=4 message with replyTo, and then
	// sends a second what=4 message with the same arg1 but no replyTo, so a bound service gets two
	// messages per call.
	public void requestStop(boolean value) {
		this.setStopRequested(value);

		try {
			Message message = Message.obtain(null, 4);
			message.arg1 = (value) ? 1 : 0;
            if (this.serviceMessenger != null) {
                this.serviceMessenger.send(message);
            }
		} catch(RemoteException e){
			Log.d(getClass().getSimpleName(), e.getMessage(), e);
		}
	}

	// Service handling
	private static class MessageHandler extends Handler {

		/**
		 * The handler is built in a field initializer of the activity, so its messages run on the
		 * thread that created the activity, which is the main thread.
		 */
		private final BaseMainActivity activity;

		public MessageHandler(BaseMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {

			// getData() creates an empty Bundle when the message has none, so bundle is not null;
			// getString then returns null for a missing "text".
			Bundle bundle = msg.getData();

			switch (msg.what) {

			// When arg1 is 1, the test is over: settings are re-enabled, the stop flag is cleared,
			// the service is unbound and updateMeasurement is dispatched. Any other arg1 locks the
			// settings.
			case 1357:
				if (msg.arg1 == 1) {
					// measurementEnableStart is dispatched before the flags change so listeners
					// see the end of the test first.
					EventHandler.getInstance().dispatch(true, EventConstants.measurementEnableStart);

					activity.setAllowSettings(true);
					activity.setStopRequested(false);

					try {
						// Unbinding is guarded so a failure here still lets updateMeasurement be
						// dispatched below.
						activity.unbindTestService();
					} catch (Throwable e) {
						Log.e(this.getClass().getName(), "Failed to unbind from the service", e);
					}

					EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);
				} else {
					EventHandler.getInstance().dispatch(false, EventConstants.measurementEnableStart);

					activity.setAllowSettings(false);
				}
				break;

			// Codes 1366 and 1347 both feed measurementStatusInfo.
			case 1366:
				EventHandler.getInstance().dispatch(bundle.getString("text"), EventConstants.measurementStatusInfo);
				break;

			case 1367:
				EventHandler.getInstance().dispatch(bundle.getString("text"), EventConstants.measurementDl);
				break;

			case 1368:
				EventHandler.getInstance().dispatch(bundle.getString("text"), EventConstants.measurementUl);
				break;

			case 1369:
				EventHandler.getInstance().dispatch(bundle.getString("text"), EventConstants.measurementRtt);
				break;

			case 1370:
				EventHandler.getInstance().dispatch(bundle.getString("text"), EventConstants.measurementData);
				break;

			case 1371:
				EventHandler.getInstance().dispatch(bundle.getString("text"), EventConstants.measurementDlMax);
				break;

			case 1372:
				EventHandler.getInstance().dispatch(bundle.getString("text"), EventConstants.measurementUlMax);
				break;

			case 1373:
				EventHandler.getInstance().dispatch(bundle.getString("text"), EventConstants.measurementRttMin);
				break;

			case 1374:
				EventHandler.getInstance().dispatch(bundle.getString("text"), EventConstants.measurementFct);
				break;

			case 1347:
				EventHandler.getInstance().dispatch(bundle.getString("text"), EventConstants.measurementStatusInfo);
				break;

			case 1358:
				EventHandler.getInstance().dispatch(true, EventConstants.measurementAskedUser);
				break;

			case 1348:
				// arg1 is boxed to an Integer as the event source.
				EventHandler.getInstance().dispatch(msg.arg1, EventConstants.measurementProgress);
				break;

			case 1349:
				EventHandler.getInstance().dispatch(msg.arg1, EventConstants.progressMax);
				break;

			case 1350:
				// Both args travel as one Integer array, arg1 first.
				EventHandler.getInstance().dispatch(new Integer[] { msg.arg1, msg.arg2 }, EventConstants.progressFull);
				break;

			case 1377:
				// The error dialog is shown only when PreferenceHelper.isScreenLockAllowed returns
				// false; otherwise the message is dropped.
				if (!PreferenceHelper.isScreenLockAllowed(this.activity)) {
					activity.showErrorDialog(bundle.getString("text"));
				}
				break;				

			case 14:
				EventHandler.getInstance().dispatch(bundle.getLongArray("val"), EventConstants.measurementDownVal);
				break;

			case 15:
				EventHandler.getInstance().dispatch(bundle.getLongArray("val"), EventConstants.measurementUpVal);
				break;

			case 2003:
				// arg1 equal to 1 gives true; any other value gives false.
				EventHandler.getInstance().dispatch(msg.arg1 == 1 ? true : false, EventConstants.measurementStartStopCounter);
				break;

			case 2004:
				EventHandler.getInstance().dispatch(msg.arg1 == 1 ? true : false, EventConstants.measurementCanceled);
				break;

			case 2005:
				// The service asks for a stop itself; requestStop(true) sets the flag and answers
				// with what=4.
				activity.requestStop(true);
				break;

			case 1436:
				EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);

			    break;

			default:
				// Nothing to do
				break;
			}

            // Handler's own handleMessage does nothing, so this call changes nothing for the cases
            // above.
            super.handleMessage(msg);
		}
	}

	// Null until the service connects and again after an unexpected disconnect; every send outside
	// onServiceConnected checks it first.
	private Messenger serviceMessenger = null;
	// Set as soon as bindService is called, before the connection arrives, and cleared only in
	// unbindTestService.
	private boolean serviceBound = false;
	// One messenger is reused as replyTo for registering (what=1), unregistering (what=2) and the
	// stop message, so the service can answer through the same MessageHandler.
	private final Messenger replyMessenger = new Messenger(new MessageHandler(this));

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		// Registers first with what=1 and replyMessenger so replies can arrive. Then, only when no
		// test is running, sends the user location (what=5), series id (what=6) and test id
		// (what=7) from preferences, and what=3 with no data last, after the three parameter
		// messages.
		public void onServiceConnected(ComponentName className, IBinder service) {

			serviceMessenger = new Messenger(service);

			//register with the service
			try {
				Message msg = Message.obtain(null, 1);
				msg.replyTo = replyMessenger;
				serviceMessenger.send(msg);
			} catch (RemoteException e){
				Log.d(getClass().getSimpleName(), e.getMessage(), e);
			}

			//notify service about latest param's state
			if (!TestService.isRunning()) {
				// Each send has its own try, so one RemoteException does not skip the messages
				// after it.
				try {
					Message msg = Message.obtain(null, 5);
					Bundle bundle = new Bundle();
					bundle.putString("UserLocation", PreferenceHelper.getUserLocation(BaseMainActivity.this));
					msg.setData(bundle);
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					Log.e(this.getClass().getSimpleName(), "Remote Exception on sendind a message", e);
				}

				try {
					Message msg = Message.obtain(null, 6);
					Bundle bundle = new Bundle();
					bundle.putLong("SeriesId", PreferenceHelper.getSeriesId(BaseMainActivity.this));
					msg.setData(bundle);
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					Log.e(this.getClass().getSimpleName(), "Remote Exception on sendind a message", e);
				}

				try {
					Message msg = Message.obtain(null, 7);
					Bundle bundle = new Bundle();
					bundle.putLong("TestId", PreferenceHelper.getTestId(BaseMainActivity.this));
					msg.setData(bundle);
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					Log.e(this.getClass().getSimpleName(), "Remote Exception on sendind a message", e);
				}

				try {
					Message msg = Message.obtain(null, 3);
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					Log.e(this.getClass().getSimpleName(), "Remote Exception on sendind a message", e);
				}
			}
		}

		// serviceBound stays true, so a later unbindTestService still calls unbindService.
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			serviceMessenger = null;
		}
	};

	protected void bindTestService() {

		// The screen is kept awake during the test only when the screen-lock preference is off;
		// layouts without R.id.activity_main skip this.
		if (!PreferenceHelper.isScreenLockAllowed(this)) {
			View view = findViewById(R.id.activity_main);
			if (view != null) {
				view.setKeepScreenOn(true);
			}
		}

		// BIND_AUTO_CREATE starts TestService when it is not running; the messenger arrives later
		// in onServiceConnected.
		this.bindService(new Intent(this, TestService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
		this.serviceBound = true;

	}

	protected void unbindTestService() {

		// A second call, for example from onDestroy after MessageHandler already unbound, finds
		// serviceBound false and only resets the screen flag.
		if (this.serviceBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (this.serviceMessenger != null) {
				try {
					// Unregistering (what=2) is sent before unbindService so the service can drop
					// replyMessenger while the messenger is still usable.
					Message msg = Message.obtain(null, 2);
					msg.replyTo = replyMessenger;
					this.serviceMessenger.send(msg);
				} catch (RemoteException e){
					Log.d(getClass().getSimpleName(), e.getMessage(), e);
				}
			}

			// Detach our existing connection.
			this.unbindService(serviceConnection);
			this.serviceBound = false;
		}

		// The keep-screen-on flag is cleared under the same preference check that set it, whether
		// or not the service was bound.
		if (!PreferenceHelper.isScreenLockAllowed(this)) {
			View view = findViewById(R.id.activity_main);
			if (view != null) {
				view.setKeepScreenOn(false);
			}
		}
	}

	public void showLicenseDialog() {
		// The license page is a web dialog with JavaScript enabled; setRetainInstance keeps the
		// fragment across configuration changes, and no fragment tag is used.
		final FragmentManager fm = this.getSupportFragmentManager();
		final GenericWebDialogFragment dialog = new GenericWebDialogFragment();
		dialog.setEnableJavascript(true);
		dialog.setRetainInstance(true);
		dialog.setTitleResource(R.string.licenseDialog_title);
		dialog.setHtmlResource(R.string.licenseDialog_html);
		dialog.show(fm, null);
	}

	public void showErrorDialog(String msg) {

		// The error dialog uses the dorlavoDialog theme and a single OK button that cancels it.
		AlertDialog.Builder alert = new AlertDialog.Builder(this,
				R.style.dorlavoDialog);
		alert.setTitle(this.getString(R.string.errorTitle));
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setMessage(msg);

		alert.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
			}
		});
		alert.show();
	}

    // Network Models
    private ClientAddressInfoRoot clientAddressInfo = null;
    // Both network models start null and change only through the public setters, so readers must
    // handle null.
    private ConnectionModel connectionModel = null;

	// Result of the last checkVersionChanged call in onResumeFragments. Because that check stores
	// the new code, it is true only on the first check after a version change: stored 41 and
	// current 42 give true and store 42, and the next resume gives false.
	private boolean versionChanged = false;

	public boolean isVersionChanged() {
		return versionChanged;
	}

	public ClientAddressInfoRoot getClientAddressInfoRoot() {
		return clientAddressInfo;
	}

	public void setClientAddressInfoRoot(ClientAddressInfoRoot addressInfoRoot) {
		this.clientAddressInfo = addressInfoRoot;
	}
	
	public ConnectionModel getConnectionModel() {
		return this.connectionModel;
	}

	public void setConnectionModel(ConnectionModel connectionModel) {
		this.connectionModel = connectionModel;
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so the version fields are refreshed before the rest of the resume
		// work and before onResumeFragments() can compare version codes.
		this.loadPackageInfo();
		super.onResume();
        this.initLocationUpdates();
		// Connection monitoring starts after the location tracker. The steps below dispatch an
		// empty updateMeasurement, set allowSettings and stopRequested from TestService by direct
		// assignment, not through the setters, so no what=4 message is sent and the menu is not
		// invalidated, then refresh the widgets and re-add the listener.
		this.setConnectionMonitoring(true);

		//dispatch an empty event so that listeners can update theirselves
		EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);

		// set allow settings to false if speed test is already running
		this.allowSettings = !TestService.isRunning();

		// set stop requested if the running test was asked to stop
		this.stopRequested = TestService.isRunning() && TestService.isStopRequested();
        
        // update widgets
        updateWidgets();

		// bind listener
		EventHandler.getInstance().addListener(eventListener, subscribedEvents);
	}


	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		// Version check, upload and static-data refresh are skipped while a test is running.
		if (!TestService.isRunning()) {

			//check version
			IAdditionalHandler doAferVersionCheck = new IAdditionalHandler() {

				@Override
				public void handle(Object...args) {
					uploadServerData();
				}
			};

			// Passed to the changelog dialog; it does nothing, so the run that shows the changelog
			// starts no upload.
			IAdditionalHandler doAferVersionCheckFail = new IAdditionalHandler() {

				@Override
				public void handle(Object... result) {

				}
			};

			// checkVersionChanged also stores the current code, so this is true once per version
			// change.
			this.versionChanged = this.checkVersionChanged();

			if (this.versionChanged) {
				// A finishing activity or a pending stop returns here and also skips the
				// static-data refresh below.
				if (isFinishing() || isStopRequested()) {
					return;
				} else {
					this.showChangelogDialog(doAferVersionCheckFail);
				}
			} else {
				if (isFinishing() || isStopRequested()) {
					return;
				}
				// an unchanged version: results whose upload failed are sent again
				doAferVersionCheck.handle();
			}

			// Reached after the changelog was shown or the upload started.
			this.updateStaticDataIfStale();
		}
	}
		
	// Life cycle
    private void updateWidgets() {
        // Sends an explicit update broadcast to MainWidgetProvider carrying every widget id of
        // that provider, so all its widgets on the home screen refresh; the id array is empty when
        // none exist.
        Intent intent = new Intent(this, MainWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, this.getWidgetIds());
        sendBroadcast(intent);
    }

    private int[] getWidgetIds() {
        ComponentName thisWidget = new ComponentName(getApplicationContext(), MainWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
        return manager.getAppWidgetIds(thisWidget);
    }

	private void loadPackageInfo() {
		// On NameNotFoundException all three fields keep their previous or default values, so
		// versionCode can stay -1.
		try {
			final PackageInfo pkgInf = this.getPackageManager().getPackageInfo(getPackageName(), 0);

			this.versionName = pkgInf.versionName;
			// revision is the versionCode as text, for example "42" for code 42.
			this.revision = String.valueOf(pkgInf.versionCode);	
			this.versionCode = pkgInf.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(this.getClass().getName(), "Package name not found", e);
		}
	}

	private boolean checkVersionChanged() {	
		// Compares the code stored in preferences with the loaded code and stores the new one on a
		// mismatch, so the change is reported once.
		final int previousCode = PreferenceHelper.getAppVersionCode(this);
		final int versionCode = this.getVersionCode();

		// our internal error, ignore
		if(versionCode == -1) { return false; }

		if(versionCode != previousCode){
			PreferenceHelper.setAppVersionCode(this, versionCode);
			return true;
		}

		return false;
	}

	private void updateStaticDataIfStale(){
		// Refreshes only when the stored time is earlier than now minus 14 days. Example: a fetch
		// 20 days ago is before the cut-off and starts the task; one 10 days ago returns here. A
		// stored 0 counts as stale.
		final long updateTs = PreferenceHelper.getServerListLastUpdate(this);

		// it was more than 14 days ago?
		Calendar fetchCal=Calendar.getInstance();
		fetchCal.setTimeInMillis(updateTs);
		Calendar nowCalendar = Calendar.getInstance();
		nowCalendar.add(Calendar.DAY_OF_YEAR, -14);

		if(!fetchCal.before(nowCalendar)) { return; }

		//fire the async task to load the new data.
		final IAdditionalHandler setNewFetchTime = new IAdditionalHandler() {

			@Override
			public void handle(Object...args) {
				// The task gets this handler; the fetch time is recorded only when the task calls
				// it.
				PreferenceHelper.setServerListLastUpdate(BaseMainActivity.this, System.currentTimeMillis());
			}
		};

		new StaticDataUpdateTask(this, setNewFetchTime).execute();
	}

	protected void showChangelogDialog(final IAdditionalHandler handler) {
		// The changelog web dialog is retained across configuration changes; its OK button
		// dismisses it and then calls the handler, if any, with the fragment as argument.
		final FragmentManager fm = this.getSupportFragmentManager();

		final GenericWebDialogFragment fragment = new GenericWebDialogFragment();
		fragment.setRetainInstance(true);
		fragment.setTitleResource(R.string.changelogDialog_title);
		fragment.setHtmlResource(R.string.html_changelog);
		fragment.setOnOkClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				fragment.dismiss();
				if(handler != null) {
					handler.handle(fragment);
				}
			}
		});

		fragment.show(fm, null);

	}

	private void uploadServerData() {
		// The null check allows one upload task per activity instance; the field is cleared only
		// in onDestroy.
		if (this.uploadTask == null) {
			this.uploadTask = new ServerUploadTask(this);
			this.uploadTask.execute();
		}
	}

	@Override
	protected void onPause() {
		// Stopping location and connection monitoring here means no updates arrive while the
		// activity is in the background; onResume starts them again.
		super.onPause();
		this.setLocationUpdates(false);
		this.setConnectionMonitoring(false);
	}

	@Override
	protected void onStop() {
		// Repeats the onPause teardown so monitoring is off even after an onStop.
		super.onStop();
		this.setLocationUpdates(false);
		this.setConnectionMonitoring(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Guarded so a failing unbind still lets monitoring stop and the listener be removed
			// below.
			this.unbindTestService();
		} catch (Throwable e) {
			Log.e(this.getClass().getName(), "Failed to unbind from the service", e);
		}

        this.setLocationUpdates(false);
		this.setConnectionMonitoring(false);

		// on destroy, we don't need the upload task anymore
		this.uploadTask = null;

		//unbind listener
		EventHandler.getInstance().removeListener(eventListener, subscribedEvents);
	}

	protected void showAboutDialog() {
		final FragmentManager fm = this.getSupportFragmentManager();

		final GenericWebDialogFragment dialog = new GenericWebDialogFragment();
		dialog.setRetainInstance(true);
		dialog.setTitleResource(R.string.aboutDialog_title);
		dialog.setHtmlResource(R.string.about);
		dialog.show(fm, null);
	}
	
	public static AlertDialog.Builder buildConfirmDialog(Context context, String title, String msg, DialogInterface.OnClickListener invisibleButtonOnClick, String invisibleButtonText, DialogInterface.OnClickListener visibleButtonOnClick, String visibleButtonText){	
		// The invisible button is the negative one and the visible button the positive one; each
		// button is added only when its listener is non-null, and the negative branch also marks
		// the dialog cancelable.
		AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.dorlavoDialog);

		if (title != null) {
			builder.setTitle(title);
		}
		if (msg != null) {
			builder.setMessage(msg);
		}
		if (invisibleButtonOnClick != null) {
			builder.setCancelable(true)
			.setNegativeButton(invisibleButtonText, invisibleButtonOnClick);
		}
		if (visibleButtonOnClick != null) {
			builder.setPositiveButton(visibleButtonText,
					visibleButtonOnClick);
		}

		return builder;
	}

	protected void sendFeedbackEmail(){

		// The value is the user id from preferences; it goes into the subject together with the
		// version name and into the feedback link in the body.
		final long testId = PreferenceHelper.getUserId(this);
		final String subject= String.format(Locale.ENGLISH, "Android Speedtest Feedback (UserID:%d Version:%s)", testId, this.getVersion());
		final String emailBody = String.format(this.getString(R.string.feedbackUrl), testId);

		final String[] TO = {this.getString(R.string.emailAddress)};

		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(this.getString(R.string.emailTextFeedback), emailBody));
		// message/rfc822 limits the chooser to mail apps; the chooser is started with request code
		// 40.
		emailIntent.setType("message/rfc822");

		this.startActivityForResult(Intent.createChooser(emailIntent, this.getString(R.string.sendResultByMailTitle)), 40);
	}

	protected void openFeedbackUrl() {

		final long userId = PreferenceHelper.getUserId(this);
		// The feedback URL resource is formatted with the user id and opened with request code 20.
		final String url = String.format(this.getString(R.string.feedbackUrl), userId);
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		this.startActivityForResult(intent, 20);
	}

	protected void showStopTestDialog(){

		final AlertDialog dialog = BaseMainActivity.buildConfirmDialog(
				this,
				getString(R.string.stopSpeedTestDialog_title),
				getString(R.string.stopSpeedTestDialog_message),
				new DialogInterface.OnClickListener() {

					// when this button is clicked dialog will be cancelled
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				},
				getString(R.string.stopSpeedTestDialog_cancel),
				new DialogInterface.OnClickListener() {

					// when this button is clicked the test will be stopped
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stops locally and through the service, then tells stopRequested
						// listeners and shows the stop status message.
						dialog.dismiss();
						BaseMainActivity.this.requestStop(true);
						EventHandler.getInstance().dispatch(true, EventConstants.stopRequested);
						EventHandler.getInstance().dispatch(getString(R.string.stopSpeedTest_statusMessage), EventConstants.measurementStatusInfo);
					}
				},
				getString(R.string.stopSpeedTestDialog_ok))
		.create();

		dialog.show();
		// The divider styling is applied after show().
		UIUtils.styleDialogDividers(dialog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result code 666 from any started activity restarts through LayoutDeciderActivity and
		// finishes this one; other results go to the default handling.
		if (resultCode == 666) {
			this.startActivity(new Intent(this, LayoutDeciderActivity.class));
			this.finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {

		// allowSettings is false while a test runs, so back is blocked until the test ends or is
		// stopped.
		if (!this.allowSettings) {
			// don't allow to go back without using stop button
			return;
		}

		//also update the widgets
		this.updateWidgets();

		// When a test is still running but settings are allowed, back only refreshes the widgets
		// and stays on this screen.
		if (!TestService.isRunning()) {
			//normal back
			super.onBackPressed();
		}
	}
}
