/*
 * Tests the Java side of the sherpa-ncnn binding under Robolectric: createConfig's mapping of its
 * arguments, SherpaNcnnManager's init from files and from assets, streaming to an endpoint, and
 * the raw handle calls. The model files are empty files in a temporary folder, or names under
 * model/ in the test assets. Log lines under the SherpaNcnnManager tag count how often a
 * recognizer is deleted or released.
 */
package com.k2fsa.sherpa.ncnn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SherpaNcnnTest {
    /**
     * The order matches createConfig's seven file arguments: encoder, decoder and joiner as param
     * and bin pairs, then tokens.
     */
    private static final String[] MODEL_FILES = {
        "encoder.param", "encoder.bin", "decoder.param", "decoder.bin", "joiner.param", "joiner.bin", "tokens.txt"
    };

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /** A config naming the model files in prefix, as the game builds it: 16 kHz, endpoints after 1 s of silence or 5 s. */
    private static RecognizerConfig config(String prefix, boolean enableEndpoint) {
        String[] f = new String[MODEL_FILES.length];
        for (int i = 0; i < f.length; i++) f[i] = prefix + MODEL_FILES[i];
        // Arguments: 16 kHz, 80 features, 1 thread, greedy_search with 4 active paths, then rules
        // of 1.0 s and 1.2 s of silence and 5.0 s of utterance.
        return SherpaNcnn.createConfig(16000, 80, f[0], f[1], f[2], f[3], f[4], f[5], f[6], 1,
                "greedy_search", 4, enableEndpoint, 1.0f, 1.2f, 5.0f);
    }

    private RecognizerConfig configWithFiles(boolean enableEndpoint) throws Exception {
        // Empty files are enough for init to succeed in these tests; only missing ones make it
        // fail.
        for (String name : MODEL_FILES) dir.newFile(name);
        return config(dir.getRoot() + "/", enableEndpoint);
    }

    private static int logsContaining(String tag, String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.contains(text)) n++;
        return n;
    }

    @Test
    public void initClassLoadsNativeLibrariesAndBridgeAnswers() {
        SherpaNcnn.initClass();
        assertEquals("Java-Bridge-OK", SherpaNcnn.testBridge());
        // A missing model gives a zero handle instead of an exception.
        assertEquals(0, SherpaNcnn.newFromFile(config("/nonexistent/", true)));
    }

    @Test
    public void createConfigMapsArgumentsAndReplacesNulls() {
        RecognizerConfig c = SherpaNcnn.createConfig(8000, 40, "ep", "eb", "dp", "db", "jp", "jb", "tk", 2,
                "modified_beam_search", 8, true, 2.4f, 1.2f, 20f);
        assertEquals(8000f, c.featConfig.sampleRate, 0);
        assertEquals(40, c.featConfig.featureDim);
        assertEquals(Arrays.asList("ep", "eb", "dp", "db", "jp", "jb", "tk"), Arrays.asList(
                c.modelConfig.encoderParam, c.modelConfig.encoderBin, c.modelConfig.decoderParam,
                c.modelConfig.decoderBin, c.modelConfig.joinerParam, c.modelConfig.joinerBin, c.modelConfig.tokens));
        assertEquals(2, c.modelConfig.numThreads);
        // No argument sets useGPU, so it comes out false.
        assertFalse(c.modelConfig.useGPU);
        assertEquals("modified_beam_search", c.decoderConfig.method);
        assertEquals(8, c.decoderConfig.numActivePaths);
        assertTrue(c.enableEndpoint);
        assertEquals(2.4f, c.rule1MinTrailingSilence, 0);
        assertEquals(1.2f, c.rule2MinTrailingSilence, 0);
        assertEquals(20f, c.rule3MinUtteranceLength, 0);

        RecognizerConfig nulls = SherpaNcnn.createConfig(16000, 80, null, null, null, null, null, null, null, 1,
                null, 4, false, 0, 0, 0);
        assertEquals("", nulls.modelConfig.encoderParam);
        assertEquals("", nulls.modelConfig.tokens);
        assertEquals("greedy_search", nulls.decoderConfig.method);
    }

    @Test
    public void initFromFilesNeedsEveryModelFileAndReinitFreesTheOld() throws Exception {
        SherpaNcnnManager manager = new SherpaNcnnManager();
        RecognizerConfig config = configWithFiles(true);
        assertTrue(manager.init(null, config));
        assertTrue(manager.init(null, config));
        // The second init logs the deletion of the first recognizer exactly once.
        assertEquals(1, logsContaining("SherpaNcnnManager", "Deleting old recognizer"));

        assertTrue(new File(dir.getRoot(), "joiner.bin").delete());
        // A failed init leaves no usable recognizer: input is taken, but isReady stays false.
        assertFalse(manager.init(null, config));
        manager.acceptWaveform(new float[1600], 16000);
        assertFalse(manager.isReady());
    }

    @Test
    public void initFromAssetsOpensEachNameThroughTheManager() {
        SherpaNcnnManager manager = new SherpaNcnnManager();
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // With an AssetManager, the names are opened as assets, so model/ must exist in the test
        // assets while missing/ does not.
        assertTrue(manager.init(assets, config("model/", true)));
        assertFalse(manager.init(assets, config("missing/", true)));
    }

    @Test
    public void streamingReachesEndpointAfterTrailingSilenceAndResetClearsIt() throws Exception {
        SherpaNcnnManager manager = new SherpaNcnnManager();
        assertTrue(manager.init(null, configWithFiles(true)));
        // 1600 samples at 16000 Hz is 0.1 s.
        float[] speech = new float[1600];
        Arrays.fill(speech, 0.3f);
        manager.acceptWaveform(speech, 16000);
        assertTrue(manager.isReady());
        manager.decode();
        assertFalse(manager.isReady());
        // Nine silent chunks are 0.9 s, short of rule1's 1.0 s; the tenth makes 1.0 s and the
        // endpoint appears.
        for (int i = 0; i < 9; i++) manager.acceptWaveform(new float[1600], 16000);
        manager.decode();
        assertFalse(manager.isEndpoint());
        manager.acceptWaveform(new float[1600], 16000);
        manager.decode();
        assertTrue(manager.isEndpoint());
        assertEquals("", manager.getText());
        manager.reset(false);
        assertFalse(manager.isEndpoint());

        // Fifty chunks of 0.1 s are 5 s, which meets rule3's 5.0 s minimum utterance length even
        // without silence.
        for (int i = 0; i < 50; i++) manager.acceptWaveform(speech, 16000);
        manager.decode();
        assertTrue(manager.isEndpoint());
        manager.release();
    }

    @Test
    public void handleTakesInputFinishedAndIsDeleted() throws Exception {
        long ptr = SherpaNcnn.newFromFile(configWithFiles(true));
        assertNotEquals(0, ptr);
        SherpaNcnn.acceptWaveform(ptr, new float[1600], 16000);
        // After inputFinished, a single 0.1 s chunk is ready to decode.
        SherpaNcnn.inputFinished(ptr);
        assertTrue(SherpaNcnn.isReady(ptr));
        SherpaNcnn.decode(ptr);
        assertEquals("", SherpaNcnn.getText(ptr));
        // A handle from newFromFile is freed only by delete; the manager does not own it.
        SherpaNcnn.delete(ptr);
    }

    @Test
    public void withoutRecognizerTheManagerAnswersFalseAndEmpty() {
        SherpaNcnnManager manager = new SherpaNcnnManager();
        // Without init, each call is a no-op or answers false or empty, and none throws.
        manager.acceptWaveform(new float[1600], 16000);
        manager.decode();
        manager.reset(true);
        assertFalse(manager.isReady());
        assertFalse(manager.isEndpoint());
        assertEquals("", manager.getText());
    }

    @Test
    public void releaseFreesOnceAndFinalizeFreesWhatWasNotReleased() throws Throwable {
        RecognizerConfig config = configWithFiles(true);
        SherpaNcnnManager released = new SherpaNcnnManager();
        assertTrue(released.init(null, config));
        released.release();
        released.release();
        // release twice and then finalize log Releasing only once, so a second free never happens.
        released.finalize();
        assertEquals(1, logsContaining("SherpaNcnnManager", "Releasing"));

        SherpaNcnnManager abandoned = new SherpaNcnnManager();
        assertTrue(abandoned.init(null, config));
        // finalize frees a recognizer that was never released, and getText answers empty
        // afterwards.
        abandoned.finalize();
        assertEquals(2, logsContaining("SherpaNcnnManager", "Releasing"));
        assertEquals("", abandoned.getText());
    }
}
