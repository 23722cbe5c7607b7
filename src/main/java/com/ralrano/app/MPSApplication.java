/*
 * Application class that keeps a static reference to itself and owns the shared services. These
 * are the image loader, an OEM BaseConfig loaded by reflection, a CacheDBManager, a lazily built
 * Volley RequestQueue and one shared VolleyRequestHelper. onCreate sets these up first, then
 * starts the push, analytics, sharing, customer-service and crash-report SDKs. addToRequestQueue
 * gives each request a tag, timeout and retry policy before queuing it, and cancelPendingRequests
 * cancels requests by that tag. Static flags such as mAppIsBackgroud carry state between
 * activities.
 */
package com.ralrano.app;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralrano.common.http.WithoutRetryPolicy;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.BaseConfig;
import com.ralrano.persistence.CacheDBManager;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MeiQiaImageLoader;
import com.ralrano.utils.VolleyRequestHelper;
import com.meiqia.core.callback.OnInitCallback;
import com.meiqia.meiqiasdk.util.MQConfig;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.bugly.Bugly;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import org.ebookdroid.EBookDroidApp;

public class MPSApplication extends EBookDroidApp {

    /**
     * Set in onCreate; instance() returns null before then.
     */
    private static MPSApplication instance;
    /**
     * This is the same ImageLoader singleton that initImageLoader configures, so it can be used
     * once onCreate has run.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();

    public static final String TAG = "GikooVolleyPatterns";
    private static RequestQueue volleyRequestQueue;
    private static VolleyRequestHelper requestHelper;

    private BaseConfig appConfig;
    public static boolean hasShowSuperGuide = false;

    /**
     * BaseActivity.onStop writes this flag, and BaseActivity.onResume reads it and clears it.
     */
    public static boolean mAppIsBackgroud =false;

    /**
     * Tries the reflective load again while appConfig is null; it stays null if the class still
     * cannot be loaded.
     */
    public BaseConfig getAppConfig() {
        if (appConfig == null)
            initOEMConfig();
        return appConfig;
    }

    private CacheDBManager mDBManager;
    /**
     * onCreate already creates and opens the manager, so this normally returns that instance; the
     * open happens only on the first lazy creation.
     */
    public CacheDBManager getDBManager(){
        if(mDBManager == null){
            mDBManager = CacheDBManager.getInstance(this);
            mDBManager.open();
        }
 return mDBManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initImageLoader(getApplicationContext());
        initOEMConfig();
        mDBManager = CacheDBManager.getInstance(this);
        mDBManager.open();
        // 极光推送
        JPushInterface.init(this);
        // 设置开启日志,发布时请关闭日志
        JPushInterface.setDebugMode(true);
        // 友盟
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        // 初始化分享 id, appsecret
        UMShareAPI.get( this );
        // The WeChat share ID and secret are looked up by package, so each package gets its own
        // pair.
        PlatformConfig.setWeixin(AppConfig.getWXShareAppID(AppConfig.getPackage()), AppConfig.getWXShareAppSecret(AppConfig.getPackage()));

        // 美洽
        MeiQiaImageLoader imageLoader = new MeiQiaImageLoader();
        // Both callbacks only log; a failed init does not stop startup.
        MQConfig.init(this, "YOUR_MEIQIA_APP_KEY", imageLoader, new OnInitCallback() {

            @Override
            public void onSuccess(String clientId) {
                // 初始化成功
                Log.v("mps", "init mechat sdk success!");
            }

            @Override
            public void onFailure(int code, String message) {
                // 初始化失败
                Log.v("mps", "init mechat sdk failed!");
            }
        });
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in the secondary dex files can
        // be loaded during startup.
        MultiDex.install(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Clears only the image memory cache; the disk cache is kept.
        imageLoader.clearMemoryCache();
    }

    public static synchronized MPSApplication instance() {
        return instance;
    }

    public void initOEMConfig() {
        // The config class is found by package name with dots turned into underscores, e.g. a.b.c
        // loads com.ralrano.oem.controller.a_b_c; it needs a public no-argument constructor.
        String className = getPackageName().replace(".", "_");
        try {
            // Any failure is printed and appConfig keeps its value, null on the first call. That
            // covers a missing class, a class that is not a BaseConfig, or one with no accessible
            // no-argument constructor.
            Class<?> targetClass = Class.forName("com.ralrano.oem.controller." + className);
            BaseConfig config = (BaseConfig) targetClass.newInstance();
            this.appConfig = config;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public VolleyRequestHelper getAppRequestHelper() {
        return initRequestHelper();
    }

    public VolleyRequestHelper getAppRequestHelper(String tag) {
        return initRequestHelper(tag);
    }

    /**
     * initialize request helper instance if not initialize and update volley request tag if
     * reused request
     */
    private VolleyRequestHelper initRequestHelper() {
        // The first call creates the single helper and later calls reuse it. Each call also resets
        // its tag, to null here, so a tag set by an earlier getAppRequestHelper(tag) does not
        // remain.
        if (requestHelper == null) {
            synchronized (VolleyRequestHelper.class) {
                if (requestHelper == null) {
                    requestHelper = new VolleyRequestHelper(this);
                }
            }
        }
        //update request tag
        requestHelper.setVolleyTag(null);
        return requestHelper;
    }

    private VolleyRequestHelper initRequestHelper(String tag) {
        // The helper is shared, so the latest call sets its tag. For example,
        // getAppRequestHelper("kooko_login") followed by getAppRequestHelper() leaves the tag
        // null.
        if (requestHelper == null) {
            synchronized (VolleyRequestHelper.class) {
                if (requestHelper == null) {
                    requestHelper = new VolleyRequestHelper(this, tag);
                }
            }
        }
        //update request tag
        requestHelper.setVolleyTag(tag);
        return requestHelper;
    }

    /**
     * The default {@link RequestQueue} for doing normal volley.
     */
    private RequestQueue getRequestQueue() {
        // Built on first use from the application instance, so onCreate must have run first.
        if (volleyRequestQueue == null) {
            volleyRequestQueue = Volley.newRequestQueue(instance);
        }
        return volleyRequestQueue;
    }

    /**
     * Adds the specified request to the global queue, if tag is specified then it is used else
     * Default TAG is used.
     */
    protected <T> void addToRequestQueue(Request<T> req, String tag, int timeout, boolean isSetRetry) {
        // A null request is ignored and an empty tag becomes TAG. A timeout of 0 or less becomes
        // 180000 ms. With retry on, Volley allows one retry and multiplies the timeout by
        // DEFAULT_BACKOFF_MULT (1), so the retry waits 180000 + 180000 = 360000 ms.
        if (req != null) {
            // set the default tag if tag is empty
            req.setTag(GeneralTools.isEmpty(tag) ? TAG : tag);
            if (timeout <= 0)
                timeout = 3 * 60 * 1000;

            if (isSetRetry)
            // 超时重试
                req.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            else
            // 不重试
                req.setRetryPolicy(new WithoutRetryPolicy());
            getRequestQueue().add(req);
        }
    }

    /**
     * Cancels all pending requests by the specified TAG, it is important to specify a TAG so that
     * the pending/ongoing requests can be cancelled.
     */
    protected void cancelPendingRequests(Object tag) {
        // Nothing happens if the queue was never created. The tag must equal the one used when
        // adding, which is TAG when none was given.
        if (volleyRequestQueue != null) {
            volleyRequestQueue.cancelAll(tag);
        }
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static void initImageLoader(Context context) {

        // Decoding threads run at priority NORM_PRIORITY - 2 = 3. LIFO loads the most recently
        // requested image first. The memory cache keeps one size per URI, and disk files are named
        // by MD5.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator()) // 将保存的时候的URI名称用MD5 加密
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
    }
}
