/*
 * Turns a file-share page link into a JSON string with a description, a cover image URL and a
 * download URL, working on a background thread and reporting through a callback on the main
 * thread. The share page is fetched and matched with regular expressions; the href of its downurl
 * anchor, prefixed with the share link's scheme and host, gives a middle page. That page's vkjxld
 * and hyggid values are joined into a temporary URL, whose page is searched for a redirect target,
 * falling back to the temporary URL. Every fetch goes through getHtmlSource, which returns null on
 * any HTTP failure.
 */
package com.galdetor.uitl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 蓝奏云链接解析工具类
 */
public class LanZouCloudParser {
    private static final String TAG = "LanZouCloudParser";
    /**
     * One client is shared by all calls and follows HTTP and HTTPS redirects, so each fetched body
     * is from the final page.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .build();
    private final Gson gson = new Gson();
    /**
     * Bound to the main looper so every callback runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    // 移动端User-Agent池
    private static final String[] USER_AGENTS = {
            "Mozilla/5.0 (Linux; Android 12; CPH2201) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Mobile Safari/537.36"
    };
    private final Random random = new Random();

    // 从UA池随机获取一个
    private String getRandomUserAgent() {
        // With a single entry in the pool, nextInt(1) always returns 0.
        return USER_AGENTS[random.nextInt(USER_AGENTS.length)];
    }

    // ---------------------- 回调接口 ----------------------
    public interface LanZouCloudParseCallback {
        /**
         * The JSON has the keys appdesc, appcover and appdownurl, taken from ParseResult's field
         * names.
         */
        void onParseSuccess(String jsonResult);
        void onParseFailed(String errorMsg);
    }

    // ---------------------- 核心解析方法 ----------------------
    public void parseLanZouCloudAsync(String shareLink, LanZouCloudParseCallback callback) {
        // A null callback is only logged, since there is nothing to report to.
        if (callback == null) {
            Log.e(TAG, "回调接口不能为空");
            return;
        }
        if (shareLink == null || shareLink.isEmpty()) {
            // Even this early failure is posted, so the callback never runs synchronously inside
            // this method.
            mainHandler.post(() -> callback.onParseFailed("分享链接不能为空"));
            return;
        }

        // Each call starts its own thread, and there is no way to cancel it.
        new Thread(() -> {
            try {
                // ---------------------- 1. 获取蓝奏云分享页面源码 ----------------------
                String htmlSource = getHtmlSource(shareLink);
                if (htmlSource == null || htmlSource.isEmpty()) {
                    postFailedCallback(callback, "网页源码获取失败");
                    return;
                }

                // All fields start as empty strings, so parts that are not found become "" in the
                // JSON rather than null.
                ParseResult parseResult = new ParseResult();
                // ---------------------- 2. 提取JSON字段 ----------------------
                extractAppDesc(htmlSource, parseResult); // 提取appdesc
                extractAppCover(htmlSource, parseResult); // 提取appcover

                // ---------------------- 3. 提取并访问中间链接，拼接并访问临时链接 ----------------------
                String middleDownloadUrl = extractMiddleDownloadUrl(shareLink, htmlSource);
                if (middleDownloadUrl == null) {
                    postFailedCallback(callback, "中间下载链接提取失败");
                    return;
                }

                // 访问中间链接，提取vkjxld和hyggid，拼接临时链接
                extractFinalDownloadUrl(middleDownloadUrl, parseResult);

                // 返回JSON结果
                String outputJson = gson.toJson(parseResult);
                postSuccessCallback(callback, outputJson);
            } catch (Exception e) {
                Log.e(TAG, "解析异常：", e);
                postFailedCallback(callback, "解析异常：" + e.getMessage());
            }
        }).start();
    }

    /**
     * 提取appdesc：<div class="appdes">和<span style="color:#81bf7e">之间的内容
     */
    private void extractAppDesc(String html, ParseResult parseResult) {
        // The lazy group stops at whichever comes first, the coloured span or the closing div, so
        // the description excludes the cover link.
        Pattern pattern = Pattern.compile(
                "<div class=\"appdes\">([\\s\\S]*?)(<span style=\"color:#81bf7e\">|</div>)",
                Pattern.DOTALL
        );
        Matcher matcher = pattern.matcher(html);
        parseResult.appdesc = matcher.find() ? matcher.group(1).trim() : "";
        Log.d(TAG, "提取到介绍：" + (parseResult.appdesc.isEmpty() ? "无" : parseResult.appdesc));
    }

    /**
     * 提取appcover：获取<span style="color:#81bf7e">中的http(s)图片链接
     */
    private void extractAppCover(String html, ParseResult parseResult) {
        Pattern pattern = Pattern.compile(
                "<div class=\"appdes\">[\\s\\S]*?<span style=\"color:#81bf7e\">(https?://[^<]+)</span>[\\s\\S]*?</div>",
                Pattern.DOTALL
        );
        Matcher matcher = pattern.matcher(html);
        parseResult.appcover = matcher.find() ? matcher.group(1).trim() : "";
        Log.d(TAG, "提取到图片链接：" + (parseResult.appcover.isEmpty() ? "无" : parseResult.appcover));
    }

    /**
     * 从中间链接提取vkjxld和hyggid，拼接临时链接，再访问临时链接获取直链
     */
    private void extractFinalDownloadUrl(String middleDownloadUrl, ParseResult parseResult) {
        // 1. 访问中间链接，获取跳转页面源码
        String middleHtml = getHtmlSource(middleDownloadUrl);
        if (middleHtml == null || middleHtml.isEmpty()) {
            Log.e(TAG, "中间链接源码获取失败");
            parseResult.appdownurl = "";
            return;
        }

        // 2. 提取vkjxld和hyggid
        String vkjxld = extractValue(middleHtml, "var vkjxld = '([^']+)'");
        String hyggid = extractValue(middleHtml, "var hyggid = '([^']+)'");
        if (vkjxld == null || hyggid == null) {
            Log.e(TAG, "vkjxld/hyggid提取失败");
            parseResult.appdownurl = "";
            return;
        }

        // 3. 拼接临时下载链接
        String tempDownloadUrl = vkjxld + hyggid;
        Log.d(TAG, "拼接临时下载链接：" + tempDownloadUrl);

        // 4. GET访问临时链接，优先提取直链，无则用临时链接
        String tempHtml = getHtmlSource(tempDownloadUrl);
        if (tempHtml == null || tempHtml.isEmpty()) {
            Log.d(TAG, "临时链接无法GET到源码，使用原临时链接");
            parseResult.appdownurl = tempDownloadUrl;
            return;
        }

        // 5. 提取直链（setTimeout优先，其次window.location，最后临时链接）
        Log.d(TAG, "临时链接能GET到源码，开始提取直链");
        // Returns null when no pattern matches, in which case the temporary URL is kept.
        String directDownloadUrl = extractDirectUrlFromSource(tempHtml);
        parseResult.appdownurl = directDownloadUrl != null ? directDownloadUrl : tempDownloadUrl;
    }

    /**
     * 从跳转页面源码提取下载直链（优先级：setTimeout > window.location > 注释的window.location），均未找到返回null
     */
    private String extractDirectUrlFromSource(String htmlSource) {
        // 优先级1：提取setTimeout中的跳转链接
        String timeoutPattern = "setTimeout\\('window\\.location\\.href=\"([^\"]+)\"\\);',\\d+\\);";
        String timeoutUrl = extractValue(htmlSource, timeoutPattern);
        if (timeoutUrl != null) {
            return timeoutUrl;
        }

        // 优先级2：提取window.location.href中的直链
        String windowPattern = "window\\.location\\.href=\"([^\"]+)\";";
        String windowUrl = extractValue(htmlSource, windowPattern);
        if (windowUrl != null) {
            return windowUrl;
        }

        // 优先级3：提取注释的window.location.href
        String commentedPattern = "//window\\.location\\.href=\"([^\"]+)\";";
        String commentedUrl = extractValue(htmlSource, commentedPattern);
        if (commentedUrl != null) {
            return commentedUrl;
        }

        Log.e(TAG, "跳转页源码中未提取到任何下载直链");
        return null;
    }

    /**
     * 从文本提取指定正则的值（vkjxld/hyggid/window.location.href）
     */
    private String extractValue(String text, String regex) {
        // Compiled on each call; find() takes the first match only, and group 1 is trimmed.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    /**
     * GET访问链接获取源码（使用随机UA）
     */
    private String getHtmlSource(String url) {
        // 每次请求随机取一个UA
        String currentUA = getRandomUserAgent();
        // 打日志看当前用的UA
        Log.d(TAG, "本次请求使用UA：" + currentUA);

        // Request.Builder throws IllegalArgumentException for a URL it cannot parse; that is not
        // caught here but by the parse thread's handler.
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", currentUA) // 随机UA
                .get()
                .build();

        // execute() blocks, so this runs only on the worker thread; try-with-resources closes the
        // response on every path.
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String html = response.body().string();
                Log.d(TAG, "GET " + url + " 成功，源码长度：" + (html == null ? 0 : html.length()));
                return html;
            } else {
                // 失败时打印响应码
                Log.e(TAG, "GET " + url + " 失败，状态码：" + response.code());
                // Any non-2xx status returns null, which callers treat like an empty page.
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, "GET " + url + " 异常：", e);
            return null;
        }
    }

    /**
     * 提取中间下载链接（<a href="..." id="downurl">）
     */
    private String extractMiddleDownloadUrl(String originalShareLink, String htmlSource) {
        // Captures the href of the anchor with id downurl inside the applink div; the value is
        // used as a path relative to the share host.
        String regex = "<div id=\"applink\" class=\"applink\" onclick=\"m_load\\(\\);\">[\\s\\S]*?<a href=\"([^\"]+)\" class=\"appa\" id=\"downurl\">";
        String relativeUrl = extractValue(htmlSource, regex);
        if (relativeUrl == null) return null;
        String domain = extractValue(originalShareLink, "(https?://[^/]+)");
        return domain != null ? domain + relativeUrl : null;
    }

    // 主线程回调工具方法
    private void postSuccessCallback(LanZouCloudParseCallback callback, String json) {
        // The JSON string is built on the worker thread and only delivered on the main thread.
        mainHandler.post(() -> callback.onParseSuccess(json));
    }

    private void postFailedCallback(LanZouCloudParseCallback callback, String errorMsg) {
        mainHandler.post(() -> callback.onParseFailed(errorMsg));
    }

    // 结果存储对象
    private static class ParseResult {
        /**
         * Gson serialises these fields under their own names, so renaming one changes the JSON
         * key.
         */
        String appdesc = "";
        String appcover = "";
        String appdownurl = "";
    }
}
