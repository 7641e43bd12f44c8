/*
 * Shows an image fetched from a URL, with a loading bitmap until it arrives and an error bitmap if
 * it fails. setUrl, or the url constructor, reports STATUS_LOADING and calls download, which names
 * a cache file under CACHE_FOLDER after the URL's last path segment, copies the stream there on a
 * background thread unless the file exists, and posts the outcome to a Handler created on the
 * constructing thread. handleMessage then sets status and imgFile, notifies the listener, decodes
 * the file or shows the error image, and plays the entry animation; with isFitH set, it also sizes
 * the view to the screen width.
 */
package com.lanvilix.uxinji.nobunaganoyabou.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvilix.uxinji.nobunaganoyabou.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;

/**********************************************
 * Needs: INTERNET, READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE permissions.
 **********************************************/
public class UrlImageView extends ImageView implements Handler.Callback {

    public static final int STATUS_ERROR = 0;
    public static final int STATUS_LOADING = 257;
    public static final int STATUS_FINISH = 258;

    /**
     * Decoded during field initialisation, which runs before either constructor body, in the
     * editor preview too; it is held softly, so get can return null under memory pressure, and
     * that null is what setImageBitmap then receives.
     */
    private SoftReference<Bitmap> loadingImg = new SoftReference<Bitmap>(BitmapFactory.decodeResource(getResources(),
            R.drawable.loading));
    private Bitmap errorImg;
    //图片下载成功时的图片
    private Bitmap finishedImg;
    private String url;
    //是否保证宽填满
    private boolean isFitH = false;
    //需要知道屏幕的宽度才能对图片的宽度进行设定
    private int screenW;
    private Animation animation;
    /**
     * External storage path plus .uxinji_cache, ending with a separator; null in the editor
     * preview.
     */
    public String CACHE_FOLDER;
    /**
     * Set only by handleMessage, from the file the current download wrote.
     */
    private File imgFile;
    private Handler handler;
    /**
     * Starts at 0, which equals STATUS_ERROR, until a url is set.
     */
    private int status;
    private OnStatusChangeListener onStatusChangeListener;

    /**
     * Shows the loading bitmap but starts no download; setUrl starts one.
     */
    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //AS预览的时候不加载真实的内容
        if (!isInEditMode()) {
            screenW = context.getResources().getDisplayMetrics().widthPixels;
            CACHE_FOLDER = new StringBuilder().append(
                    Environment.getExternalStorageDirectory().getAbsolutePath())
                    .append(File.separator)
                    .append(".uxinji_cache")
                    .append(File.separator).toString();
            animation = AnimationUtils.loadAnimation(context, R.anim.list_item_in);
            handler = new Handler(this);
            //显示等待下载的loading图片
            setImageBitmap(loadingImg.get());
            invalidate();
        }
    }

    public UrlImageView(Context context, String url) {
        //直接通过代码定义的情况
        super(context);
        this.url = url;
        //AS预览的时候不加载真实的内容
        if (!isInEditMode()) {
            screenW = context.getResources().getDisplayMetrics().widthPixels;
            CACHE_FOLDER = new StringBuilder().append(
                    Environment.getExternalStorageDirectory().getAbsolutePath())
                    .append(File.separator)
                    .append(".uxinji_cache")
                    .append(File.separator).toString();
            animation = AnimationUtils.loadAnimation(context, R.anim.list_item_in);
            handler = new Handler(this);
            // A null or empty url starts nothing and leaves status at its initial 0.
            if (url != null && url.length() != 0) {
                //设置了下载url就立刻下载
                status = STATUS_LOADING;
                if (onStatusChangeListener != null) {
                    onStatusChangeListener.onChange(status);
                }
                download();
            }
        }
    }

    public Bitmap getLoadingImg() {
        return loadingImg.get();
    }

    public void setLoadingImg(Bitmap loadingImg) {
        this.loadingImg = new SoftReference<Bitmap>(loadingImg);
    }

    public Bitmap getErrorImg() {
        return errorImg;
    }

    public void setErrorImg(Bitmap errorImg) {
        this.errorImg = errorImg;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Touches the view directly, so it is meant for the thread that built it. Each call starts its
     * own download thread, and handleMessage keeps only the outcome for the url that is current.
     */
    public void setUrl(String url) {
        this.url = url;
        status = STATUS_LOADING;
        setImageBitmap(loadingImg.get());
        invalidate();
        if (onStatusChangeListener != null) {
            onStatusChangeListener.onChange(status);
        }
        download();
    }

    /**
     * Applies to downloads that finish after the call.
     */
    public void setFitH(boolean isFitH) {
        this.isFitH = isFitH;
    }

    public int getStatus() {
        return status;
    }

    public OnStatusChangeListener getOnStatusChangeListener() {
        return onStatusChangeListener;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
        this.onStatusChangeListener = onStatusChangeListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            canvas.drawColor(Color.GRAY);
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * A failed mkdirs is not checked here; the file write that follows then fails and ends as
     * STATUS_ERROR.
     */
    private void download() {
        //创建目录
        File f = new File(CACHE_FOLDER);
        if (!f.exists()) {
            f.mkdirs();
        }
        // Captured so this thread keeps its own URL if setUrl replaces url meanwhile; this same
        // String object is what handleMessage compares.
        final String target = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any failure while naming the cache file (a URL without a separator, such as an
                // empty one), opening or copying the stream becomes STATUS_ERROR. The outcome
                // travels with its URL and file to the handler thread, which sets the fields.
                File file = null;
                int result;
                try {
                    //找到储存文件的路径和名字
                    file = new File(new StringBuilder().append(CACHE_FOLDER).append(
                            target.substring(target.lastIndexOf(File.separator)))
                            .toString());
                    writeUrlStreamToFile(new URL(target), file);
                    result = STATUS_FINISH;
                } catch (Exception e) {
                    result = STATUS_ERROR;
                }
                // The message code is always STATUS_ERROR (0). It only means the download ended;
                // the outcome travels in arg1.
                handler.sendMessage(handler.obtainMessage(STATUS_ERROR, result, 0, new Object[]{target, file}));
            }
        }).start();
    }

    private void writeUrlStreamToFile(URL httpTarget, File saveFile)
            throws Exception {
        // An existing file counts as cached, so no connection is made.
        if (!saveFile.exists()) {
            URLConnection connection = httpTarget.openConnection();
            connection.connect();
            InputStream ips = connection.getInputStream();
            // Written under another name and renamed once complete, so a download cut off midway
            // is never taken as cached.
            File part = new File(saveFile.getPath() + ".part");
            try {
                writeInputStreamToFile(ips, part);
            } finally {
                ips.close();//释放网络资源
            }
            part.renameTo(saveFile);
        }
    }

    private void writeInputStreamToFile(InputStream inputStream, File saveFile)
            throws IOException {
        byte[] b = new byte[4096];
        int len;
        // Creates or truncates the file, so a .part left by an earlier cut-off download is
        // overwritten.
        FileOutputStream fos = new FileOutputStream(saveFile);
        try {
            while ((len = inputStream.read(b)) != -1) {
                // Writes only the len bytes this read returned, since a read can fill less than
                // the 4096-byte buffer.
                fos.write(b, 0, len);
            }
            fos.flush();
        } finally {
            fos.close();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        //在UI线程中根据下载状态更新图片
        switch (message.what) {
            case STATUS_ERROR:
                Object[] outcome = (Object[]) message.obj;
                // A download that a later setUrl has replaced is dropped.
                if (outcome[0] != url) {
                    break;
                }
                // arg1 is STATUS_FINISH or STATUS_ERROR as set by download.
                status = message.arg1;
                imgFile = (File) outcome[1];
                if (onStatusChangeListener != null) {
                    onStatusChangeListener.onChange(status);
                }
                switch (status) {
                    case STATUS_ERROR:
                        //显示加载失败的图片
                        if (errorImg == null) {
                            errorImg = BitmapFactory.decodeResource(getResources(), R.drawable.fail);
                        }
                        setImageBitmap(errorImg);
                        break;
                    case STATUS_FINISH:
                        //加载完成的情况
                        finishedImg = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        setImageBitmap(finishedImg);
                        if (isFitH && finishedImg != null) {
                            // An 800x400 image gives w2h 2.0, so on a 1080-pixel-wide screen minH
                            // is 540 and the view fills the width at 540 pixels high.
                            float w2h = (float) finishedImg.getWidth() / finishedImg.getHeight();
                            int minH = (int) (screenW / w2h);
                            setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.FILL_PARENT,
                                    minH));
                        }
                        break;
                    case STATUS_LOADING:
                        setImageBitmap(loadingImg.get());
                }
                invalidate();
                //同时启动动画
                startAnimation(animation);
                break;
        }

        // false lets the Handler's own handleMessage run too, which for a plain Handler does
        // nothing.
        return false;
    }

    /**
     * Called from handleMessage on the handler's thread, and from setUrl on whichever thread calls
     * it.
     */
    public interface OnStatusChangeListener {
        void onChange(int status);
    }
}
