/*
 * Backs a RecyclerView grid of download records, one tile per record: a progress percentage while
 * downloading, and an image or video thumbnail with a type icon when complete. Records sit in a
 * Vector in display order. insert attaches a ViewData to each record's customdata, which links the
 * record to its currently bound tile and caches a video thumbnail. onBindViewHolder fills a
 * recycled tile and moves that link, while UpdateFBData redraws a record's linked tile in place
 * and does nothing when no tile is linked. insert and both remove methods only change the list and
 * call no notify method.
 */
package online.renmeto.downloader.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

public class FBGridData extends RecyclerView.Adapter<ViewHold>
{
	/**
	 * Holds FBData elements; the index is the adapter position.
	 */
	private Vector dataFB = new Vector();

	@Override
	public ViewHold onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fbgriddata, parent, false);

		return new ViewHold(v);
	}

	@Override
	public void onBindViewHolder(ViewHold viewhold, int position)
	{
		// Unlinks the tile's previous record, so that a later UpdateFBData of that record cannot
		// draw into a tile that now shows this one.
		ViewId fbgdv = (ViewId) viewhold.itemView;
		FBData fbdata1 = fbgdv.getFBData();
		if(fbdata1 != null)
		{
			ViewData fbgdvd1 = (ViewData) fbdata1.customdata;
			fbgdvd1.view = null;
		}

		FBData fbdata = (FBData)dataFB.get(position);

		fbgdv.setFBData(fbdata);

		// customdata must be the ViewData set by insert; anything else fails this cast.
		ViewData fbgdvd = (ViewData) fbdata.customdata;
		fbgdvd.view = fbgdv;

		if(fbdata.stats == FBData.Status.Download)
		{
			ImageView img = (ImageView) fbgdv.findViewById(R.id.myImageView);
			ImageView img2 = (ImageView) fbgdv.findViewById(R.id.myImageView2);

			View progress_bar_layout = fbgdv.findViewById(R.id.progress_bar_layout);

			if(progress_bar_layout.getVisibility() != View.VISIBLE)
			{
				progress_bar_layout.setVisibility(View.VISIBLE);
			}

			TextView progress_text = (TextView)fbgdv.findViewById(R.id.progress_text);
			progress_text.setVisibility(View.VISIBLE);

			// Float ratio truncated to an int, e.g. 512 of 2048 bytes gives 0.25 * 100 = 25, shown
			// as "25%".
			int intprogress = (int)(((float)fbdata.bytesreaded / (float)fbdata.bytestotal) * 100.0f);
			progress_text.setText(String.format("%d%%", intprogress));

            // Binding never generates a thumbnail; it shows only the cached one or the
            // placeholder, and picture tiles keep whatever image the recycled tile had.
            if(fbdata.isvideo)
            {
                if(fbgdvd.thumbnail == null)
                {
                    Log.e("E", "thumbnail null2");
                    img.setImageResource(R.drawable.notound);
                }
                else
                {
					Log.e("E", "set thumbnail1");
                    img.setImageBitmap(fbgdvd.thumbnail);
                }
            }

            img2.setImageBitmap(null);
			img2.setVisibility(View.GONE);
		}
		else if(fbdata.stats == FBData.Status.Completed)
		{
			View progress_bar_layout = fbgdv.findViewById(R.id.progress_bar_layout);
			progress_bar_layout.setVisibility(View.GONE);

			TextView progress_text = (TextView)fbgdv.findViewById(R.id.progress_text);
			progress_text.setVisibility(View.GONE);

			ImageView img2 = (ImageView) fbgdv.findViewById(R.id.myImageView2);

			ImageView img = (ImageView) fbgdv.findViewById(R.id.myImageView);

			img.setVisibility(View.VISIBLE);
			img2.setVisibility(View.VISIBLE);

			if(fbdata.isvideo)
			{
				// Thumbnail priority: encoded bytes carried by the record when nothing is cached,
				// then the placeholder, then the cached bitmap.
				if(fbgdvd.thumbnail == null && fbdata.thumbnail != null)
				{
					fbdata.thumbnail.rewind();
					// Reads from position 0 up to capacity, so the buffer's limit must equal its
					// capacity, or get throws BufferUnderflowException.
					byte[] array = new byte[fbdata.thumbnail.capacity()];
					fbdata.thumbnail.get(array);
					if(array == null)
					{
						img.setImageBitmap(null);
					}
					else
					{
						// The decoded bitmap is not cached, so every rebind decodes it again.
						img.setImageBitmap(BitmapFactory.decodeByteArray(array, 0, array.length));
					}
				}
				else if(fbgdvd.thumbnail == null)
				{
					img.setImageResource(R.drawable.notound);
				}
				else
				{
					img.setImageBitmap(fbgdvd.thumbnail);
				}

				img2.setImageResource(R.drawable.video);

				img.invalidate();
			}
			else
			{
				Log.e("E", "has no thumbnail");
				img.setImageURI(Uri.parse(fbdata.filepath));
				img2.setImageResource(R.drawable.ic1);				
			}
		}
		else
		{
			// Failed or unset status hides only the progress views; both images stay as the
			// recycled tile left them.
			Log.e("E", "set none img");

			View progress_bar_layout = fbgdv.findViewById(R.id.progress_bar_layout);
			progress_bar_layout.setVisibility(View.GONE);

			TextView progress_text = (TextView)fbgdv.findViewById(R.id.progress_text);
			progress_text.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount()
	{
		return dataFB.size();
	}

	public void remove(FBData objData)
	{
		// FBData does not override equals, so this removes the first element that is the same
		// object.
		dataFB.remove(objData);
	}

	/**
	 * Both arguments are ignored.
	 */
	public FBGridData(Context ctx, int layoutResourceId)
	{
		
	}

	public void insert(FBData objData, int index)
	{
		// Replaces any existing customdata, so re-inserting a record clears its tile link and
		// cached thumbnail; index must be between 0 and size.
		objData.customdata = new ViewData();
		dataFB.add(index, objData);
	}

	public void remove(int index)
	{
		dataFB.remove(index);
	}

	/**
	 * Writes to views, so it must run on the main thread, while DownloadTask calls its listener
	 * from the download thread.
	 */
	public void UpdateFBData(FBData fbdata)
	{
		ViewData fbgdvd = (ViewData) fbdata.customdata;
		View view = fbgdvd.view;

		// If the record has no linked tile, nothing is drawn; a later bind redraws it from the
		// record.
		if(view == null) return;
			
		if(fbdata.stats == FBData.Status.Download)
		{
			ImageView img = (ImageView) view.findViewById(R.id.myImageView);
			ImageView img2 = (ImageView) view.findViewById(R.id.myImageView2);
			
			View progress_bar_layout = view.findViewById(R.id.progress_bar_layout);
			
			if(progress_bar_layout.getVisibility() != View.VISIBLE)
			{
				progress_bar_layout.setVisibility(View.VISIBLE);
			}
				
			TextView progress_text = (TextView)view.findViewById(R.id.progress_text);
			progress_text.setVisibility(View.VISIBLE);

			int intprogress = (int)(((float)fbdata.bytesreaded / (float)fbdata.bytestotal) * 100.0f);
			progress_text.setText(String.format("%d%%", intprogress));

            if(fbdata.isvideo == true)
            {
            	// Retry thumbnail creation only past 20% and at least 5% after the last failed attempt's mark
            	if(intprogress > 20 && intprogress >= (fbgdvd.progressFailedLoad + 5))
	            {
                    if(fbgdvd.thumbnail == null)
                    {
                        // Builds the thumbnail from the file as written so far, on the calling
                        // thread.
                        fbgdvd.thumbnail = ThumbnailUtils.createVideoThumbnail(fbdata.filepath, MediaStore.Video.Thumbnails.MINI_KIND);

                        if(fbgdvd.thumbnail == null)
                        {
							Log.e("E", "thumbnail is null");
							// Pushes the next attempt 25 points on, e.g. a failure at 25% sets 45,
							// so the next try waits for 50%; the starting value 0 allows the first
							// try at 21%.
							fbgdvd.progressFailedLoad = intprogress + 20;
                            img.setImageResource(R.drawable.notound);
                        }
                        else
                        {                    
							Log.e("E", "Thumbnail not null");
							img.setImageBitmap(fbgdvd.thumbnail);
                        }
                    }
                    else
                    {
                        img.setImageBitmap(fbgdvd.thumbnail);
                    }
	            }
	            else
	            {
            		if(fbgdvd.thumbnail != null)
            	    {
            	        img.setImageBitmap(fbgdvd.thumbnail);            	        
            	    }
            	    else             	    
            	    {
            	        img.setImageResource(R.drawable.notound);
            	    }
	            }	            
            }

            img2.setImageBitmap(null);
			img2.setVisibility(View.GONE);
		}
		else if(fbdata.stats == FBData.Status.Completed)
		{
			View progress_bar_layout = view.findViewById(R.id.progress_bar_layout);
			progress_bar_layout.setVisibility(View.GONE);

			TextView progress_text = (TextView)view.findViewById(R.id.progress_text);
			progress_text.setVisibility(View.GONE);

			ImageView img2 = (ImageView) view.findViewById(R.id.myImageView2);

			ImageView img = (ImageView) view.findViewById(R.id.myImageView);

			// Unlike binding, this leaves the main image's visibility unchanged.
			img2.setVisibility(View.VISIBLE);

			if(fbdata.isvideo)
			{
				if(fbgdvd.thumbnail == null && fbdata.thumbnail != null)
				{
					fbdata.thumbnail.rewind();
					byte[] array = new byte[fbdata.thumbnail.capacity()];
					fbdata.thumbnail.get(array);
					if(array == null)
					{
						img.setImageBitmap(null);
					}
					else
					{
						img.setImageBitmap(BitmapFactory.decodeByteArray(array, 0, array.length));
					}
				}
				else if(fbgdvd.thumbnail == null)
				{
					// A completed video without a cache is generated once from the finished file
					// and cached; a null result clears the image.
					fbgdvd.thumbnail = ThumbnailUtils.createVideoThumbnail(fbdata.filepath, MediaStore.Video.Thumbnails.MINI_KIND);
					img.setImageBitmap(fbgdvd.thumbnail);
				}
				else
				{
					img.setImageBitmap(fbgdvd.thumbnail);
				}

				img2.setImageResource(R.drawable.video);
			}
			else
			{
				img.setImageURI(Uri.parse(fbdata.filepath));
				img2.setImageResource(R.drawable.ic1);				
			}
		}
		else
		{
			View progress_bar_layout = view.findViewById(R.id.progress_bar_layout);
			progress_bar_layout.setVisibility(View.GONE);

			TextView progress_text = (TextView)view.findViewById(R.id.progress_text);
			progress_text.setVisibility(View.GONE);
		}
	}

	class ViewData
	{
		View view;
		Bitmap thumbnail;
		int progressFailedLoad;
	}
}
