/*
 * Lets the user search one category's file share by keyword and lists the hits. The categories
 * come from main.sortarray: onCreate picks the first entry, and the menu dialog can switch to
 * another, updating the shown name and searchUrl each time. Pressing Enter runs setSearchlist,
 * which passes searchUrl and the keyword to LanzouCloudCompleteUtils.searchFile. It turns each
 * returned item into a list_app and installs a fresh app_adapter on the RecyclerView. The sou flag
 * lets only one search be in flight at a time.
 */
package com.galdetor.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdetor.R;
import com.galdetor.adapter.app_adapter;
import com.galdetor.list.list_app;
import com.galdetor.uitl.ExpandMenuDialog;
import com.galdetor.uitl.LanzouCloudCompleteUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class search extends AppCompatActivity {

    private LinearLayout menulayout;
    private TextView sortname;
    private RecyclerView searchlist;
    private Handler handler;
    /**
     * Search endpoint of the selected category, taken from its "lzyurl" field; it stays unset if
     * the first entry fails to parse, until a menu choice assigns it.
     */
    private String searchUrl;
    private EditText edit;
    /**
     * True while a search is pending; it is set before the call and cleared in both callbacks, so
     * Enter presses in between are ignored.
     */
    private boolean sou = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.search);
        handler = new Handler(Looper.getMainLooper());
        searchlist = findViewById(R.id.searchlist);
        sortname = findViewById(R.id.sortname);
        menulayout = findViewById(R.id.menulayout);
        edit = findViewById(R.id.edit);
        setclick();
        try {
            // Entries are read as JSON text with optString and parsed again; if the first entry is
            // bad, the title and searchUrl are left unset without any message.
            JSONObject obj = new JSONObject(main.sortarray.optString(0));
            sortname.setText(obj.optString("name"));
            searchUrl = obj.optString("lzyurl");
        } catch (JSONException ignored) {
        }

        edit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The listener sees every key event, so one Enter press can arrive more than once;
                // sou keeps the extra calls from starting a second search. Returning false lets
                // the EditText handle the key too.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    setSearchlist(search.this);
                }
                return false;
            }
        });
        final SmartRefreshLayout smart = findViewById(R.id.smart);
        smart.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Pull-to-refresh only ends the animation; it reloads nothing.
                smart.finishRefresh();
            }
        });


    }

    private void setSearchlist(Context context) {
        String name = String.valueOf(edit.getText());
        // An empty keyword gets a toast and sends no request.
        if (name.isEmpty()) {
            Toast.makeText(search.this, "请输入搜索关键词！", Toast.LENGTH_SHORT).show();
        } else {
            if (!sou) {
                sou = true;
                LanzouCloudCompleteUtils.searchFile(searchUrl, name, new LanzouCloudCompleteUtils.SearchCallback() {
                    @Override
                    public void onSuccess(String data) {
                        List<list_app> list = new ArrayList<>();
                        try {
                            JSONObject obj = new JSONObject(data);
                            // optString gives the item value as text: an empty string when the key
                            // is absent and "null" when it is JSON null. Both cases end in the
                            // no-results toast instead of reading a missing array.
                            String item = obj.optString("item");
                            if (!item.isEmpty()) {
                                if (!item.contains("null")) {
                                    if (item != null) {
                                        JSONArray itemarray = obj.optJSONArray("item");
                                        for (int i = 0; i < itemarray.length(); i++) {
                                            JSONObject itemobj = new JSONObject(itemarray.optString(i));
                                            // Each hit becomes a list_app. The "ico" path is
                                            // appended to a fixed image host prefix, and ".apk" is
                                            // dropped from the name ("demo.apk" becomes "demo").
                                            // Then come the size, an empty fourth field and the
                                            // file id.
                                            list.add(new list_app("https://image.woozooo.com/image/ico/" + itemobj.optString("ico"), itemobj.optString("name_all").replace(".apk", ""), itemobj.optString("size"), "", itemobj.optString("id")));
                                        }
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "未搜到相关App，换个分类试试！", Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                    }
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "未搜到相关App，换个分类试试！", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "未搜到相关App，换个分类试试！", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                            // This runs in every parsed case, including no-result ones, so an
                            // empty list replaces the old results; a new adapter and layout
                            // manager are set each time.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    app_adapter adapter = new app_adapter(list, context);
                                    searchlist.setAdapter(adapter);
                                    searchlist.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                                }
                            });
                        } catch (Exception e) {

                        }
                        // Also reached after a swallowed parse error, so the success path always
                        // releases the flag.
                        sou = false;
                    }

                    @Override
                    public void onError(String message) {
                        // Failures show nothing; clearing the flag lets the user search again.
                        sou = false;
                    }
                });
            }
        }
    }

    private void setclick() {
        findViewById(R.id.end).setOnClickListener(v -> {
            this.finish();
        });
        findViewById(R.id.showdlag).setOnClickListener(v -> {
            try {
                showMenuDialog();
            } catch (JSONException e) {

            }
        });
    }

    private void showMenuDialog() throws JSONException {
        ExpandMenuDialog dialog = new ExpandMenuDialog(this);
        // Adds one option per category, and each lambda keeps its own obj. Picking an option sets
        // that category's name and searchUrl for the next search without rerunning the current
        // one.
        for (int i = 0; i < main.sortarray.length(); i++) {
            JSONObject obj = new JSONObject(main.sortarray.optString(i));
            dialog.addOption(1, obj.optString("name"), option -> {
                sortname.setText(obj.optString("name"));
                searchUrl = obj.optString("lzyurl");
            });
        }
        dialog.show();
    }
}
