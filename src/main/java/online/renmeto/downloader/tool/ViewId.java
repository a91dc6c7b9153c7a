/*
 * Row layout that holds one FBData reference, stored by setFBData and read back by the row's click
 * handler.
 */
package online.renmeto.downloader.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ViewId extends LinearLayout {
    /**
     * Stays null until setFBData is called.
     */
    private FBData fbdata;
    public ViewId(Context context) {
        super(context);
    }

    public ViewId(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFBData(FBData fbData)
    {
        fbdata=fbData;
    }
    public FBData getFBData()
    {
        return fbdata;
    }
}
