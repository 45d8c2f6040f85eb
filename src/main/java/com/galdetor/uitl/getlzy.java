/*
 * Fetches the body of a URL with an HTTP GET on a worker thread while the calling thread waits,
 * then returns the text read as a single string. The worker appends into a buffer shared with the
 * caller. Failures and non-200 responses are written through main.log and leave the result empty.
 */
package com.galdetor.uitl;

import com.galdetor.activity.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class getlzy {
    private getlzy() {
        // 私有构造函数，防止实例化
    }

    public static String getlzyList(final String lzyurl, String wd) {
        // A synchronized StringBuffer is used because the worker thread appends to it while the
        // caller reads it after the join.
        StringBuffer result = new StringBuffer();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                BufferedReader reader = null;
                try {
                    URL url = new URL(lzyurl);
                    conn = (HttpURLConnection) url.openConnection();
                    // These limits apply separately to connecting and to each read.
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(6000);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 12; zh-CN; Redmi K30 5G Build/SKQ1.211006.001) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/100.0.4896.58 UCBrowser/16.3.9.1290 Mobile Safari/537.36");
                    // The Referer header is set to the requested URL itself.
                    conn.setRequestProperty("Referer", lzyurl);


                    int responseCode = conn.getResponseCode();
                    // Only a 200 response body is read; any other code is logged and leaves the
                    // result empty.
                    if (responseCode == 200) {
                        InputStream inputStream = conn.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // readLine drops line terminators, so lines are joined without
                            // separators; for example, "a\nb" becomes "ab".
                            result.append(line);
                        }
                    } else {
                        main.log("请求失败，响应码：" + responseCode);
                    }
                } catch (MalformedURLException e) {
                    main.log("URL格式错误：" + e.getMessage());
                } catch (IOException e) {
                    main.log("IO异常：" + e.getMessage());
                } finally {
                    // The reader is closed before the connection is released, and each step is
                    // skipped when it was never created.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        thread.start();

        try {
            // Waits at most 10000 ms; if the worker is still running, the method returns whatever
            // has been appended by then, possibly an empty string.
            thread.join(10000);
        } catch (InterruptedException e) {
            main.log("线程被中断：" + e.getMessage());
            // Re-sets the interrupt flag so that code further up the calling thread can still see
            // the interruption.
            Thread.currentThread().interrupt();
        }
        return result.toString() ;
    }



    public static String getFileId(final String fileIdStr) {
        final String[] fileId = {null};
        return fileId[0];
    }

}
