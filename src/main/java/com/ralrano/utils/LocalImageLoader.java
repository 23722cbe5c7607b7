/*
 * Loads local images into ImageViewCustom views off the UI thread, with a memory cache in front.
 * displayImage binds a view to a url and shows a cached bitmap at once or a default resource. On a
 * miss it queues a PhotosLoader on a five-thread pool, cancelling that view's earlier unfinished
 * task first. Each loader decodes a MediaStore thumbnail or a file under a per-url lock, caches
 * the result and posts a BitmapDisplayer to the Handler. Loader and displayer both recheck the
 * view's latest bound url, so a view rebound in the meantime is left alone.
 */
package com.ralrano.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.ralrano.views.ImageViewCustom;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

public class LocalImageLoader {
    /**
     * Shared instance set by getInstance and cleared by shutDown; after shutDown the next
     * getInstance builds a new loader and pool.
     */
    public static LocalImageLoader myImageLoader2;

    private Context ctx;
    private ContentResolver contentResolver;
    private MemoryCache memoryCache = new MemoryCache();

    // 在 MediaStore 中的缩略图类型, 这里暂时不考虑手机密度的问题
    int thumbnailsType = MediaStore.Images.Thumbnails.MICRO_KIND;
    /**
     * A no-arg Handler binds to the looper of the thread that builds the loader, so the first
     * getInstance call decides which thread runs the displays.
     */
    Handler handler = new Handler(); // handler to display images in UI thread

    // for local image loading
    private ExecutorService executorService4LocalPic;
    /**
     * Keyed by hashCode rather than by the view, so the map holds no view references. Each new
     * bind overwrites the entry, and the reuse check depends on that.
     */
    private Map<Integer, String> imageViews; // key is imageView's hashcode;
                                             // value is the url;
    private Map<ImageView, Future> futureMap;
    private Map<String, ReentrantLock> uriLocks; // lock for uri, so that to
                                                 // avoid repeat decompression
                                                 // work for a same image

    private LocalImageLoader(Context context, boolean needThreadPool) {
        // Only a pool-enabled loader can queue work; getInstance always passes true.
        if (needThreadPool) {
            this.executorService4LocalPic = Executors.newFixedThreadPool(5);
        }

        ctx = context;
        contentResolver = ctx.getContentResolver();
        memoryCache = new MemoryCache();
        imageViews = Collections
                .synchronizedMap(new HashMap<Integer, String>());
        futureMap = Collections.synchronizedMap(new HashMap<ImageView, Future>());
        uriLocks = new WeakHashMap<String, ReentrantLock>();
        DisplayMetrics metric = ctx.getResources().getDisplayMetrics();
        int width = metric.widthPixels; // 屏幕宽度（像素）
        int height = metric.heightPixels; // 屏幕高度（像素）
        // Both dimensions must exceed the bounds: 720x1280 picks MINI_KIND, while 480x800 or
        // 540x800 keeps MICRO_KIND.
        if (width > 480 && height > 800)// 根据屏幕大小确定缩略图大小
            thumbnailsType = MediaStore.Images.Thumbnails.MINI_KIND;
        else
            thumbnailsType = MediaStore.Images.Thumbnails.MICRO_KIND;
    }

    /**
     * Creates the shared instance on the first call; later calls ignore ctx and return the same
     * loader.
     */
    public static LocalImageLoader getInstance(final Context ctx) {
        if (myImageLoader2 == null) {
            myImageLoader2 = new LocalImageLoader(ctx, true); // 开5个线程处理本地图片
        }
        return myImageLoader2;
    }

    public void displayImage(final ImageViewCustom imageView,
                             final String url,
                             final int defaultResourceId,
                             final long id,
                             final boolean isLoadOnlyFromCache
                             ) {
        // When ImageViewCustom fires this callback, this method runs again with the same
        // arguments, so the image comes back from the cache or is loaded again.
        imageView.setCallBackWhenDrawRecycled(new ImageViewCustom.CallBackWhenDrawRecycled() {
            @Override
            public void dosthWhenDrawRecycled() {
                displayImage(imageView, url, defaultResourceId, id,isLoadOnlyFromCache);
            }
        });

        // For an empty or null url only the default resource is shown, and a default of -1 leaves
        // the view untouched.
        if( TextUtils.isEmpty(url))
        {
            if(defaultResourceId!=-1)
            {
                imageView.setImageResource(defaultResourceId);
            }
        }
        else
        {
            imageViews.put(imageView.hashCode(), url); // bind url to imageview,
            // to check whether it's
            // reused while loading
            // pictures
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            else {
                if (defaultResourceId != -1) // -1表示不需要默认项
                    imageView.setImageResource(defaultResourceId);
                if( !isLoadOnlyFromCache ) // 只有确定需要加载的时候才加载
                    queuePhoto(url, imageView, 0, id);
            }
        }

    }


    /**
     * 启动加载本地设备上的图片的线程的方法
     */
    private void queuePhoto(String url, ImageViewCustom imageView, int idType,
            long id) {
        // The lock comes from the shared per-url table, so tasks for the same url in different
        // views share it.
        ImageInfo imageInfo = new ImageInfo(url, imageView,
                getLockForUri(url), idType, id);

        Future future = null;
        Future oldFuture = futureMap.get(imageView);
        // Cancelling with interrupt stops the view's previous task if it has not finished. A task
        // already past decoding still rechecks the binding before it displays anything.
        if (oldFuture != null && !oldFuture.isCancelled()
                && !oldFuture.isDone()) {
            oldFuture.cancel(true); // 如果有已存在的任务，入队时先取消它
        }

        // After shutDown the task is dropped and the view keeps whatever the caller already set.
        if (!executorService4LocalPic.isShutdown()) {
            future = executorService4LocalPic
                    .submit(new PhotosLoader(imageInfo));
            futureMap.put(imageView, future);
        }
    }


    /**
     * Decodes in two passes. The first reads only the size into opts.outWidth; the second decodes
     * with inSampleSize set to outWidth / reqWidth, truncated. Example: outWidth 1000 and reqWidth
     * 300 give 3; an image narrower than reqWidth, or a reqWidth of 0 or less, decodes at scale 1.
     * Null or empty paths, exceptions and OutOfMemoryError all return null.
     */
    public Bitmap compressWithWidth(String picPath, float reqWidth) {
        // 在内存中生成位图，先进行初步压缩
        if (picPath == null || picPath.length() == 0)
            return null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            // 减少内存占用，颜色稍微失真一点点
            BitmapFactory.decodeFile(picPath, opts);

            try {
                // 再进行进一步压缩
                opts.inJustDecodeBounds = false;
                int scale = 1; // 图片宽度缩小倍数
                if (reqWidth > 0) {
                    scale = (int) (opts.outWidth / reqWidth);
                }
                if (scale <= 0)
                    scale = 1;
                opts.inSampleSize = scale;
                Bitmap bitmap = BitmapFactory.decodeFile(picPath, opts);
                if (bitmap == null)
                    return null;
                return bitmap;
            } catch (OutOfMemoryError e) {
            }
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * 判断 ImageView 是否已经被复用，即，加载完图片时 ImageView 是否已经和这里绑定过的 Url 不一致
     *
     * @param ImageInfo
     * @return
     */
    boolean imageViewReused(ImageInfo ImageInfo) {
        // True when the view has no binding or is now bound to a different url. The comparison
        // uses string equality, so rebinding to an equal url counts as not reused.
        String url = imageViews.get(ImageInfo.imageView.hashCode());
        if (url == null || !url.equals(ImageInfo.url))
            return true;
        return false;
    }


    /**
     * 本地图片加载任务对象
     *
     */
    private class ImageInfo {

        public String url;
        public ImageViewCustom imageView;
        public ReentrantLock loadFromUriLock; // 保证针对同一个 Uri 的图片不会同时解码、显示。
        public long id; // 对于 MediaStore 中的图片，为其 id 号，否则为 -1
        public  ImageInfo(String url,ImageViewCustom imageView,ReentrantLock loadFromUriLock, int idType,
                long id)
        {
            this.url=url;
            this.imageView=imageView;
            this.loadFromUriLock=loadFromUriLock;
            this.id=id;
        }

    }


    /**
     * Runs on the pool. Decoding and caching happen under the per-url lock, while the final reuse
     * check and the post happen after unlocking.
     */
    class PhotosLoader implements Runnable {
        ImageInfo imageInfo;

        PhotosLoader(ImageInfo imageInfo) {
            this.imageInfo = imageInfo;
        }

        @Override
        public void run() {

            ReentrantLock loadFromUriLock = imageInfo.loadFromUriLock;
            loadFromUriLock.lock();

            Bitmap bmp = null;
            // Read before the lock is used. It is the decode target for file paths and the basis
            // of the thumbnail width cap.
            int imageViewWidth = imageInfo.imageView.getCustomWidth();
            try {
                // 先判断 ImageView 是否已被复用
                if (imageViewReused(imageInfo)) {
                    return;
                }

                // 去磁盘中寻找图片
                if (imageInfo.id != -1) {
                    // 此处为本地图片，id 为其正整数
                    bmp = MediaStore.Images.Thumbnails.getThumbnail(
                            contentResolver, imageInfo.id, thumbnailsType,
                            null);
                    if (bmp == null) {
                        // This fallback decode always targets a width of 100, whatever the view's
                        // width.
                        bmp = compressWithWidth(imageInfo.url, 100); // 取不到缩略图时直接解码原图
                    }

                    if (bmp != null) {
                        int bmp_w = bmp.getWidth();
                        // Example: a view width of 200 gives a cap of 150, so a 320x240 thumbnail
                        // becomes 150x112 (240*150/320 in integer division) and the original
                        // bitmap is recycled.
                        int view_w = imageViewWidth * 3 / 4;

                        if (bmp_w > view_w) {
                            // 对从MediaStore中取出来的Bitmap，也要判断Bitmap是否比View大。

                            Bitmap bmp2 = Bitmap.createScaledBitmap(bmp,
                                    view_w, bmp.getHeight() * view_w / bmp_w,
                                    false);
                            bmp.recycle();
                            bmp = bmp2;
                        }
                    }
                } else {
                    // 此处按文件路径加载，id 为 -1
                    File f = new File(imageInfo.url);
                    // A missing file leaves bmp null, so nothing is cached and the displayer does
                    // not change the view.
                    if (f.exists()) {
                        bmp = compressWithWidth(imageInfo.url, imageViewWidth);
                    }

                }

                if (bmp != null) {
                    // Cached under the url even when the load came from a MediaStore id, so the
                    // next displayImage with that url is served from memory.
                    memoryCache.put(imageInfo.url, bmp);
                }

            } catch (Exception ex) {
            } finally {
                // Unlocking in finally means the early return for a reused view, and any
                // exception, still release the lock for other tasks on this url.
                loadFromUriLock.unlock();
            }

            // 加载期间 ImageView 可能已被复用，此时不再显示，避免错乱。
            if (imageViewReused(imageInfo)) {
                return;
            }

            // 通过 Runable 在 UI 线程中显示图片
            BitmapDisplayer bd = new BitmapDisplayer(bmp, imageInfo);
            // The display step runs on the handler's thread, where views may be touched.
            handler.post(bd);
        }
    }



    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageInfo imageInfo;

        public BitmapDisplayer(Bitmap b, ImageInfo p) {
            bitmap = b;
            imageInfo = p;
        }

        public void run() {
            // Checked again on the UI thread because the view can be rebound between the post and
            // this run.
            if (imageViewReused(imageInfo)) {
                return;
            }
            if (bitmap != null) {
                imageInfo.imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * 根据当前图片 Url 获取对应的锁(如果没有就创建且带缓存)
     *
     * @param url
     * @return
     */
    private ReentrantLock getLockForUri(String url) {
        // Creates and stores a lock the first time a url is requested, and later callers with an
        // equal url get the same lock while the entry is kept. WeakHashMap lets an entry go once
        // its key string is no longer strongly referenced.
        ReentrantLock lock = uriLocks.get(url);
        if (lock == null) {
            lock = new ReentrantLock();
            uriLocks.put(url, lock);
        }
        return lock;
    }

    /**
     * 通过 url 获取 bitmap 画像
     * @param url
     * @return
     */
    public Bitmap getBitmapFromCache(String url) {
        // A null url returns null without touching the cache.
        if( url != null )
          return memoryCache.get(url);
        return null;
    }

    public MemoryCache getMemoryCache() {
        return memoryCache;
    }

    public void clearCache(){
        memoryCache.clearAll();
    }

    /**
     * Stops the pool and clears the shared instance. Queued and running loads are interrupted, and
     * calls on this old loader afterwards no longer queue work.
     */
    public void shutDown() {
        shutdownAndAwaitTermination(this.executorService4LocalPic);
        myImageLoader2=null;
    }
    private  void shutdownAndAwaitTermination(ExecutorService pool) {
        pool.shutdown(); // Disable new tasks from being submitted
        // shutdown blocks new submissions; shutdownNow then drops queued tasks and interrupts
        // running ones, and no wait for termination follows.
        pool.shutdownNow(); // Cancel currently executing tasks
    }


}
