/*
 * Owns at most one native recognizer handle and wraps each SherpaNcnn call in synchronized
 * methods, so one instance can be shared between threads. init creates the recognizer and replaces
 * any previous one. While no recognizer exists, the streaming methods do nothing or return false
 * or an empty string. release frees the recognizer, and finalize calls release as a last resort.
 */
package com.k2fsa.sherpa.ncnn;

import android.content.res.AssetManager;
import android.util.Log;

public class SherpaNcnnManager {
    private static final String TAG = "SherpaNcnnManager";
    /**
     * Zero means no native recognizer is held; every method checks this before calling native
     * code.
     */
    private long nativePtr = 0;

    public SherpaNcnnManager() {
        Log.i(TAG, "SherpaNcnnManager instance created");
    }

    public synchronized boolean init(AssetManager assetManager, RecognizerConfig config) {
        try {
            // Deleting the old recognizer before creating a new one keeps repeated init calls from
            // leaking native memory.
            if (nativePtr != 0) {
                Log.w(TAG, "Re-initializing. Deleting old recognizer pointer: " + nativePtr);
                SherpaNcnn.delete(nativePtr);
                nativePtr = 0;
            }

            // 优先尝试从 assetManager 加载。如果是从文件加载，则传 null
            if (assetManager != null) {
                Log.i(TAG, "Initializing from assets...");
                nativePtr = SherpaNcnn.newFromAsset(assetManager, config);
            } else {
                Log.i(TAG, "Initializing from files...");
                nativePtr = SherpaNcnn.newFromFile(config);
            }
            
            Log.i(TAG, "Native recognizer initialized. Ptr: " + nativePtr);
            // A zero handle from the native constructor counts as failure, and thrown errors are
            // also reported as false.
            return nativePtr != 0;
        } catch (Throwable e) {
            Log.e(TAG, "Failed to initialize native recognizer: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public synchronized void acceptWaveform(float[] samples, float sampleRate) {
        if (nativePtr != 0) {
            SherpaNcnn.acceptWaveform(nativePtr, samples, sampleRate);
        }
    }

    public synchronized void decode() {
        if (nativePtr != 0) {
            SherpaNcnn.decode(nativePtr);
        }
    }

    public synchronized boolean isReady() {
        if (nativePtr != 0) {
            return SherpaNcnn.isReady(nativePtr);
        }
        return false;
    }

    public synchronized boolean isEndpoint() {
        if (nativePtr != 0) {
            return SherpaNcnn.isEndpoint(nativePtr);
        }
        return false;
    }

    public synchronized void reset(boolean recreate) {
        if (nativePtr != 0) {
            SherpaNcnn.reset(nativePtr, recreate);
        }
    }

    public synchronized String getText() {
        if (nativePtr != 0) {
            String result = SherpaNcnn.getText(nativePtr);
            // A null from native code is mapped to an empty string, so this method never returns
            // null.
            return result != null ? result : "";
        }
        return "";
    }

    public synchronized void release() {
        if (nativePtr != 0) {
            Log.i(TAG, "Releasing native recognizer pointer: " + nativePtr);
            SherpaNcnn.delete(nativePtr);
            // Clearing the handle makes a second release, or the later finalize call, do nothing
            // instead of deleting twice.
            nativePtr = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }
}
