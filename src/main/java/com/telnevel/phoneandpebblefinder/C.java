/*
 * Holds shared preference keys, broadcast action names, default settings and a static helper that
 * emails a device location. The key constants are only string values that callers pass to
 * SharedPreferences or intents, so the stored string, not the Java name, identifies saved data.
 * gmailSender builds a message containing two map links filled in from a Location and sends it
 * through Mail, swallowing any send failure.
 */
package com.telnevel.phoneandpebblefinder;

import android.location.Location;
import android.util.Log;

import com.telnevel.phoneandpebblefinder.email.Mail;

public class C {
	public static final String FAKE_PURCHASED ="PURCHASED";
    public static final String FAKE_IS_AD_OFF ="IS_AD_OFF"; 
	public static final String KEY_ENABLE_FLASH ="KEY_FLASH_ENABLE";
	public static final String KEY_BACKGROUND ="KEY_BACKGROUND";
	public static final String KEY_PIN = "Key_ad_id";
	
	public final static String KEY_CURRENT_VERSION = "KEY_CURRENT_VERSION";
	
	public final static String FILTER_CONFIR_PIN = "com.telnevel.phoneandpebblefinder.FILTER_CONFIR_PIN";
		
	
    /**
     * Independent of BuildConfig.DEBUG, which is true; the two flags are not linked in this code.
     */
    public final static boolean isDebug = false;
	
	/**
	 * The stored key text differs from the constant name; changing the string would leave values
	 * already saved under the old key unread.
	 */
	public final static String KEY_IS_STOLEN = "IS_ABOVE_GINGERBREAD";
	public static final String KEY_IS_VIBRATE="KEY_IS_VIBRATE";
	public static final String KEY_SUCCESS_USED = "KEY_SUCESS_USED";
	
	public static final String KEY_LAST_LATITUDE="KEY_LAST_LATITUDE";
	public static final String KEY_LAST_LONGITUDE="KEY_LAST_LONGITUDE";
	
	public static final String KEY_RATED="KEY_RATED";
	public static final String Key_LAST_DATE_TIME="Key_LAST_DATE_TIME";
	/**
	 * As with KEY_IS_STOLEN, the value does not match the name, and preferences are read and
	 * written under this string.
	 */
	public final static String KEY_PURCHASED ="KEY_TILE_COLOR";
	
	
	
	public final static String KEY_USER_SETTING_EMAIL = "KEY_USER_SETTING_EMAIL";
	public final static String KEY_USER_SETING_MIN_TIME = "KEY_USER_SETING_MIN_TIME";
	public final static String KEY_USER_SETTING_MIN_DISTANCE = "KEY_USER_SETTING_MIN_DISTANCE";
	public final static String KEY_USER_SETTING_CRY = "KEY_SETTING_CRY";
	public final static String KEY_IS_FROM_SERVICE="KEY_IS_FROM_SERVICE";
	public final static String KEY_USER_SETTINGS_RECEIPIENT = "KEY_USER_SETTINGS_RECEIPIENT";
	
	
	
	public final static String KEY_IS_RING="KEY_IS_RING";
	
	
	public final static String KEY_LOCK_PHONE_ON_STOLEN="KEY_LOCK_PHONE_ON_STOLEN";
	
	

	
	
	public final static boolean KEY_USER_SETTING_CRY_DEFAULT= true;
	/**
	 * Defaults that pair with the min-time and min-distance setting keys above.
	 */
	public final static int DEFAULT_MIN_UPDATE_SEC = 30;
	public final static int DEFAULT_MIN_DISTANCE_METERS = 200;
	
	public final static String KEY_VERSION = "new_version1";

	public final static String b64=
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAthY28i0pDiIIYN9n42UL"+
					"YC0wc1Bz3t6BoeWPTsRaT3BTVC3Cl5gnL4BCfSepmET9y1ve0A6P7ymRP8Vv+iHu"+
					"WAVaUBxv40obk3PRz1IZY8y1LQoa4vNAJPg2ps2WAm0t/wT2m5dzwqobDu4enQk3"+
					"47AHO1Urpo02A303kxTHpw+dIlw4EFKpYVknj9gattB/9hZ598rVwGmZyl1QTKf+"+
					"GE44r9NPrHiz8IL07160gI5tHpaO4ColCwq1Td646yYl//Ruz9fkdQuPc000Fw8Q"+
					"BdFY1ispHXXMM0HxIARmw/tUW4dbyMI3guO6FOpl7SqN4+Cla/3mDCxWSbdX2NH7"+
					"F/WNg8w2L/4wIDAQAB";
	/**
	 * recipient is a comma-separated list, split without trimming: "a@x, b@y" gives " b@y" with a
	 * leading space. A null location or recipient throws before the try block.
	 */
	public static void gmailSender(Location location, String recipient){
		Mail m = new Mail("sender@mailhost.example", "YOUR_MAIL_PASSWORD"); 
		String templateUrl = "http://maps.googleapis.com/maps/api/staticmap?center=LAT,LONG&zoom=18&size=800x600&maptype=roadmap&markers=color:red%7Clabel:P%7CLAT,LONG&sensor=true                 or open in phone    http://download.osmand.net/go?lat=LAT&lon=LONG&z=18";
		String[] toArr = recipient.split(",");  

		m.setTo(toArr); 
		m.setFrom("sender@mailhost.example"); 
		m.setSubject("Your phone is at"); 
		
		 // replaceAll treats its first argument as a regular expression, here a group matching the
		 // literal text. Matching is case-sensitive, so the lowercase lat= and lon= query names
		 // survive. Every LAT is replaced in both the center and the marker; for example, a
		 // latitude of 1.5 gives center=1.5,LONG before the next line runs.
		 templateUrl = templateUrl.replaceAll( "(LAT)",""+ location.getLatitude());
		 templateUrl = templateUrl.replaceAll("(LONG)", ""+ location.getLongitude());
		
		m.setBody("Please visit the Link for the location of your device:"+templateUrl); 

		// Send errors are printed and logged but not rethrown, so a caller cannot tell whether the
		// mail went out.
		try { 
			m.send(); 
		} catch(Exception e) { 
			e.printStackTrace();
			Log.e("wer", "");
		} 

	}
}
