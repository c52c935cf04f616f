/*
 * Holds a contact's picture as two raw byte arrays (small and large), a version number, and a
 * decoded small bitmap kept as a cache. The cache is wrapped in SerializedBitmap so the whole
 * object can still go through Java serialization. Only the cache getter and setter are
 * synchronized; the byte-array accessors are not. equals(Photo) compares image contents, not
 * references.
 */
package com.melridex.synapse.Databases.Contact;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Arrays;

public class Photo implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private int mVersion = 0;
    private byte[] mSmallImage = null;
    private byte[] mLargeImage = null;
    
    /**
     * Holds nothing until setSmallImageBitmapCached is called; callers such as IMMsg.setTalker
     * fill it lazily from mSmallImage.
     */
    private SerializedBitmap mSmallImageBitmapCached = null;
    
    /**
     * Overloads rather than overrides Object.equals, so calls through an Object reference,
     * including collections, still use identity. Version and bitmap cache are ignored. When both
     * small images are present they must match byte for byte, and then the large images must both
     * match or both be null. When both small images are null, the result is true only if both
     * large images are null. For example, small {1,2} versus {1,2} with both large images null
     * gives true, but small null versus {1} gives false.
     */
    public boolean equals(Photo other) {
        if (other == null) {
            return false;
        } else if (this.mSmallImage != null && other.getSmallImage() != null) {
            if (!Arrays.equals(this.mSmallImage, other.getSmallImage())) {
                return false;
            }
            if (this.mLargeImage != null && other.getLargeImage() != null) {
                return Arrays.equals(this.mLargeImage, other.getLargeImage());
            } else if (this.mLargeImage == null && other.getLargeImage() == null) {
                return true;
            }
        } else if (this.mSmallImage == null && other.getSmallImage() == null) {
            if (this.mLargeImage == null && other.getLargeImage() == null) {
                return true;
            }
        }

        return false;
    }
    
    public byte[] getLargeImage() {
        return mLargeImage;
    }
    
    public byte[] getSmallImage() {
        return mSmallImage;
    }
    
    /**
     * Returns null both when no cache was ever set and after it was cleared with a null bitmap.
     */
    public synchronized Bitmap getSmallImageBitmapCached() {
        if (mSmallImageBitmapCached != null) {
            return mSmallImageBitmapCached.getBitmap();
        } else {
            return null;
        }
    }
    
    public int getVersion() {
        return mVersion;
    }

    public void setLargeImage(byte[] image) {
        mLargeImage = image;
    }
    
    public void setSmallImage(byte[] image) {
        mSmallImage = image;
    }
    
    /**
     * A null bitmap clears the cache; any other bitmap is wrapped so the field stays serializable.
     */
    public synchronized void setSmallImageBitmapCached(Bitmap bitmap) {
        if (bitmap == null) {
            mSmallImageBitmapCached = null;
        } else {
            mSmallImageBitmapCached = new SerializedBitmap(bitmap);
        }
    }
    
    public void setVersion(int version) {
        mVersion = version;
    }
}
