/*
 * Holds one photo record and converts it to and from JSON under "photo_"-prefixed keys. The
 * no-argument and host/image constructors create a "PHT" id and a current timestamp; the string
 * constructor restores whatever keys it finds. toJSON writes the same keys the string constructor
 * reads, so a photo survives a getString round trip.
 */
package com.peldetor.olshop.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo {
	
	/**
	 * Never generated by any constructor; it is set only from "photo_id" or through setId.
	 */
	private String id           	= "";
    private String uxid         	= "";
	private String type         	= "";
	private String parent_uxid  	= "";
	private String reference_uxid 	= "";
	private String account_uxid 	= "";
	private String title        	= "";
	private String detail       	= "";
	private String image        	= "";
	private String host         	= "";
	private String url          	= "";
	/**
	 * Defaults to 0 and only the two non-JSON constructors fill it from TimeFunc.getTimestamp.
	 */
	private int timestamp       	= 0;

	/**
	 * Gives a new photo a generated id and the current timestamp; every text field stays empty.
	 */
	public Photo(){
		this.uxid = TimeFunc.generateId("PHT");
		this.timestamp = TimeFunc.getTimestamp();
	}
	
	/**
	 * Reads each key in its own try, so a missing key leaves its field empty; unlike the other
	 * constructors it generates no id, so uxid stays "" without "photo_uxid".
	 */
	public Photo(String data){
		try {
			JSONObject json         = new JSONObject(data);
			try {this.id            = json.getString("photo_id"); } catch( JSONException e) {}
			try {this.uxid          = json.getString("photo_uxid"); } catch( JSONException e) {}
			try {this.type          = json.getString("photo_type"); } catch( JSONException e) {}
			try {this.parent_uxid   = json.getString("photo_parent_uxid"); } catch( JSONException e) {}
			try {this.reference_uxid= json.getString("photo_reference_uxid"); } catch( JSONException e) {}
			try {this.account_uxid  = json.getString("photo_account_uxid"); } catch( JSONException e) {}
			try {this.title         = json.getString("photo_title"); } catch( JSONException e) {}
			try {this.detail        = json.getString("photo_detail"); } catch( JSONException e) {}
			try {this.image         = json.getString("photo_image"); } catch( JSONException e) {}
			try {this.host          = json.getString("photo_host"); } catch( JSONException e) {}
			try {this.url           = json.getString("photo_url"); } catch( JSONException e) {}
			// The timestamp read has no own try; an absent or non-int value throws to the outer
			// catch and leaves 0. Being last, it cannot skip other reads.
			this.timestamp			= json.getInt("photo_timestamp"); 
		} catch (JSONException e) {}
	}
	
	/**
	 * Same as the no-argument constructor, then also records where the image lives and its name.
	 */
	public Photo(String host, String image){
		this.uxid = TimeFunc.generateId("PHT");
		this.timestamp = TimeFunc.getTimestamp();
		this.host = host;
		this.image = image;
	}
	
	public void setId(String id) {this.id = id;}
	
	public String getId() {return this.id;}
	
	public void setUxid(String uxid) {this.uxid = uxid;}
    
	public String getUxid() {return this.uxid;}
	
    public void setType(String type) {this.type = type;}
    
    public String getType() {return this.type;}
    
    public void setParentUxid(String parent_uxid) {this.parent_uxid = parent_uxid;}
    
    public String getParentUxid() {return this.parent_uxid;}
    
    public void setReferenceUxid(String reference_uxid) {this.reference_uxid = reference_uxid;}
    
    public String getReferenceUxid() {return this.reference_uxid;}
    
    public void setAccountUxid(String account_uxid) {this.account_uxid = account_uxid;}
    
    public String getAccountUxid() {return this.account_uxid;}
    
    public void setTitle(String title) {this.title = title;}
    
    public String getTitle() {return this.title;}
    
    public void setDetail(String detail) {this.detail = detail;}
    
    public String getDetail() {return this.detail;}
    
    public void setImage(String image) {this.image = image;}
    
    public String getImage() {return this.image;}
    
    public void setHost(String host) {this.host = host;}
    
    public String getHost() {return this.host;}
    
    public void setUrl(String url) {this.url = url;}
    
    public String getUrl() {return this.url;}
    
    public void setTimestamp(int timestamp) {this.timestamp = timestamp;}
    
    public int getTimestamp() {return this.timestamp;}
    
    /**
     * Writes the timestamp as a number and the rest as strings under the keys the string
     * constructor reads.
     */
    public JSONObject toJSON() {
    	JSONObject json = new JSONObject();
        try {
        	json.put("photo_id", this.id);
        	json.put("photo_uxid", this.uxid);
        	json.put("photo_type", this.type);
        	json.put("photo_parent_uxid", this.parent_uxid);
        	json.put("photo_reference_uxid", this.reference_uxid);
        	json.put("photo_account_uxid", this.account_uxid);
        	json.put("photo_title", this.title);
        	json.put("photo_detail", this.detail);
        	json.put("photo_image", this.image);
        	json.put("photo_host", this.host);
            json.put("photo_url", this.url);
        	json.put("photo_timestamp", this.timestamp);
        } catch (JSONException e) {}
        // Returned even if a put failed part way, holding only the keys added before that.
        return json;
    }
	
    public String getString() {
		return this.toJSON().toString();
	}	
}
