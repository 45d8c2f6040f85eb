/*
 * Detail screen for one shared app, opened with its title, icon, upload time, size and id as
 * intent extras. onCreate binds the views, copies the extras into static fields and shows them. It
 * then asks LanZouCloudParser for the page's cover, description and direct download link. The
 * download button first checks the ad settings loaded by start. When ads are on and the chosen
 * unlock is still locked, it offers a run of reward ads through loadJLAD, which counts completed
 * ads in thisadcs and unlocks after start.AD_CS of them. Otherwise it offers an in-app download
 * through main.downloadManager or opening the link in a browser.
 */
package com.galdetor.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.card.MaterialCardView;
import com.galdetor.R;
import com.galdetor.uitl.BrowserUtils;
import com.galdetor.uitl.FileStorageUtils;
import com.galdetor.uitl.LanZouCloudParser;
import com.galdetor.uitl.ShowUtw;
import com.yinli.sspad.sdk.YLAdSdk;
import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLRewardAdAdapter;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class vwapp extends AppCompatActivity {

    private ImageView appic;
    private TextView appdesc;
    private MaterialCardView piclayout;
    private Handler handler;
    private OkHttpClient client;
    /**
     * Set only by a successful page parse and read when a download option is picked. Being static,
     * it keeps the last parsed link across screens.
     */
    public static String appdownurl;
    public static String title;
    public static String appid;
    public static String pic;
    public static String size;
    public static String uptime;
    private ImageView picwb;
    private TextView titlewb;
    private TextView uptimewb;
    private TextView sizewb;
    /**
     * Reward ads completed toward the current unlock. Being static, a partial count carries over
     * to the next detail screen; it resets to 0 when the target is reached.
     */
    public static int thisadcs;
    /**
     * Per-screen unlock for mode "1"; it starts false on each new instance, so that mode asks for
     * ads again on every detail screen.
     */
    private boolean rncode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.vwapp);
        handler = new Handler(Looper.getMainLooper());
        client = new OkHttpClient();
        // Views must be bound and the extras copied before initAppView uses both.
        setviewID();
        setclick();
        init(this);
        initAppView(this);
        initDownClick(this,this);
    }

    private void initDownClick(Context context,Activity activity) {

        findViewById(R.id.addDown).setOnClickListener(v -> {
            // With ads on, the AD_JIESUO digit picks the unlock scope: "1" this screen only
            // (rncode), "2" today (a date-named marker file), "3" forever (a fixed marker file).
            // Each locked case shows the offer and returns before the download dialog. Once
            // unlocked, or for any other value, control falls through to the download dialog.
            if (start.AD_SWITCH.contains("ok")){
                // AD_CS appears here as text but is parsed as an int when counting; "3" means
                // three rewarded views.
                String adnum="观看"+start.AD_CS+"个广告";
                if(start.AD_JIESUO.contains("1")){
                    if(!rncode){
                        ShowUtw.show(context, "温馨提示", adnum+"，即可解锁本次下载", "观看", "取消", new ShowUtw.UtwOnclickB() {
                            @Override
                            public void clickA() {
                                loadJLAD(context,activity);
                            }

                            @Override
                            public void clickB() {

                            }
                        });
                        return;
                    }
                }else if(start.AD_JIESUO.contains("2")){
                    if(!new FileStorageUtils(context).isFileExists(start.YMD_FILE)){
                        ShowUtw.show(context, "温馨提示", adnum+"，即可解锁全天无广告下载", "观看", "取消", new ShowUtw.UtwOnclickB() {
                            @Override
                            public void clickA() {
                                loadJLAD(context,activity);
                            }
                            @Override
                            public void clickB() {

                            }
                        });
                        return;
                    }
                }else if(start.AD_JIESUO.contains("3")) {
                    if (!new FileStorageUtils(context).isFileExists(start.YMD_YJFILE)) {
                        ShowUtw.show(context, "温馨提示", adnum + "，即可解锁永久无广告下载权益！", "观看", "取消", new ShowUtw.UtwOnclickB() {
                            @Override
                            public void clickA() {
                                loadJLAD(context,activity);
                            }

                            @Override
                            public void clickB() {

                            }
                        });
                        return;
                    }
                }
            }
            ShowUtw.show(context, "下载提示", "下载完成安装\n如果遇到无法安装情况\n请断开网络进行安装！\n\n请选择一个下载方式\n内置：App内进行下载\n外部：跳转浏览器进行下载", "内置", "外部", "取消", new ShowUtw.UtwOnclickC() {
                @Override
                public void clickA() {
                    // Queues the download under the title with ".apk" appended, using the link
                    // from the last parse.
                    main.downloadManager.addDownloadTask(title+".apk",appdownurl);
                    runOnUiThread(() -> {
                        Toast.makeText(context, "已添加至下载,可在首页>软件或更多,下载管理中查看", Toast.LENGTH_SHORT).show();
                    });
                }
                @Override
                public void clickB() {
                    BrowserUtils.openBrowser(context, appdownurl);
                }

                @Override
                public void clickC() {

                }
            });
        });
    }

    private void loadJLAD(Context context,Activity activity) {
        // The toast counts from 1, so thisadcs 0 shows the first request.
        Toast.makeText(context,"正在请求广告...第"+String.valueOf(thisadcs+1)+"次",Toast.LENGTH_SHORT).show();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .get()
                        .url(start.API+"ad.php?action=request&user="+start.USER)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // loadJLAD shows a toast, so it runs again on the main thread, after a pause.
                        handler.postDelayed(() -> loadJLAD(context,activity), 1500);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String AD_ID=response.body().string().trim();
                        // The reward ad is loaded with the activity, which the SDK uses to show
                        // it.
                        YLAdSdk.loadRewardAd(activity, "YOUR_REWARD_AD_ID", new YLRewardAdAdapter() {
                            @Override
                            public void onError(int i, String s) {
                                super.onError(i, s);
                                // A load error restarts the whole request at once, without the
                                // pause used after network failures.
                                loadJLAD(context,activity);
                            }

                            @Override
                            public void onReward(AdInfo adInfo, boolean b, Map<String, Object> map) {
                                super.onReward(adInfo, b, map);
                                // b tells whether the reward was earned; each earned one is
                                // reported and counted. With AD_CS "2", the first reward sets
                                // thisadcs to 1 and loads another ad. The second sets it to 2 and
                                // reaches the target, so thisadcs resets to 0, the marker for mode
                                // 2 or 3 is written, rncode is set and success is shown.
                                if (b) {
                                    setADstatus(AD_ID);
                                    thisadcs++;
                                    if(thisadcs>=Integer.parseInt(start.AD_CS)){
                                        thisadcs=0;
                                        if(start.AD_JIESUO.contains("2")){
                                            new FileStorageUtils(context).writeFile(start.YMD_FILE,"ok");
                                        }else if(start.AD_JIESUO.contains("3")) {
                                            new FileStorageUtils(context).writeFile(start.YMD_YJFILE, "ok");
                                        }
                                        rncode=true;
                                        // Unlocking doesn't start the download; the user presses
                                        // the button again, and the check now passes.
                                        Toast.makeText(context,"解锁成功！",Toast.LENGTH_SHORT).show();
                                    }else{
                                        loadJLAD(context,activity);
                                    }
                                } else {
                                    // An unfinished ad counts nothing; the dialog lets the user
                                    // load another or stop.
                                    ShowUtw.show(context, "温馨提示", "检测到未完成广告观看，是否继续观看？", "继续", "取消", new ShowUtw.UtwOnclickB() {
                                        @Override
                                        public void clickA() {
                                            loadJLAD(context,activity);
                                        }

                                        @Override
                                        public void clickB() {

                                        }
                                    });
                                }
                            }
                        });


                    }
                });
            }
        });
    }

    private void setADstatus(String AD_ID) {
        // The request is sent and forgotten: both callbacks are empty, so a failed status report
        // is neither retried nor shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .get()
                        .url(start.API+"ad.php?action=set_status&user="+start.USER+"&id="+AD_ID)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                    }
                });
            }
        });
    }

    private void setviewID() {
        piclayout = findViewById(R.id.piclayout);
        appic = findViewById(R.id.appic);
        appdesc = findViewById(R.id.appdesc);

        titlewb =  findViewById(R.id.title);
        picwb =  findViewById(R.id.icon);
        uptimewb = findViewById(R.id.uptime);
        sizewb=findViewById(R.id.size);
    }

    private void init(Context context) {
        try {
            // A missing extra comes back as null, and a TextView shows null as empty text.
            title = this.getIntent().getStringExtra("title");
            pic = this.getIntent().getStringExtra("pic");
            uptime = this.getIntent().getStringExtra("uptime");
            size = this.getIntent().getStringExtra("size");
            appid = this.getIntent().getStringExtra("appid");
        } catch (Exception e) {

        }
    }
    private void initAppView(Context context) {
        titlewb.setText(title);
        Glide.with(picwb.getContext()).load(pic).apply(new RequestOptions().placeholder(R.mipmap.pla)).transition(DrawableTransitionOptions.withCrossFade()).into(picwb);
        sizewb.setText(size);
        uptimewb.setText(uptime);
        // The page address is the share base plus the file id; view updates from the callbacks are
        // posted with runOnUiThread.
        new LanZouCloudParser().parseLanZouCloudAsync(start.LANZOU+appid, new LanZouCloudParser.LanZouCloudParseCallback() {
            @Override
            public void onParseSuccess(String jsonString) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String appcover=jsonObject.optString("appcover");
                    String appdesc=jsonObject.optString("appdesc");
                    appdownurl=jsonObject.optString("appdownurl");
                    main.log("初始链接"+appdownurl);
                    runOnUiThread(() -> {
                        // An empty cover hides the whole image card instead of leaving a blank
                        // placeholder.
                        if(appcover.isEmpty()){
                            piclayout.setVisibility(View.GONE);
                        }else{
                            piclayout.setVisibility(View.VISIBLE);
                            Glide.with(appic.getContext()).load(appcover).apply(new RequestOptions().placeholder(R.mipmap.pla)).transition(DrawableTransitionOptions.withCrossFade()).into(appic);
                        }
                        // The local appdesc string shadows the field, hence vwapp.this; "<br />"
                        // tags in the page text are removed.
                        vwapp.this.appdesc.setText(appdesc.replace("<br />",""));
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        // Retry reruns initAppView, which rebinds the title, icon, size and time
                        // before parsing again; Close finishes the screen.
                        ShowUtw.show(context, "温馨提示", "App数据解析失败！", "重试", "关闭", new ShowUtw.UtwOnclickB() {
                            @Override
                            public void clickA() {
                                initAppView(context);
                            }

                            @Override
                            public void clickB() {
                                vwapp.this.finish();
                            }
                        });
                    });
                }
            }

            @Override
            public void onParseFailed(String errorMessage) {
                runOnUiThread(() -> {
                    // Parser failures get the same retry-or-close dialog as bad JSON.
                    ShowUtw.show(context, "温馨提示", "App数据解析失败！", "重试", "关闭", new ShowUtw.UtwOnclickB() {
                        @Override
                        public void clickA() {
                            initAppView(context);
                        }
                        @Override
                        public void clickB() {
                            vwapp.this.finish();
                        }
                    });
                });
            }
        });
    }

    private void setclick() {
        findViewById(R.id.end).setOnClickListener(v -> {
            this.finish();
        });
    }


}
