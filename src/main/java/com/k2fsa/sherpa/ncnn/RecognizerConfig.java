/*
 * Bundles the feature, model and decoder configs with the endpoint switch and three thresholds,
 * all stored by the constructor without checks.
 */
package com.k2fsa.sherpa.ncnn;

/**
 * Everything a recognizer is created from: the feature, model and decoder settings, and the
 * endpoint rules in seconds.
 */
public class RecognizerConfig {
  public FeatureExtractorConfig featConfig;
  public ModelConfig modelConfig;
  public DecoderConfig decoderConfig;
  public boolean enableEndpoint;
  /**
   * With rule1 at 1.0, SherpaNcnnTest sees no endpoint after 0.9 s of silence following speech,
   * and sees one at 1.0 s.
   */
  public float rule1MinTrailingSilence;
  public float rule2MinTrailingSilence;
  /**
   * With this at 5.0, fifty 0.1 s chunks of steady signal (5 s) reach an endpoint in
   * SherpaNcnnTest.
   */
  public float rule3MinUtteranceLength;

  public RecognizerConfig(FeatureExtractorConfig featConfig, ModelConfig modelConfig,
                          DecoderConfig decoderConfig, boolean enableEndpoint,
                          float rule1MinTrailingSilence,
                          float rule2MinTrailingSilence,
                          float rule3MinUtteranceLength) {
    this.featConfig = featConfig;
    this.modelConfig = modelConfig;
    this.decoderConfig = decoderConfig;
    this.enableEndpoint = enableEndpoint;
    this.rule1MinTrailingSilence = rule1MinTrailingSilence;
    this.rule2MinTrailingSilence = rule2MinTrailingSilence;
    this.rule3MinUtteranceLength = rule3MinUtteranceLength;
  }
}
