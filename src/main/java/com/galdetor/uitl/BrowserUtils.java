/*
 * Opens a web address in whatever app handles ACTION_VIEW for it, adding an https scheme when none
 * is given; it reports success as a boolean and shows a short toast on any failure.
 */
package com.galdetor.uitl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class BrowserUtils {

    public static boolean openBrowser(Context context, String url) {
        try {
            // 确保URL以http://或https://开头
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }

            // 创建Intent，使用Intent.ACTION_VIEW动作和Uri创建浏览器Intent
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            // 添加FLAG_ACTIVITY_NEW_TASK标志
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 检查是否有应用可以处理该Intent
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            } else {
                Toast.makeText(context, "未找到可用的浏览器", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) {
            Toast.makeText(context, "打开浏览器失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

}
