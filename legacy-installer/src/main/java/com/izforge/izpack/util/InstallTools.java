/*
 * Holds what the installer knows about one tool: name, version, path, scripts, pack, size and
 * flags, plus static helpers used to detect it. checkVersion runs a shell script with a candidate
 * path, takes the first line of its output, pulls a version from it with getNumber and compares
 * that with the minimum through compareVersions, returning "-1" on any failure. fixFileName
 * adjusts the script path's separators on Windows before checkVersion uses it. createTempDir is a
 * separate utility that makes a uniquely named temporary directory.
 */
package com.izforge.izpack.util;

import com.izforge.izpack.Pack;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Describes a tool that the installer can detect or install.
 */
public class InstallTools{
	private String softwareName; //key
	/**
	 * Starts as the minimum version; ToolsPathPanel overwrites it with the found version through
	 * setVer.
	 */
	private String versionNr;
	private boolean isFound;
	/**
	 * Starts as the default path; ToolsPathPanel overwrites it with the found binary path through
	 * setPath.
	 */
	private String defaultPath;
	private String searchScript;
	private String versionCheckScript;
	private Pack toolPack;
	private boolean optional;
	private long bytes;
	private boolean invisible;
	private boolean needToDownload;	
	
	public InstallTools(String toolsName,long nBytes, boolean found, boolean needDownload, boolean isOption, 
			String verNr, boolean inVisible, String sscript, String 
			verScript,String dpath,Pack tp){
		
		softwareName = toolsName;
		bytes = nBytes;
		versionNr = verNr;
		invisible = inVisible;
		searchScript = sscript;
		versionCheckScript = verScript;
		defaultPath = dpath;
		toolPack = tp;
		isFound = found;	
		needToDownload = needDownload;
		optional = isOption;
	}
	
	public String getName(){
		return softwareName;
	}
	
	public boolean checkFound(){
		return isFound;
	}
	
	public boolean isOptional(){
		return optional;
	}
	
	public boolean isInvisible(){
		return invisible;
	}
	
	public void setInvisible(boolean vi){
		invisible = vi;
	}
	
	public boolean isNeedToDownload(){
		return needToDownload;
	}
	
	public String getVer(){
		return versionNr;
	}
	
	public String getPath(){
		return defaultPath;
	}
	
	public String getSearchScript(){
		return searchScript;
	}
	
	public String getVerCheckScript(){
		return versionCheckScript;
	}
	
	public Pack getToolPack(){
		return toolPack;
	}
	
	public long getBytes(){
		return bytes;
	}
	
	public void setBytes(long bytes){
		this.bytes = bytes;
	}

	public void setName(String str){
		softwareName = str;
	}
	
	public void setFound(boolean b){
		isFound = b;
	}
	
	public void setVer(String str){
		versionNr = str;
	}
	
	public void setPath(String str){
		defaultPath = str;
	}
	
	public void setSearchScript(String str){
		searchScript = str;
	}
	
	public void setVerCheckScript(String str){
		versionCheckScript = str;
	}
	
	public void setToolPack(Pack pack){
		toolPack = pack;
	}

	public static String checkVersion(String script,String toolPath,String minVersion){
		// An empty script name skips the check and yields "", which callers treat as found.
		if( "".equals(script))
			return "";
		script = fixFileName(script);
		File scriptFile = new File(script).getAbsoluteFile();
		if(!scriptFile.exists()){
			System.out.println("file not found: "+script);
			return "-1";
		}
		try {
			String[] fileStr = script.split("/");

			// The script runs under /bin/sh with the tool path as its first argument.
			String[] cmd = {"/bin/sh", script, toolPath};

			Process child =  Runtime.getRuntime().exec(cmd);
			// Input is closed and both output streams are drained before waitFor, so the child
			// cannot block on a full pipe; only the first stdout line is kept.
			child.getOutputStream().close();
			BufferedReader procout = new BufferedReader(new InputStreamReader(child.getInputStream()));
			BufferedReader procerr = new BufferedReader(new InputStreamReader(child.getErrorStream()));
			String line;
			try {
				line = procout.readLine();
				while(procout.readLine() != null){}
				while(procerr.readLine() != null){}
			} finally {
				procout.close();
				procerr.close();
			}
			
			if(child.waitFor()==0){
				// For scripts whose file name begins with getWish, only the last space-separated
				// word is used, e.g. "Tk 8.4" gives "8.4".
				if(StringTool.startsWithIgnoreCase(fileStr[fileStr.length-1], "getWish")){
					String[] sst = line.split(" ");
				if(sst.length > 0 ){
					line = sst[sst.length-1];
				}
				}
				String verNum = getNumber(line);							
				// A non-zero exit, an empty line or a version below the minimum all yield "-1",
				// e.g. "8.4.19" against "8.5".
				if(verNum == null || compareVersions(verNum, minVersion) < 0){
					return "-1";
				}
				return verNum;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return "-1";
	}
	
	private static int compareVersions(String a, String b){
		// Splits on runs of non-digits and compares piece by piece as numbers, with missing pieces
		// counted as 0: "1.10" beats "1.9" since 10 > 9, and "2.0" equals "2".
		String[] x = a.trim().split("\\D+");
		String[] y = b.trim().split("\\D+");
		for(int i=0; i<Math.max(x.length, y.length); i++){
			long p = (i < x.length && x[i].length() > 0) ? Long.parseLong(x[i]) : 0;
			long q = (i < y.length && y[i].length() > 0) ? Long.parseLong(y[i]) : 0;
			if(p != q){
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	private static String getNumber(String str){
		if(str == null || "".equals(str))
			return null;
		int index = -1;
		// Splits on letters, colons and semicolons and returns the first non-empty piece:
		// "version: 3.2.1" gives " 3.2.1", whose leading space compareVersions trims.
		String[] s = str.split("[a-zA-Z:;]");
		for(int i=0; i<s.length; i++){
			if(!"".equals(s[i])){
				index = i;
				break;
			}
		}
		if(index != -1){
			return s[index];
		}
		return null;
	}	
    
	public static File createTempDir(String subFolder){		
		 File tmpDirectory = null; 
	        try {
	        	String identifier = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	            // A temp file with a timestamped name reserves a unique name, which is deleted and
	            // reused as a directory containing subFolder.
	            File tmp = File.createTempFile("temp_"+identifier+"_","");
	            String tmpDirPath = tmp.getParent();
	            String tmpName = tmp.getName();
	            tmp.delete();
	            tmpDirectory = new File(tmpDirPath+File.separator+tmpName+File.separator+subFolder);
	            boolean success = tmpDirectory.mkdirs();
	            if (!success) {
	            	System.err.println("Directory " + tmpDirPath + " creation failed");
	            	return null;        	
	            }
	            // Permissions are set on the subfolder, but the method returns its parent, the
	            // uniquely named directory; a failed mkdirs or any exception returns null.
	            Runtime.getRuntime().exec("chmod 774 "+tmpDirectory.getAbsolutePath());
		        return tmpDirectory.getParentFile();        
	        } catch (Exception ex) {
		        ex.printStackTrace();
		        return null;
	        }
	    }
	
	public static String fixFileName(String oldName){
		String osname = System.getProperty("os.name");

        // On OS names starting with "win" every forward slash becomes a backslash; other systems
        // get the name unchanged.
        if (StringTool.startsWithIgnoreCase(osname, "win")) {
        	return  oldName.replaceAll("/","\\\\");
        } 
        return oldName;        
	}
	
}
