/*
 * Fetches the channel's remote data over HTTP and turns it into app state: a weekly schedule in
 * XML grouped by day, follower counts, a two-step banner lookup, comments as JSON, the current
 * programme name and a settings JSON. Every text fetch goes through load, get and read on one
 * lazily created DefaultHttpClient, and the nested SAX handlers parse the XML responses.
 * loadSettings overwrites the static endpoint fields and RainTVActivity's stream and banner
 * statics, so the other loaders use the configured endpoints only after it has run. Schedule state
 * lives on the instance from getInstance: loadTVSchedules fills items and the day grouping, which
 * findNow and getGroupedByDays then read.
 */
package com.welrizo.raintv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WebUtil {
	
	/**
	 * These are default endpoints; loadSettings replaces the comments, schedule and
	 * current-programme endpoints with values from the settings JSON.
	 */
	private static String COMMENTS_URL="http://tv-channel.example/anderson/getcomments/"; 
	private static String SCHEDULE_URL="http://tv-channel.example/export/tvprogram_generator/xmltv/xml/current_week.xml"; 
	private static String CURRENT_PROGRAM_NAME_URL="http://tv-channel.example/export/current_program_name.txt"; 
	
	
	/**
	 * Nothing in this class reassigns these two endpoints.
	 */
	private static String FOLLOWERS_COUNTER_URL="http://tv-channel.example/export/channel/followers.xml";
	private static String SETTINGS_URL="http://tv-channel.example/anderson/settings/";
	
	/**
	 * Empty until loadSettings copies ads.xmlSource into it; while empty, the fetch in
	 * loadBannerImageURL fails silently and that method returns two nulls.
	 */
	static String PREVIEW_BANNER_ADRIVER_URL="";
	/**
	 * Click-through link for the banner, written by loadBannerImageURL from the descriptor's
	 * ar_cgihref before the second fetch.
	 */
	static String PREVIEW_BANNER_URL="";
	
	private static WebUtil webDataLoader;
	

	private static CookieStore cookieStore = new BasicCookieStore();
    // Create local HTTP context
    private static HttpContext localContext = new BasicHttpContext();
    // Bind custom cookie store to the local context
    static{
    	localContext.setAttribute("http.cookie-store", cookieStore);    
    	CookieHandler.getDefault();
    }
	
    /**
     * Created on first use by getHttpClient or initHttpClient; get, post and both postData
     * overloads all send through this one client.
     */
    private static DefaultHttpClient httpclient=null;

	/**
	 * Records from the last schedule parse, in document order; null until loadTVSchedules has
	 * parsed a document.
	 */
	private List<SchuduleRecord> items;
	/**
	 * Maps a day label to lines of the form "HH:mm /// title". Insertion order keeps the days in
	 * schedule order.
	 */
	private LinkedHashMap<String, List<String>> groupedByDays;

	
	/**
	 * Returns the one instance that holds the schedule state, creating it on the first call.
	 */
	public static WebUtil getInstance() {
		if(webDataLoader==null){
			webDataLoader=new WebUtil();
		}
		return webDataLoader;
	}
	
    private static DefaultHttpClient getHttpClient() {
        if (httpclient == null) {
            httpclient = new DefaultHttpClient();
        }
        return httpclient;
    }

    /**
     * Creates the shared client ahead of the first request; it has the same effect as
     * getHttpClient but returns nothing.
     */
    public static void initHttpClient() {
        if (httpclient == null) {
            httpclient = new DefaultHttpClient();
        }
    }

    
	public void loadTVSchedules() {
		try {
			Log.i("RainTV", "loadTVSchedules()");
			String xml = load(SCHEDULE_URL, "UTF-8");
			// Escaping runs only when a spaced " & " appears. The regex then rewrites every & that
			// does not begin amp, lt, gt, quot, apos or a numeric reference, so "Tom & Jerry"
			// becomes "Tom &amp; Jerry" and "&amp;" is left as it is. A bare & would make the XML
			// parser reject the whole document.
			if(xml.contains(" & ")) {
				xml = xml.replaceAll("&(?!(amp|lt|gt|quot|apos|#\\d+|#x\\p{XDigit}+);)", "&amp;");
			}
	
			RainTVSchedulerHandler handler=new RainTVSchedulerHandler();
			// If parsing throws, items keeps its previous value. If groupByDays throws instead,
			// items has already been replaced. Either failure is only logged.
			Xml.parse(xml, handler);
			items=handler.list;
			groupByDays();
			
		} catch (Exception e) {
			Log.e("RainTV", "TVSchedules ERROR", e);
		}		
	}

	/**
	 * Reads the first 14 digits as yyyyMMddHHmmss. DateFormat.parse(String) stops at the end of
	 * the pattern, so a trailing offset such as " +0300" is ignored and the time is read in the
	 * device's default zone. A null input returns null.
	 */
	private static Date parseDate(String s) throws ParseException {
		if(s==null) {
			Log.e("RainTV", "Empty date");
			return null;
		}
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
		
		// dates that carry only the hour get the missing minutes and seconds
		int idx=s.indexOf(' ');
		// The repair applies only when a space follows at least one character, the part before it
		// is exactly 10 characters and the string starts with "20". For example yyyyMMddHH
		// followed by " +0300" becomes yyyyMMddHH0000 followed by the offset, so the hour parses
		// as HH:00:00. Input with no space is parsed unchanged.
		if(idx>0){
			String dateHourPart = s.substring(0, idx);
			if(dateHourPart.length()==10 && s.startsWith("20")){
				Log.d("RainTV", "FIX INCORRECT DATE W/O HHmmss:"+s);
				s=dateHourPart+"0000 "+s.substring(idx);
			}
		}
		return sdf.parse(s);
	}	
	
	/**
	 * Rebuilds groupedByDays from items and writes each record's parsed dates, groupIdx and
	 * recordIdx. Keys come from sdf3 (weekday plus day and month in Russian), so each calendar day
	 * gets one key.
	 */
	private void groupByDays() {
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat sdf2=new SimpleDateFormat("HH:mm");
		SimpleDateFormat sdf3=new SimpleDateFormat("EEEE (dd MMM)", new Locale("ru", "RU"));
		
		groupedByDays=new LinkedHashMap<String, List<String>>();
		List<String> list=null;
		// groupIdx counts the distinct day keys seen so far, and itemIdx is the position within
		// the current day's list. Records on days A, A, B get groupIdx 0, 0, 1 and recordIdx 0, 1,
		// 0. The numbering assumes records are sorted by start, so that each day's records are
		// contiguous.
		int groupIdx=-1;
		int itemIdx=-1;
		try {
			for (int i = 0; i < items.size(); i++) {
				SchuduleRecord item = items.get(i);
				Date d=parseDate(item.start);
				Date stopDateTime;
				// A stop time that fails to parse falls back to the start time. Such a record then
				// has zero length, and findNow's strict comparisons can never select it.
				try {
					stopDateTime = parseDate(item.stop);
				} catch (Exception e) {
					Log.e("RainTV", "Incorrect stop time", e);
					stopDateTime=d;
				}
				
				String weekDate = sdf3.format(d);
				list=groupedByDays.get(weekDate);
				if(list==null){
					list=new ArrayList<String>();
					groupedByDays.put(weekDate, list);
					groupIdx++;
					itemIdx=0;
				}else{
					itemIdx++;
				}
				String txt=sdf2.format(d)+" /// "+item.title;
				list.add(txt);
				item.groupIdx=groupIdx;
				item.recordIdx=itemIdx;
				item.startDateTime=d;
				item.stopDateTime=stopDateTime;
			}
			
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Scans in order and returns the first record whose interval strictly contains the current
	 * time. Both bounds are exclusive, so at the exact start instant that record does not match.
	 * Records without parsed dates are skipped. Returns null when items is null or nothing
	 * matches.
	 */
	public SchuduleRecord findNow() {
		Date now=new Date();
		SchuduleRecord nowItem=null;
		if(items!=null){
			for (int i = 0; i < items.size(); i++) {
				SchuduleRecord item = items.get(i);
				if(item==null || item.startDateTime==null || item.stopDateTime==null){
					continue;
				}
				if(now.after(item.startDateTime) && now.before(item.stopDateTime)){
					nowItem=item;
					break;
				}
			}
		}
		return nowItem;
	}	

	/**
	 * Builds the grouping lazily, only when it was never built but items exist. Otherwise it
	 * returns the cached map, which is null before any schedule load.
	 */
	public LinkedHashMap<String, List<String>> getGroupedByDays() {
		if(groupedByDays==null && items!=null){
			groupByDays();	
		}
		return groupedByDays;
	}
	/**
	 * Each params row supplies the name at [0] and the value at [1]. The body is a UTF-8 form. Any
	 * failure, including a row shorter than two elements, is printed and yields null, as does a
	 * response without an entity, so the declared IOException never escapes.
	 */
	public static String post(String path, String[][] params) throws IOException {
        try {
            HttpPost httppost = new HttpPost(path);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            
            Log.d(RainTVActivity.TAG, "POST :"+path);
            for (int i=0; i<params.length; i++) {
            	String[] pair = params[i];
                nameValuePairs.add(new BasicNameValuePair(pair[0], pair[1]));
                Log.d(RainTVActivity.TAG, "POST PARAM:"+pair[0]+"="+pair[1]);
            }
            
            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            urlEncodedFormEntity.setContentEncoding("UTF-8");
            httppost.setEntity(urlEncodedFormEntity);
            
            DefaultHttpClient client = getHttpClient();

            HttpResponse response = client.execute(httppost);
            Log.d(RainTVActivity.TAG, "response: "+response);
            
            HttpEntity entity = response.getEntity();
            Log.d(RainTVActivity.TAG, "responseEntity: " + response.getEntity());

            if (entity != null) {
            	// The response body is always decoded as UTF-8 here, whatever charset the server
            	// declares.
            	String s = read(entity.getContent(), "UTF-8");
                Log.d(RainTVActivity.TAG, "POST result:"+s);
            	return s;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        
		return null;
	}

	
	/**
	 * Synchronized on the class, so it never overlaps either postData overload on the shared
	 * client. The HTTP status is not checked, so an error page comes back as ordinary text. A
	 * response without an entity throws here.
	 */
	public static synchronized String get(String url, String encoding) throws IOException{
		DefaultHttpClient httpClient=getHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response = httpClient.execute(get);
		return read(response.getEntity().getContent(), encoding);
	}
	
	/**
	 * Uses URL.openStream rather than the shared client. A string without a leading "http" gets
	 * the plain HTTP scheme prefixed. BitmapFactory.decodeStream returns null for data it cannot
	 * decode. A failure to open the stream propagates as IOException.
	 */
	public static Bitmap getBitmap(String imageURL) throws IOException {
		Bitmap bitmap=null;
		if(!imageURL.startsWith("http")) {
			imageURL = "http://" + imageURL;
		}
	     URL url = new URL(imageURL);
	     InputStream in = url.openStream();
	     BufferedInputStream bis = new BufferedInputStream(in);
	     try {
		     bitmap = BitmapFactory.decodeStream(bis);
	     } finally {
		     bis.close();
	     }
	     return bitmap;
	 }	
	
	/**
	 * Every loader in this class fetches through this alias of get.
	 */
	public static String load(String path, String encoding) throws IOException {
		return get(path, encoding);
	}

	
	/**
	 * Drains the stream in 8192-char chunks until read returns -1. The finally block closes the
	 * reader, and with it the stream, even when decoding fails. An empty stream gives "".
	 */
	public static String read(InputStream inputStream, String encoding) throws IOException {
		InputStreamReader isr = new InputStreamReader(inputStream, encoding);
		StringBuilder sb=new StringBuilder();
		try{
			char[] buff = new char[8192];
			for(;;){
				int length = isr.read(buff);
				if(length==-1){
					break;
				}
				sb.append(buff, 0, length);
			}
		}finally{
			isr.close();
		}
		return sb.toString();
	}
		


	/**
	 * Index 0 holds getFacebookCount and index 1 holds getTwitterCount. Any fetch or parse failure
	 * sets both to "---". A network absent from the XML stays "".
	 */
	public String[] loadTwitterAndFacebookCounts() {
		String[] counts=new String[2];
		try {
			String s = WebUtil.load(FOLLOWERS_COUNTER_URL, "UTF-8");
			
	        SAXParserFactory factory = SAXParserFactory.newInstance();
	        // Namespace awareness makes SAX fill localName, the argument every handler here
	        // compares element names against.
	        factory.setNamespaceAware(true);
	        SAXParser p = factory.newSAXParser();
	        FollowersCounterHandler h=new FollowersCounterHandler();
	        InputSource input = new InputSource(new StringReader(s));
	        p.parse(input, h);
	        counts[0]=h.getFacebookCount();
	        counts[1]=h.getTwitterCount();
		} catch (Exception e) {
			Log.e("RainTV", "FOLLOWERS_COUNTER LOAD ERROR", e);
			counts[0]="---";
			counts[1]="---";
		}
		
		return counts;
	}


	
	/**
	 * Starts CommentLoadTask and returns null at once. The comments arrive later through
	 * commentsLoader.fillComments. Pages 0 and 1 both request the unpaged first page.
	 */
	public List<Comment> loadComments(int page, CommentsLoader commentsLoader) {
		new CommentLoadTask().execute(page,commentsLoader);
		return null;
	}

	public List<Comment> loadComments(CommentsLoader commentsLoader) {
		return loadComments(0, commentsLoader);
	}

	public String loadCurrentProgrammName() {
		try {
			String s = WebUtil.load(CURRENT_PROGRAM_NAME_URL, "UTF-8");
			Log.i("RainTV", "CURRENT_PROGRAM_NAME:"+s);
			// A body longer than 256 characters is replaced by "". Fetch failures are rethrown as
			// RuntimeException, so the caller must handle them.
			return (s.length()>256)?"":s;
		} catch (Exception e) {
			Log.e("RainTV", "loadCurrentProgrammName ERROR", e);
			throw new RuntimeException(e);
		}
	}


	//to adrivers
	public String[] loadBannerImageURL() {
		// Slot 0 will hold the image location URL and slot 1 the click href. Both stay null when
		// the descriptor fetch fails or returns blank text.
		String[] result=new String[2];
		String s="";
		try{
			String url = PREVIEW_BANNER_ADRIVER_URL;
			try {
				s = WebUtil.load(url, "UTF-8");
			}catch (Exception e) { }
			if(s==null || s.trim().length()==0){
				return result;
			}
	        SAXParserFactory factory = SAXParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        SAXParser p = factory.newSAXParser();
	        ADRiverXMLHandler h=new ADRiverXMLHandler();
	        InputSource input = new InputSource(new StringReader(s));
	        p.parse(input, h);
	        // The second document's address is ar_comppath and ar_name joined with nothing between
	        // them, so any separator must already be part of ar_comppath.
	        String path = h.getCompPath()+h.getName();
	        Log.d("RainTV", "ADRIVERS PATH:"+path);
	        
	        String href = h.getCGIHref();
	        Log.d("RainTV", "ADRIVERS HREF:"+href);
	        // The href is published before the second fetch, so it stays set even if that fetch
	        // fails and result is left as two nulls.
	        WebUtil.PREVIEW_BANNER_URL=href;

	        String xml = WebUtil.load(path, "UTF-8");
	        
	        ADRiverContentXMLHandler contentHandler=new ADRiverContentXMLHandler();
	        InputSource contentInput = new InputSource(new StringReader(xml));
	        // The same parser is reused; a SAXParser can start a new parse after the previous one
	        // has finished.
	        p.parse(contentInput, contentHandler);
	        String locationURL = contentHandler.getLocationUrl();
	        Log.d("RainTV", "LOCATION URL:"+locationURL);
	        result[0]=locationURL;
	        result[1]=href;
		}catch (Exception e) {
			Log.e("RainTV", "loadBanner ERROR", e);
		}
		return result;
	}
	
	/**
	 * Collects the text of ar_comppath, ar_name and ar_cgihref. Each field keeps its last
	 * occurrence, or "" if the element is absent. The buffer is reset at every end tag, so text is
	 * attributed only to the element being closed.
	 */
	private static class ADRiverXMLHandler extends DefaultHandler{
	    private boolean appending=false;
	    private StringBuilder sb=new StringBuilder();
	    
	    private String ar_comppath="";
	    private String ar_name="";
	    private String ar_cgihref="";
	    
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
	        if("ar_comppath".equals(localName) || "ar_name".equals(localName) || "ar_cgihref".equals(localName)){
	            appending=true;
	        }
	    }
	    
	    public void characters(char[] ch, int start, int length) throws SAXException {
	        if(appending){
	            sb.append(ch, start, length);
	        }
	    }
	    public void endElement(String uri, String localName, String qName) {
	        appending=false;
	        String s=sb.toString();
	        if("ar_comppath".equals(localName)){
	        	ar_comppath=s;
	        }else if("ar_name".equals(localName)){
	        	ar_name=s;
	        }else if("ar_cgihref".equals(localName)){
	        	ar_cgihref=s;
	        	
	        }
	        sb=new StringBuilder();
	    }
	    
	    public String getCompPath(){
	    	return ar_comppath;
	    }
	    
	    public String getName(){
	    	return ar_name;
	    }
	    
	    public String getCGIHref(){
	    	return ar_cgihref;
	    }

	}

	
	
	
	/**
	 * Keeps locationUrl text only while inside a content_image element, so locationUrl elements
	 * elsewhere are ignored. The last matching one wins, and the result is "" when none matches.
	 */
	private static class ADRiverContentXMLHandler extends DefaultHandler{
		private boolean appending=false;
	    private boolean content_image = false;
	    private StringBuilder sb=new StringBuilder();
	    
	    private String locationUrl="";
	    
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
	        // Because of the else-if, a content_image tag only sets the flag and never starts text
	        // capture itself.
	        if("content_image".equals(localName)){
	        	content_image=true;
	        }else 
	        if("locationUrl".equals(localName)){
	            appending=true;
	        }
	    }
	    
	    public void characters(char[] ch, int start, int length) throws SAXException {
	        if(appending){
	            sb.append(ch, start, length);
	        }
	    }
	    public void endElement(String uri, String localName, String qName) {
	        appending=false;
	        String s=sb.toString();
	        if("locationUrl".equals(localName)){
	        	if(content_image){
	        		locationUrl=s;
	        	}
	        }
	        
	        else
	        if("content_image".equals(localName)){
	        	content_image=false;
	        }
	        sb=new StringBuilder();
	    }
	    
	    public String getLocationUrl(){
	    	return locationUrl;
	    }
	}
	

	
	
	
	/**
	 * Inside each socnet element it collects the name and followers text. When socnet closes, the
	 * followers value is stored under facebook or twitter according to name, and both are cleared
	 * so the next socnet starts empty. Unrecognised names are dropped.
	 */
	static class FollowersCounterHandler extends DefaultHandler{
	    private boolean appending=false;
	    private StringBuilder sb=new StringBuilder();
	    private String name="";
	    private String followers="";

	    private String twitter="";
	    private String facebook="";
	    
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
	        if("name".equals(localName)
	        		||"followers".equals(localName)
        		){
	            appending=true;
	        }
	    }
	    
	    public void characters(char[] ch, int start, int length) throws SAXException {
	        if(appending){
	            sb.append(ch, start, length);
	        }
	    }
	    public void endElement(String uri, String localName, String qName) {
	        appending=false;
        	if("followers".equals(localName)){
        		followers=sb.toString();
	        }else if("name".equals(localName)){
	        	name=sb.toString();
	        }else if("socnet".equals(localName)){
	        	if("facebook".equals(name)){
	        		facebook=followers;
	        	}else if("twitter".equals(name)){
	        		twitter=followers;
	        	}
	        	followers="";
	        	name="";
	        }
	        sb=new StringBuilder();
	    }
	    
	    public String getTwitterCount(){
	    	return twitter;
	    }
	    public String getFacebookCount(){
	    	return facebook;
	    }
	}
	
	
	/**
	 * Captures the text of a like_count element for getLikeCount, which returns "" when none was
	 * seen.
	 */
	static class FacebookCounterHandler extends DefaultHandler{
	    private boolean findLikeCount=false;
	    private StringBuilder sb=new StringBuilder();
	    private String likeCount="";
	    
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
	        if("like_count".equals(localName)){
	            findLikeCount=true;
	        }
	    }
	    
	    public void characters(char[] ch, int start, int length) throws SAXException {
	        if(findLikeCount){
	            sb.append(ch, start, length);
	        }
	    }
	    public void endElement(String uri, String localName, String qName) {
	        if("like_count".equals(localName)){
	        	findLikeCount=false;
	        	likeCount=sb.toString();
	        }
	    }
	    
	    public String getLikeCount(){
	    	return likeCount;
	    }
	}
	
	
	/**
	 * params must be [0] an Integer page and [1] a CommentsLoader, or the casts fail. fillComments
	 * is called from doInBackground, which runs on the worker thread, not the UI thread. On any
	 * error the task still delivers whatever it parsed before the failure, which may be an empty
	 * list.
	 */
	static class CommentLoadTask extends AsyncTask<Object, Void, Void>{
		protected Void doInBackground(Object... params) {
			Integer page = (Integer)params[0];
			CommentsLoader commentsLoader = (CommentsLoader)params[1];
			ArrayList<Comment> list = new ArrayList<WebUtil.Comment>();
			try {
				String url = COMMENTS_URL;
				if(page>1){
					url+="?page="+page;
				}
				String s = WebUtil.load(url, "UTF-8");
				
				// The body must be a top-level JSON array. An object makes this cast throw, and an
				// empty list is delivered.
				JSONArray arr =(JSONArray) new JSONTokener(s).nextValue();
				int size = arr.length();
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat dateFormat=new SimpleDateFormat("dd.MM.yyyy");
				SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm");
				for (int i = 0; i < size; i++) {
					JSONObject obj = arr.getJSONObject(i);
					String author=obj.getString("author_name");
					String title=obj.getString("post_title");
					String text=obj.getString("post_text");
					String date=obj.getString("date_create");
					// date_create is read as "yyyy-MM-dd HH:mm:ss" and split into a "dd.MM.yyyy"
					// date and an "HH:mm" time. A malformed date ends the loop but keeps the
					// comments already added.
					Date d=sdf.parse(date);
					Comment c=new Comment();
					c.time=timeFormat.format(d);
					c.date=dateFormat.format(d);
					c.title=title;
					c.text=text;
					c.author=author;
					list.add(c);
				}
			} catch (Exception e) {
				Log.e("RainTV", "loadComments ERROR", e);
			}
			Log.d("RainTV", "Comments size:"+list.size());
			commentsLoader.fillComments(list);
			
			return null;
		}
	}
	
	public void loadSettings() {
		try {
			String s = load(SETTINGS_URL, "UTF-8");
			JSONObject json = new JSONObject(s);
			JSONObject ads = json.getJSONObject("ads");
			boolean adsEnabled = ads.getBoolean("enabled");
			String xmlSource = ads.getString("xmlSource");
			int showDurationSeconds = ads.getInt("showDurationSeconds");
			
			JSONObject urls = json.getJSONObject("urls");
			JSONObject streaming = urls.getJSONObject("streaming");
			JSONObject video = streaming.getJSONObject("video");
			
			JSONObject rtsp = video.getJSONObject("RTSP");
			String lowRTSP = rtsp.getString("low");
			String medRTSP = rtsp.getString("med");
			String highRTSP = rtsp.getString("high");
			
			JSONObject hls = video.getJSONObject("HLS");
			String lowHLS = hls.getString("low");
			String medHLS = hls.getString("med");
			String highHLS = hls.getString("high");
			
			JSONObject audio = streaming.getJSONObject("audio");
			String audioRTSP = audio.getString("RTSP");
			String audioHLS = audio.getString("HLS");
			

			JSONObject programm = urls.getJSONObject("programm");
			
			String currentProgrammName = programm.getString("currentProgrammName");
			String list = programm.getString("list");
			
			String schedule = programm.getString("schedule");
			
			JSONObject comments = urls.getJSONObject("comments");
			String add = comments.getString("add");//--> don't use
			String getComments = comments.getString("get");
			
			JSONObject user = urls.getJSONObject("user");
			String isAuthorized = user.getString("isAuthorized");
			String auth = user.getString("auth");

			// Assignment starts only after every read has succeeded.
			PREVIEW_BANNER_ADRIVER_URL=xmlSource;
			COMMENTS_URL = getComments;
			SCHEDULE_URL = schedule;
			CURRENT_PROGRAM_NAME_URL=currentProgrammName;
			
			RainTVActivity.PREVIEW_BANNER_VISIBLE = adsEnabled;
			// Converts seconds to milliseconds, so 5 becomes 5000.
			RainTVActivity.PREVIEW_BANNER_MIN_TIME_SHOW = showDurationSeconds*1000;
			
			RainTVActivity.STREAM_HIGH_M3U8=highHLS;
			RainTVActivity.STREAM_MIDDLE_M3U8=medHLS;
			RainTVActivity.STREAM_LOW_M3U8=lowHLS;
			RainTVActivity.STREAM_AUDIO_M3U8=audioHLS;
			
			RainTVActivity.STREAM_HIGH_RTSP=highRTSP;
			RainTVActivity.STREAM_MIDDLE_RTSP=medRTSP;
			RainTVActivity.STREAM_LOW_RTSP=lowRTSP;
			RainTVActivity.STREAM_AUDIO_RTSP=audioRTSP;
			// setStreams is called after all eight stream fields are assigned, so it sees a
			// consistent set.
			RainTVActivity.setStreams();			
			
		} catch (Exception e) {
			Log.e("RainTV", "loadComments ERROR", e);
		}		
	}
	
	
	
	
	/**
	 * The request body is always UTF-8, while the response is decoded with encoding. Any failure
	 * is logged and returns null.
	 */
	public static synchronized String postData(String url, List<NameValuePair> nameValuePairs, String encoding) {
		// This call is made only to create the shared client, because the httpclient field is used
		// directly below.
		getHttpClient();
		HttpPost httpPost = new HttpPost(url);
		String s=null;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse r = httpclient.execute(httpPost);
			InputStream contentInputStream = r.getEntity().getContent();
			s = read(contentInputStream, encoding);
		} catch (Exception e) {
			Log.d("RainTV", String.valueOf(e.getMessage()));
		}
		return s;
	}
	
	/**
	 * Sends the JSON with an explicit application/json Content-Type. Locking and failure behaviour
	 * match the form overload.
	 */
	public static synchronized String postData(String url, JSONObject json, String encoding) {
		getHttpClient();
		HttpPost httpPost = new HttpPost(url);
		String s=null;
		try {
			StringEntity se = new StringEntity(json.toString(), "UTF-8");
			se.setContentType(new BasicHeader("Content-Type", "application/json"));
			httpPost.setEntity(se);
			HttpResponse r = httpclient.execute(httpPost);
			InputStream contentInputStream = r.getEntity().getContent();
			s = read(contentInputStream, encoding);
		} catch (Exception e) {
			Log.d("RainTV", String.valueOf(e.getMessage()));
		}
		return s;
	}
	
	
	/**
	 * Display strings filled by CommentLoadTask, with date and time already formatted.
	 */
	static class Comment{
		String time;
		String date;
		String title;
		String text;
		String author;
	}


	/**
	 * start and stop hold the raw programme attribute strings. groupByDays fills the indices and
	 * dates; the private Date fields are still readable from WebUtil, as findNow does.
	 */
	static class SchuduleRecord {
		String start;
		String stop;
		String channel;
		String title;
		int groupIdx;
		int recordIdx;
		private Date startDateTime;
		private Date stopDateTime;
	}
	
	/**
	 * Creates one SchuduleRecord at each programme start tag, taking its start, stop and channel
	 * attributes and the text of its title child. The record is appended when programme closes. A
	 * title outside any programme is not stored, because current is null there.
	 */
	static class RainTVSchedulerHandler extends DefaultHandler{
		private static String PROGRAMME_TAG="programme";
		private static String TITLE_TAG="title";
		private SchuduleRecord current=null;
		private List<SchuduleRecord> list=new ArrayList<WebUtil.SchuduleRecord>();
		
		private StringBuffer sb=new StringBuffer();
		private boolean titleFlag=false;
	
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
	        if(PROGRAMME_TAG.equals(localName)){
	        	current=new SchuduleRecord();
	        	current.start=attrs.getValue("start");
	        	current.stop=attrs.getValue("stop");
	        	current.channel=attrs.getValue("channel");
	        }else if(current!=null){
	        	if(TITLE_TAG.equals(localName)){
	        		titleFlag=true;
	        	}
	        }
	    }
	    
	    public void characters(char[] ch, int start, int length) throws SAXException {
	        if(titleFlag){
	            sb.append(ch, start, length);
	        }
	    }
	    public void endElement(String uri, String localName, String qName) {
		    if(TITLE_TAG.equals(localName)){
		    	titleFlag=false;
		    	String title = sb.toString();
		    	if(current!=null){
		    		current.title = title;
		    	}
		    	// Resetting the buffer after each title keeps one programme's title from running
		    	// into the next.
		    	sb=new StringBuffer();
	        }else if(PROGRAMME_TAG.equals(localName)){
				if(current!=null){
					list.add(current);
				}
				current = null;
			}
	    }
	}
	
	
}
