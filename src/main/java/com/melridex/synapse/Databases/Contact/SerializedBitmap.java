/*
 * Lets an Android Bitmap travel through Java serialization. The bitmap field is transient, and the
 * custom writeObject and readObject store it as PNG bytes and decode it back through ImageUtils.
 */
package com.melridex.synapse.Databases.Contact;

import android.graphics.Bitmap;

import com.melridex.synapse.Utilities.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializedBitmap implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private transient Bitmap mBitmap;
    
    public SerializedBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }
    
    /**
     * Copies bytes one at a time until read() reports -1, then decodes the collected bytes. The
     * data therefore has no length prefix and ends where the stream's reads end.
     */
    private void readObject(ObjectInputStream aInputStream) throws IOException {
        ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
        while (true) {
            int oneByte = aInputStream.read();
            if (oneByte == -1) break;
            aByteArrayOutputStream.write(oneByte);
        }

        byte[] bytes = aByteArrayOutputStream.toByteArray();
        mBitmap = ImageUtils.decodeByteArray(bytes);
    }

    /**
     * Writes only the PNG bytes. PNG is lossless and ignores the quality argument, so the 0 does
     * not reduce fidelity.
     */
    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.PNG, 0, aByteArrayOutputStream);
        byte[] bytes = aByteArrayOutputStream.toByteArray();
        aOutputStream.write(bytes, 0, bytes.length);
    }
    
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
