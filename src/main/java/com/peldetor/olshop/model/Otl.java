/*
 * Holds one store profile and its owner's account data, plus the viewer's follow, love, outlet and
 * admin flags, and converts it to and from JSON. The no-argument constructor only creates an id;
 * every other field starts at its declared default. The string constructor reads each key on its
 * own, so a missing or unreadable key leaves that field at its default instead of aborting the
 * parse. toJSON writes exactly the keys the string constructor reads, so new Otl(otl.getString())
 * copies every field. Setters and getters store and return values with no checks.
 */
package com.peldetor.olshop.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Otl {
	
	/**
	 * Starts empty; the no-argument constructor replaces it with an id from TimeFunc.generateId
	 * using the "OTL" prefix, while the JSON constructor leaves it empty if "otl_uxid" is absent.
	 */
	private String uxid 					= "";
	private String username 				= "";
	private String realname 				= "";
	private String avatar 					= "";
	/**
	 * Kept as the text it arrives as, with "0" as the default; no code here checks or converts its
	 * value.
	 */
	private String is_self 					= "0";
	/**
	 * Counters default to 0, and their getters and setters pass ints with no range check.
	 */
	private int follower 					= 0;
	private int lover 						= 0;
	private int outlet 						= 0;
	private int product 					= 0;									
	/**
	 * Both timestamps stay 0 unless set from JSON or a setter; neither constructor fills them from
	 * the clock.
	 */
	private int upload_timestamp			= 0;
	private int timestamp 					= 0;
	private String store_logo 				= "";
	private String store_category        	= "";
	private String store_name             	= "";
	private String store_about            	= "";
	private String store_owner            	= "";
	private String store_phone            	= "";
	private String store_company          	= "";
	private String store_email            	= "";
	private String store_address          	= "";
	private String store_address1         	= "";
	private String store_address2         	= "";
	private String store_address3         	= "";
	private String store_address4         	= "";
	private String store_address5         	= "";
	/**
	 * Ids and names are kept side by side as separate strings; nothing here checks that a name
	 * matches its id.
	 */
	private String store_location_province_id      	= "";
	private String store_location_province_name    = "";
	private String store_location_city_id          = "";
	private String store_location_city_name        	= "";
	/**
	 * Coordinates are held as strings with "0" as the default and are never parsed as numbers in
	 * this class.
	 */
	private String store_map_latitude     			= "0";
	private String store_map_longitude    			= "0";
	/**
	 * Each banner slot defaults to "no_banner.png", so an outlet whose JSON has no banner keys
	 * still yields a file name here rather than an empty string.
	 */
	private String store_banner1          			= "no_banner.png";
	private String store_banner2          			= "no_banner.png";
	private String store_banner3          			= "no_banner.png";
	private String store_banner4          			= "no_banner.png";
	/**
	 * Defaults to "0" and, like the flags below, is stored and written back as text.
	 */
	private String store_available        			= "0";					
	/**
	 * The four status flags and outlet_uxid use JSON keys without the "otl_" prefix, both when
	 * read and when written.
	 */
	private String follow_status          			= "0";
	private String love_status            			= "0";
	private String outlet_status          			= "0";
	private String adm_status             			= "0";
	private String outlet_uxid            			= "";
		
	/**
	 * Gives a fresh outlet a generated id; all other fields, timestamps included, keep their
	 * defaults.
	 */
	public Otl() {
		this.uxid = TimeFunc.generateId("OTL");
	}
	
	/**
	 * Each field is read inside its own try, so one absent or unreadable key only leaves that
	 * field at its default and the parse goes on to the next key. For example,
	 * {"otl_uxid":"A1","otl_follower":5} gives uxid "A1", follower 5, banners "no_banner.png" and
	 * every other field its default.
	 */
	public Otl(String data) {
		try {
			// If data is not a JSON object this line throws, the outer catch swallows it, and
			// every field keeps its default, uxid included, since no id is generated on this path.
			JSONObject json 		= new JSONObject(data);
			try { uxid 				= json.getString("otl_uxid"); } catch (JSONException e) {}
			try { username 			= json.getString("otl_username"); } catch (JSONException e) {}
			try { realname 			= json.getString("otl_realname"); } catch (JSONException e) {}
			try { avatar 			= json.getString("otl_avatar"); } catch (JSONException e) {}
			try { is_self 			= json.getString("otl_is_self"); } catch (JSONException e) {}
			// Counters and timestamps are read with getInt; a key that is absent or cannot be read
			// as an int leaves 0 in place.
			try { follower 			= json.getInt("otl_follower"); } catch (JSONException e) {}
			try { lover 			= json.getInt("otl_lover"); } catch (JSONException e) {}
			try { outlet 			= json.getInt("otl_outlet"); } catch (JSONException e) {}
			try { product 			= json.getInt("otl_product"); } catch (JSONException e) {}
			try { upload_timestamp 	= json.getInt("otl_upload_timestamp"); } catch (JSONException e) {}
			try { timestamp 		= json.getInt("otl_timestamp"); } catch (JSONException e) {}
			try { store_logo 		= json.getString("otl_store_logo"); } catch (JSONException e) {}
			try { store_category 	= json.getString("otl_store_category"); } catch (JSONException e) {}
			try { store_name 		= json.getString("otl_store_name"); } catch (JSONException e) {}
			try { store_about 		= json.getString("otl_store_about"); } catch (JSONException e) {}
			try { store_owner 		= json.getString("otl_store_owner"); } catch (JSONException e) {}
			try { store_phone 		= json.getString("otl_store_phone"); } catch (JSONException e) {}
			try { store_company 	= json.getString("otl_store_company"); } catch (JSONException e) {}
			try { store_email 		= json.getString("otl_store_email"); } catch (JSONException e) {}
			try { store_address 	= json.getString("otl_store_address"); } catch (JSONException e) {}
			try { store_address1 	= json.getString("otl_store_address1"); } catch (JSONException e) {}
			try { store_address2 	= json.getString("otl_store_address2"); } catch (JSONException e) {}
			try { store_address3 	= json.getString("otl_store_address3"); } catch (JSONException e) {}
			try { store_address4 	= json.getString("otl_store_address4"); } catch (JSONException e) {}
			try { store_address5 	= json.getString("otl_store_address5"); } catch (JSONException e) {}
			try { store_location_province_id = json.getString("otl_store_location_province_id"); } catch (JSONException e) {}
			try { store_location_province_name = json.getString("otl_store_location_province_name"); } catch (JSONException e) {}
			try { store_location_city_id = json.getString("otl_store_location_city_id"); } catch (JSONException e) {}
			try { store_location_city_name = json.getString("otl_store_location_city_name"); } catch (JSONException e) {}
			// Coordinates are read as strings to match how they are stored.
			try { store_map_latitude         = json.getString("otl_store_map_latitude"); }   catch (JSONException e) {}
			try { store_map_longitude        = json.getString("otl_store_map_longitude"); }  catch (JSONException e) {}
			try { store_banner1 		= json.getString("otl_store_banner1"); } catch (JSONException e) {}
			try { store_banner2 		= json.getString("otl_store_banner2"); } catch (JSONException e) {}
			try { store_banner3 		= json.getString("otl_store_banner3"); } catch (JSONException e) {}
			try { store_banner4 		= json.getString("otl_store_banner4"); } catch (JSONException e) {}
			try { store_available 		= json.getString("otl_store_available"); } catch (JSONException e) {}
			// These keys carry no "otl_" prefix, matching toJSON.
			try { follow_status			= json.getString("follow_status"); } catch (JSONException e) {}
			try { love_status 			= json.getString("love_status"); } catch (JSONException e) {}
			try { outlet_status 		= json.getString("outlet_status"); } catch (JSONException e) {}
			try { adm_status 			= json.getString("adm_status"); } catch (JSONException e) {}
			// This read has no try of its own, so an absent "outlet_uxid" throws to the outer
			// catch and leaves outlet_uxid empty. Because it is the last statement, every earlier
			// field has already been set by then; moving it higher would let a missing key skip
			// all the reads after it.
			outlet_uxid = json.getString("outlet_uxid");
		} catch (JSONException e) {
			
		}		
	} 
	
	/**
	 * Replaces the generated or parsed id as given, with no format check.
	 */
	public void setUxid(String uxid) {
		this.uxid = uxid;
	}
	
	public String getUxid() {
		return this.uxid;
	}
		
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public void setRealname(String realname){
		this.realname = realname;
	}	
		
	public String getRealname() {
		return this.realname;
	}
	
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	
	public String getAvatar() {
		return this.avatar;
	}
	
	/**
	 * Takes the flag as text, and it is written back out unchanged by toJSON.
	 */
	public void setIsSelf(String is_self) {
		this.is_self = is_self;
	}
	
	public String getIsSelf() {
		return this.is_self;
	}
	
	public void setFollower(int follower) {
		this.follower = follower;
	}
	
	public int getFollower() {
		return this.follower;
	}
	
	public void setLover(int lover) {
		this.lover = lover;
	}
	
	public int getLover() {
		return this.lover;
	}
	
	public void setOutlet(int outlet) {
		this.outlet = outlet;
	}
	
	public int getOutlet() {
		return this.outlet;
	}
	
	public void setProduct(int product) {
		this.product = product;
	}
	
	public int getProduct(){
		return this.product;
	}
	
	public void setUploadTimestamp(int upload_timestamp) {
		this.upload_timestamp = upload_timestamp;
	}
	
	public int getUploadTimestamp() {
		return this.upload_timestamp;
	}
		
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	
	public int getTimestamp() {
		return this.timestamp;
	}
	
	public void setStoreLogo(String store_logo) {
		this.store_logo = store_logo;
	}
	
	public String getStoreLogo() {
		return this.store_logo;
	}
	
	public void setStoreCategory(String store_category) {
		this.store_category = store_category;
	}
	
	public String getStoreCategory() {
		return this.store_category;
	}
	
	public void setStoreName(String store_name) {
		this.store_name = store_name;
	}
	
	public String getStoreName() {
		return this.store_name;
	}
	
	public void setStoreAbout(String store_about) {
		this.store_about = store_about;
	}
	
	public String getStoreAbout() {
		return this.store_about;
	}
	
	public void setStoreOwner(String store_owner) {
		this.store_owner = store_owner;
	}
	
	public String getStoreOwner() {
		return this.store_owner;
	}
	
	public void setStorePhone(String store_phone) {
		this.store_phone = store_phone;
	}
	
	public String getStorePhone() {
		return this.store_phone;
	}
	
	public void setStoreCompany(String store_company) {
		this.store_company = store_company;
	}
	
	public String getStoreCompany() {
		return this.store_company;
	}
	
	public void setStoreEmail(String store_email) {
		this.store_email = store_email;
	}
	
	public String getStoreEmail() {
		return this.store_email;
	}
	
	public void setStoreAddress(String store_address) {
		this.store_address = store_address;
	}
	
	public String getStoreAddress() {
		return this.store_address;
	}
	
	public void setStoreAddress1(String store_address1) {
		this.store_address1 = store_address1;
	}
	
	public String getStoreAddress1() {
		return this.store_address1;
	}
	
	public void setStoreAddress2(String store_address2) {
		this.store_address2 = store_address2;
	}
	
	public String getStoreAddress2() {
		return this.store_address2;
	}
	
	public void setStoreAddress3(String store_address3) {
		this.store_address3 = store_address3;
	}
	
	public String getStoreAddress3() {
		return this.store_address3;
	}
	
	public void setStoreAddress4(String store_address4) {
		this.store_address4 = store_address4;
	}
	
	public String getStoreAddress4() {
		return this.store_address4;
	}
	
	public void setStoreAddress5(String store_address5) {
		this.store_address5 = store_address5;
	}
	
	public String getStoreAddress5() {
		return this.store_address5;
	}
	
	public void setStoreLocationProvinceId(String store_location_province_id) {
		this.store_location_province_id = store_location_province_id;
	}
	
	public String getStoreLocationProvinceId() {
		return this.store_location_province_id;
	}
	
	public void setStoreLocationProvinceName(String store_location_province_name) {
		this.store_location_province_name = store_location_province_name;
	}
	
	public String getStoreLocationProvinceName() {
		return this.store_location_province_name;
	}
	
	public void setStoreLocationCityId(String store_location_city_id) {
		this.store_location_city_id = store_location_city_id;
	}
	
	public String getStoreLocationCityId() {
		return this.store_location_city_id;
	}
	
	public void setStoreLocationCityName(String store_location_city_name ) {
		this.store_location_city_name  = store_location_city_name ;
	}
	
	public String getStoreLocationCityName() {
		return this.store_location_city_name ;
	}
	
	/**
	 * Latitude and longitude are stored exactly as passed, with no numeric or range validation.
	 */
	public void setStoreMapLatitude(String store_map_latitude) {
		this.store_map_latitude = store_map_latitude;
	}
	
	public String getStoreMapLatitude() {
		return this.store_map_latitude;
	}
		
	public void setStoreMapLongitude(String store_map_longitude) {
		this.store_map_longitude = store_map_longitude;
	}
	
	public String getStoreMapLongitude() {
		return this.store_map_longitude;
	}
	
	/**
	 * Overwrites the "no_banner.png" default for this slot.
	 */
	public void setStoreBanner1(String store_banner1) {
		this.store_banner1 = store_banner1;
	}
	
	public String getStoreBanner1() {
		return this.store_banner1;
	}
	
	public void setStoreBanner2(String store_banner2) {
		this.store_banner2 = store_banner2;
	}
	
	public String getStoreBanner2() {
		return this.store_banner2;
	}
	
	public void setStoreBanner3(String store_banner3) {
		this.store_banner3 = store_banner3;
	}
	
	public String getStoreBanner3() {
		return this.store_banner3;
	}
	
	public void setStoreBanner4(String store_banner4) {
		this.store_banner4 = store_banner4;
	}
	
	public String getStoreBanner4() {
		return this.store_banner4;
	}
	
	public void setStoreAvailable(String store_available) {
		this.store_available = store_available;
	}
	
	public String getStoreAvailable() {
		return this.store_available;
	}
	
	public void setFollowStatus(String follow_status) {
		this.follow_status = follow_status;
	}
	
	public String getFollowStatus() {
		return this.follow_status;
	}
	
	public void setLoveStatus(String love_status) {
		this.love_status = love_status;
	}
	
	public String getLoveStatus() {
		return this.love_status;
	}
	
	public void setOutletStatus(String outlet_status) {
		this.outlet_status = outlet_status;
	}
	
	public String getOutletStatus() {
		return this.outlet_status;
	}
	
	public void setAdmStatus(String adm_status) {
		this.adm_status = adm_status;
	}
	
	public String getAdmStatus() {
		return this.adm_status;
	}
	
	public void setOutletUxid(String outlet_uxid) {
		this.outlet_uxid = outlet_uxid;
	}
	
	public String getOutletUxid() {
		return this.outlet_uxid;
	}
	
	/**
	 * Builds a new object on each call, writing counters and timestamps as numbers and every other
	 * field as a string, under the same keys the string constructor reads.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("otl_uxid", this.uxid);
			json.put("otl_username", this.username);
			json.put("otl_realname", this.realname);
			json.put("otl_avatar", this.avatar);
			json.put("otl_is_self", this.is_self);
			json.put("otl_follower", this.follower);
			json.put("otl_lover", this.lover);
			json.put("otl_outlet", this.outlet);
			json.put("otl_product", this.product);
			json.put("otl_upload_timestamp",this.upload_timestamp);
			json.put("otl_timestamp", this.timestamp);
			json.put("otl_store_logo", this.store_logo);
			json.put("otl_store_category", this.store_category);
			json.put("otl_store_name", this.store_name);
			json.put("otl_store_about", this.store_about);
			json.put("otl_store_owner", this.store_owner);
			json.put("otl_store_phone", this.store_phone);
			json.put("otl_store_company", this.store_company);
			json.put("otl_store_email", this.store_email);
			json.put("otl_store_address", this.store_address);
			json.put("otl_store_address1", this.store_address1);
			json.put("otl_store_address2", this.store_address2);
			json.put("otl_store_address3", this.store_address3);
			json.put("otl_store_address4", this.store_address4);
			json.put("otl_store_address5", this.store_address5);
			json.put("otl_store_location_province_id", this.store_location_province_id);
			json.put("otl_store_location_province_name", this.store_location_province_name);
			json.put("otl_store_location_city_id", this.store_location_city_id);
			json.put("otl_store_location_city_name", this.store_location_city_name);
			json.put("otl_store_map_latitude", this.store_map_latitude);
			json.put("otl_store_map_longitude", this.store_map_longitude);
			json.put("otl_store_banner1", this.store_banner1);
			json.put("otl_store_banner2", this.store_banner2);
			json.put("otl_store_banner3", this.store_banner3);
			json.put("otl_store_banner4", this.store_banner4);
			json.put("otl_store_available", this.store_available);
			// These five keys are written without the "otl_" prefix, as the string constructor
			// expects.
			json.put("follow_status", this.follow_status);
			json.put("love_status", this.love_status);
			json.put("outlet_status", this.outlet_status);
			json.put("adm_status", this.adm_status);
			json.put("outlet_uxid", this.outlet_uxid);
		} catch (JSONException e) {
			
		}
		// Returned even if a put threw, in which case the object holds only the keys added before
		// the failure.
		return json;
	} 
	
	/**
	 * Serializes a fresh toJSON result, so changes made through setters appear in every later
	 * call.
	 */
	public String getString() {
		return this.toJSON().toString();
	}		
}
