/*
 * Acts as the Unity host from the command line: launches the app's launcher activity, shows the
 * login form and optionally applies a state JSON. It then builds a recognizer config from the
 * model folder and feeds the WAV to SherpaNcnnManager in 100 ms chunks, printing the text at each
 * endpoint. After the recognizer is released it hides the form again.
 */
package com.alratix.metaverse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alratix.metaverse.nativelogin.NativeLoginOverlay;
import com.k2fsa.sherpa.ncnn.RecognizerConfig;
import com.k2fsa.sherpa.ncnn.SherpaNcnn;
import com.k2fsa.sherpa.ncnn.SherpaNcnnManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Plays Unity's part, as the game does, under Robolectric: launches the app, shows the login form
 * (with -Dstate as C#'s state JSON), then runs the speech recognizer over -Daudio (a 16-bit mono
 * WAV) with the model files in -Dmodel, printing each endpoint. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Sends Android log output, including what the UnityPlayer class logs for each message to
        // the game, to the console.
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();

        NativeLoginOverlay.show(activity);
        String state = System.getProperty("state");
        // The state property is optional; without it the form keeps its initial state.
        if (state != null) NativeLoginOverlay.updateState(activity, state);
        System.out.println("Login form showing: " + NativeLoginOverlay.isShowing());

        SherpaNcnn.initClass();
        System.out.println("Bridge: " + SherpaNcnn.testBridge());
        String model = System.getProperty("model", "model") + "/";
        // Arguments: 16 kHz, 80 features, the seven model files, 2 threads, greedy_search with 4
        // active paths, endpoints on, rules of 2.4 s, 1.2 s and 20 s.
        RecognizerConfig config = SherpaNcnn.createConfig(16000, 80,
                model + "encoder_jit_trace-pnnx.ncnn.param", model + "encoder_jit_trace-pnnx.ncnn.bin",
                model + "decoder_jit_trace-pnnx.ncnn.param", model + "decoder_jit_trace-pnnx.ncnn.bin",
                model + "joiner_jit_trace-pnnx.ncnn.param", model + "joiner_jit_trace-pnnx.ncnn.bin",
                model + "tokens.txt", 2, "greedy_search", 4, true, 2.4f, 1.2f, 20f);
        SherpaNcnnManager recognizer = new SherpaNcnnManager();
        // Null assets makes init open the config's names as file paths, as SherpaNcnnTest also
        // does.
        System.out.println("Recognizer init: " + recognizer.init(null, config));

        AudioInputStream wav = AudioSystem.getAudioInputStream(new File(System.getProperty("audio", "audio.wav")));
        AudioFormat format = wav.getFormat();
        // Only 16-bit mono is accepted, because the loop below reads each sample with getShort.
        if (format.getSampleSizeInBits() != 16 || format.getChannels() != 1) {
            throw new IllegalArgumentException("The WAV must be 16-bit mono PCM: " + format);
        }
        ByteBuffer pcm = ByteBuffer.wrap(wav.readAllBytes())
                .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        float rate = format.getSampleRate();
        // A tenth of the sample rate gives 100 ms chunks; at 16000 Hz that is 1600 samples.
        float[] chunk = new float[(int) (rate / 10)];
        long fed = 0;
        while (pcm.remaining() >= 2) {
            int n = 0;
            while (n < chunk.length && pcm.remaining() >= 2) chunk[n++] = pcm.getShort() / 32768f;
            // The last chunk may be short; copying only n samples keeps stale values from the
            // previous chunk out of it.
            float[] samples = n == chunk.length ? chunk : Arrays.copyOf(chunk, n);
            recognizer.acceptWaveform(samples, rate);
            fed += n;
            while (recognizer.isReady()) recognizer.decode();
            if (recognizer.isEndpoint()) {
                // fed / rate is the audio time in seconds; for example, 48000 samples at 16000 Hz
                // prints 3.0 s.
                System.out.printf("Endpoint at %.1f s, text: \"%s\"%n", fed / rate, recognizer.getText());
                // Clears the endpoint so the next utterance is detected anew.
                recognizer.reset(false);
            }
        }
        recognizer.release();
        NativeLoginOverlay.hide(activity);
        System.out.println("Login form showing: " + NativeLoginOverlay.isShowing());
    }
}
