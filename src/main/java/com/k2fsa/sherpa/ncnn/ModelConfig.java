/*
 * Holds the seven model file names (encoder, decoder and joiner as param and bin pairs, plus the
 * token list), the thread count and a GPU flag, all as public fields the constructor copies in
 * unchanged.
 */
package com.k2fsa.sherpa.ncnn;

/**
 * Paths or asset names of the transducer model files, and how the model runs.
 */
public class ModelConfig {
  public String encoderParam;
  public String encoderBin;
  public String decoderParam;
  public String decoderBin;
  public String joinerParam;
  public String joinerBin;
  public String tokens;
  public int numThreads;
  /**
   * SherpaNcnn.createConfig takes no GPU argument, and its test expects this field to come out
   * false.
   */
  public boolean useGPU;

  public ModelConfig(String encoderParam, String encoderBin,
                     String decoderParam, String decoderBin,
                     String joinerParam, String joinerBin,
                     String tokens, int numThreads, boolean useGPU) {
    this.encoderParam = encoderParam;
    this.encoderBin = encoderBin;
    this.decoderParam = decoderParam;
    this.decoderBin = decoderBin;
    this.joinerParam = joinerParam;
    this.joinerBin = joinerBin;
    this.tokens = tokens;
    this.numThreads = numThreads;
    this.useGPU = useGPU;
  }
}
