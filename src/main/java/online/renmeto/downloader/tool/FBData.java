/*
 * Mutable record of one download: target path, byte counts, status, media type, encoded thumbnail
 * bytes and a slot for adapter data.
 */
package online.renmeto.downloader.tool;

import java.nio.ByteBuffer;

public class FBData
{
	public String filepath;
    public long bytestotal;
    public long bytesreaded;
	public volatile Status stats;
	public boolean isvideo;
	public ByteBuffer thumbnail;
	public Object customdata;

	public enum Status
	{
		Download,
		Completed,
		Failed
	}
}
