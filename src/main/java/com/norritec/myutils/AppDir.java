/*
 * Manages one app folder under external storage. The constructor fixes rootDir and creates it when
 * storage is mounted, and the other path methods resolve names against that rootDir. Callers can
 * create or resolve subfolders, clear their entries, list them as FileItem records for display, or
 * copy single files and whole folder trees. Folders are made with single-level mkdir, so a nested
 * subfolder needs each parent created first.
 */
package com.norritec.myutils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

public class AppDir {
	/**
	 * Read once when the class loads, so instances made later share this path.
	 */
	public static final String CARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	String appDir = "";
	File rootDir;
	
	public AppDir(String dirName) {
		appDir = dirName;
		rootDir = new File(CARD_PATH+"/"+appDir);
		// rootDir is set even when storage is not mounted, so later calls still get a File; only
		// its creation is skipped.
		if (isCardReady()) {
			if (!rootDir.exists()) {
				rootDir.mkdir();
			}
		}
	}
	
	public File createDir(String dirName) {
		// mkdir makes one level only, so a name like "a/b" needs "a" to exist. The File is
		// returned whether or not creation succeeded.
		File dir = new File(rootDir,dirName);
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}
	
	public File dir(String dirName) {
		return new File(rootDir,dirName);
	}
	
	/**
	 * Deletes each entry of rootDir whose full path does not contain "data.db". A subfolder goes
	 * only if it is already empty, since File.delete does not remove a folder with content.
	 * Returns true whatever was deleted.
	 */
	public boolean emptyRoot() {
		if (rootDir.exists()) {
			File[] fileList = rootDir.listFiles();
			if (fileList != null) {
				for(int i=0;i<fileList.length;i++) {	
					if (!fileList[i].getAbsolutePath().contains("data.db")) {
						fileList[i].delete();
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Same filter as emptyRoot, applied to the named subfolder; a missing folder is left alone and
	 * still gives true.
	 */
	public boolean empty(String dirName) {
		File dir = new File(rootDir,dirName);
		if (dir.exists()) {
			File[] fileList = dir.listFiles();
			if (fileList != null) {
				for(int i=0;i<fileList.length;i++) {
					if (!fileList[i].getAbsolutePath().contains("data.db")) {
						fileList[i].delete();
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Like empty but with no "data.db" exception, again leaving non-empty subfolders in place.
	 */
	public boolean emptyAllFileAtDir(String dirName) {
		File dir = new File(rootDir,dirName);
		if (dir.exists()) {
			File[] fileList = dir.listFiles();
			if (fileList != null) {
				for(int i=0;i<fileList.length;i++) {
					fileList[i].delete();
				}
			}
		}
		return true;
	}


	public void copy(File origin, File dest) throws IOException {
	    try (InputStream is = new FileInputStream(origin); OutputStream os = new FileOutputStream(dest)) {
	    byte[] buffer = new byte[1024];
	    int length;
	    // read returns -1 at end of stream, which ends the loop; the try closes both streams even
	    // when a write throws.
	    while ((length = is.read(buffer)) > 0) {
	        os.write(buffer, 0, length);
	    }
	    }
	}
	
	public File rootDir() {
		return rootDir;
	}
	
	public boolean isCardReady() {
		// A read-only mount reports a different state and so counts as not ready.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	
	public LinkedList<FileItem> fileList(String dirName) {
		
		File currentDir = new File(rootDir,dirName);
		// The listed folder is created if missing, so an unknown name yields an empty list.
		createDirectory(currentDir);
		String current_path = currentDir.getAbsolutePath()+"/";
	    LinkedList<FileItem> filesAndDirs = new LinkedList<FileItem>();
		if (currentDir.isDirectory()) {
			String[] filelist = currentDir.list();
			if (filelist != null) {
				for(int i=0;i<filelist.length;i++) {
					File file = new File(currentDir,filelist[i]);
					if (file.isDirectory()) {
						FileItem item = new FileItem();
						item.setDate(new SimpleDateFormat("dd-MM-yyyy'_'HH:mm:ss").format(new Date(file.lastModified())));
						item.setUrl(encodeUri(current_path + filelist[i]));
						item.setName(filelist[i]);
						item.setType("dir");
						// The key is the entry's index in the raw listing, so keys are unique but
						// skip numbers where an entry is neither file nor folder.
						item.setHashKey(String.valueOf(i));
						filesAndDirs.add(item);
					}
					else if (file.isFile()) {
						FileItem item = new FileItem();
						item.setDate(new SimpleDateFormat("dd-MM-yyyy'_'HH:mm:ss").format(new Date(file.lastModified())));
						item.setUrl(encodeUri(current_path + filelist[i]));
						final long size = file.length();
						// Under 1024 bytes the exact count is shown; 1024 and 1048576 are the
						// cut-offs for KB and MB.
						if (size < 1024) {
							item.setSize(file.length() + " bytes");
						} else if (size < 1048576) {
							// Two digits of the fraction, cut: 1536 bytes gives "1.50 KB".
							item.setSize(String.format(Locale.US, "%d.%02d KB", file.length() / 1024, file.length() % 1024 * 100 / 1024));
						} else {
							// Same truncation in MB: 1572864 bytes gives 1 and 524288*100/1048576
							// = 50, so "1.50 MB".
							item.setSize(String.format(Locale.US, "%d.%02d MB", file.length() / 1048576, file.length() % 1048576 * 100 / 1048576));
						}
						item.setName(filelist[i]);
						item.setType("file");
						item.setHashKey(String.valueOf(i));
						filesAndDirs.add(item);
					}
				}
			}
		}
	    
		return filesAndDirs;
	} 

	/**
	 * Splits on '/' and ' ', keeping both; spaces become "%20" and other pieces are URL-encoded,
	 * so '+' becomes "%2B" and '%' becomes "%25".
	 */
	private String encodeUri(String input) {
        // With returnDelims true each '/' and ' ' comes back as its own token: "/a b+c" yields
        // "/", "a", " ", "b+c" and encodes to "/a%20b%2Bc".
        StringTokenizer st = new StringTokenizer(input, "/ ", true);

        StringBuilder encoded = new StringBuilder();
        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("/")) {
                encoded.append("/");
                continue;
            } else if (token.equals(" ")) {
                encoded.append("%20");
                continue;
            } else {
                try {
                    encoded.append(URLEncoder.encode(token, "UTF-8"));
                } catch (UnsupportedEncodingException ignored) {
                }
            }
        }
        return encoded.toString();
	}
	
	
	private void createDirectory(File currentFile) {
		if (!currentFile.exists()) {
			currentFile.mkdir();
		}
	}
	/**
	 * Recurses depth-first: each target folder is made before its children are copied into it, and
	 * regular files are streamed the same way as copy. The target's parent must already exist,
	 * since mkdir creates one level.
	 */
	public void copyDirectory(File sourceLocation , File targetLocation) throws IOException {

	      if (sourceLocation.isDirectory()) {
	          if (!targetLocation.exists()) {
	              targetLocation.mkdir();
	          }
	          String[] children = sourceLocation.list();
	          for (int i=0; i<children.length; i++) {
	              copyDirectory(new File(sourceLocation, children[i]),
	                      new File(targetLocation, children[i]));
	          }
	      } else {
	    	    try (InputStream is = new FileInputStream(sourceLocation); OutputStream os = new FileOutputStream(targetLocation)) {
	    	    byte[] buffer = new byte[1024];
	    	    int length;
	    	    while ((length = is.read(buffer)) > 0) {
	    	        os.write(buffer, 0, length);
	    	    }
	    	    }
	          
	      }
	}
}
