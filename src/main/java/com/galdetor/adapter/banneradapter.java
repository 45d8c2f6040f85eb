/*
 * Feeds list_banner entries to a youth.banner carousel. onCreateHolder inflates one image page,
 * and onBindView loads the entry's picture with Glide and makes a tap open its URL through
 * BrowserUtils. The base BannerAdapter keeps the list and passes each entry to onBindView as data.
 */
package com.galdetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galdetor.R;
import com.galdetor.list.list_banner;
import com.galdetor.uitl.BrowserUtils;
import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

public class banneradapter extends BannerAdapter<list_banner, banneradapter.banneradapterholder> {
    public banneradapter(List<list_banner> listb, Context app) {
        super(listb);
        context = app;
    }
    /**
     * Declared after the constructor but assigned in it; only the click handler uses it, to open
     * the browser.
     */
    private Context context;

    public static class banneradapterholder extends RecyclerView.ViewHolder {
        ImageView pic;
        public banneradapterholder(View itemView) {
            super(itemView);
            pic = itemView.findViewById (R.id.pic);
        }
    }
    
    @Override
    public void onBindView(banneradapterholder holder, final list_banner data, int i, int i1) {
        Glide.with (holder.pic.getContext ())
                .load(data.getPic ())
                .centerCrop ()
                .transition (DrawableTransitionOptions.withCrossFade ())
                .centerCrop ()
                .apply (new RequestOptions ())
                .into (holder.pic);
        holder.pic.setOnClickListener (v -> {
            //打开页面
            BrowserUtils.openBrowser(context,data.getUrl ());
        });
    }
    
    @Override
    public banneradapterholder onCreateHolder(ViewGroup vg, int type) {
        // attachToRoot is false because the banner's RecyclerView attaches the page itself.
        View view = LayoutInflater.from (vg.getContext ()).inflate (R.layout.banner, vg, false);
        return new banneradapterholder(view);
    }
    
}
