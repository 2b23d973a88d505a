/*
 * Holds one attached photo: a full-size bitmap, its thumbnail and the file path of each, plus a
 * second copy of the full-size path taken when the object is built. setBmFilePath does not touch
 * that backup, so callers can change the working path and still read the path the photo started
 * with. Only setBmFilePathBackup replaces it.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * 附加照片的object,保存圖片、縮圖與其檔案路徑
 * @param bmImg 原始尺寸的位圖
 * @param bmFilePath 原始尺寸位圖的檔案路徑
 * @param bmThumbnail 縮圖
 * @param bmThumbnailFilePath 縮圖的檔案路徑
 */
public class AttachedPhoto
{
    private Bitmap bmImg;
    private String bmFilePath;
    private Bitmap bmThumbnail;
    private String bmThumbnailFilePath;
    /**
     * Set once in each constructor from the path passed in, and changed later only through
     * setBmFilePathBackup.
     */
    private String bmFilePathBackup;

    public AttachedPhoto(Bitmap bmImg, String bmFilePath, Bitmap bmThumbnail, String bmThumbnailFilePath)
    {
        this.bmImg = bmImg;
        this.bmFilePath = bmFilePath;
        this.bmThumbnail = bmThumbnail;
        this.bmThumbnailFilePath = bmThumbnailFilePath;

        // bmFilePath must be non-null here, or construction fails with a NullPointerException.
        bmFilePathBackup = bmFilePath.substring(0);
    }

    /**
     * Path-only form: both bitmaps stay null until setBmImg and setBmThumbnail are called, so
     * getters may return null.
     */
    public AttachedPhoto(String bmFilePath, String bmThumbnailFilePath)
    {
        this.bmFilePath = bmFilePath;
        this.bmThumbnailFilePath = bmThumbnailFilePath;

        bmFilePathBackup = bmFilePath.substring(0);
    }

    public Bitmap getBmImg()
    {
        return bmImg;
    }

    public void setBmImg(Bitmap bmImg)
    {
        this.bmImg = bmImg;
    }

    public String getBmFilePath()
    {
        return bmFilePath;
    }

    public void setBmFilePath(String bmFilePath)
    {
        this.bmFilePath = bmFilePath;
    }

    public Bitmap getBmThumbnail()
    {
        return bmThumbnail;
    }

    public void setBmThumbnail(Bitmap bmThumbnail)
    {
        this.bmThumbnail = bmThumbnail;
    }

    public String getBmThumbnailFilePath()
    {
        return bmThumbnailFilePath;
    }

    public void setBmThumbnailFilePath(String bmThumbnailFilePath)
    {
        this.bmThumbnailFilePath = bmThumbnailFilePath;
    }

    public String getBmFilePathBackup()
    {
        // Each read is logged at debug level under the tag "AttachedPhoto".
        Log.d("AttachedPhoto", "getBmFilePathBackup=>" + bmFilePathBackup);
        return bmFilePathBackup;
    }

    public void setBmFilePathBackup(String bmFilePathBackup)
    {
        this.bmFilePathBackup = bmFilePathBackup;
    }
}
