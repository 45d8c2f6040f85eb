/*
 * Downloads files over HTTP into an app-private folder and tracks each one's progress and status
 * in memory. addDownloadTask stores a DownloadItem under a random id and hands it to a pool
 * thread, which marks it DOWNLOADING and enqueues an OkHttp call whose callback streams the body
 * to disk. The download code posts every progress and status change to the main thread, so it sets
 * DownloadItem fields only there, while the ConcurrentHashMap of tasks may be read from any
 * thread.
 */
package com.galdetor.uitl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载管理器
 * 单例模式，管理文件下载、进度跟踪、状态管理
 */
// 下载管理器，用于管理文件下载任务
public class DownloadManager {

    // 单例实例
    private static volatile DownloadManager INSTANCE;
    // 应用上下文
    private final Context mAppContext;
    // OkHttpClient实例，用于网络请求
    private final OkHttpClient mOkHttpClient;
    // 线程池，用于执行下载任务
    private final ExecutorService mExecutor;
    // 常见移动设备UA列表，用于模拟真实设备
    private static final String[] USER_AGENTS = {
            "Mozilla/5.0 (Linux; Android 12; CPH2201) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Mobile Safari/537.36",
    };
    // 保存下载任务状态的Map
    private final ConcurrentHashMap<String, DownloadItem> mTaskMap; // 任务ID -> 任务详情
    // 主线程Handler，用于在主线程更新任务状态
    private final Handler mMainHandler;
    // 下载文件保存目录
    private File mDownloadDir;

    // 随机数生成器，用于生成随机UA
    private final Random mRandom; // 随机UA生成器

    private DownloadManager(Context context) {
        mAppContext = context.getApplicationContext();
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        // A pool thread only builds and enqueues the request; reading the body and writing the
        // file run on OkHttp's callback thread, outside this pool.
        mExecutor = Executors.newFixedThreadPool(3);
        mTaskMap = new ConcurrentHashMap<>();
        mMainHandler = new Handler(Looper.getMainLooper());

        // initDownloadDir throws if the folder cannot be created, which makes the constructor, and
        // so getInstance, fail.
        initDownloadDir();

        mRandom = new Random();
    }

    /**
     * Double-checked locking on the volatile field creates one instance; the context matters only
     * on the first call, and later calls ignore it.
     */
    public static DownloadManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (DownloadManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DownloadManager(context);
                }
            }
        }
        return INSTANCE;
    }

    private void initDownloadDir() {
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files dir is then used instead, with downloads kept in its downlist subfolder.
        File baseDir = mAppContext.getExternalFilesDir(null);
        if (baseDir == null) {
            baseDir = mAppContext.getFilesDir();
        }
        mDownloadDir = new File(baseDir, "downlist");
        if (!mDownloadDir.exists() && !mDownloadDir.mkdirs()) {
            throw new RuntimeException("创建下载目录失败：" + mDownloadDir.getAbsolutePath());
        }
    }

    private String getRandomUserAgent() {
        // With the single entry in USER_AGENTS, nextInt(1) is always 0, so every request sends the
        // same string.
        return USER_AGENTS[mRandom.nextInt(USER_AGENTS.length)];
    }

    /**
     * 添加下载任务
     * @param fileName 保存的文件名
     * @param downloadUrl 下载URL（支持自动重定向）
     * @return 任务ID
     */
    public String addDownloadTask(String fileName, String downloadUrl) {
        // Each call gets a fresh UUID, so adding the same URL or file name twice makes two tasks;
        // tasks sharing a fileName write to the same file.
        String taskId = UUID.randomUUID().toString();
        DownloadItem task = new DownloadItem(taskId, fileName, downloadUrl);
        mTaskMap.put(taskId, task);
        submitDownloadTask(task);
        return taskId;
    }

    private void submitDownloadTask(DownloadItem task) {
        mExecutor.execute(() -> {
            // Posted before any progress update from this task, so on the main thread DOWNLOADING
            // is seen before the final status.
            updateTaskStatus(task, DownloadItem.DownloadStatus.DOWNLOADING);

            // Accept-Encoding identity asks the server not to compress, so contentLength matches
            // the bytes read and the completion check can compare them.
            Request request = new Request.Builder()
                    .url(task.getDownloadUrl()) // 使用downloadUrl进行请求（支持重定向）
                    .header("User-Agent", getRandomUserAgent())
                    .header("Accept-Encoding", "identity")
                    .build();

            mOkHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    updateTaskProgress(task, 0);
                    updateTaskStatus(task, DownloadItem.DownloadStatus.FAILED);
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    // 使用 isSuccessful()，兼容所有2xx状态码
                    if (!response.isSuccessful() || body == null) {
                        updateTaskStatus(task, DownloadItem.DownloadStatus.FAILED);
                        response.close();
                        return;
                    }

                    // 会自动跟随重定向并返回最终内容，无需手动处理重定向
                    File targetFile = new File(mDownloadDir, task.getFileName());
                    if (targetFile.exists()) {
                        // An existing file is removed first; if deletion fails the task fails and
                        // nothing is written.
                        if (!targetFile.delete()) {
                            updateTaskStatus(task, DownloadItem.DownloadStatus.FAILED);
                            response.close();
                            return;
                        }
                    }

                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        is = body.byteStream();
                        fos = new FileOutputStream(targetFile);
                        byte[] buffer = new byte[4096];

                        // contentLength is -1 when the server sends no length; then the percentage
                        // stays 0 and the whole body, read to its end, completes the task.
                        long totalBytes = body.contentLength();
                        long downloadedBytes = 0;
                        int bytesRead;

                        while ((bytesRead = is.read(buffer)) != -1) {
                            // The loop also stops early when the task's status reads FAILED; the
                            // completion check then sees fewer bytes than the total, so the task
                            // ends FAILED.
                            if (task.getStatus() == DownloadItem.DownloadStatus.FAILED) {
                                break;
                            }
                            fos.write(buffer, 0, bytesRead);
                            downloadedBytes += bytesRead;
                            // Integer division rounds down: 4096 of 10000 bytes gives 409600 /
                            // 10000 = 40, and 100 is reached only once every byte has been read.
                            int progress = totalBytes > 0 ? (int) (downloadedBytes * 100 / totalBytes) : 0;
                            updateTaskProgress(task, progress);
                        }

                        // A short body or a stopped loop ends as FAILED; a partial file is left on
                        // disk.
                        if (downloadedBytes == totalBytes || (totalBytes == -1 && bytesRead == -1)) {
                            updateTaskProgress(task, 100);
                            updateTaskStatus(task, DownloadItem.DownloadStatus.COMPLETED);
                        } else {
                            updateTaskStatus(task, DownloadItem.DownloadStatus.FAILED);
                        }

                    } catch (IOException e) {
                        // A read or write error fails the task; the finally block still closes
                        // both streams and the body.
                        updateTaskStatus(task, DownloadItem.DownloadStatus.FAILED);
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                        body.close();
                    }
                }
            });
        });
    }

    private void updateTaskProgress(DownloadItem task, int progress) {
        // setProgress runs later on the main thread, so a reader there may see a value a few reads
        // behind the download.
        mMainHandler.post(() -> task.setProgress(progress));
    }

    private void updateTaskStatus(DownloadItem task, DownloadItem.DownloadStatus status) {
        mMainHandler.post(() -> task.setStatus(status));
    }

    public List<DownloadItem> getDownloadList() {
        // A new list each call, so callers can iterate it freely; the DownloadItem objects inside
        // are the live ones the downloads keep updating.
        return new ArrayList<>(mTaskMap.values());
    }

    public DownloadItem getDownloadItem(String id) {
        return mTaskMap.get(id);
    }

    public String getFileSavePath(String fileName) {
        return new File(mDownloadDir, fileName).getAbsolutePath();
    }

    public void release() {
        // shutdown refuses new tasks, and clearing the map and removing queued posts drops pending
        // updates; calls already handed to OkHttp are not cancelled here.
        mExecutor.shutdown();
        mTaskMap.clear();
        mMainHandler.removeCallbacksAndMessages(null);
    }

    public static class DownloadItem {
        public enum DownloadStatus {
            /**
             * A task starts WAITING, turns DOWNLOADING when a pool thread picks it up, and ends
             * COMPLETED or FAILED.
             */
            WAITING, DOWNLOADING, COMPLETED, FAILED
        }

        private final String id;
        private String fileName;
        private final String downloadUrl; // 初始下载URL（可能是重定向地址）
        private int progress;
        private DownloadStatus status;


        public DownloadItem(String id, String fileName, String downloadUrl) {
            this.id = id;
            this.fileName = fileName;
            this.downloadUrl = downloadUrl;
            this.progress = 0;
            this.status = DownloadStatus.WAITING;
        }

        public String getId() {
            return id;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public DownloadStatus getStatus() {
            return status;
        }

        public void setStatus(DownloadStatus status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return "DownloadItem{" +
                    "id='" + id + '\'' +
                    ", fileName='" + fileName + '\'' +
                    ", progress=" + progress +
                    ", status=" + status +
                    '}';
        }
    }
}
