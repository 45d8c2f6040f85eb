/*
 * Hands an APK file to the system package installer from an Activity. On Android 8.0 and later,
 * installApk first checks whether the app may request package installs; if not, it opens the
 * settings screen under REQUEST_INSTALL_PERMISSION and stops. The Activity must then pass its
 * onActivityResult data to handlePermissionResult, which checks again and calls installApk with
 * the same path. The file is exposed through a FileProvider content URI with a temporary read
 * grant.
 */
package com.galdetor.uitl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 安装APK工具类
 */
public class InstallApkUtil {
    // 安装APK的请求码
    public static final int REQUEST_INSTALL_PERMISSION = 1001;
    /**
     * Request codes used to tell results apart in onActivityResult; only
     * REQUEST_INSTALL_PERMISSION is handled here.
     */
    public static final int REQUEST_INSTALL_APK = 1002;

    /**
     * 安装APK核心方法
     */
    public static void installApk(Activity activity, String filePath) {
        File apkFile = new File(filePath);

        // 1. 校验APK文件是否存在
        if (!apkFile.exists()) {
            // A missing file throws an unchecked exception instead of returning, so callers must
            // catch it.
            throw new IllegalArgumentException("APK文件不存在：" + filePath);
        }

        // 2. Android 8.0及以上：检查/申请未知来源应用安装权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
            if (!canInstall) {
                // 跳转到设置页面，让用户授予权限
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                permissionIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(permissionIntent, REQUEST_INSTALL_PERMISSION);
                // Returns without installing; the install only resumes if handlePermissionResult
                // is called later with the same file path.
                return;
            }
        }

        // 3. 构建安装意图
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;

        // 4. 用FileProvider获取URI（避免FileUriExposedException）
        // 授权提供者（需和AndroidManifest中的authorities一致）
        String authority = activity.getPackageName() + ".fileprovider";
        // getUriForFile throws if no provider with this authority is declared or the file lies
        // outside its configured paths.
        apkUri = FileProvider.getUriForFile(activity, authority, apkFile);
        // 添加临时读权限
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // 5. 配置安装意图
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 非Activity上下文需添加此标记

        // 6. 跳转到系统安装器
        if (installIntent.resolveActivity(activity.getPackageManager()) != null) {
            // resolveActivity returning null means no app can handle the intent, which is reported
            // by throwing.
            activity.startActivityForResult(installIntent, REQUEST_INSTALL_APK);
        } else {
            throw new RuntimeException("系统安装器不可用，无法安装APK");
        }
    }

    /**
     * 处理安装权限申请回调（在Activity的onActivityResult中调用）
     */
    public static void handlePermissionResult(Activity activity, int requestCode, int resultCode, String filePath) {
        // resultCode is ignored; the decision comes from asking the package manager again, and
        // below Android 8.0 nothing happens.
        if (requestCode == REQUEST_INSTALL_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
            if (canInstall) {
                // 权限已授予，继续安装
                installApk(activity, filePath);
            } else {
                // A refusal only shows a toast; the install is not retried.
                Toast.makeText(activity, "用户拒绝授予安装未知来源应用权限", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * 获取APK文件的默认存储路径
     */
    public static String getDefaultDownloadPath() {
        // 公共下载目录下的app-release.apk
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "app-release.apk";

    }
}
