/*
 * Builds the home screen from one user-config request: a carousel banner, a two-column ad grid and
 * a row of category tabs over a ViewPager2. The categories' names, source URLs and page objects
 * are kept in three lists that share the same index, which is also the tab position. Each category
 * page is set up lazily the first time its tab is selected, and from then on it loads its file
 * list one page at a time through LanzouCloudCompleteUtils. A per-position page counter records
 * how far each list has been loaded. A tap on loadver runs a separate version check against the
 * same endpoint. The static downloadManager created here is the one the download screen reads.
 */
package com.galdetor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.galdetor.R;
import com.galdetor.adapter.ad_adapter;
import com.galdetor.adapter.app_adapter;
import com.galdetor.adapter.banneradapter;
import com.galdetor.adapter.sort_adapter;
import com.galdetor.list.list_ad;
import com.galdetor.list.list_app;
import com.galdetor.list.list_banner;
import com.galdetor.list.sort;
import com.galdetor.uitl.BrowserUtils;
import com.galdetor.uitl.DownloadManager;
import com.galdetor.uitl.LanzouCloudCompleteUtils;
import com.galdetor.uitl.NavigationBarHelper;
import com.galdetor.uitl.ShowUtw;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.transformer.ScaleInTransformer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class main extends AppCompatActivity {
    private MaterialCardView loadver;
    private BottomNavigationView bottomnav;
    private RecyclerView adlist;
    private Banner banner;
    private TabLayout tab_sort;
    private ViewPager2 view_sort;

    private OkHttpClient client;
    private Handler handler;

    private List<String> sorturl;
    /**
     * Holds one slot per category position, null until that page's refresh layout has been wired;
     * the size of 999 limits category positions to 0 through 998.
     */
    private String[] loadview=new String[999];
    private List<sort> sortList;
    /**
     * The page number last requested for each category; init sets every slot to 1.
     */
    private int[] viewpage=new int[999];
    private List<String> sortname;
    /**
     * The raw category array from the last successful config load, kept in a static field.
     */
    public static JSONArray sortarray;


    /**
     * Set in onCreate and read by the down activity's loadDownlist, so down must not open before
     * this activity has been created.
     */
    public static DownloadManager downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.main);

        // Must run before setApp and before any click can reach setLoadver, since both use the
        // client and handler built here.
        init(this);
        setviewID();
        setclick(this);
        setBottomnav(this);
        setApp(this);

        // Assigned after setApp starts its request; that request only completes later, so nothing
        // there is waiting for this value.
        downloadManager=DownloadManager.getInstance(this);

        ShowHOMEGG(this);
    }

    private void ShowHOMEGG(Context context) {
        // The notice is shown only when the switch text contains "ok"; its button does nothing
        // beyond closing the dialog.
        if(start.HOME_GG_SWITCH.contains("ok")){
            ShowUtw.show(context, "公告", start.HOME_GG_TEXT, "收到", new ShowUtw.UtwOnclickA() {
                @Override
                public void click() {

                }
            });
        }
    }

    private void setLoadver(Context context){
        // The request is posted to the main looper and then enqueued, so the callbacks run on an
        // OkHttp background thread; dialogs therefore go through runOnUiThread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder() .get().url(start.API + "api.php?action=getUserConfig&user=" + start.USER).build();
                client.newCall(request) .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            // A failed check shows nothing and leaves the screen as it was; a tap
                            // on loadver tries again.
                    }
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        try {
                            // The "data" and "app_config" values are read as strings and parsed
                            // again, so each must hold a JSON object's text; a missing or empty
                            // value throws JSONException and is caught below.
                            JSONObject json=new JSONObject(response.body().string());
                            JSONObject data=new JSONObject(json.optString("data"));
                            JSONObject app_config=new JSONObject(data.optString("app_config"));
                            runOnUiThread(()->{
                                // The dialog appears only when the server version number is
                                // strictly greater than start.Appver; choosing it opens the link
                                // in a browser and closes this activity.
                                if(app_config.optInt("version")>start.Appver){
                                    ShowUtw.show(context, "App更新了", app_config.optString("text"), "更新", new ShowUtw.UtwOnclickA() {
                                        @Override
                                        public void click() {
                                            BrowserUtils.openBrowser(context,app_config.optString("link"));
                                            main.this.finish();
                                        }
                                    });
                                }
                            });
                        } catch (JSONException e) {
                            // A reply that can't be read shows nothing, as a failed check does.
                        }
                    }
                });
            }
        });
    }

    private void setclick(Context context){
        findViewById(R.id.godownload).setOnClickListener(v->context.startActivity(new Intent(context, down.class)));
        findViewById(R.id.gosearch).setOnClickListener(v->context.startActivity(new Intent(context, search.class)));
        findViewById(R.id.godownloadb).setOnClickListener(v->context.startActivity(new Intent(context, down.class)));
        findViewById(R.id.openfeedbackurl).setOnClickListener(v-> BrowserUtils.openBrowser(context, start.FEED_BACK_URL));

        // The version check runs only on a tap here, never on its own.
        loadver.setOnClickListener(v -> setLoadver(context));
    }

    private void setviewID(){
        loadver=findViewById(R.id.loadver);
        bottomnav=findViewById(R.id.bottomnav);
        adlist=findViewById(R.id.adlist);
        banner=findViewById(R.id.banner);
        tab_sort=findViewById(R.id.tab_sort);
        view_sort=findViewById(R.id.view_sort);

    }

    private void init(Context context){
        // Every category starts at page 1; loadapp raises or resets this value.
        for(int i=0; i<viewpage.length; i++){
            viewpage[i]=1;
        }
        sorturl=new ArrayList<>();
        sortList=new ArrayList<>();
        sortname =new ArrayList<>();
        client=new OkHttpClient();
        handler=new Handler(Looper.getMainLooper());
    }

    private void setBottomnav(Context context){
        bottomnav.setItemActiveIndicatorColor(ColorStateList.valueOf(Color.parseColor("#E8EAF6")));

        // ColorStateList takes the first state set that matches, so the empty set must come last,
        // where it catches every unselected item.
        int[][] states = {
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };

        int[] colors = {
                Color.parseColor("#3663a7"),
                Color.parseColor("#9e9e9e")
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        bottomnav.setItemTextColor(colorStateList);
        bottomnav.setItemIconTintList(colorStateList);

        int navBarHeight = NavigationBarHelper.getNavigationBarHeight(context);

        // Bottom padding of the navigation bar's height keeps the items above the system bar,
        // which the window's FLAG_LAYOUT_NO_LIMITS lets content draw under.
        bottomnav.setPadding(0, 0, 0, navBarHeight);

        //图标大小
        bottomnav.setItemIconSize(60);

        // Exactly one of the three layouts is visible after each selection; returning true lets
        // the tapped item show as selected.
        bottomnav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                LinearLayout homelayout=findViewById(R.id.homelayout);
                LinearLayout applayout=findViewById(R.id.applayout);
                LinearLayout gdlayout=findViewById(R.id.gdlayout);

                if(item.getItemId()==R.id.mhome){
                    homelayout.setVisibility(View.VISIBLE);
                    applayout.setVisibility(View.GONE);
                    gdlayout.setVisibility(View.GONE);
                }else if(item.getItemId()==R.id.mapp){
                    homelayout.setVisibility(View.GONE);
                    applayout.setVisibility(View.VISIBLE);
                    gdlayout.setVisibility(View.GONE);
                }else if(item.getItemId()==R.id.mgd){
                    homelayout.setVisibility(View.GONE);
                    applayout.setVisibility(View.GONE);
                    gdlayout.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
    }

    /**
     * Loads the categories, ads and carousel from the user config in a single request. Each
     * failure path (network, a msg without "成功", or a parse error) shows a dialog whose first
     * button closes this activity and whose second runs setApp again.
     */
    private void setApp(Context context){
       handler.post(new Runnable() {
           @Override
           public void run() {
               Request request = new Request.Builder() .get().url(start.API + "api.php?action=getUserConfig&user=" + start.USER).build();
               client.newCall(request) .enqueue(new Callback() {
                   @Override
                   public void onFailure(@NonNull Call call, @NonNull IOException e) {
                       runOnUiThread(()-> ShowUtw.show(context, "分类加载失败！", "网络未连接或服务器未响应！\n" + e.getMessage(), "关闭", "重试", new ShowUtw.UtwOnclickB() {
                                    @Override
                                    public void clickA() {
                                        main.this.finish();
                                    }

                                    @Override
                                    public void clickB() {
                                        setApp(context);
                                    }
                                }));
                   }
                   @Override
                   public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                       try {
                           JSONObject json=new JSONObject(response.body().string());
                           String msg=json.optString("msg");
                           if(msg.contains("成功")){

                               JSONObject data=new JSONObject(json.optString("data"));
                                // Each category object yields one entry in each of sortList,
                                // sortname and sorturl, appended in the same order, so index i
                                // means the same category in all three.
                                sortarray=data.optJSONArray("sort");
                               for (int i=0;i<sortarray.length();i++){
                                   JSONObject jsonarray_ob=new JSONObject(sortarray.optString(i));
                                    log(String.valueOf(jsonarray_ob));
                                   // A fresh, empty page object for the category; its view is
                                   // fetched by position later in setView_sort and loadapp.
                                   sortList.add(new sort());
                                   sortname.add(jsonarray_ob.optString("name"));
                                   sorturl.add(jsonarray_ob.optString("lzyurl"));
                               }

                               // Each ad keeps its pic, title and url fields, in that order.
                               JSONArray ads=data.optJSONArray("ads");
                               List<list_ad> listad=new ArrayList<>();
                               for (int i=0;i<ads.length();i++){
                                   JSONObject jsonads_ob=new JSONObject(ads.optString(i));
                                   listad.add(new list_ad(jsonads_ob.optString("pic"),jsonads_ob.optString("title"),jsonads_ob.optString("url")));
                               }

                               JSONArray carousel=data.optJSONArray("carousel");
                               List<list_banner> listcarousel=new ArrayList<>();
                               for (int i=0;i<carousel.length();i++){
                                   JSONObject jsoncarousel_ob=new JSONObject(carousel.optString(i));
                                   listcarousel.add(new list_banner(jsoncarousel_ob.optString("pic"),jsoncarousel_ob.optString("url")));
                                }


                               // All view changes are posted to the UI thread, because this
                               // callback runs on OkHttp's thread.
                               runOnUiThread(()->{
                                   banner.setAdapter(new banneradapter(listcarousel,context))
                                           .addBannerLifecycleObserver(main.this)
                                           .setIndicator(new CircleIndicator(context))
                                           .setPageTransformer(new ScaleInTransformer())
                                           .setBannerGalleryEffect(10, 3, 0.7f);
                                   banner.setIndicatorSelectedColor(Color.parseColor("#ffffff"));
                                   banner.addBannerLifecycleObserver(main.this);
                                   banner.start();

                                   // Ads are shown in a grid of two columns.
                                   adlist.setAdapter(new ad_adapter(context, listad));
                                   adlist.setLayoutManager(new GridLayoutManager(context, 2));

                                   view_sort.setAdapter(new sort_adapter(main.this,sortList));
                                   // Keeping every category page alive means each page's view
                                   // stays available to setView_sort and loadapp after the user
                                   // swipes away. The value is set only when positive, because
                                   // ViewPager2 rejects a limit below 1 other than its default.
                                   if(sortList.size()>0){
                                       view_sort.setOffscreenPageLimit(sortList.size());
                                   }


                                   // Tab titles come from sortname by position, which lines up
                                   // with sortList.
                                   new TabLayoutMediator(tab_sort, view_sort, new TabLayoutMediator.TabConfigurationStrategy() {
                                       @Override
                                       public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                                           tab.setText(sortname.get(position));
                                       }
                                   }).attach();

                                   // Registered after the adapter and the mediator exist, so page
                                   // selections can look up sortList and the page views.
                                   setView_sort(context);

                               });


                           }else{
                               runOnUiThread(()-> ShowUtw.show(context, "分类加载失败！", "加载失败！\n" + msg, "关闭", "重试", new ShowUtw.UtwOnclickB() {
                                   @Override
                                   public void clickA() {
                                       main.this.finish();
                                   }

                                   @Override
                                   public void clickB() {
                                       setApp(context);
                                   }
                               }));
                           }
                       } catch (JSONException e) {
                           runOnUiThread(()->ShowUtw.show(context, "分类加载失败！", "分类数据解析失败！\n" + e.getMessage(), "关闭", "重试", new ShowUtw.UtwOnclickB() {
                               @Override
                               public void clickA() {
                                   main.this.finish();
                               }

                               @Override
                               public void clickB() {
                                   setApp(context);
                               }
                           }));
                       }
                   }
               });
           }
       });

    }


    /**
     * Sets up a category page on the first selection of its tab only. It wires the page's
     * pull-to-refresh to reload page 1 and its load-more to fetch the next page, then starts the
     * first load.
     */
    private void setView_sort(Context context){
        view_sort.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Marking the slot before the wiring means later returns to this tab neither add
                // duplicate listeners nor reload the page.
                if(loadview[position]==null){
                    loadview[position]="ok";
                    // Expects the page object's view to exist by the time its tab is selected; the
                    // refresh layout is looked up inside that view.
                    SmartRefreshLayout smart=sortList.get(position).getView().findViewById(R.id.smart);
                    smart.autoRefresh();
                    smart.setOnRefreshListener(new OnRefreshListener() {
                        @Override
                        public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                            loadapp(context,false,position,smart);
                        }
                    });
                    smart.setOnLoadMoreListener(new OnLoadMoreListener() {
                        @Override
                        public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                            loadapp(context,true,position,smart);
                        }
                    });
                    // The first load happens here as well as through the animation started by
                    // autoRefresh.
                    loadapp(context,false,position,smart);
                }

            }

        });
    }

    /**
     * Fetches one page of a category's file list. With add false it resets to page 1 and replaces
     * the adapter; with add true it asks for the next page and appends to the current adapter.
     */
    private void loadapp(Context context,boolean add,int position,SmartRefreshLayout smart){
        RecyclerView recapps=sortList.get(position).getView().findViewById(R.id.recapps);
        // For example, after page 1 a load-more sets the counter to 2 and requests page 2; a later
        // refresh sets it back to 1.
        if(add){
            viewpage[position]=viewpage[position]+1;
        }else{
            viewpage[position]=1;
        }
        LanzouCloudCompleteUtils.getFileList(sorturl.get(position), viewpage[position], new LanzouCloudCompleteUtils.FileListCallback() {
            @Override
            public void onSuccess(String apps) throws JSONException {
                List<list_app> listapp=new ArrayList<>();
                // The callback receives a JSON array as text; each element becomes one item made
                // of icon, name, size, time and id.
                JSONArray apps_a = new JSONArray(apps);
                for (int i=0; i<apps_a.length(); i++) {
                    JSONObject apps_ob=new JSONObject(apps_a.optString(i));
                    // The icon field is appended to a fixed image host path, and ".apk" is removed
                    // from the displayed name.
                    listapp.add(new list_app("https://image.woozooo.com/image/ico/"+apps_ob.optString("ico"),apps_ob.optString("name_all").replace(".apk",""),apps_ob.optString("size"),apps_ob.optString("time"),apps_ob.optString("id")));
                }
                runOnUiThread(()->{
                    // Appending expects the adapter that an earlier refresh set to be an
                    // app_adapter; the whole list is redrawn after the new items are added.
                    if(add){
                        app_adapter adapter=(app_adapter) recapps.getAdapter();
                        adapter.getListApps().addAll(listapp);
                        adapter.notifyDataSetChanged();
                    }else{
                        recapps.setAdapter(new app_adapter(listapp,context));
                        recapps.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    }
                    // Both spinners are stopped whichever of them was running.
                    smart.finishRefresh();
                    smart.finishLoadMore();
                });

            }

            @Override
            public void onError(String error) {
                // An error containing "没有" means no more data and just ends the spinners; any
                // other error retries after 1500 ms with the same page (page 1 for a refresh),
                // and keeps retrying on every failure.
                if(error.contains("没有")){
                    smart.finishRefresh();
                    smart.finishLoadMore();
                }else{
                    // The retry is delayed on the main-looper handler, and the toast is shown
                    // right before it runs.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(()-> Toast.makeText(context,"请刷新重试，Token验证失效！",Toast.LENGTH_SHORT).show());
                            smart.finishRefresh();
                            smart.finishLoadMore();
                            // The retry of a load-more moves the counter on again, so it steps
                            // back to the page that failed first.
                            if(add){
                                viewpage[position]=viewpage[position]-1;
                            }
                            loadapp(context,add,position,smart);
                        }
                    },1500);
                }

            }
        });
    }

    /**
     * Writes to the debug log under the fixed tag "rjklog"; used to print each category object as
     * it is parsed.
     */
    public static void log(String x){
        Log.d("rjklog", x);
    }
}
