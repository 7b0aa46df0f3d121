/*
 * Describes one file for an SDP file offer, built either from a local path or by parsing received
 * SDP bytes. The path constructor reads the name, MIME type, byte length, modified date and MD5
 * hex digest from the file itself. The byte constructor takes name, type, size and hash from the
 * a=file-selector line, and reads disposition, chunk size and zipped flag from their own attribute
 * lines. Each descriptor holds only what its constructor fills; every other field keeps the Java
 * default.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class FileSdpDescriptor
{

	private String name;
	private String type;
	private String size;
	private String hashKey;
	private String disposition;
	private FileDates dates;
	private int chunkSize;
	private boolean zipped;
	private String path;

	public String getPath() {
		return path;
	}
	
	/**
	 * Streams the file through MD5 in 1024-byte reads and writes each digest byte as two lowercase
	 * hex digits. On any exception it returns an empty string, because hex is appended only after
	 * the whole digest is done.
	 */
	private String computeMd5(String path)
	{
		MessageDigest md;
		StringBuffer retVal = new StringBuffer("");
		try
		{
			md = MessageDigest.getInstance("MD5");
			
			try (FileInputStream in = new FileInputStream (path))
			{
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1)
				  md.update(buffer, 0, n);
			}
			byte[] dd = md.digest();
			for(int i=0; i< dd.length;++i)
			{
				// Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero: byte
				// 0x0a gives 10a, which is kept as 0a.
				retVal.append(Integer.toString( ((int)dd[i]&0xff) + 0x100, 16).substring(1));
		    }

		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	    return retVal.toString();
	}
	
	
	/**
	 * A null or missing path leaves every field null and dates null.
	 */
	public FileSdpDescriptor(String filePath) {
		if(filePath != null)
		{
			File file = new File(filePath);
			if(file.exists())
			{
				// Disposition, chunk size and the zipped flag are never set here, so they stay
				// null, 0 and false.
				path = filePath;
				name = file.getName();
				type = getMimeType(file);
				size = String.valueOf(file.length());
				dates = createDates(file);
				hashKey = computeMd5(path);
			}
		}
	}

	public FileSdpDescriptor(ByteArray bytes) {
		parseDescriptor(bytes);
	}
	
	private void parseDescriptor(ByteArray bytes)
	{
		ByteArray nameBA = new ByteArray();
		ByteArray hashBA = new ByteArray();
		ByteArray tempBA = new ByteArray();
		
		String parsedForNameStr;
		
		//filename and type parsing
		bytes.getStrValueUptoSlashR("a=file-selector:", nameBA, 150);
		
		parsedForNameStr = nameBA.toString();
		int nameIdx = parsedForNameStr.indexOf("name:");
		int typeIdx = parsedForNameStr.indexOf("type:");
		int sizeIdx = parsedForNameStr.indexOf("size:");
		int hashIdx = parsedForNameStr.indexOf("hash:");
		// The offsets trim the quote around the name and the space before the next key. Example:
		// for name:"a.txt" type:text/plain size:12 hash:md5:..., nameIdx+6 skips name:" and
		// typeIdx-2 drops the quote and space, giving a.txt. Type and size drop only the trailing
		// space.
		name = (nameIdx >= 0 && typeIdx >= 0) ? substringOrEmpty(parsedForNameStr, nameIdx+6, typeIdx-2) : "";
		// Only the last path part is kept, so a received name such as dir/a.txt becomes a.txt.
		name = new File(name).getName();
		type = (typeIdx >= 0 && sizeIdx >= 0) ? substringOrEmpty(parsedForNameStr, typeIdx+5, sizeIdx-1) : "";
		size = (sizeIdx >= 0 && hashIdx >= 0) ? substringOrEmpty(parsedForNameStr, sizeIdx+5, hashIdx-1) : "";
		
		//hash value parsing
		nameBA.getStrValueUptoSlashR("hash:md5:", hashBA, 150);
		hashKey = hashBA.toString();
		hashBA.reset();
		
		//File disposititon parsing
		bytes.getStrValueUptoSlashR("a=file-disposition:", tempBA, 150);
		disposition = tempBA.toString();
		tempBA.reset();
		
		//chunk size parsing
		bytes.getStrValueUptoSlashR("a=chunk-size:", tempBA, 150);
		String str = tempBA.toString();
		// Every non-digit is dropped first, so 1024 followed by spaces parses as 1024. Digits too
		// large for an int are printed and leave chunkSize at 0.
		String digits = str.replaceAll("\\D","");
		if(digits.length() > 0)
		{
			try
			{
				chunkSize = Integer.parseInt(digits);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		tempBA.reset();
		
		//is zipped parsing
		bytes.getStrValueUptoSlashR("a=zipped:", tempBA, 150);
		str= tempBA.toString();
		// Only the exact text true sets the flag; any other value, including True, gives false.
		if(str.equals("true"))
		this.zipped = true;
		
		else this.zipped = false;
		
	}

	private static String substringOrEmpty(String s, int begin, int end)
	{
		// Bounds that are out of order or out of range return an empty string instead of throwing.
		if(begin < 0 || end < begin || end > s.length())
			return "";
		return s.substring(begin, end);
	}
	
	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getSize() {
		return size;
	}

	public String getHashKey() {
		return hashKey;
	}
	
	public String getDisposition() {
		return disposition;
	}

	public FileDates getDates() {
		return dates;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public boolean isZipped() {
		return zipped;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("File Name : ").append(getName()).append("\n");
		str.append("File Type : ").append(getType()).append("\n");
		str.append("File Size : ").append(getSize()).append("\n");
		str.append("File hashKey : ").append(getHashKey()).append("\n");
		str.append("File Disposition : ").append(getDisposition()).append("\n");
		str.append("File Chunk Size : ").append(getChunkSize()).append("\n");
		str.append("File is zipped : ").append(isZipped()).append("\n");

		// A descriptor parsed from SDP, or from a missing path, has no dates.
		if (getDates() != null) {
			str.append("File date Creation : ").append(getDates().creationDate).append("\n");
			str.append("File date Modified : ").append(getDates().modifiedDate).append("\n");
			str.append("File date last Read : ").append(getDates().lastReadDate).append("\n");
		}
		
		return str.toString();
	}

	private String getMimeType(File file) {
		String mime = "application/octet-stream";
		String fileURL;
		String fileExtension;
		try
		{
			fileURL = file.toURI().toURL().toString();
			Log.i("FileSDPDescriptor", "fileURL: " + fileURL);
			fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileURL);
			Log.i("FileSDPDescriptor", "fileExtension: " + fileExtension);
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		Log.i("FileSDPDescriptor", "mimeType: " + mime);
		// Example: an extension with no mapping returns null and falls back here to
		// application/octet-stream.
		if(mime==null || mime.length()==0)
		{
			mime = "application/octet-stream";
		}
		Log.i("FileSDPDescriptor", "mimeType: " + mime);
		return mime;
	}

	private FileDates createDates(File file ) {
		FileDates retval = new FileDates(this);
		retval.creationDate=null;
		retval.lastReadDate=null;
		// Only the modified date is known. File.lastModified returns 0 for a file that has gone,
		// which gives the epoch.
		retval.modifiedDate=new Date(file.lastModified()); 
		return retval;
	}
}
