/*
 * Holds one picture record and converts it to and from JSON; it follows the same layout as Photo
 * but uses "pic_"-prefixed keys and a "PIC" id prefix. The no-argument and host/image constructors
 * create an id and a current timestamp, while the string constructor restores whatever keys it
 * finds. toJSON writes the same keys the string constructor reads, so a picture survives a
 * getString round trip.
 */
package com.peldetor.olshop.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Pic {
	
	/**
	 * No constructor generates this value; it comes only from "pic_id" or setId.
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
	 * Defaults to 0 and is taken from TimeFunc.getTimestamp only by the two non-JSON constructors.
	 */
	private int timestamp       	= 0;

	/**
	 * Creates a picture with a generated id and the current timestamp; every text field stays
	 * empty.
	 */
	public Pic(){
		this.uxid = TimeFunc.generateId("PIC");
		this.timestamp = TimeFunc.getTimestamp();
	}
	
	/**
	 * Each key has its own try, so a missing one leaves that field empty; no id is generated here,
	 * so uxid stays "" without "pic_uxid".
	 */
	public Pic(String data){
		try {
			JSONObject json         = new JSONObject(data);
			try {this.id            = json.getString("pic_id"); } catch( JSONException e) {}
			try {this.uxid          = json.getString("pic_uxid"); } catch( JSONException e) {}
			try {this.type          = json.getString("pic_type"); } catch( JSONException e) {}
			try {this.parent_uxid   = json.getString("pic_parent_uxid"); } catch( JSONException e) {}
			try {this.reference_uxid= json.getString("pic_reference_uxid"); } catch( JSONException e) {}
			try {this.account_uxid  = json.getString("pic_account_uxid"); } catch( JSONException e) {}
			try {this.title         = json.getString("pic_title"); } catch( JSONException e) {}
			try {this.detail        = json.getString("pic_detail"); } catch( JSONException e) {}
			try {this.image         = json.getString("pic_image"); } catch( JSONException e) {}
			try {this.host          = json.getString("pic_host"); } catch( JSONException e) {}
			try {this.url           = json.getString("pic_url"); } catch( JSONException e) {}
			// Read outside any inner try, so an absent or non-int timestamp throws to the outer
			// catch and stays 0; as the last read it skips nothing else.
			this.timestamp			= json.getInt("pic_timestamp"); 
		} catch (JSONException e) {}
	}
	
	/**
	 * Same as the no-argument constructor, plus the host and image name passed in.
	 */
	public Pic(String host, String image){
		this.uxid = TimeFunc.generateId("PIC");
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
     * Writes the timestamp as a number and the rest as strings, keyed exactly as the string
     * constructor reads them.
     */
    public JSONObject toJSON() {
    	JSONObject json = new JSONObject();
        try {
        	json.put("pic_id", this.id);
        	json.put("pic_uxid", this.uxid);
        	json.put("pic_type", this.type);
        	json.put("pic_parent_uxid", this.parent_uxid);
        	json.put("pic_reference_uxid", this.reference_uxid);
        	json.put("pic_account_uxid", this.account_uxid);
        	json.put("pic_title", this.title);
        	json.put("pic_detail", this.detail);
        	json.put("pic_image", this.image);
        	json.put("pic_host", this.host);
            json.put("pic_url", this.url);
        	json.put("pic_timestamp", this.timestamp);
        } catch (JSONException e) {}
        // Returned even if a put failed, holding only the keys added before that point.
        return json;
    }
	
    public String getString() {
		return this.toJSON().toString();
	}	
}
