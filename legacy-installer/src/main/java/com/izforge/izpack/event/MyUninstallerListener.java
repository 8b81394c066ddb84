/*
 * Before a manual's view file is deleted during uninstall, this listener removes the matching
 * MANUAL entry from aib.view in the foct-data directory two levels above the manual's folder.
 * beforeDelete first verifies foct-data against its stored hash list. It then parses aib.view with
 * NanoXML, drops the matching entry and rewrites the file from the tree. It regenerates the hash
 * list only if that earlier check succeeded. The list-level and after-delete callbacks are empty.
 */
package com.izforge.izpack.event;

import com.briviza.ops.hashpack.api.impl.HashImpl;
import com.briviza.ops.hashpack.api.impl.VerifyImpl;
import com.briviza.ops.hashpack.hashcodes.IHashCodes;
import com.briviza.ops.hashpack.report.IReport;
import com.izforge.izpack.util.AbstractUIProgressHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.NonValidator;
import net.n3.nanoxml.StdXMLBuilder;
import net.n3.nanoxml.StdXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;

import org.apache.tools.ant.util.StringUtils;

public class MyUninstallerListener implements UninstallerListener
{
	/**
	 * writeXML emits only elements, so this declaration is prepended to produce a complete
	 * document.
	 */
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * Creates a new instance.
	 */
	public MyUninstallerListener()
	{
	}

	public void beforeDeletion(List files, AbstractUIProgressHandler handler)
		throws Exception
	{
	}

	public void beforeDelete(File file, AbstractUIProgressHandler handler)
		throws Exception
	{
		String fileName = file.getName();
		// The name only has to contain ".view", so "intro.view" and "notes.viewer" both pass,
		// while "aib.view" in any letter case returns early.
		if (!(fileName.indexOf(".view") != -1
		&& !fileName.equalsIgnoreCase("aib.view")))
		{
			// only manual views are handled: their references are removed from aib.view
			return;
		}
		String manualName = file.getParentFile().getName();
		// For a view file in /x/manuals/m1, this gives /x/manuals/m1/../../foct-data, which
		// resolves to /x/foct-data.
		String dataPath = file.getParentFile().getAbsolutePath()+"/../../foct-data";
		String aibPath = dataPath+"/aib.view";
		// the hash is recomputed afterwards only if dataPath was intact before
		boolean wasIntact = check(dataPath);
		// An unreadable or malformed aib.view raises an exception here, and that exception leaves
		// beforeDelete.
		XMLElement root = getXMLTree(aibPath);
		if (root == null)
		{
			return;
		}
		Iterator iter = root.getChildrenNamed("MANUAL").iterator();
		boolean found = false;
		// The loop stops at the first match, so at most one entry is removed per deleted file.
		while (iter.hasNext() && !found)
		{
			XMLElement manual = (XMLElement) iter.next();
			String path = manual.getAttribute("path");
			String view = manual.getAttribute("view");
			// The path is matched by suffix, so manual "m1" matches both ".../m1" and ".../xm1".
			// The view name is compared ignoring case.
			if (path.endsWith(manualName)
			&& view.equalsIgnoreCase(fileName))
			{
				root.removeChild(manual);
				found = true;
			}
		}
		if (!found)
			return;
		// Opening the stream truncates aib.view at once. The whole document is built in memory and
		// written in a single call.
		FileOutputStream out = new FileOutputStream(new File(aibPath));
		StringBuffer buffer = new StringBuffer();
		try
		{
			buffer.append(XML_HEADER);
			writeXML(buffer, root);
	        out.write(buffer.toString().getBytes("UTF-8"));
        } 
		catch (Exception e)
		{
	        // we have nothing to do here...
        }
		finally
        {
			out.close();
        }
		if(wasIntact)
		{
			// aib.view was modified, so the hash of foct-data has to be recomputed
			this.computeHash(dataPath);
		}
	}
	
	/**
	 * The element is serialized recursively: each attribute is quoted and escaped, children are
	 * nested inside, and a childless element is self-closed. Only names, attributes and child
	 * elements are emitted. Attribute order follows the Properties key enumeration.
	 */
	private void writeXML(StringBuffer buffer, XMLElement node)
	{
		String nodeName = node.getName();
		buffer.append('<').append(nodeName);
		Properties attributes = node.getAttributes();
		Enumeration e = attributes.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			String value = attributes.getProperty(key);
			buffer.append(' ').append(key).append('=');
			buffer.append('"').append(escapeAttribute(value)).append('"');
		}
		if (node.hasChildren())
		{
			buffer.append('>');
			Vector nodeList = node.getChildren();
			Enumeration en = nodeList.elements();
			while (en.hasMoreElements())
			{
				writeXML(buffer, (XMLElement)en.nextElement());
			}
			buffer.append("</").append(nodeName).append('>');
		}
		else
		{
			buffer.append("/>");
		}
	}

	// escapes the characters that are not allowed inside a quoted attribute value
	private String escapeAttribute(String value)
	{
		if (value == null)
			return null;
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again. For example, a"b&c becomes a&quot;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	public void afterDelete(File file, AbstractUIProgressHandler handler)
		throws Exception
	{
	}

	public void afterDeletion(List files, AbstractUIProgressHandler handler)
		throws Exception
	{
	}

	public boolean isFileListener()
	{
		return true;
	}

	/**
	 * The named file is parsed into an element tree without validation. An unreadable file or a
	 * parse error becomes an Exception, and an opened stream is closed in both cases.
	 */
	private XMLElement getXMLTree(String filename)
		throws Exception, IOException
	{
		IXMLReader reader = null;
		FileInputStream in = null;
		if (filename != null)
		{
			File file = new File(filename).getAbsoluteFile();
			if (!file.canRead())
			{
				throw new Exception("Invalid file: " + file);
			}
			in = new FileInputStream(filename);
			reader = new StdXMLReader(in);
		}
		// This is where the real work is done
		StdXMLParser parser = new StdXMLParser();
		parser.setBuilder(new StdXMLBuilder());
		parser.setReader(reader);
		parser.setValidator(new NonValidator());
		XMLElement data = null;
		try
		{
			data = (XMLElement) parser.parse();
		}
		catch (Exception x)
		{
			throw new Exception("Error parsing installation file", x);
		}
		finally
		{
			if (in != null)
				in.close();
		}
		return data;
	}

	/**
	 * Stored hash codes with base name "hash" are verified against the directory, and the result
	 * is saved as a fresh report. Any Exception or Error is turned into false, so a failed check
	 * reads the same as a mismatch.
	 */
	public boolean check(String directoryName)
	{
		try
		{
			String hashcodeFileBaseName = "hash";
			File directory = new File(directoryName);
			// Regenerate a clean report file (only one)
			File reportFile = new File(directory, hashcodeFileBaseName + "-report.xml");
			if (reportFile.exists())
			{
				reportFile.delete();
			}
			VerifyImpl verify = new VerifyImpl();
			// load the stored hash codes
			IHashCodes hashCodes = verify.loadHashCodes(directory, hashcodeFileBaseName);
			// Verify integrity of files
			IReport report = verify.verify(hashCodes, directory);
			verify.saveReport(report, directory, hashcodeFileBaseName);
			// result of the verification
			return report.isSuccessfull();
		}
		catch (Exception e)
		{
			return false;
		}
		catch (Throwable t)
		{
			return false;
		}
	}
	
	/**
	 * Each %XX escape is decoded into one character, so "/a%20b" becomes "/a b". Advancing pos
	 * past the decoded character keeps a decoded '%' from being read as a new escape. A '%' with
	 * fewer than two characters after it ends decoding.
	 */
	private File toFile(URL url) {
		if (url == null || !url.getProtocol().equals("file"))
			return null;
		else {
			String filename = url.getFile().replace('/', File.separatorChar);
			int pos = 0;
			while ((pos = filename.indexOf('%', pos)) >= 0) {
				if (pos + 2 < filename.length()) {
					String hexStr = filename.substring(pos + 1, pos + 3);
					char ch = (char) Integer.parseInt(hexStr, 16);
					filename = filename.substring(0, pos) + ch + filename.substring(pos + 3);
					pos++;
				} else {
					break;
				}
			}
			return new File(filename);
		}
	}

	/**
	 * If the name is not an existing path, it is parsed as a URL and mapped to a file. Every file
	 * below the directory is then hashed and saved as the "hash" list. Failures are caught inside
	 * this method and do not propagate.
	 */
	public void computeHash(String directoryName)
	{
		try {
		String hashcodeFileBaseName = "hash";
		File directory = new File(directoryName);
		if (!directory.exists())
		{
			// the name may be given as a file URL
			URL directoryUrl = new URL(directoryName);
			if (directoryUrl != null) {
				directory = toFile(directoryUrl);
				directoryName = directory.getCanonicalPath();
                directoryName = StringUtils.replace(directoryName,
                																   "%20", " ");
				directory = new File(directoryName);
			}
		}
		// first delete file if it exists
		File hashFile = new File(directory, hashcodeFileBaseName + ".lst");
		// Deleting the old list before the listing keeps hash.lst out of the set of files being
		// hashed.
		if (hashFile.exists())
		{
			hashFile.delete();
		}
		HashImpl hash = new HashImpl();
		int j = 0;
		Collection files = listFilesRecursively(directory);
		File[] finalFile = new File[files.size()];
		Iterator iter = files.iterator();
		while (iter.hasNext())
		{
			finalFile[j] = (File) iter.next();
			j++;
		}
		// then compute hashes for these files
		IHashCodes hashCodes = hash.computeHashCodes(directory, finalFile);
		// save hashcodes into given file into given directory
		hash.saveHashCodes(hashCodes, directory, hashcodeFileBaseName);
		}
		catch(Exception e)
		{
			// impossible to generate hash, let's forget it
			 new StringBuffer().append("Error while generating hash on manual: ").append(e.getMessage()).toString();
		}
	}
	
	/**
	 * The tree is walked depth-first and every file is returned as one flat collection. Files
	 * named hash-report.xml are skipped at any depth and in any letter case, so the report written
	 * by check is not hashed.
	 */
	private Collection listFilesRecursively(File dir) {
		int nb = 0;
		Collection finalFile = new ArrayList();
		File[] fileList = dir.listFiles();
		for (int i=0; i<fileList.length; i++) {
			File file = fileList[i];
			if (file.isDirectory())
			//We are in another directory -> add its children
			{
				finalFile.addAll(listFilesRecursively(file));
			}
			else
			{
				if(!((fileList[i].getName()).equalsIgnoreCase("hash-report.xml")))
				finalFile.add(fileList[i]);
			}
				
		}
		
		return finalFile;
	}
}
