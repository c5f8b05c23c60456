/*
 * Plain holder for audio feature settings; the no-argument constructor selects 16000 Hz input and
 * 80-dimensional features.
 */
package com.k2fsa.sherpa.ncnn;

public class FeatureExtractorConfig {
  public float sampleRate;
  public int featureDim;

  public FeatureExtractorConfig() {
    this.sampleRate = 16000.0f;
    this.featureDim = 80;
  }

  public FeatureExtractorConfig(float sampleRate, int featureDim) {
    this.sampleRate = sampleRate;
    this.featureDim = featureDim;
  }
}
