/*
 * Handles the app's Parse network work: registering or updating the user, caching per-product
 * CycleTime and ExcludeCleanMode records in the local datastore, reading the excluded clean modes
 * back, and checking for an active network. The instance is a lazily built singleton that holds
 * only the HippoTranslation used by translateString; the other helpers are static. The fetch
 * methods must run before getExcludeCleanMode can find data, because it reads the in-memory list
 * or the pinned records they leave behind.
 */
package com.cymeria.mydolphin.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cymeria.mydolphin.activities.DolphinApp;
import com.cymeria.mydolphin.listeners.OnRegistrationCompletedListener;
import com.cymeria.mydolphin.util.HippoTranslation;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class NetworkManager {

	/**
	 * Set by fetchExcludeCleaningModeFromParse after its unpin succeeds; once set, it is the only
	 * source getExcludeCleanMode reads.
	 */
	private static List<ParseObject> excldudeList;
	private HippoTranslation hippoTranslation;

	private static NetworkManager networkManager = null;

	private NetworkManager(Context context) {
		hippoTranslation = new HippoTranslation(context);
	}

	/**
	 * Only the first context is used to build HippoTranslation; later calls return the same object
	 * and ignore their argument.
	 */
	public static NetworkManager getInstance(Context context) {
		if (networkManager == null) {
			networkManager = new NetworkManager(context);
		}
		return networkManager;
	}

	public void register(final String email, final String fullName, final Boolean newsletter, final OnRegistrationCompletedListener listener) {
		ParseUser currentUser = new ParseUser();
		currentUser.setEmail(email);
		// The email also serves as the username, which is why a taken username leads to the log-in
		// path below.
		currentUser.setUsername(email);
		currentUser.put("Name", fullName);
		// A random password kept on this device, so an email alone does not open the account.
		String saved = DolphinApp.getSharedPreferences().getString("parse_password", null);
		if (saved == null) {
			saved = UUID.randomUUID().toString();
			DolphinApp.getSharedPreferences().edit().putString("parse_password", saved).apply();
		}
		final String password = saved;
		currentUser.setPassword(password);
		currentUser.put("Brand", "pentair");
		currentUser.put("AcceptTerms", true);
		currentUser.put("NewsLetter", newsletter);
		// Formatting and then parsing with this pattern drops milliseconds: 10:15:42.789 is
		// written as 10:15.42 plus the zone offset and parses back as 10:15:42.000. If parsing
		// fails, AcceptDate is simply left unset.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm.ssZ", Locale.getDefault());
		String currentTimeAndDate = df.format(new Date());

		try {
			Date date = df.parse(currentTimeAndDate);
			currentUser.put("AcceptDate", date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		currentUser.signUpInBackground(new SignUpCallback() {
			public void done(com.parse.ParseException e) {
				if (e == null) {
					listener.onRegistrationCompleted(true, null);
				} else if (e != null && (e.getCode() == com.parse.ParseException.ACCOUNT_ALREADY_LINKED || e.getCode() == com.parse.ParseException.USERNAME_TAKEN)){
					// User already exists: log in and update the profile instead
					ParseUser.logInInBackground(email, password, new LogInCallback() {
						@Override
						public void done(ParseUser parseUser, com.parse.ParseException e) {
							if (e==null){
								parseUser.put("Brand", "pentair");
								parseUser.put("Name", fullName);
								parseUser.put("AcceptTerms", true);
								parseUser.put("NewsLetter", newsletter);
								SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm.ssZ", Locale.getDefault());
								String currentTimeAndDate = df.format(new Date());

								try {
									Date date = df.parse(currentTimeAndDate);
									parseUser.put("AcceptDate", date);
								} catch (ParseException e2) {
									e2.printStackTrace();
								}

								parseUser.saveInBackground(new SaveCallback() {
									@Override
									public void done(com.parse.ParseException e) {
										if (e==null) {
											listener.onRegistrationCompleted(true, null);
										} else {
											listener.onRegistrationCompleted(false, e);
										}
									}
								});
							}else{
								listener.onRegistrationCompleted(false, e);
							}
						}
					});
				}
				else {
					listener.onRegistrationCompleted(false, e);
				}
			}
		});
	}

	public boolean hasUser() {
		return ParseUser.getCurrentUser() != null;
	}

	/**
	 * Does nothing for a null or empty product number; errors are dropped silently.
	 */
	public static void fetchCycleTimesFromParse(String productNumber) {
		if (productNumber == null || productNumber.isEmpty()) {
			return;
		}

		ParseQuery parseQuery = ParseQuery.getQuery("CycleTime");
		parseQuery.whereEqualTo("productNumber", productNumber);

		parseQuery.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(final List<ParseObject> values, com.parse.ParseException e) {
				if (e == null) {
					// The old CycleTime pins are removed before the new results are pinned under
					// the same label, so the store holds only the last product fetched. If the
					// query or the unpin fails, the previous pins stay.
					ParseObject.unpinAllInBackground("CycleTime", new DeleteCallback() {
						@Override
						public void done(com.parse.ParseException e) {
							if (e == null) {
								ParseObject.pinAllInBackground("CycleTime", values);
							}
						}
					});
				}
			}
		});
	}

	public static void fetchExcludeCleaningModeFromParse(String productNumber) {

		if (productNumber == null || productNumber.isEmpty()) {
			return;
		}

		ParseQuery parseQuery = ParseQuery.getQuery("ExcludeCleanMode");
		parseQuery.whereEqualTo("ProductNumber", productNumber);

		parseQuery.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(final List<ParseObject> values, com.parse.ParseException e) {
				if (e == null) {
					ParseObject.unpinAllInBackground("ExcludeCleanMode", new DeleteCallback() {
						@Override
						public void done(com.parse.ParseException e) {
							if (e == null) {
								ParseObject.pinAllInBackground("ExcludeCleanMode", values);
								// The in-memory list changes only after the unpin succeeds, at the
								// same moment the new pins are requested.
								excldudeList = values;
							}
						}
					});
				}
			}
		});
	}

	public static List<Integer> getExcludeCleanMode(String productNumber) {
		if (productNumber == null || productNumber.isEmpty()) {
			return new ArrayList<>();
		}

		List<Integer> resultArray = new ArrayList<>();

		// Filters the in-memory list by product number, so a list fetched for another product
		// yields nothing. For example, with rows for X holding modes 2 and 5, asking for X returns
		// [2, 5] and asking for Y returns []. The local datastore is read only while no fetch has
		// set the list.
		if (excldudeList != null) {
			for (ParseObject value : excldudeList) {
				if (productNumber.equals(value.getString("ProductNumber")))
					resultArray.add(value.getInt("CleanModeToRemove"));
			}
		} else {
			ParseQuery parseQuery = ParseQuery.getQuery("ExcludeCleanMode");
			parseQuery.fromLocalDatastore();
			parseQuery.whereEqualTo("ProductNumber", productNumber);
			try {
				// A blocking query on the calling thread; on error the exception is printed and an
				// empty list is returned.
				List<ParseObject> values = parseQuery.find();
				for (ParseObject value : values) {
					resultArray.add(value.getInt("CleanModeToRemove"));
				}
			} catch (com.parse.ParseException e) {
				e.printStackTrace();
			}
		}

		return resultArray;
	}

	public String translateString(String englishText) {
		return hippoTranslation.translate(englishText);
	}

	public static boolean isNetworkConnected(Context context){

		ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// True whenever the system reports any active network; NetworkInfo.isConnected is not
		// consulted.
		return (activeNetwork != null);
	}

}
