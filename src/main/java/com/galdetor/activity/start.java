/*
 * Splash screen that loads local and remote settings before opening the main screen. initAppinfo
 * reads assets/app.json for the user key and the installed version and builds the two ad-unlock
 * marker paths. It then calls init, which fetches the user config from the API server. The
 * response fills the public static fields that vwapp and others read later, sets the splash image
 * and its link, and then shows an update dialog or opens main after a delay. Network failures
 * retry every 1.5 seconds; bad local or remote JSON shows an error dialog that closes the
 * activity.
 */
package com.galdetor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galdetor.R;
import com.galdetor.uitl.BrowserUtils;
import com.galdetor.uitl.ShowUtw;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class start extends AppCompatActivity {
    /**
     * Base URL for every server call here and in vwapp; paths such as api.php and ad.php are
     * appended to it.
     */
    public static String API = "https://api.example/";
    public static String LANZOU = "https://www.lanzoui.com/";
    /**
     * The statics below stay null (Appver 0) until initAppinfo and the config response assign
     * them. Code elsewhere that reads them depends on the splash having finished first.
     */
    public static String USER;
    public static String HOME_GG_SWITCH;
    public static String HOME_GG_TEXT;
    public static String DOWN_GG_SWITCH;
    public static String DOWN_GG_TEXT;
    public static String FEED_BACK_URL;
    public static String AD_SWITCH;
    public static String AD_CS;
    public static String AD_JIESUO;
    public static String YMD_FILE;
    public static String YMD_YJFILE;
    public static int Appver;
    private Handler handler;
    private OkHttpClient client;
    private ImageView pic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        client = new OkHttpClient();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.start);

        pic = findViewById(R.id.pic);

        initAppinfo(this);
    }

    private void initAppinfo(Context context) {
        try {
            InputStream inputStream = context.getAssets().open("app.json");

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder jsonContent = new StringBuilder();
            String line;
            // Lines are joined without their line breaks, which JSON parsing doesn't need.
            while ((line = reader.readLine()) != null) {
                jsonContent.append(line);
            }
            reader.close();
            JSONObject jsonObject = new JSONObject(jsonContent.toString());
            USER = jsonObject.optString("user");
            // optInt returns 0 when "appver" is missing, so any positive server version then
            // counts as newer.
            Appver = jsonObject.optInt("appver");
            // The per-day marker path is built from the current local date in yyyyMMdd form, so a
            // file written there only matches until the date changes. The permanent marker path is
            // fixed.
            YMD_FILE="dayad/" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + ".txt";
            YMD_YJFILE="ad/ad.txt";
            // Reached only after app.json has parsed, so USER is set before it goes into the
            // config URL.
            init(context);
        } catch (IOException e) {
            ShowUtw.show(context, "温馨提示", "文件损坏！请联系管理员！", "关闭", new ShowUtw.UtwOnclickA() {
                @Override
                public void click() {
                    start.this.finish();
                }
            });
        } catch (JSONException e) {
            ShowUtw.show(context, "温馨提示", "数据错误！请联系管理员！", "关闭", new ShowUtw.UtwOnclickA() {
                @Override
                public void click() {
                    start.this.finish();
                }
            });
        }

    }

    private void init(Context context) {
        // Posting to the main-thread handler only defers the start; enqueue runs the request on
        // OkHttp's threads, and both callbacks arrive there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .get()
                        .url(API + "api.php?action=getUserConfig&user=" + USER)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Tells the user and tries again after a pause, until the server answers.
                        runOnUiThread(() -> Toast.makeText(context, "网络未连接或服务器未响应！", Toast.LENGTH_SHORT).show());
                        handler.postDelayed(() -> init(context), 1500);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // "data" and "app_config" are read with optString and parsed again, so
                            // nested objects and JSON text both work. A missing key gives an empty
                            // string, which raises a JSONException.
                            JSONObject obj = new JSONObject(response.body().string());
                            JSONObject data = new JSONObject(obj.optString("data"));
                            JSONObject app_config = new JSONObject(data.optString("app_config"));
                            // UI changes and the static assignments happen together on the main
                            // thread.
                            runOnUiThread(() -> {
                                Glide.with(pic.getContext()).load(app_config.optString("appstartpic")).transition(DrawableTransitionOptions.withCrossFade()).centerCrop().apply(new RequestOptions()).into(pic);
                                pic.setOnClickListener(v -> {
                                    BrowserUtils.openBrowser(context, app_config.optString("appstartpic_link"));
                                });
                                HOME_GG_SWITCH = app_config.optString("homeggswitch");
                                DOWN_GG_SWITCH = app_config.optString("downggswitch");
                                HOME_GG_TEXT = app_config.optString("homeggtext");
                                DOWN_GG_TEXT = app_config.optString("downggtext");
                                FEED_BACK_URL = app_config.optString("feedbackurl");
                                AD_SWITCH = app_config.optString("ad_switch");
                                AD_JIESUO = app_config.optString("ad_jiesuo");
                                AD_CS = app_config.optString("ad_cs");
                                int version = app_config.optInt("version");
                                // Example: with appver 5 in app.json and server version 6, the
                                // update dialog appears, and its button opens the "link" page and
                                // closes the splash. An equal or lower version proceeds.
                                if (version > Appver) {
                                    ShowUtw.show(context, "App更新了", app_config.optString("text"), "更新", new ShowUtw.UtwOnclickA() {
                                        @Override
                                        public void click() {
                                            BrowserUtils.openBrowser(context, app_config.optString("link"));
                                            start.this.finish();
                                        }
                                    });
                                } else {
                                    // Keeps the splash image up for 4 seconds before main starts;
                                    // finishing removes the splash from the back stack.
                                    handler.postDelayed(() -> {
                                        context.startActivity(new Intent(context, main.class));
                                        start.this.finish();
                                    }, 4000);
                                }
                            });
                        } catch (JSONException e) {
                            // A non-JSON body lands here; the dialog must be posted to the main
                            // thread because this callback runs on a network thread.
                            runOnUiThread(() -> ShowUtw.show(context, "温馨提示", "数据错误！请联系管理员！", "关闭", new ShowUtw.UtwOnclickA() {
                                @Override
                                public void click() {
                                    start.this.finish();
                                }
                            }));
                        }
                    }
                });
            }
        });
    }
}
