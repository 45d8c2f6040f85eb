/*
 * Loads the icon of an APK file on disk, whether or not it is installed, and converts drawables to
 * bitmaps. getApkIcon checks its inputs, then tries getApkIconByPackageInfo and next
 * getApkIconAlternative, which tries loadIconFromResources before the platform default icon.
 * getDefaultAppIcon covers whatever is left with that default or a gray square. Each loader
 * catches its own exceptions and returns null, so a failure in one just moves on to the next step.
 */
package com.galdetor.uitl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;

public class ApkIconLoader {
    private static final String TAG = "ApkIconLoader";
    
    /**
     * 从APK文件路径获取应用图标
     * @param context 上下文
     * @param apkPath APK文件的绝对路径（如：/storage/emulated/0/Download/xxx.apk）
     * @return 应用图标Drawable，参数错误或文件不存在时返回null
     */
    public static Drawable getApkIcon(Context context, String apkPath) {
        // 参数校验
        if (context == null || apkPath == null || apkPath.isEmpty()) {
            Log.e(TAG, "参数错误: context或apkPath为空");
            return null;
        }
        
        File apkFile = new File(apkPath);
        // isFile also rejects a directory given as the path; this check and the one above are the
        // only places the method returns null.
        if (!apkFile.exists() || !apkFile.isFile()) {
            Log.e(TAG, "APK文件不存在或不是文件: " + apkPath);
            return null;
        }
        
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                Log.e(TAG, "PackageManager获取失败");
                return getDefaultAppIcon(context);
            }
            
            // 1. 主方法：使用PackageInfo获取
            Drawable icon = getApkIconByPackageInfo(pm, apkPath);
            if (icon != null) {
                return icon;
            }
            
            // 2. 备选方法：直接加载资源文件
            icon = getApkIconAlternative(context, pm, apkPath);
            // If this is also null, control falls through to getDefaultAppIcon below; since
            // getApkIconAlternative already falls back to the system default icon, that happens
            // only when the default is null too or an exception was thrown.
            if (icon != null) {
                return icon;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "获取APK图标异常: " + e.getMessage(), e);
        }
        
        // 所有方法都失败，返回默认图标
        return getDefaultAppIcon(context);
    }
    
    /**
     * 方法1：通过PackageInfo获取图标
     * - 设置sourceDir和publicSourceDir后再加载图标
     */
    private static Drawable getApkIconByPackageInfo(PackageManager pm, String apkPath) {
        // getPackageArchiveInfo parses the APK file itself, so this works for packages that are
        // not installed; it returns null when the file cannot be parsed as a package.
        try {
            // 获取包信息
            PackageInfo packageInfo = pm.getPackageArchiveInfo(
                apkPath, 
                PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_META_DATA
            );
            
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                Log.w(TAG, "无法获取PackageInfo: " + apkPath);
                return null;
            }
            
            // 设置APK路径，使资源能从该APK中解析
            packageInfo.applicationInfo.sourceDir = apkPath;
            // The parsed ApplicationInfo carries no source path, so without these two assignments
            // the icon lookup could not read resources from this APK.
            packageInfo.applicationInfo.publicSourceDir = apkPath;
            
            // 加载图标（Android 8.0+用loadIcon，低版本用getApplicationIcon）
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? packageInfo.applicationInfo.loadIcon(pm)
                : pm.getApplicationIcon(packageInfo.applicationInfo);
            
        } catch (Exception e) {
            Log.e(TAG, "getApkIconByPackageInfo异常: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 方法2：备选方法 - 直接加载资源文件（兜底方案）
     * - 当PackageInfo方法失败时使用，通过图标资源ID直接加载
     */
    private static Drawable getApkIconAlternative(Context context, PackageManager pm, String apkPath) {
        // loadIconFromResources is tried first; only when it yields null is the platform's
        // sym_def_app_icon returned, and an exception in either step returns null so getApkIcon
        // moves on.
        try {
            // 尝试直接从APK中加载资源
            Drawable icon = loadIconFromResources(pm, apkPath);
            if (icon != null) {
                return icon;
            }
            
            // 加载系统默认图标（兜底）
            return ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
            
        } catch (Exception e) {
            Log.e(TAG, "备选方法异常: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 从APK资源中直接加载图标（辅助方法）
     */
    private static Drawable loadIconFromResources(PackageManager pm, String apkPath) {
        try {
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA);
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                return null;
            }
            
            // 设置APK路径
            packageInfo.applicationInfo.sourceDir = apkPath;
            packageInfo.applicationInfo.publicSourceDir = apkPath;
            
            // getResourcesForApplication opens the APK named by sourceDir; if it throws, the outer
            // catch logs it and the method returns null.
            Resources res = pm.getResourcesForApplication(packageInfo.applicationInfo);
            if (res != null) {
                int iconId = packageInfo.applicationInfo.icon;
                // An icon id of 0 means the manifest declares no application icon, so no lookup is
                // tried and null is returned.
                if (iconId != 0) {
                    try {
                        return res.getDrawable(iconId, null);
                    } catch (Resources.NotFoundException e) {
                        Log.w(TAG, "资源未找到: " + iconId);
                        return null;
                    }
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "loadIconFromResources异常: " + e.getMessage(), e);
        }
        
        return null;
    }
    
    /**
     * 获取默认应用图标（确保返回非null）
     */
    private static Drawable getDefaultAppIcon(Context context) {
        // The result is non-null either way: the platform default icon or, when that is null or
        // its lookup throws, a freshly drawn gray square.
        try {
            // 优先使用系统默认图标
            Drawable def = ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
            if (def != null) {
                return def;
            }
        } catch (Exception e) {
            Log.e(TAG, "获取默认图标失败: " + e.getMessage());
        }
        
        // 终极兜底：创建一个简单的自定义图标
        return createSimpleDefaultIcon();
    }
    
    /**
     * 创建一个简单的默认图标（避免所有系统图标都失效的极端情况）
     */
    private static Drawable createSimpleDefaultIcon() {
        // 创建一个灰色的方形图标
        Bitmap bitmap = Bitmap.createBitmap(
            100, 100, Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.LTGRAY);
        // Resources.getSystem() is used because no Context is available here; it supplies the
        // density the bitmap is scaled by.
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }
    
    /**
     * 将Drawable转换为Bitmap（工具方法，增加容错）
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        
        // A BitmapDrawable already holds a bitmap, which is returned as is rather than redrawn, so
        // its size and config are whatever the drawable has.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        
        try {
            // Drawables without an intrinsic size report -1 and createBitmap rejects sizes of zero
            // or less, so Math.max turns for example a -1 by -1 drawable into a 1 by 1 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(
                Math.max(drawable.getIntrinsicWidth(), 1), // 最小宽度1
                Math.max(drawable.getIntrinsicHeight(), 1), // 最小高度1
                Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(bitmap);
            // Bounds must cover the canvas before drawing; otherwise the drawable draws into its
            // current bounds, which may be empty or a different size.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "drawableToBitmap异常: " + e.getMessage(), e);
            return null;
        }
    }
}
