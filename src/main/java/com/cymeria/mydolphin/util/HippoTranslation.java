/*
 * Supplies translated UI strings from a JSON object whose keys are the source strings, choosing
 * the translation file for the default locale. The constructor loads the file path saved in
 * SharedPreferences when there is one. Otherwise it queries Parse for Translations records, and
 * checkUpdate2 either reloads the local file, when the saved update time matches the newest
 * record, or hands a record to downloadFileFromParse. That method resolves the file URL and runs
 * downloadFile on a worker thread, which saves the bytes, records the path and update time, and
 * parses the JSON. Most routes, failures included, end by setting the translation-downloaded flag
 * in DolphinDataManager, and translate returns its input until jsonObj is set.
 */
package com.cymeria.mydolphin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HippoTranslation {

	/**
	 * Read once when the class loads, e.g. en_US. It keys the saved path and update time and names
	 * the bundled asset, and its first two characters build the query's locale filter.
	 */
	private static String LANGUAGE_CODE = Locale.getDefault().toString();
	private Date createdAt;
    private Context context;
    /**
     * Chunk size for reads when the server sends no content length, and the step by which the
     * buffer grows.
     */
    private int READ_SIZE = 16384;
	private String url = "";
	private String dest_file_path = ""; 
	private ParseFile file = null;
	private JSONObject jsonObj;
    private File destFile;
	private StringBuilder text;
	private ParseQuery<ParseObject> query;
	private long testTime;
    
	@SuppressWarnings("deprecation")
	public HippoTranslation(Context context){
		this.context = context;
		dest_file_path = getPath(LANGUAGE_CODE);
		// A non-empty saved path means a file was already saved for this locale, so no network
		// call is made.
		if (! dest_file_path.equals("")) {
			loadFile(dest_file_path);
			DolphinDataManager.getInstance().setTranslateDownloaded(true);
		} else {
			// Epoch 0 when no time was saved, so on a first run the comparison with the newest
			// record fails and a download follows.
			createdAt = getLastUpdate();
			query = ParseQuery.getQuery("Translations");
			query.whereStartsWith("brand","pentair");
			query.whereStartsWith("Local","_"+LANGUAGE_CODE.substring(0, 2));
			Log.e("TRANSLATE",LANGUAGE_CODE.substring(0, 2)+" | "+LANGUAGE_CODE);
			testTime = Calendar.getInstance().getTimeInMillis();
			// query must be built before checkUpdate2, which runs it.
			checkUpdate2();
		}
	}
	private void downloadFileFromParse(ParseObject object) {
		if (object != null) {
			// Stored once the file is saved (downloadFile), so a failed download is tried again.
			createdAt = object.getUpdatedAt();
			file = (ParseFile)object.get("Android");
			// Proceeds on success or on a CONNECTION_FAILED error; the bytes passed in are not
			// used, because the file is fetched again by URL below.
			file.getDataInBackground(new GetDataCallback() {
				public void done(byte[] data, ParseException e) {
					if (e == null || e.getCode() == ParseException.CONNECTION_FAILED) {
						url = HippoTranslation.this.file.getUrl();

						// Keeps the part of the Parse URL from files onward and prefixes the
						// configured server URL, so .../parse/files/app/x.json becomes that
						// resource value followed by files/app/x.json.
						url = context.getString(com.cymeria.mydolphin.R.string.parse_server_url) + url.substring(url.indexOf("files"));
						PackageManager m = context.getPackageManager();
				        dest_file_path = context.getPackageName();
				        try {
				            PackageInfo p = m.getPackageInfo(dest_file_path, 0);
				            dest_file_path = p.applicationInfo.dataDir;
				            dest_file_path += "/" +HippoTranslation.this.file.getName();
				        }
				        catch (PackageManager.NameNotFoundException p) {
							LogUtil.w("Error Package name not found " + p);
				        }
						// downloadFile blocks on network and file I/O, so it runs on its own
						// thread, reading the url and dest_file_path fields.
						new Thread(new Runnable() {
							public void run() {
								downloadFile(url, dest_file_path);
							}
						}).start();
					} else {
						LogUtil.e("error during download Translation from Parse");
						DolphinDataManager.getInstance().setTranslateDownloaded(true);
					}
				}
			});
		}else{
			// dest_file_path is still empty here, so loadFile falls back to the bundled asset.
			loadFile(dest_file_path);
		}
	
	}
	
	@SuppressWarnings("deprecation")
	private void downloadFile(String strurl, String path) 
	{
	    try 
        {
	        File f = new File(path);
	        URL u = new URL(strurl);
	        URLConnection c = u.openConnection();
	        DataInputStream dis = new DataInputStream(u.openStream());
	        int size = c.getContentLength( );

	        byte [] fileData; 
	        // With an unknown length (-1) the buffer grows by READ_SIZE whenever it fills. A
	        // 20000-byte body fills 16384 bytes, the buffer grows to 32768, the remaining 3616 are
	        // read, read then returns -1, and 20000 bytes are kept.
	        if(size == -1) 
	        { 
	            byte [] buffer = new byte[READ_SIZE]; 
	            int offset = 0; 
	            int nbRead = 0; 
	            int len = buffer.length; 
	            while(len > 0 && (nbRead = dis.read(buffer,offset,len)) >= 0){ 
	                    offset += nbRead; 
	                    len -= nbRead; 
	                    if(len == 0){ 
	                         len = READ_SIZE; 
	                         byte [] buf = new byte[buffer.length+len]; 
	                         System.arraycopy(buffer, 0, buf, 0, buffer.length); 
	                         buffer = buf; 
	                    } 
	            } 
	            fileData = new byte[offset]; 
	            System.arraycopy(buffer, 0, fileData, 0, offset); 
	        } 
	        else 
	        { 
	                // when length is exactly known 
	            fileData = new byte [size]; 
	            dis.readFully( fileData ); 
	        } 

	        dis.close(); 
			DataOutputStream dos = new DataOutputStream( new FileOutputStream( f ) );
			dos.write( fileData );
			dos.flush( );
			dos.close( );
			// Path and update time are saved only after the file is written, so an interrupted
			// download leaves the constructor querying again next time.
			setPath(LANGUAGE_CODE, path);
			setLastUpdate(createdAt);
			// Rereads the saved file to build jsonObj, the same steps loadFile takes for a
			// non-empty path.
			text = new StringBuilder();
			try {
			    destFile = new File(path);
			    BufferedReader br = new BufferedReader(new FileReader(destFile));
			    String line;
			    while ((line = br.readLine()) != null) {
			        text.append(line);
			        text.append('\n');
			    }
			    br.close();
				jsonObj = new JSONObject(text.toString());
				LogUtil.e("YS translation downloaded: " + text.toString());
				LogUtil.e(""+(Calendar.getInstance().getTimeInMillis()-testTime));
                if (jsonObj != null) {
                    DolphinDataManager.getInstance().setTranslateDownloaded(true);
                    Log.d("TRANSLATE", "JSON != null");
                }
                else
                    Log.d("TRANSLATE", "JSON == null");
			} catch (JSONException e) {
				e.printStackTrace();
				// The flag is set even when parsing fails, marking the attempt as finished while
				// jsonObj keeps its previous value.
				DolphinDataManager.getInstance().setTranslateDownloaded(true);
			} catch (IOException e) {
			    e.printStackTrace();
			}
		
	    }       
	     catch (Exception ex) 
	     {
			DolphinDataManager.getInstance().setTranslateDownloaded(true);
	     } 
	}

	public void checkUpdate2(){
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> parseObjects, ParseException e) {
				if ( e == null ) {
					if ( parseObjects.size() > 0 ) {
						// Sorts ascending by update time, so the last element is the newest
						// record.
						Collections.sort(parseObjects, new Comparator<ParseObject>() {
							@Override
							public int compare(ParseObject lhs, ParseObject rhs) {
								return lhs.getUpdatedAt().compareTo(rhs.getUpdatedAt());
							}
						});
						// When the saved update time equals the newest record's, the file saved
						// earlier is loaded from the app data directory under that record's file
						// name instead of being downloaded.
						if ( createdAt.equals(parseObjects.get(parseObjects.size() - 1).getUpdatedAt())) {
							dest_file_path = context.getPackageName();
							try {
								PackageManager m = context.getPackageManager();
								PackageInfo p = m.getPackageInfo(dest_file_path, 0);
								dest_file_path = p.applicationInfo.dataDir;
								file = (ParseFile) parseObjects.get(parseObjects.size() - 1).get("Android");
								dest_file_path += "/" + file.getName();
							}
							catch (PackageManager.NameNotFoundException p) {
								LogUtil.w("Error Package name not found " + p);
							}
							loadFile(dest_file_path);
							DolphinDataManager.getInstance().setTranslateDownloaded(true);
						} else {
							// Picks the last record whose Local equals the full locale code, or
							// the first, oldest record when none matches.
							int index = 0;
							for ( int i = 0 ; i < parseObjects.size() ; i++ ) {
								if ( LANGUAGE_CODE.equals(parseObjects.get(i).getString("Local")))
									index = i;
							}
							downloadFileFromParse(parseObjects.get(index));
						}
					} else {
						DolphinDataManager.getInstance().setTranslateDownloaded(true);
					}
				}
				else {
					// dest_file_path is empty unless an earlier step set it, and an empty path
					// makes loadFile read the bundled asset.
					loadFile(dest_file_path);
					DolphinDataManager.getInstance().setTranslateDownloaded(true);
				}
			}
		});
	}
    
	private void loadFile(String path) {
		text = new StringBuilder();
		destFile = new File(path);
		BufferedReader br = null;
		String line;
		try {

			// An empty path selects the asset named after the locale, e.g. en_US.txt; any read or
			// JSON error leaves jsonObj unchanged.
			if (path.equals("")) {
				br = new BufferedReader(new InputStreamReader(context.getAssets().open(LANGUAGE_CODE+".txt")));
			}else {
				br = new BufferedReader(new FileReader(destFile));
			}
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
			jsonObj = new JSONObject(text.toString());
		} catch(Exception e) {
			e.printStackTrace();
			DolphinDataManager.getInstance().setTranslateDownloaded(true);
		}
	}
	public String translate(String text){
		if (jsonObj == null)
			return text;
		// This label, plain or HTML-escaped, is composed from the Info and Links keys, each
		// falling back to the English word. With only Info mapped to Infos, the result is Infos &
		// Links.
		if ( text.equalsIgnoreCase("Info & Links") || text.equalsIgnoreCase("Info &amp; Links") ){
			String result = "";
			String temp = jsonObj.optString("Info","Info");
			result += temp;
			result += " & ";
			temp = jsonObj.optString("Links","Links");
			result += temp;
			return result;
		}
		// Strings with no key in the JSON are returned unchanged.
		return jsonObj.optString(text,text);
	}
	private void setPath(String key, String value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sharedPref.edit();
        // Stores under LANGUAGE_CODE rather than key; the only caller passes LANGUAGE_CODE, which
        // is also the key the constructor gives getPath.
        editor.putString(LANGUAGE_CODE, value).apply();
	}
	private String getPath(String key) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(key, "");
	}
	private void setLastUpdate(Date updated) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sharedPref.edit();
        editor.putLong("LAST_UPDATE_"+LANGUAGE_CODE, updated.getTime()).apply();
	}
	private Date getLastUpdate() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns Date(0) when nothing was saved for this locale.
        return new Date(sharedPref.getLong("LAST_UPDATE_"+LANGUAGE_CODE, 0));
	}
	
	@SuppressWarnings("deprecation")
	private void setRtlSupportIfNeeded() {
    		// Only the iw_IL locale triggers this; it replaces the default locale and the app's
    		// resource configuration, including layout direction.
    		if (LANGUAGE_CODE.equals("iw_IL")) {
    			Locale locale = new Locale(LANGUAGE_CODE);
    			Locale.setDefault(locale);
    			Resources res = context.getResources();
    			Configuration conf = res.getConfiguration();
    			conf.setLocale(locale);
                conf.setLayoutDirection(locale);
    			res.updateConfiguration(conf, res.getDisplayMetrics());
    		}
	}
	 
}
