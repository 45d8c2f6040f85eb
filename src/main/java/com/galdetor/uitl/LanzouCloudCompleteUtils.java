/*
 * Fetches a public share page by URL, scrapes the request tokens embedded in its HTML and script,
 * and posts them to the folder-listing or search endpoint under the base address in start.LANZOU.
 * getFileList first consults PARAM_CACHE, keyed by the exact URL string, and skips the page fetch
 * when usable tokens are stored; otherwise it runs smartParseParams on the page, caches the result
 * and calls submitPostRequest. searchFile does not use the cache: every call fetches the page,
 * extracts the folder id and sign with parseFolderId and parseSignParam, then posts the keyword.
 * All network work runs on OkHttp background threads, and every callback is posted through
 * MAIN_HANDLER so it arrives on the Android main thread.
 */
package com.galdetor.uitl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galdetor.activity.start;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

public class LanzouCloudCompleteUtils {
    private static final String TAG = "LanzouCloudUtils";
    /**
     * Joined to start.LANZOU and the folder id to form the listing URL; with folder id 12345 the
     * result is start.LANZOU + "filemoreajax.php?file=12345".
     */
    private static final String FIXED_API_PATH = "filemoreajax.php?file=";

    /**
     * Both methods are invoked on the main thread; onSuccess receives the response's "text" member
     * as JSON text, and a JSONException thrown from it is caught and turned into an onError call.
     */
    public interface FileListCallback {
        void onSuccess(String jsonResult) throws JSONException;
        void onError(String errorMsg);
    }

    /**
     * One shared client for every request in the class; each of connect, read and write may take
     * up to 20 seconds before the call fails through onFailure.
     */
    private static final OkHttpClient OK_HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * OkHttp invokes its Callback on worker threads, so results are re-posted here before reaching
     * caller code.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Written from OkHttp worker threads and read from the calling thread, hence the concurrent
     * map; entries are replaced after a successful re-parse and removed only by clearCache or
     * clearAllCache.
     */
    private static final Map<String, ParamCache> PARAM_CACHE = new ConcurrentHashMap<>();

    /**
     * 60,000 ms; ParamCache.isValid applies it to page-1 requests only.
     */
    private static final long CACHE_TIMEOUT_1MIN = 60 * 1000;

    /**
     * Sent as the User-Agent header on all four requests this class builds, both the page fetches
     * and the POSTs.
     */
    private static final String CUSTOM_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 12; zh-CN; Redmi K30 5G Build/SKQ1.211006.001) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/100.0.4896.58 UCBrowser/16.3.9.1290 Mobile Safari/537.36";

    /**
     * 获取蓝奏云文件列表（默认获取第一页）
     *
     * @param lanzouOuterUrl 蓝奏云外链URL
     * @param callback 回调接口
     */
    public static void getFileList(String lanzouOuterUrl, FileListCallback callback) {
        getFileList(lanzouOuterUrl, 1, callback);
    }

    /**
     * 获取蓝奏云文件列表（指定页码）
     *
     * @param lanzouOuterUrl 蓝奏云外链URL
     * @param pageNum 页码（1=首页，2+=分页，需≥1）
     * @param callback 回调接口
     */
    public static void getFileList(String lanzouOuterUrl, int pageNum, FileListCallback callback) {
        // A null callback is the only error thrown synchronously; the other checks report through
        // onError posted to the main thread and return without any network call.
        if (callback == null) {
            throw new IllegalArgumentException("回调接口不能为空");
        }
        if (lanzouOuterUrl == null || lanzouOuterUrl.isEmpty()) {
            MAIN_HANDLER.post(() -> callback.onError("外链URL不能为空"));
            return;
        }
        // HttpUrl.parse yields null for anything that is not a well-formed http or https URL, so
        // for example an ftp address is rejected here.
        if (HttpUrl.parse(lanzouOuterUrl) == null) {
            MAIN_HANDLER.post(() -> callback.onError("外链URL格式错误"));
            return;
        }
        if (pageNum < 1) {
            MAIN_HANDLER.post(() -> callback.onError("页码必须≥1"));
            return;
        }

        // Example: tokens parsed at t=0; page 2 requested at t=5 min is a hit because only page 1
        // is time-limited, while page 1 at t=61 s misses and fetches the page again.
        ParamCache cache = PARAM_CACHE.get(lanzouOuterUrl);
        if (cache != null && cache.isValid(pageNum)) {
            Log.d(TAG, "URL[" + lanzouOuterUrl + "]命中缓存，直接复用参数（页码：" + pageNum + "）");
            submitPostRequest(cache, lanzouOuterUrl, pageNum, callback);
            return;
        }

        Log.d(TAG, "URL[" + lanzouOuterUrl + "]缓存未命中/失效，开始提取参数");
        Request requestOuter = new Request.Builder()
                .url(lanzouOuterUrl)
                .header("User-Agent", CUSTOM_USER_AGENT)
                .build();

        // Asynchronous: getFileList returns at once and the result arrives later through the
        // callback.
        OK_HTTP_CLIENT.newCall(requestOuter).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN_HANDLER.post(() -> callback.onError("获取外链源码失败：" + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response responseOuter) throws IOException {
                // A non-2xx page is reported with its status code and the response is closed,
                // since its body is never read.
                if (!responseOuter.isSuccessful()) {
                    int code = responseOuter.code();
                    MAIN_HANDLER.post(() -> callback.onError("获取源码失败：HTTP状态码 " + code));
                    responseOuter.close();
                    return;
                }

                // The whole page is read into memory before parsing; closing the body afterwards
                // releases the connection.
                String lanzouSource = responseOuter.body().string();
                responseOuter.body().close();

                // The new cache's timestamp was just set, so the page-1 timeout cannot trip here
                // and isValid only checks that every required token was found; otherwise errorMsg
                // holds the step where parsing stopped.
                ParamCache newCache = smartParseParams(lanzouSource);
                if (!newCache.isValid(pageNum)) {
                    MAIN_HANDLER.post(() -> callback.onError(newCache.errorMsg));
                    return;
                }

                // Stored only after validation, so a failed parse never overwrites a working entry
                // for the same URL.
                PARAM_CACHE.put(lanzouOuterUrl, newCache);
                Log.d(TAG, "URL[" + lanzouOuterUrl + "]参数已存入缓存，开始请求页码：" + pageNum);

                submitPostRequest(newCache, lanzouOuterUrl, pageNum, callback);
            }
        });
    }

    /**
     * Tokens scraped from one share page plus the time they were scraped; errorMsg is set when
     * parsing stops early, and every String field except webfoldersign must be non-null for the
     * entry to be used.
     */
    private static class ParamCache {
        String tParam;
        String kParam;
        String uid;
        String folderId;
        String lx;
        String rep;
        String up;
        String vip;
        /**
         * Starts empty so the form always carries the field, even when the page has no
         * webfoldersign value.
         */
        String webfoldersign = "";
        /**
         * Set once at parse time and not refreshed on reuse, so a cached entry's age counts from
         * its page fetch.
         */
        long cacheTimestamp;
        String errorMsg;

        /**
         * Example: parsed at t=0, page 1 at t=30 s gives duration 30000 ≤ 60000 and returns true;
         * page 1 at t=90 s gives 90000 > 60000 and returns false; page 3 at t=90 s returns true.
         */
        boolean isValid(int pageNum) {
            if (folderId == null || lx == null || uid == null || rep == null
                    || tParam == null || kParam == null || up == null || vip == null) {
                return false;
            }

            if (pageNum == 1) {
                long currentTime = System.currentTimeMillis();
                long duration = currentTime - cacheTimestamp;
                if (duration > CACHE_TIMEOUT_1MIN) {
                    Log.d(TAG, "页码1请求间隔超过1分钟（间隔：" + (duration/1000) + "秒），缓存失效需重新提参");
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Builds the listing POST from the cached tokens; pg is the only value that changes between
     * pages, and the share URL is sent as the Referer.
     */
    private static void submitPostRequest(ParamCache cache, String lanzouRefer,
                                          int pageNum, FileListCallback callback) {
        String finalPostUrl = start.LANZOU + FIXED_API_PATH + cache.folderId;

        // Form names map to cache fields as t←tParam, k←kParam, fid←folderId and pg←pageNum; the
        // others carry the field of the same name.
        FormBody formBody = new FormBody.Builder()
                .add("lx", cache.lx)
                .add("fid", cache.folderId)
                .add("uid", cache.uid)
                .add("pg", String.valueOf(pageNum))
                .add("rep", cache.rep)
                .add("t", cache.tParam)
                .add("k", cache.kParam)
                .add("up", cache.up)
                .add("vip", cache.vip)
                .add("webfoldersign", cache.webfoldersign)
                .build();

        Request postRequest = new Request.Builder()
                .url(finalPostUrl)
                .post(formBody)
                .header("User-Agent", CUSTOM_USER_AGENT)
                .header("Referer", lanzouRefer)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .build();

        OK_HTTP_CLIENT.newCall(postRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN_HANDLER.post(() -> callback.onError("POST接口失败：" + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Non-2xx status is reported with the code; the early return inside try skips
                    // the JSON step.
                    if (!response.isSuccessful()) {
                        int code = response.code();
                        MAIN_HANDLER.post(() -> callback.onError("POST请求失败：HTTP " + code));
                        response.close();
                        return;
                    }

                    String responseBody = response.body().string();
                    response.body().close();

                    // Malformed JSON, a non-object body or a missing "zt" member all throw here
                    // and land in the catch below as a parse failure.
                    JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
                    String status = json.get("zt").getAsString();
                    // Success means zt reads "1", which getAsString also returns when the value is
                    // the number 1; otherwise the server's "info" text is reported when present.
                    if (!"1".equals(status)) {
                        String errorInfo = json.has("info") ? json.get("info").getAsString() : "接口返回失败";
                        MAIN_HANDLER.post(() -> callback.onError("接口返回失败：" + errorInfo));
                        return;
                    }

                    // 在主线程调用onSuccess，并处理JSONException
                    String text = json.get("text").toString();
                    // toString keeps the member as JSON text, so an array arrives as "[...]" and a
                    // string keeps its quotes; if "text" is absent, json.get returns null and the
                    // outer catch reports it.
                    MAIN_HANDLER.post(() -> {
                        // Needed because onSuccess runs later on the main thread, outside the
                        // reach of the surrounding catch on the OkHttp thread; the error is posted
                        // again and so runs after the current message.
                        try {
                            callback.onSuccess(text);
                        } catch (JSONException e) {
                            // 将JSON解析异常转换为回调的错误回调
                            MAIN_HANDLER.post(() -> callback.onError("解析响应失败：" + e.getMessage()));
                            Log.e(TAG, "解析响应异常", e);
                        }
                    });
                } catch (Exception e) {
                    // Catches any exception from reading or parsing so the caller always gets
                    // onError instead of a silent failure on the worker thread.
                    MAIN_HANDLER.post(() -> callback.onError("解析响应失败：" + e.getMessage()));
                    Log.e(TAG, "解析响应异常", e);
                }
            }
        });
    }


    /**
     * Runs the extraction steps in a fixed order and stops at the first one that fails, returning
     * a partly filled cache with errorMsg set. t and k take two steps each: find the variable
     * named in the request object, then find that variable's declaration. Example: a page
     * containing 'k':kv and var kv = 'abc'; yields kParam "abc".
     */
    private static ParamCache smartParseParams(String lanzouSource) {
        ParamCache cache = new ParamCache();
        // Stamped before any early return, so every returned cache carries the time of this parse.
        cache.cacheTimestamp = System.currentTimeMillis();

        if (lanzouSource == null || lanzouSource.isEmpty()) {
            cache.errorMsg = "外链源码为空";
            return cache;
        }

        try {
            String tVarName = null;
            // find takes the first match only; the captured name is letters, digits and
            // underscores.
            Pattern tVarPattern = Pattern.compile("'t'\\s*:\\s*([a-zA-Z0-9_]+)");
            Matcher tVarMatcher = tVarPattern.matcher(lanzouSource);
            if (tVarMatcher.find()) {
                tVarName = tVarMatcher.group(1);
                Log.d(TAG, "提取到t参数对应的变量名：" + tVarName);
            } else {
                cache.errorMsg = "未找到t参数对应的变量名";
                return cache;
            }

            String kVarName = null;
            Pattern kVarPattern = Pattern.compile("'k'\\s*:\\s*([a-zA-Z0-9_]+)");
            Matcher kVarMatcher = kVarPattern.matcher(lanzouSource);
            if (kVarMatcher.find()) {
                kVarName = kVarMatcher.group(1);
                Log.d(TAG, "提取到k参数对应的变量名：" + kVarName);
            } else {
                cache.errorMsg = "未找到k参数对应的变量名";
                return cache;
            }

            // Pattern.quote makes the captured name match literally; the value must be non-empty,
            // wrapped in single or double quotes and followed directly by a semicolon.
            Pattern tValPattern = Pattern.compile("var\\s+" + Pattern.quote(tVarName) + "\\s*=\\s*['\"]([^'\"]+)['\"];");
            Matcher tValMatcher = tValPattern.matcher(lanzouSource);
            if (tValMatcher.find()) {
                cache.tParam = tValMatcher.group(1);
                Log.d(TAG, "提取到t参数值：" + cache.tParam);
            } else {
                cache.errorMsg = "未找到变量名[" + tVarName + "]对应的值";
                return cache;
            }

            Pattern kValPattern = Pattern.compile("var\\s+" + Pattern.quote(kVarName) + "\\s*=\\s*['\"]([^'\"]+)['\"];");
            Matcher kValMatcher = kValPattern.matcher(lanzouSource);
            if (kValMatcher.find()) {
                cache.kParam = kValMatcher.group(1);
                Log.d(TAG, "提取到k参数值：" + cache.kParam);
            } else {
                cache.errorMsg = "未找到变量名[" + kVarName + "]对应的值";
                return cache;
            }

            // The folder id is taken first from the listing path in the page, and only if that is
            // absent from a 'fid' entry in the script.
            Pattern fidPattern = Pattern.compile("filemoreajax\\.php\\?file=([0-9]+)");
            Matcher fidMatcher = fidPattern.matcher(lanzouSource);
            if (fidMatcher.find()) {
                cache.folderId = fidMatcher.group(1);
                Log.d(TAG, "提取到folderId：" + cache.folderId);
            } else {
                Pattern fidJsPattern = Pattern.compile("'fid'\\s*:\\s*([0-9]+)");
                Matcher fidJsMatcher = fidJsPattern.matcher(lanzouSource);
                if (fidJsMatcher.find()) {
                    cache.folderId = fidJsMatcher.group(1);
                    Log.d(TAG, "提取到folderId：" + cache.folderId);
                } else {
                    cache.errorMsg = "未提取到文件夹ID（fid）";
                    return cache;
                }
            }

            // lx and up must be bare digits, while uid, rep and vip below must be digits inside
            // quotes; a page that writes them the other way fails at that step.
            Pattern lxPattern = Pattern.compile("'lx'\\s*:\\s*([0-9]+)");
            Matcher lxMatcher = lxPattern.matcher(lanzouSource);
            if (lxMatcher.find()) {
                cache.lx = lxMatcher.group(1);
                Log.d(TAG, "提取到lx：" + cache.lx);
            } else {
                cache.errorMsg = "未提取到lx参数";
                return cache;
            }

            Pattern uidPattern = Pattern.compile("'uid'\\s*:\\s*['\"]([0-9]+)['\"]");
            Matcher uidMatcher = uidPattern.matcher(lanzouSource);
            if (uidMatcher.find()) {
                cache.uid = uidMatcher.group(1);
                Log.d(TAG, "提取到uid：" + cache.uid);
            } else {
                cache.errorMsg = "未提取到uid参数";
                return cache;
            }

            Pattern repPattern = Pattern.compile("'rep'\\s*:\\s*['\"]([0-9]+)['\"]");
            Matcher repMatcher = repPattern.matcher(lanzouSource);
            if (repMatcher.find()) {
                cache.rep = repMatcher.group(1);
                Log.d(TAG, "提取到rep：" + cache.rep);
            } else {
                cache.errorMsg = "未提取到rep参数";
                return cache;
            }

            Pattern upPattern = Pattern.compile("'up'\\s*:\\s*([0-9]+)");
            Matcher upMatcher = upPattern.matcher(lanzouSource);
            if (upMatcher.find()) {
                cache.up = upMatcher.group(1);
                Log.d(TAG, "提取到up：" + cache.up);
            } else {
                cache.errorMsg = "未提取到up参数";
                return cache;
            }

            Pattern vipPattern = Pattern.compile("'vip'\\s*:\\s*['\"]([0-9]+)['\"]");
            Matcher vipMatcher = vipPattern.matcher(lanzouSource);
            if (vipMatcher.find()) {
                cache.vip = vipMatcher.group(1);
                Log.d(TAG, "提取到vip：" + cache.vip);
            } else {
                cache.errorMsg = "未提取到vip参数";
                return cache;
            }

            // Optional: with no match the field keeps its empty default, and [^'"]* accepts an
            // empty quoted value.
            Pattern webFolderSignPattern = Pattern.compile("'webfoldersign'\\s*:\\s*['\"]([^'\"]*)['\"]");
            Matcher webFolderSignMatcher = webFolderSignPattern.matcher(lanzouSource);
            if (webFolderSignMatcher.find()) {
                cache.webfoldersign = webFolderSignMatcher.group(1);
                Log.d(TAG, "提取到webfoldersign：" + cache.webfoldersign);
            }

        } catch (Exception e) {
            // The partly filled cache is still returned; isValid then decides whether it is used
            // or whether errorMsg reaches the caller.
            cache.errorMsg = "智能提参异常：" + e.getMessage();
            Log.e(TAG, "智能提参失败", e);
        }

        return cache;
    }

    /**
     * 从外链源码中提取文件夹ID（fid）
     *
     * @param lanzouSource 外链页面源码
     */
    private static String parseFolderId(String lanzouSource) {
        // Uses the same two patterns and order as the folder-id step in smartParseParams,
        // returning null for empty input or when neither pattern matches.
        if (lanzouSource == null || lanzouSource.isEmpty()) return null;

        Pattern fidPattern = Pattern.compile("filemoreajax\\.php\\?file=([0-9]+)");
        Matcher fidMatcher = fidPattern.matcher(lanzouSource);
        if (fidMatcher.find()) {
            return fidMatcher.group(1);
        }

        Pattern fidJsPattern = Pattern.compile("'fid'\\s*:\\s*([0-9]+)");
        Matcher fidJsMatcher = fidJsPattern.matcher(lanzouSource);
        if (fidJsMatcher.find()) {
            return fidJsMatcher.group(1);
        }

        return null;
    }

    /**
     * Accepts single or double quotes around both the key and the value, needs a non-empty value
     * and returns only the first match.
     */
    private static String parseSignParam(String lanzouSource) {
        if (lanzouSource == null || lanzouSource.isEmpty()) return null;

        Pattern signPattern = Pattern.compile("[\"']sign[\"']\\s*:\\s*[\"']([^\"']+)[\"']");
        Matcher signMatcher = signPattern.matcher(lanzouSource);
        if (signMatcher.find()) {
            return signMatcher.group(1);
        }

        return null;
    }

    /**
     * 搜索回调接口
     */
    public interface SearchCallback {
        void onSuccess(String jsonResult); // 成功返回搜索结果JSON字符串
        void onError(String errorMsg);     // 失败返回错误信息
    }

    /**
     * 搜索蓝奏云文件（通过外链URL和关键词）
     *
     * @param lanzouOuterUrl 蓝奏云外链URL（必填）
     * @param keyword 搜索关键词（必填）
     * @param callback 搜索回调接口
     */
    public static void searchFile(String lanzouOuterUrl, String keyword, SearchCallback callback) {
        // 1. 入参校验
        if (callback == null) {
            // Validation matches getFileList, with a keyword check in place of the page check;
            // PARAM_CACHE is neither read nor written by search.
            throw new IllegalArgumentException("搜索回调接口不能为空");
        }
        if (lanzouOuterUrl == null || lanzouOuterUrl.isEmpty()) {
            MAIN_HANDLER.post(() -> callback.onError("外链URL不能为空"));
            return;
        }
        if (HttpUrl.parse(lanzouOuterUrl) == null) {
            MAIN_HANDLER.post(() -> callback.onError("外链URL格式错误"));
            return;
        }
        if (keyword == null || keyword.isEmpty()) {
            MAIN_HANDLER.post(() -> callback.onError("搜索关键词不能为空"));
            return;
        }

        // 2. 请求外链URL获取源码
        Log.d(TAG, "URL[" + lanzouOuterUrl + "]开始获取源码，准备提取folderId和sign参数");
        Request requestOuter = new Request.Builder()
                .url(lanzouOuterUrl)
                .header("User-Agent", CUSTOM_USER_AGENT)
                .build();

        // Two chained requests: this GET fetches the page, and its onResponse extracts fid and
        // sign and issues the search POST.
        OK_HTTP_CLIENT.newCall(requestOuter).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN_HANDLER.post(() -> callback.onError("获取外链源码失败：" + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response responseOuter) throws IOException {
                if (!responseOuter.isSuccessful()) {
                    int code = responseOuter.code();
                    MAIN_HANDLER.post(() -> callback.onError("获取源码失败：HTTP状态码 " + code));
                    responseOuter.close();
                    return;
                }

                // The body is read whole and closed before parsing, which releases the connection
                // ahead of the second request.
                String lanzouSource = responseOuter.body().string();
                responseOuter.body().close();

                // 3. 提取folderId
                String folderId = parseFolderId(lanzouSource);
                if (folderId == null || folderId.isEmpty()) {
                    MAIN_HANDLER.post(() -> callback.onError("未提取到文件夹ID（fid）"));
                    return;
                }
                Log.d(TAG, "URL[" + lanzouOuterUrl + "]提取到folderId：" + folderId);

                // 4. 提取sign参数
                String sign = parseSignParam(lanzouSource);
                if (sign == null || sign.isEmpty()) {
                    MAIN_HANDLER.post(() -> callback.onError("未提取到sign参数"));
                    return;
                }
                Log.d(TAG, "URL[" + lanzouOuterUrl + "]提取到sign：" + sign);

                // 5. 拼接搜索接口URL
                String searchUrl = start.LANZOU + SEARCH_API_PATH + folderId;
                // With folder id 12345 the search URL becomes start.LANZOU +
                // "search/s.php?file=12345".
                Log.d(TAG, "URL[" + lanzouOuterUrl + "]拼接搜索接口：" + searchUrl);

                // 6. 发起搜索POST请求
                FormBody searchFormBody = new FormBody.Builder()
                        .add("wd", keyword) // 搜索关键词参数
                        .add("sign", sign)  // 动态sign参数
                        .build();

                // The form carries only wd, the keyword, and sign scraped from this same fetch, so
                // a sign is never reused across calls.
                Request searchRequest = new Request.Builder()
                        .url(searchUrl)
                        .post(searchFormBody)
                        .header("User-Agent", CUSTOM_USER_AGENT)
                        .header("Referer", lanzouOuterUrl) // Referer保持原外链URL
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .build();

                OK_HTTP_CLIENT.newCall(searchRequest).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        MAIN_HANDLER.post(() -> callback.onError("搜索请求失败：" + e.getMessage()));
                    }

                    @Override
                    public void onResponse(Call call, Response responseSearch) throws IOException {
                        try {
                            if (!responseSearch.isSuccessful()) {
                                int code = responseSearch.code();
                                MAIN_HANDLER.post(() -> callback.onError("搜索请求失败：HTTP状态码 " + code));
                                responseSearch.close();
                                return;
                            }

                            // The raw body is handed to the caller unparsed, unlike getFileList,
                            // which checks zt and passes on only "text".
                            String searchResult = responseSearch.body().string();
                            responseSearch.body().close();
                            Log.d(TAG, "URL[" + lanzouOuterUrl + "]搜索成功，响应JSON：" + searchResult);

                            // SearchCallback.onSuccess declares no checked exception, so no inner
                            // try is used; anything it throws on the main thread is outside the
                            // catch below.
                            MAIN_HANDLER.post(() -> callback.onSuccess(searchResult));
                        } catch (Exception e) {
                            MAIN_HANDLER.post(() -> callback.onError("处理搜索响应失败：" + e.getMessage()));
                            Log.e(TAG, "搜索响应处理异常", e);
                        }
                    }
                });
            }
        });
    }
    /**
     * Joined to start.LANZOU and the folder id to form the search URL.
     */
    private static final String SEARCH_API_PATH = "search/s.php?file=";

    /**
     * 清空指定蓝奏云链接的缓存
     *
     * @param lanzouOuterUrl 蓝奏云外链URL
     */
    public static void clearCache(String lanzouOuterUrl) {
        // A null URL is ignored; after removal the next getFileList for this URL fetches and
        // parses the page again.
        if (lanzouOuterUrl != null) {
            PARAM_CACHE.remove(lanzouOuterUrl);
            Log.d(TAG, "URL[" + lanzouOuterUrl + "]缓存已清空");
        }
    }

    /**
     * 清空所有蓝奏云链接的缓存
     */
    public static void clearAllCache() {
        // Forces every later getFileList call to fetch its page again, for any URL.
        PARAM_CACHE.clear();
        Log.d(TAG, "所有蓝奏云参数缓存已清空");
    }
}
