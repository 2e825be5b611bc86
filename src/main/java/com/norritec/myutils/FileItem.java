package com.norritec.myutils;

/**
 * One entry of AppDir.fileList: a file or a folder.
 */
public class FileItem {
	
	private String date = "";
	private String url = "";
	private String name = "";
	private String type = "";
	private String hashKey = "";
	private String size = "";
	
	public FileItem() {
	}
	
	/**
	 * "dd-MM-yyyy_HH:mm:ss" of the last change.
	 */
	public void setDate(String date) {
		this.date = date;
	}
	public String getDate() {
		return date;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return url;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	
	/**
	 * "dir" or "file".
	 */
	public void setType(String type) {
		this.type = type;
	}
	public String getType() {
		return type;
	}
	
	public void setHashKey(String hashKey) {
		this.hashKey = hashKey;
	}
	public String getHashKey() {
		return hashKey;
	}
	
	/**
	 * Readable size such as "1.50 KB"; empty for a folder.
	 */
	public void setSize(String size) {
		this.size = size;
	}
	public String getSize() {
		return size;
	}
}
