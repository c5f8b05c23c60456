/*
 * Static bridge to a native speech recognizer. The static block loads the native libraries once,
 * createConfig builds the nested configuration objects from flat primitive and string arguments,
 * and the native methods act on a recognizer addressed by a long handle. A handle comes from
 * newFromFile or newFromAsset and is passed to every other native call until delete frees it.
 */
package com.k2fsa.sherpa.ncnn;

import android.content.res.AssetManager;
import android.util.Log;

public class SherpaNcnn {
  private static final String TAG = "SherpaNcnnJni";

  static {
    try {
      System.loadLibrary("ncnn");
      System.loadLibrary("sherpa-ncnn-jni");
      Log.i(TAG, "Native libraries loaded successfully (v2.1.15 with MTK fix)");
    } catch (Throwable e) {
      Log.e(TAG, "Failed to load native libraries: " + e.getMessage());
    }
  }

  /**
   * Only logs, but calling it forces the static block, and with it the library loading, to run.
   */
  public static void initClass() {
      Log.i(TAG, "initClass called from Unity");
  }

  public static String testBridge() {
    Log.i(TAG, "testBridge called");
    return "Java-Bridge-OK";
  }

  public static RecognizerConfig createConfig(
      float sampleRate, int featureDim,
      String encoderParam, String encoderBin,
      String decoderParam, String decoderBin,
      String joinerParam, String joinerBin,
      String tokens, int numThreads,
      String decodingMethod, int numActivePaths,
      boolean enableEndpoint,
      float rule1MinTrailingSilence,
      float rule2MinTrailingSilence,
      float rule3MinUtteranceLength) {
      // Null model paths become empty strings and a null method becomes greedy_search. Any failure
      // yields null instead of an exception, so callers must check for null.
      try {
          Log.i(TAG, "Factory createConfig started. Params: SR=" + sampleRate);
          FeatureExtractorConfig featCfg = new FeatureExtractorConfig(sampleRate, featureDim);
          ModelConfig modelCfg = new ModelConfig(
              encoderParam != null ? encoderParam : "",
              encoderBin != null ? encoderBin : "",
              decoderParam != null ? decoderParam : "",
              decoderBin != null ? decoderBin : "",
              joinerParam != null ? joinerParam : "",
              joinerBin != null ? joinerBin : "",
              tokens != null ? tokens : "",
              numThreads, false);
          DecoderConfig decCfg = new DecoderConfig(decodingMethod != null ? decodingMethod : "greedy_search", numActivePaths);
          Log.i(TAG, "Sub-configs created. Creating RecognizerConfig...");
          RecognizerConfig config = new RecognizerConfig(featCfg, modelCfg, decCfg,
              enableEndpoint,
              rule1MinTrailingSilence,
              rule2MinTrailingSilence,
              rule3MinUtteranceLength);
          Log.i(TAG, "RecognizerConfig created successfully");
          return config;
      } catch (Throwable e) {
          Log.e(TAG, "FATAL ERROR in createConfig: " + e.toString());
          e.printStackTrace();
          return null;
      }
  }

  /**
   * Each returns a handle to a new native recognizer; SherpaNcnnManager treats 0 as failure.
   */
  public static native long newFromFile(RecognizerConfig config);
  public static native long newFromAsset(AssetManager manager, RecognizerConfig config);
  public static native void delete(long ptr);
  public static native void acceptWaveform(long ptr, float[] samples, float sampleRate);
  public static native void inputFinished(long ptr);
  public static native boolean isReady(long ptr);
  public static native void decode(long ptr);
  public static native boolean isEndpoint(long ptr);
  public static native void reset(long ptr, boolean recreate);
  public static native String getText(long ptr);
}
