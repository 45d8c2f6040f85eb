/*
 * Lists downloaded APK files kept in a downlist folder under the app's external files directory,
 * one row per list_app whose title is the file name. Each row's icon is read from the APK through
 * ApkIconLoader in a Runnable posted to down.handler, and the size and update-time views are
 * hidden. Tapping a row opens a three-button ShowUtw dialog. The first button installs the file
 * through InstallApkUtil, the second deletes it through FileStorageUtils and reloads the list with
 * down.loadlist, and the third has no action.
 */
package com.galdetor.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.card.MaterialCardView;
import com.galdetor.R;
import com.galdetor.activity.down;
import com.galdetor.activity.main;
import com.galdetor.list.list_app;
import com.galdetor.uitl.ApkIconLoader;
import com.galdetor.uitl.FileStorageUtils;
import com.galdetor.uitl.InstallApkUtil;
import com.galdetor.uitl.ShowUtw;

import java.util.List;

public class down_adapter extends RecyclerView.Adapter<down_adapter.down_adapterholder> {
    private List<list_app> listApps;
    private Context context;
    public down_adapter(List<list_app> list, Context context) {
        this.listApps = list;
        this.context = context;
    }

    public static class down_adapterholder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView title,size,uptime,vwtext;
        MaterialCardView click;
        public down_adapterholder(View itemView) {
            super(itemView);
            pic = itemView.findViewById (R.id.pic);
            title = itemView.findViewById (R.id.title);
            size = itemView.findViewById (R.id.size);
            uptime = itemView.findViewById (R.id.uptime);
            click = itemView.findViewById (R.id.click);
            vwtext = itemView.findViewById (R.id.vwtext);

        }
    }

    @Override
    public down_adapterholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(parent.getContext ()).inflate(R.layout.list_app, parent, false);
        return new down_adapterholder(view);
    }

    @Override
    public void onBindViewHolder(down_adapterholder holder, int position) {
        // The title is used as the file name, so it has to match the name on disk; a title app.apk
        // gives the external files directory followed by /downlist/app.apk.
        String filePath =context.getExternalFilesDir (null)+ "/downlist/" +listApps.get(position).getTitle();
        // The same file without the external-files prefix, which is the form passed to deleteFile
        // below.
        String delpath ="downlist/" +listApps.get(position).getTitle();
        // Icon extraction and the Glide load run as a Runnable posted to down.handler instead of
        // directly inside this bind call.
        down.handler.post (new Runnable() {
			@Override
			public void run() {
                // The icon comes from the APK file on disk, not from the entry's picture URL.
                Drawable icon = ApkIconLoader.getApkIcon(context, filePath);
                Glide.with (holder.pic.getContext ())
                    .load(icon)
                    .centerCrop ()
                    .transition (DrawableTransitionOptions.withCrossFade ())
                    .into (holder.pic);
			}
		});
        holder.title.setText (listApps.get (position).getTitle ());
        // Text size and hidden views are set on every bind because these rows use the same
        // list_app layout as the other list adapters.
        holder.title.setTextSize (16);
        holder.size.setVisibility(View.GONE);
        holder.uptime.setVisibility(View.GONE);
        // The action label is set here because the shared layout does not carry an install label
        // of its own.
        holder.vwtext.setText("安装");
        main.log("path:"+filePath);
        holder.click.setOnClickListener (v -> {
            ShowUtw.show(context, "文件操作", "安装或删除？", "安装", "删除", "关闭", new ShowUtw.UtwOnclickC() {
                    @Override
                    public void clickA() {
                        try{
                            // The cast needs the adapter to have been built with an Activity
                            // context, or it throws ClassCastException. That exception is caught
                            // here, logged and shown.
                            InstallApkUtil.installApk((Activity) context, filePath);
                        }catch(Exception e){
                            main.log(e.getMessage());
                            Toast.makeText(context, "安装失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void clickB() {
                        FileStorageUtils fs =new FileStorageUtils(context);
                        // On true the list is rebuilt through down.loadlist, so the deleted file's
                        // row goes away; on false the list is left unchanged.
                        boolean success = fs.deleteFile(delpath);
                        if(success!=false){
                            Toast.makeText(context, "删除成功！", Toast.LENGTH_SHORT).show();
                            down.loadlist(context);
                        }else{
                            Toast.makeText(context, "删除失败！", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void clickC() {
                    
                    }
                });
           });

    }

    @Override
    public int getItemCount() {
        return listApps.size();
    }

    

}
