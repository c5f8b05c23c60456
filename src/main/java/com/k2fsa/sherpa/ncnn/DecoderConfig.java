/*
 * Plain holder for the decoding method name and the active-path count; the no-argument constructor
 * selects greedy search with four paths.
 */
package com.k2fsa.sherpa.ncnn;

public class DecoderConfig {
  public String method;
  public int numActivePaths;

  public DecoderConfig() {
    this.method = "greedy_search";
    this.numActivePaths = 4;
  }

  public DecoderConfig(String method, int numActivePaths) {
    this.method = method;
    this.numActivePaths = numActivePaths;
  }

}
