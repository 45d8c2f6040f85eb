/*
 * Shows two refreshable lists on one screen, with the wba and wbb tabs deciding which is visible.
 * One list holds the names in the "downlist" storage directory, ordered by time. The other holds
 * the items of the shared DownloadManager that main creates, each with its progress and a status
 * label. The lists and their refresh layouts are filled in onCreate and again on each
 * pull-to-refresh. Some views and helpers sit in static fields so the static loadlist can reach
 * them; they are valid only between onCreate and onDestroy.
 */
package com.galdetor.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.galdetor.R;
import com.galdetor.adapter.down_adapter;
import com.galdetor.adapter.downs_adapter;
import com.galdetor.list.list_app;
import com.galdetor.uitl.DownloadManager;
import com.galdetor.uitl.FileStorageUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class down extends AppCompatActivity {
    /**
     * Static so the static loadlist can finish its refresh; assigned in onCreate and set to null
     * in onDestroy, so loadlist only works while this activity is alive.
     */
    public static SmartRefreshLayout smart;
    private SmartRefreshLayout smartdown;
    /**
     * Static for the same reason as smart: loadlist swaps this view's adapter.
     */
    public static RecyclerView list;
    private RecyclerView downlist;
    /**
     * Read by loadlist to list the directory, so it must be built before the first loadlist call.
     */
    public static FileStorageUtils fileStorageUtils;
    /**
     * Bound to the main looper; onDestroy drops any callbacks still queued on it.
     */
    public static Handler handler;

    private TextView wba;
    private TextView wbb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler=new Handler(Looper.getMainLooper());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.down);
        smart=findViewById(R.id.smart);
        list=findViewById(R.id.list);
        smartdown=findViewById(R.id.smartdown);
        downlist=findViewById(R.id.downlist);

        // Must come before loadlist below, which reads this static field straight away.
        fileStorageUtils=new FileStorageUtils(this);

        // Starts the refresh animation of the directory list; loadlist ends it through
        // finishRefresh.
        smart.autoRefresh();
        loadlist(this);
        smart.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadlist(down.this);
            }
        });
        // Same for the download list; loadDownlist ends the animation with finishRefresh.
        smartdown.autoRefresh();
        smartdown.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadDownlist(down.this);
            }
        });
        loadDownlist(this);
        setwbab();
        findViewById(R.id.end).setOnClickListener(v->finish());


        ShowDownGG();

    }

    private void ShowDownGG() {
        MaterialCardView downlayout=findViewById(R.id.downlayout);
        TextView downtext=findViewById(R.id.downtext);
        // The card is made visible only when the switch text contains "ok"; otherwise it keeps
        // whatever visibility the layout gives it.
        if(start.DOWN_GG_SWITCH.contains("ok")){
            downlayout.setVisibility(View.VISIBLE);
            downtext.setText(start.DOWN_GG_TEXT);
        }
    }

    private void setwbab() {
        wba=findViewById(R.id.wba);
        wbb=findViewById(R.id.wbb);
        // Selecting wba enlarges and darkens its label, greys wbb and shows the download-manager
        // list in place of the directory list; wbb does the reverse.
        wba.setOnClickListener(v -> {
            wba.setTextSize(17);
            wba.setTextColor(Color.parseColor("#2c2c2c"));
            wbb.setTextSize(16);
            wbb.setTextColor(Color.parseColor("#9e9e9e"));
            smartdown.setVisibility(View.VISIBLE);
            smart.setVisibility(View.GONE);
        });
        wbb.setOnClickListener(v -> {
            wba.setTextSize(16);
            wba.setTextColor(Color.parseColor("#9e9e9e"));
            wbb.setTextSize(17);
            wbb.setTextColor(Color.parseColor("#2c2c2c"));
            smartdown.setVisibility(View.GONE);
            smart.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Rebuilds the directory list from scratch on each call, with a new adapter and layout
     * manager, then stops the refresh spinner.
     */
    public static void loadlist(Context context){
        List<String> downlist=fileStorageUtils.getDirListByTime("downlist",false);
        List<list_app> listapp=new ArrayList<>();
        // Each stored name becomes an item with only the second field set and every other field
        // empty.
        for(String key:downlist){
            listapp.add(new list_app("",key,"","",""));
        }
        list.setAdapter(new down_adapter(listapp,context));
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        smart.finishRefresh();
    }


    /**
     * Reads the static downloadManager that main sets in its onCreate, so this screen depends on
     * main having been created first.
     */
    private void loadDownlist(Context context){
        List<DownloadManager.DownloadItem> downlist_Item= main.downloadManager.getDownloadList();
        List<list_app> listapp=new ArrayList<>();
        for(int i=0;i<downlist_Item.size();i++){
            // The status is matched on its string form; the checks run in turn, so a later match
            // overwrites an earlier one, and a status that matches none leaves the label empty.
            String status="";
            if(String.valueOf(downlist_Item.get(i).getStatus()).contains("COMPLETED")){
                status="已完成";
            }
            if(String.valueOf(downlist_Item.get(i).getStatus()).contains("WAITING")){
                status="等待下载";
            }
            if(String.valueOf(downlist_Item.get(i).getStatus()).contains("DOWNLOADING")){
                status="下载中";
            }
            if(String.valueOf(downlist_Item.get(i).getStatus()).contains("FAILED")){
                status="下载失败";
            }
            // For example, an item with progress 45 and id 7 gives "45%" as the third field and
            // "7" as the last.
            listapp.add(new list_app("",downlist_Item.get(i).getFileName(),String.valueOf(downlist_Item.get(i).getProgress())+"%",status,String.valueOf(downlist_Item.get(i).getId())));
        }
        this.downlist.setAdapter(new downs_adapter(listapp,context));
        this.downlist.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        smartdown.finishRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static references stops them holding this activity's views after it is
        // gone; a later loadlist call before the next onCreate would find them null.
        list=null;
        fileStorageUtils=null;
        smart=null;
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }

    }
}
