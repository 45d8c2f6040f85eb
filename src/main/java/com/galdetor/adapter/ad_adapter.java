/*
 * Shows a list of list_ad entries in a RecyclerView, one row per entry with a Glide-loaded picture
 * and a title. Tapping a row opens that entry's URL through BrowserUtils, using the Context given
 * at construction rather than the row's own view context.
 */
package com.galdetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galdetor.R;
import com.galdetor.list.list_ad;
import com.galdetor.uitl.BrowserUtils;

import java.util.List;

public class ad_adapter extends RecyclerView.Adapter<ad_adapter.ad_adapterholder> {
    /**
     * The caller's list object is stored as given, and getItemCount reads its size on each call,
     * so changes to it appear only after this adapter is notified.
     */
    private List<list_ad> adList;
    private Context context;

    public ad_adapter(Context app, List<list_ad> list) {
        context = app;
        this.adList = list;
    }
    public static class ad_adapterholder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView title;
        LinearLayout click;
        /**
         * Looks up the three child views once per inflated row, so later binds reuse them without
         * searching the view tree.
         */
        public ad_adapterholder(View itemView) {
            super(itemView);
            pic = itemView.findViewById (R.id.pic);
            title = itemView.findViewById (R.id.title);
            click = itemView.findViewById (R.id.click);
        }
    }

    @androidx.annotation.NonNull
    @Override
    public ad_adapterholder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; passing parent
        // still lets the layout's own layout params apply.
        View view=LayoutInflater.from(parent.getContext ()).inflate(R.layout.list_ad, parent, false);
        return new ad_adapterholder(view);
    }

    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull ad_adapterholder holder, int position) {
        //下载图片
        Glide.with (holder.pic.getContext ())
                .load(adList.get (position).getPic ())
                .centerCrop ()
                .transition (DrawableTransitionOptions.withCrossFade ())
                .centerCrop ()
                .apply (new RequestOptions ())
                .into (holder.pic);
        holder.title.setText (adList.get (position).getTitle ());
        // The URL is read from the list when the tap happens, at the position captured by this
        // bind.
        holder.click.setOnClickListener (view ->{
            BrowserUtils.openBrowser(context,adList.get (position).getUrl ());
        });
    }

    @Override
    public int getItemCount() {
        return adList.size();
    }


    
}
