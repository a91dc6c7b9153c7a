/*
 * Downloads one URL on whatever thread runs it and saves a 200 response body into a movies or
 * pictures folder, chosen by the response content type and stored preferences. Each 200 response
 * gets one FBData record, which is changed in place and passed to onDownloadRegister, then to
 * onDownloadUpdate after every chunk, then to onDownloadComplete. All listener calls happen on the
 * downloading thread. I/O failures go to onException; a malformed URL is only printed.
 */
package online.renmeto.downloader.tool;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask implements Runnable
{
	/**
	 * May be null; every callback below is guarded.
	 */
	DownloadTaskListener listener;
	String DownloadUrl;
	
	public DownloadTask(String downloadurl, DownloadTaskListener listener)
	{
		DownloadUrl = downloadurl;
		this.listener = listener;
	}
	/**
	 * This run method is responsable to download the file
	 */
	@Override
	public void run() 
	{
		int count;
		InputStream input = null;
		FileOutputStream output = null;

		try
	    {
			URL url = new URL(DownloadUrl);
			HttpURLConnection connection;
			connection =(HttpURLConnection) url.openConnection();
			// Only connecting gets a 25-second limit; reads keep the connection's default timeout.
			connection.setConnectTimeout(25000);
			connection.connect();
			Log.e("e", "ResponseCode: "+Integer.toString(connection.getResponseCode()));
			// Any other status, such as 404, ends run quietly: no record is created and no
			// listener method is called.
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				FBData ParseResult = new FBData();

				String ContentType = connection.getContentType();
				if(ContentType != null)
				{
					// Only a Content-Type that starts with "video", in any case, marks the record
					// as video; a missing header counts as a picture.
					if(ContentType.toLowerCase().startsWith("video"))
					{
						ParseResult.isvideo = true;
					}
				}

				String SaveDir;
				if(ParseResult.isvideo == true)
				{
					SaveDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).getPath();
				}
				else
				{
					SaveDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).getPath();
				}

				SharedPreferences oSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance);

				String SaveDirPref;
				if(ParseResult.isvideo == true)
				{
					SaveDirPref = oSharedPreferences.getString("savedirectory_movies", SaveDir);
				}
				else
				{
					SaveDirPref = oSharedPreferences.getString("savedirectory_pictures", SaveDir);
				}

				File SaveDirObj = new File(SaveDirPref);

				// Folder fallback order: the preferred folder, created if absent; if creating it
				// fails, the default public folder; if that does not exist either, the storage
				// root.
				if(SaveDirObj.exists() == false)
				{
					if(SaveDirObj.mkdirs() == false)
					{
						SaveDirObj = new File(SaveDir);

						if(SaveDirObj.exists() == false)
						{
							SaveDirObj = Environment.getExternalStorageDirectory();
						}
					}
				}

				// Uses the URL's last path segment, e.g. ".../a/b.jpg?x=1" gives "b.jpg"; getName
				// drops any directory part, and empty, "." and ".." are rejected.
				String FileName = Uri.parse(DownloadUrl).getLastPathSegment();
				if(FileName != null)
				{
					FileName = new File(FileName).getName();
					if(FileName.length() == 0 || FileName.equals(".") || FileName.equals(".."))
					{
						FileName = null;
					}
				}
				if(FileName == null)
				{
					String FileNameNoExtension = "Unknown";
					int i = 1;

					// Tries Unknown.mp4, then Unknown1.mp4, Unknown2.mp4 and so on until a name is
					// free; a name taken from the URL is used as-is and overwrites an existing
					// file.
					while(new File(SaveDirObj, FileNameNoExtension + ".mp4").exists() == true)
					{
						FileNameNoExtension = "Unknown" + String.valueOf(i);
						i++;
					}

					FileName = FileNameNoExtension + ".mp4";
				}

		    	File saveFileObj = new File(SaveDirObj, FileName);

		    	output = new FileOutputStream(saveFileObj.getPath());

		        // getContentLength returns -1 when the length is unknown, and that value becomes
		        // bytestotal.
		        int lenghtOfFile = connection.getContentLength();

		        ParseResult.filepath = saveFileObj.getPath();
				ParseResult.bytestotal = lenghtOfFile;
				ParseResult.stats = FBData.Status.Download;
		        
		        // The record is registered before any byte is read, so the listener first sees
		        // bytesreaded at 0.
		        if(listener != null)
		        	listener.onDownloadRegister(ParseResult);

		        // download the file
		        input = connection.getInputStream();

		        byte data[] = new byte[1024];

		        long total = 0;

		        while ((count = input.read(data, 0, 1024)) != -1) 
		        {

		            total += count;

		            output.write(data, 0, count);

					ParseResult.bytesreaded = total;
		            
		            if(listener != null)
			            listener.onDownloadUpdate(ParseResult);
		        }


				// A length mismatch is only logged; the status still becomes Completed below.
				if(ParseResult.bytesreaded != ParseResult.bytestotal)
				{
					Log.e("e", "Error to download: " + ParseResult.filepath);
				}

		        input.close();
		        output.close();
		        connection.disconnect();

				ParseResult.stats = FBData.Status.Completed;
		        
		        if(listener != null)
		        	listener.onDownloadComplete(ParseResult);

			}
	    } 
	    catch (MalformedURLException e) 
	    {
			e.printStackTrace();
		} 
	    catch (IOException e) 
	    {
	    	// onException gets only the exception, not the record, whose status stays at Download.
	    	if(listener != null)
	    		listener.onException(e);
			e.printStackTrace();
		}
		finally
		{
			// A failed read or write still releases both streams.
			try
			{
				if(output != null)
					output.close();
				if(input != null)
					input.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Callbacks arrive in this order: register, any number of updates, then complete; onException
	 * can come at any point after the connection is opened.
	 */
	interface DownloadTaskListener
	{
		public void onException(Exception ex);
		public void onDownloadRegister(FBData parseresult);
		public void onDownloadUpdate(FBData parseresult);
		public void onDownloadComplete(FBData parseresult);
	}
}
