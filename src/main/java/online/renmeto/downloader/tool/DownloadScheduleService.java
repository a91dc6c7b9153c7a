/*
 * A started and bound service that keeps the list of downloaded files and runs new downloads. The
 * list lives in the default SharedPreferences under "data" as a JSON array of {filepath, isvideo}
 * records, newest first. It is mirrored in the FBGridData adapter, and saved entries get
 * thumbnails built on a background thread. onStartCommand creates griddata and MessageHandler,
 * which apply adapter and stored-list changes on the thread that created the handler. DownloadTask
 * threads report to this service, which records new entries and forwards every callback to
 * Downloadlistener when one is set.
 */
package online.renmeto.downloader.tool;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadScheduleService extends Service implements DownloadTask.DownloadTaskListener {
	/**
	 * The adapter shown to clients; it stays null until onStartCommand runs.
	 */
	public FBGridData griddata;
	public DownloadTask.DownloadTaskListener Downloadlistener;
	/**
	 * True while the thumbnail thread started by readconfdata is still working through the queue.
	 */
	public boolean isloading;
	final private IBinder mBinder = new ServiceBinder();
	/**
	 * The maximum number of entries kept in the adapter, read from the "showpictures" preference
	 * with a default of 64.
	 */
	int showpictures;
	Handler MessageHandler;
	Queue<Runnable> thumbnailqueue = new LinkedList<Runnable>();
	/**
	 * Message codes for MessageHandler: 1 inserts a new download record and 2 refreshes the
	 * adapter.
	 */
	static int AddGridData = 1;
	static int GRID_UPDATE = 2;
	
	// Reads the stored list with an empty placeholder entry at index 0; an empty list gets none,
	// as "[\"\",]" would read as ["", null]
	final JSONArray readconfdata_in() throws JSONException {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		String data = pref.getString("data", null);
		if(data == null || data.equals("[]")) {
			data = "[]";
		}
		else {
			// For example, a stored list [{"filepath":"a"}] becomes ["",{"filepath":"a"}], so real
			// records start at index 1 and callers skip or overwrite index 0.
			data = data.replaceFirst("\\[", "\\[\\\"\\\",");
		}
		
		JSONArray JSONData = new JSONArray(data);
		
		return JSONData;
	}
	
	private void readconfdata() {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		showpictures = pref.getInt("showpictures", 64);
		
		String data;
		try {
			data = pref.getString("data", "[]");
			JSONArray JSONData = new JSONArray(data);
			if(JSONData.length() > 0) {
				isloading = true;
				
				int loop = JSONData.length();
				
				// Only the newest entries load; with 100 stored records and a cap of 64, indices 0
				// to 63 are read.
				if(loop > showpictures) {
					loop = showpictures;
				}
				
				// The loop walks from oldest to newest and each task inserts at position 0, so the
				// newest record ends up at the top, as it is stored.
				for(int i = loop - 1; i >= 0; i--) {
					JSONObject rec = JSONData.getJSONObject(i);
					final FBData fbdata = new FBData();
					fbdata.filepath = rec.getString("filepath");
					fbdata.stats = FBData.Status.Completed;
					fbdata.isvideo = rec.getBoolean("isvideo");
					thumbnailqueue.add(new Runnable() {
						@Override
						public void run() {
							Log.e("e", "Filepath: " + fbdata.filepath);
							// A video thumbnail is tried for every record whatever its isvideo
							// flag says; a null bitmap leaves fbdata.thumbnail unset.
							Bitmap unscaledBitmap = ThumbnailUtils.createVideoThumbnail(fbdata.filepath, MediaStore.Images.Thumbnails.MINI_KIND);
							if(unscaledBitmap != null) {
								Log.e(null, "Bitmap is not null");
								try {
									ByteArrayOutputStream stream = new ByteArrayOutputStream();
								    unscaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
								    // Holds the JPEG at quality 80 in a direct buffer, and the
								    // rewind makes readers start at the first byte.
								    fbdata.thumbnail = ByteBuffer.allocateDirect(stream.toByteArray().length);
								    fbdata.thumbnail.put(stream.toByteArray());
								    fbdata.thumbnail.rewind();
								    stream.close();
								}
								catch (IOException e) {
									e.printStackTrace();
								}
							}
							else
							{
								Log.e("e", "Bitmap is null");
							}
							
							// Adapter changes are posted to the handler's thread rather than made
							// on this worker thread.
							MessageHandler.post(new Runnable() {
								@Override
								public void run() {
									griddata.insert(fbdata, 0);
									try {
										griddata.notifyDataSetChanged();
									}
									catch (Exception e) {
									}
								}
							});
						}
					});
				}
				// A single thread runs the queued tasks one after another and clears isloading
				// when the queue is empty.
				new Thread (new Runnable() {
					@Override
					public void run() {
						Runnable runnable = null;
						while((runnable = thumbnailqueue.poll()) != null) {
			    			runnable.run();
			    		}
						isloading = false;
					}
				}).start();
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//read all data from sharedpreferences into an adapter
		Log.i("ScheduleService", "Received start id " + startId + ": " + intent);
		// We want this service to continue running until it is explicitly
        // stopped, so return sticky.
		griddata = new FBGridData(this, android.R.layout.simple_list_item_1);
		
		// The no-argument Handler binds to the looper of the thread running onStartCommand, which
		// is the service's main thread.
		MessageHandler = new Handler() {
		    @Override
		    public void handleMessage(Message inputMessage) {
		    	if(inputMessage.what == AddGridData) {
		    		FBData data = (FBData) inputMessage.obj;
		        	
		        	// For example, with a cap of 64 and 64 items, the last item is removed first
		        	// so the count stays at 64; only the adapter is trimmed, not the stored list.
		        	if(griddata.getItemCount() + 1 > showpictures) {
		        		griddata.remove(griddata.getItemCount() - 1);
		        	}
		        	try {
						JSONArray ndata = readconfdata_in();
						JSONObject rec = new JSONObject();
						rec.put("filepath", data.filepath);
						rec.put("isvideo", data.isvideo);
						// This replaces the empty placeholder at index 0, so ["",{old}] becomes
						// [{new},{old}] and the new record is saved first.
						ndata.put(0, rec);	
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(DownloadScheduleService.this).edit();
						editor.putString("data", ndata.toString()).commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	griddata.insert(data, 0);
		        	
		    	}
		    	else if(inputMessage.what == GRID_UPDATE) {
		    		griddata.notifyDataSetChanged();
		    	}
		    }
		};
		readconfdata();
		// The system restarts the service after it is killed, which runs this method and reloads
		// the list again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
	      return mBinder;
	}
	
	/**
	 * Each download runs on its own daemon thread, with this service as the task's listener.
	 */
	public void newDownload(String url) {
		Runnable downloadTask = new DownloadTask(url, this);
		Thread mDownloadThread = new Thread(downloadTask);
		mDownloadThread.setDaemon(true);
		mDownloadThread.start();
	}

	@Override
	public void onDownloadRegister(FBData data) {
		if(data != null && MessageHandler != null) {
			// The insert and preference write are sent to the handler's thread; without a handler,
			// before onStartCommand, the record is dropped and the listener is not told.
			MessageHandler.sendMessage(MessageHandler.obtainMessage(AddGridData, data));
			if(Downloadlistener != null) {
				Downloadlistener.onDownloadRegister(data);
			}
		}
	}

	@Override
	public void onDownloadComplete(FBData data) {
		if(Downloadlistener != null) {
			Downloadlistener.onDownloadComplete(data);
		}
	}

	@Override
	public void onDownloadUpdate(FBData data) {
		if(Downloadlistener != null) {
			Downloadlistener.onDownloadUpdate(data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Removes dat from the adapter, then rewrites the stored list without the first record whose
	 * filepath matches dat.
	 */
	public void removeItem(FBData dat)
	{
		if(griddata != null) {
			griddata.remove(dat);
			try {
				JSONArray data = readconfdata_in();
				
				int idx = -1;
				int len = data.length();
				Log.e("E", "length: " + len);
				Log.e("E", data.toString());
				// Starts at index 1 to skip the placeholder added by readconfdata_in.
				for(int i = 1; i < len; i++) {
					JSONObject rec = data.getJSONObject(i);
					String filepath = rec.getString("filepath");
					
					if(filepath.equals(dat.filepath)) {
						idx = i;
						break;
						
					}
				}
				if(idx != -1) {
					// The rebuilt array also leaves out the placeholder, so ["",{a},{b}] with a
					// match on b is saved as [{a}].
					JSONArray ndata = new JSONArray();
					for(int i = 1; i < len; i++) {
						if(i != idx){	
							ndata.put(data.getJSONObject(i));
						}
					}
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					editor.putString("data", ndata.toString()).commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Refreshes the view through the handler even when no stored record matched.
			MessageHandler.sendEmptyMessage(GRID_UPDATE);
		}	
	}

	@Override
	public void onException(Exception e) {
		if(Downloadlistener != null) {
			Downloadlistener.onException(e);
		}
	}

	interface GridChanged {
		public void onGridChange();

	}

	/**
	 * Lets in-process clients that bind to the service get a direct reference to it.
	 */
	public class ServiceBinder extends Binder {
		
		DownloadScheduleService getService() {
			return DownloadScheduleService.this;
		}
	}
}
