/*
 * Shows ongoing downloads as list_app rows, each with a title, a live progress percentage and a
 * status label. Binding a row starts a poll on down.handler that looks up the entry's DownloadItem
 * by app id in main.downloadManager. Each tick writes the progress into the size view and a status
 * label into the uptime view. The poll reschedules itself every second until the status text
 * contains COMPLETED.
 */
package com.galdetor.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.galdetor.R;
import com.galdetor.activity.down;
import com.galdetor.activity.main;
import com.galdetor.list.list_app;
import com.galdetor.uitl.DownloadManager;

import java.util.List;

public class downs_adapter extends RecyclerView.Adapter<downs_adapter.downs_adapterholder> {
    private List<list_app> listApps;
    private Context context;
    public downs_adapter(List<list_app> list, Context context) {
        this.listApps = list;
        this.context = context;
    }
    
    public static class downs_adapterholder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView title,size,uptime;
        MaterialCardView click,vwbtn;
        public downs_adapterholder(View itemView) {
            super(itemView);
            pic = itemView.findViewById (R.id.pic);
            title = itemView.findViewById (R.id.title);
            size = itemView.findViewById (R.id.size);
            uptime = itemView.findViewById (R.id.uptime);
            click = itemView.findViewById (R.id.click);
            vwbtn = itemView.findViewById (R.id.vwbtn);
        }
    }

    @Override
    public downs_adapterholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(parent.getContext ()).inflate(R.layout.list_app, parent, false);
        return new downs_adapterholder(view);
    }

    @Override
    public void onBindViewHolder(downs_adapterholder holder, int position) {
        holder.title.setText (listApps.get (position).getTitle ());
        // Size and update time show only until the first poll runs, which is posted for
        // immediately and overwrites both with progress and status.
        holder.size.setText (listApps.get (position).getSize ());
        holder.uptime.setText (listApps.get (position).getUptime ());
        // These rows reuse the list_app layout, and the vwbtn card is hidden in them.
        holder.vwbtn.setVisibility(View.GONE);
        // The app id is captured for the poll as the key into the download manager.
        String id=listApps.get (position).getAppid ();
        // Poll the download status every second until it completes. The polls carry the holder as
        // their token, so a recycled row stops polling the item that it showed before.
        down.handler.removeCallbacksAndMessages(holder);
        // The first tick is posted for the current uptime with the holder as its token, so it runs
        // as soon as the handler reaches it.
        down.handler.postAtTime (new Runnable() {
			@Override
			public void run() {
                        // The item is looked up again on every tick, so the progress and status
                        // shown follow the manager's current state.
                        DownloadManager.DownloadItem item = main.downloadManager.getDownloadItem(id);
                        String status="";
                        // Status is matched by its text. The label stays empty for any status not
                        // listed here, and if two names match, the later check wins.
                        if(String.valueOf(item.getStatus()).contains("COMPLETED")){
                            status="已完成";
                        }
                        if(String.valueOf(item.getStatus()).contains("WAITING")){
                            status="等待下载";
                        }
                        if(String.valueOf(item.getStatus()).contains("DOWNLOADING")){
                            status="下载中";
                        }
                        if(String.valueOf(item.getStatus()).contains("FAILED")){
                            status="下载失败";
                        }
                        // Progress is shown as the number followed by a percent sign, so 42
                        // becomes 42%; this update is posted to the view rather than set directly.
                        holder.size.post(() -> holder.size.setText(String.valueOf(item.getProgress()) + "%"));
                        holder.uptime.setText(status);
                        // Any status whose text lacks COMPLETED, failed included, schedules
                        // another tick one second later under the same holder token. Polling
                        // therefore ends only on completion or when the holder is bound again.
                        if(!String.valueOf(item.getStatus()).contains("COMPLETED")){
                            down.handler.postAtTime(this, holder, SystemClock.uptimeMillis() + 1000);
                        }
			}
		}, holder, SystemClock.uptimeMillis());
    }

    @Override
    public int getItemCount() {
        return listApps.size();
    }
    
}
