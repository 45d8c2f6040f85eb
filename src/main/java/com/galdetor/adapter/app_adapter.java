/*
 * Lists list_app entries in a RecyclerView, each row showing an icon, title, size and update time.
 * Tapping a row starts the vwapp activity with that entry's title, picture, update time, size and
 * app id as Intent extras. The backing list is the caller's own object, handed back by
 * getListApps, and getItemCount reads its size on every call.
 */
package com.galdetor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.card.MaterialCardView;
import com.galdetor.R;
import com.galdetor.activity.vwapp;
import com.galdetor.list.list_app;

import java.util.List;

public class app_adapter extends RecyclerView.Adapter<app_adapter.app_adapterholder> {
    /**
     * Same list object the caller passed in; edits made through getListApps change what the rows
     * show once the adapter is notified.
     */
    private List<list_app> listApps;
    private Context context;
    public app_adapter(List<list_app> list, Context context) {
        this.listApps = list;
        this.context = context;
    }
    
    public static class app_adapterholder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView title,size,uptime;
        MaterialCardView click;
        public app_adapterholder(View itemView) {
            super(itemView);
            pic = itemView.findViewById (R.id.pic);
            title = itemView.findViewById (R.id.title);
            size = itemView.findViewById (R.id.size);
            uptime = itemView.findViewById (R.id.uptime);
            click = itemView.findViewById (R.id.click);
        } 
        
    }
    
    /**
     * Returns the live backing list, not a copy, so changes made through it affect this adapter
     * directly.
     */
    public List<list_app> getListApps(){
        return listApps;
    }

    @Override
    public app_adapterholder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent is passed
        // so the layout's params still apply.
        View view=LayoutInflater.from(parent.getContext ()).inflate(R.layout.list_app, parent, false);
        return new app_adapterholder(view);
    }

    /**
     * The placeholder image shows while the picture loads, so a recycled row does not keep showing
     * the previous entry's picture in the meantime.
     */
    @Override
    public void onBindViewHolder(app_adapterholder holder, int position) {
        //下载图片
        Glide.with (holder.pic.getContext ())
                .load(listApps.get (position).getPic ())
                .placeholder(R.mipmap.pla)
                .transition (DrawableTransitionOptions.withCrossFade ())
                .apply (new RequestOptions ())
                .into (holder.pic);
        holder.title.setText (listApps.get (position).getTitle ());
        holder.size.setText (listApps.get (position).getSize ());
        holder.uptime.setText (listApps.get (position).getUptime ());
        holder.click.setOnClickListener (v -> {
            // Every extra is read from the list when the tap happens, at the position captured by
            // this bind, under a fixed string key per field.
            Intent intent=new Intent(context,vwapp.class);
            intent.putExtra("title",listApps.get (position).getTitle ()).putExtra("pic",listApps.get (position).getPic()).putExtra("uptime",listApps.get (position).getUptime()).putExtra("size",listApps.get (position).getSize ()).putExtra("appid",listApps.get (position).getAppid ());
            context.startActivity (intent);
        });
        
    }

    @Override
    public int getItemCount() {
        return listApps.size();
    }
    
}
