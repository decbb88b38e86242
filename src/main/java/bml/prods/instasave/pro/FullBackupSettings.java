/*
 * Holds the settings for a full backup: an optional date range and the media set to include. The
 * range is two calendars with an on/off flag. TimeFilter turns a calendar into a locale-formatted
 * label or a seconds-since-epoch string. Type gives each set a display label and a short lowercase
 * key.
 */
package bml.prods.instasave.pro;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class FullBackupSettings {

	public TimeFilter timeFilter=new TimeFilter();
	public Type type=Type.OWN_AND_LIKES;
	
	public class TimeFilter{
		/**
		 * GregorianCalendar months count from zero, so 9 selects the tenth month.
		 */
		public GregorianCalendar begin=new GregorianCalendar(2010,9,1);
		public GregorianCalendar end=new GregorianCalendar();
		public boolean isEnabled=false;
		
		public String getFormatedString(GregorianCalendar date){
			SimpleDateFormat sdf =(SimpleDateFormat) SimpleDateFormat.getDateInstance();
			return sdf.format(date.getTime());
		}
		
		public String getUnixTime(GregorianCalendar date){
			// Milliseconds are divided by 1000 to give whole seconds, e.g. 1500000000123 ms gives
			// "1500000000".
			int t=(int)(date.getTime().getTime()/1000);
			return Integer.toString(t);
		}
	}
	
	public enum Type {
	    OWN, LIKES, OWN_AND_LIKES;

	    @Override
	    public String toString() {
	    String name = "";
	    switch (this) {
	        case OWN:
	            name = "Own";
	            break;
	        case LIKES:
	            name = "Likes";
	            break;
	        case OWN_AND_LIKES:
	            name = "Own and Likes";
	            break;
	    }
	    return name;
	    }
	    
	    /**
	     * Returns a short lowercase key rather than the display label that toString gives.
	     */
	    public String getName(){
		    String name = "";
		    switch (this) {
		        case OWN:
		            name = "own";
		            break;
		        case LIKES:
		            name = "favs";
		            break;
		        case OWN_AND_LIKES:
		            name = "both";
		            break;
		    }
		    return name;
	    }
	}
}
