/*
 * Handles taps on a row of a RecyclerView list of downloads. Each tap first shows an interstitial
 * ad through the shared MainActivity.instance, then reads the FBData attached to the row view. For
 * completed items, a three-option dialog lets the user view, share or remove the file. View and
 * share launch a chooser with a file URI and a video or image MIME type, and remove hands off to
 * the download service. Rows in any other state get no dialog.
 */
package online.renmeto.downloader.tool;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

class ViewHold extends RecyclerView.ViewHolder implements View.OnClickListener {
    public ViewHold(View itemView) {
        super(itemView);
        // Registers the holder itself as the listener, so a tap anywhere on the row reaches
        // onClick below.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // The ad is requested before the status check, so it runs on every tap, even for rows that
        // open no dialog.
        MainActivity.instance.showIntersitialAd();
                // Precondition: the row view must be a ViewId whose FBData was set, otherwise the
                // cast or the status read fails.
                final FBData fbData = ((ViewId)itemView).getFBData();
                if(fbData.stats== FBData.Status.Completed)
                {
                    AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.instance);
                    // The order of these three strings fixes the which index used below: 0 views,
                    // 1 shares and 2 removes.
                    builder.setItems(new CharSequence[]{MainActivity.instance.getString(R
                            .string.dialog_downloader_view_file),MainActivity.instance
                            .getString(R.string.dialog_downloader_share_file),MainActivity
                            .instance.getString(R.string.dialog_downloader_remove_file)},new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(which==0)
                                    {
                                        Intent intent=new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.parse("file://"+fbData.filepath),
                                                fbData.isvideo?"video/*":"image/*");
                                        try
                                        {
                                            MainActivity.instance.startActivity(Intent.createChooser(
                                                    intent,MainActivity.instance.getString(R.string
                                                            .dialog_downloader_view_file_chooser)));
                                        }
                                        catch (android.content.ActivityNotFoundException ex)
                                        {
                                            // When no app can handle the intent, a toast shows the
                                            // localized message, falling back to getMessage if
                                            // that is null.
                                            Toast.makeText(MainActivity.instance,ex
                                                    .getLocalizedMessage()==null?ex.getMessage()
                                                    :ex.getLocalizedMessage(),Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                    else if(which==1)
                                    {
                                        Intent intent=new Intent(Intent.ACTION_SEND);
                                        // The file URI goes in EXTRA_STREAM rather than the intent
                                        // data, which is where ACTION_SEND receivers look for
                                        // attached content.
                                        intent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://"+fbData
                                                .filepath));
                                        intent.setType(fbData.isvideo?"video/*":"image/*");
                                        try
                                        {
                                            MainActivity.instance.startActivity(Intent
                                                    .createChooser(intent,MainActivity.instance
                                                            .getString(R.string
                                                                    .dialog_downloader_share_file_chooser)));
                                        }
                                        catch (android.content.ActivityNotFoundException ex)
                                        {
                                            Toast.makeText(MainActivity.instance,ex
                                                    .getLocalizedMessage()==null?ex.getMessage()
                                                    :ex.getLocalizedMessage(),Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                    else if(which==2)
                                    {
                                        // Removal is skipped silently when MainActivity has no
                                        // download service, so the dialog just closes.
                                        if(MainActivity.instance.getServiceDownload()!=null)
                                            MainActivity.instance.getServiceDownload().removeItem(fbData);
                                    }
                                }
                            });
                    builder.setTitle(R.string.dialog_downloader_title);
                    builder.create().show();
                }
            }
}
