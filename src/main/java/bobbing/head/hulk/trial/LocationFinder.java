/*
 * Tracks the device location and looks up an address and the current weather for it. startLocation
 * registers an inner listener on the network and GPS providers that stores each fix in a static
 * field; getLocation and getPlaces read that fix, the latter reverse-geocoding it through
 * ConvertPointToLocation. getCondition and getTemperature fetch the weather feed for a WOEID,
 * parse it with DOM and read attributes of the first condition element, keeping results in fields
 * so a failed fetch returns the previous value.
 */
package bobbing.head.hulk.trial;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LocationFinder {

	private static String TAG = "Bobble Head Pengiun";
	protected LocationManager locationManager; 
	private LocationListener locationListener;
	private String addr ;
	private Context mContext ;
	/**
	 * Static, so the last fix is shared by every LocationFinder instance; it stays null until the
	 * first onLocationChanged.
	 */
	private static Location location = null;
	private double latitude;
	private double longitude;
	private String condition;
	private String temp;
    private SharedPreferences prefs;
	public void startLocation(Context context)
	{
		mContext = context;
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();
	    // Minimum time and distance of 0 ask for every update either provider delivers; both feed
	    // one listener, so whichever reports last wins.
	    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0,locationListener);
	    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,locationListener);
	    // prefs is set only here, so getTemperature needs startLocation to have run first.
	    prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	/** Ends the updates that startLocation asked for, on both providers. */
	public void stopLocation()
	{
		locationManager.removeUpdates(locationListener);
	}
	public Location getLocation()
	{
		Log.d(TAG, "mobileLocation = " + location);
		return (location);
	}		
			
	public String getPlaces()
	{
		Log.d(TAG, "get Places Working ... ");
		// Without a fix the address is not refreshed, so this returns the previous address, or
		// null if none was ever looked up.
		if(location != null)
		{
			Log.d(TAG, "location not null ... ");
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			Log.d(TAG, "latitude = " + latitude);
			Log.d(TAG, "longitude = "+ longitude);
			addr = ConvertPointToLocation(latitude,longitude);
			Log.d(TAG, "addr = "+ addr);
		}
		return (addr);
	}		
		
	/**
	 * Only onLocationChanged acts; status and enable/disable events are ignored, so a disabled
	 * provider leaves the old fix in place.
	 */
	public class MyLocationListener implements LocationListener
	{
		public void onLocationChanged(Location locat)
		{
			location = locat;
		}
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
		
		}
		public void onProviderEnabled(String provider) 
		{
		
		}
		public void onProviderDisabled(String provider) 
		{
		
		}
		
	}
	   
	/**
	 * Joins every address line of the first match, each followed by a space, e.g. lines "1 Main
	 * St" and "Springfield" give "1 Main St Springfield ". No match or an IOException yields an
	 * empty string.
	 */
	public String ConvertPointToLocation(double pointLatitude,double pointLongitude) 
	{
        String address = "";
        Geocoder geoCoder = new Geocoder(
            mContext, Locale.getDefault());

        try {
            List<Address> addresses = geoCoder.getFromLocation(
            pointLatitude, pointLongitude, 1);
            if (addresses.size() > 0) 
            {
                // The bound is inclusive because getMaxAddressLineIndex is the last valid index,
                // not a count.
                for (int index = 0;
                    index <= addresses.get(0).getMaxAddressLineIndex(); index++)
                address += addresses.get(0).getAddressLine(index) + " ";
            }
        }
        catch (IOException e) {        
            e.printStackTrace();
        } 
        return address;
    }
    /**
     * Fetches the feed with no unit parameter and returns the text attribute of the first
     * condition element. Any failure is printed and swallowed, returning the previous condition,
     * which is null before any success.
     */
    public String getCondition(String woeId)
    {
    	InputStream inputXml = null;
    	try
    	{
	    	String feedUrl = "http://weather.yahooapis.com/forecastrss?w=" + woeId;
	    	feedUrl = feedUrl.replace(" ", "%20");
	    	Log.d(TAG, "address = " + feedUrl);
	    	URL url = new URL(feedUrl);
			inputXml = url.openConnection().getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// refuse DOCTYPE declarations so no external entities are resolved
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// parser does not support the feature
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(inputXml);
			// The factory is not namespace aware by default, so the prefixed tag name is matched
			// literally; only the first match is read.
			NodeList nodes = doc.getElementsByTagName("yweather:condition");
	    	if (nodes.getLength() > 0) {
	    		condition = ((Element) nodes.item(0)).getAttribute("text");
	    		Log.d(TAG, "condition = " + condition);
			}
    	}
    	catch (Exception ex)
		{ 
    		System.out.println(ex.getMessage()); 
		}
		finally
		{
			// Closed in finally so the stream is released after both success and failure.
			if (inputXml != null) 
			{
				try {inputXml.close();} 
				catch (IOException ex) { System.out.println(ex.getMessage()); }
			}
		}
    	return condition;
	}
    
    /**
     * Same fetch as getCondition, but the unit comes from the cEnabled preference, which defaults
     * to false and so to Fahrenheit. Also refreshes condition. For example, temp "21" with
     * cEnabled becomes "21 °C". The previous temp is kept on failure.
     */
    public String getTemperature(String woeId)
    {
    	InputStream inputXml = null;
    	try
    	{  
	    	boolean cEnabled = prefs.getBoolean("cEnabled", false);
	    	String feedUrl;
	    	if(cEnabled)
	    	{
	    		feedUrl = "http://weather.yahooapis.com/forecastrss?w=" + woeId + "&u=c";
	    		Log.d(TAG, "addr = " + feedUrl);
	    	}
	    	else
	    	{
	    		feedUrl = "http://weather.yahooapis.com/forecastrss?w=" + woeId + "&u=f";
	    		Log.d(TAG, "addr = " + feedUrl);
	    	}
	    	
	    	feedUrl = feedUrl.replace(" ", "%20");
	    	Log.d(TAG, "address = " + feedUrl);
	    	URL url = new URL(feedUrl);
			inputXml = url.openConnection().getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// refuse DOCTYPE declarations so no external entities are resolved
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// parser does not support the feature
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(inputXml);
			NodeList nodes = doc.getElementsByTagName("yweather:condition");
	    	// A feed without a condition element leaves both condition and temp at their old
	    	// values.
	    	if (nodes.getLength() > 0) {
	    		condition = ((Element) nodes.item(0)).getAttribute("text");
	    		Log.d(TAG, "condition = " + condition);
	    		// getAttribute gives an empty string for a missing attribute, so temp would then
	    		// hold only the unit suffix.
	    		temp = ((Element) nodes.item(0)).getAttribute("temp");
	    		if(cEnabled)
		    	{
	    			temp = temp + " \u00b0C";
		    	}
	    		else
	    		{
	    			temp = temp + " \u00b0F";
	    		}
	    		Log.d(TAG, "temp = " + temp);
			}
    	}
    	catch (Exception ex)
		{ 
    		System.out.println(ex.getMessage()); 
		}
		finally
		{
			if (inputXml != null) 
			{
				try {inputXml.close();} 
				catch (IOException ex) { System.out.println(ex.getMessage()); }
			}
		}
    	return temp;
	}

}
