package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.StandInStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import jp.co.valvilio.appmarket.unitysdk.AppMarketActivity;
import jp.co.zaltelio.sst.DeviceModelIndex;
import jp.co.zaltelio.sst.StreamConfigFactory;
import jp.lanlebex.SSAManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import standin.Microphone;

/**
 * Does Unity's part, under Robolectric: starts AppMarketActivity, makes the calls given in the
 * system property "example" (separated by ';') one after another, and prints what Unity receives
 * and the sound link's state lines. See README.md for the calls.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Only DEBUG lines with exactly these tags are echoed by loop.
     */
    private static final String[] LOG_TAGS = {"LanleBex", "SSTocuh"};

    /**
     * Opened on the first played clip, which truncates the file; later clips append to the same
     * stream.
     */
    private OutputStream speaker;
    /**
     * Index of the next ShadowLog entry to print; it assumes the log list only grows, so each line
     * is printed once across all loop runs.
     */
    private int printedLogs = 0;
    /**
     * Compared by identity in answerStoreScreen, so the same pending request is never answered
     * twice.
     */
    private ShadowActivity.IntentSenderRequest answered;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stays "[]" when no catalog call is given.
        String catalog = "[]";
        File mic = null;
        File speakerFile = null;
        // With no property set, split yields one empty call, which both passes skip.
        String[] calls = System.getProperty("example", "").split(";");
        for (String call : calls) {
            // The limit of 2 keeps a file path containing spaces in w[1] whole.
            String[] w = call.trim().split("\\s+", 2);
            if (w[0].equals("catalog")) {
                catalog = new String(Files.readAllBytes(new File(w[1]).toPath()), StandardCharsets.UTF_8);
            } else if (w[0].equals("mic")) {
                mic = new File(w[1]);
            } else if (w[0].equals("speaker")) {
                speakerFile = new File(w[1]);
            }
        }

        // the devices and the store
        ShadowAudioRecord.setSource(new Microphone(mic,
                StreamConfigFactory.lookupConfig(DeviceModelIndex.detectDeviceIndex()).sampleRate));
        // A local final copy, because the listener lambda can only capture effectively final
        // variables.
        final File out = speakerFile;
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> played(out, audioData));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), new StandInStore(app, catalog));

        // setup() takes the activity through create, start and resume before any call is made.
        AppMarketActivity activity = Robolectric.buildActivity(AppMarketActivity.class).setup().get();
        Constructor<?> constructor = Class.forName("net.talveren.unitywebview.LanleBexManager").getDeclaredConstructor();
        constructor.setAccessible(true);
        // The private no-argument constructor is made accessible first, so newInstance does not
        // fail on access.
        Object lanleBex = constructor.newInstance();

        for (String call : calls) {
            String[] w = call.trim().split("\\s+");
            // rest is the whole text after the first word, so SendData and sendRequest keep their
            // inner spaces.
            String rest = call.trim().contains(" ") ? call.trim().split("\\s+", 2)[1] : "";
            if (Arrays.asList("catalog", "mic", "speaker", "").contains(w[0])) {
                continue;
            }
            System.out.println("> " + call.trim());
            switch (w[0]) {
                // A call with too few words throws ArrayIndexOutOfBoundsException and fails the
                // test.
                case "setUp": activity.setUp(w[1], w[2], w[3]); break;
                case "queryInventory": activity.queryInventory(); break;
                case "querySkuDetails": activity.querySkuDetails(Arrays.copyOfRange(w, 1, w.length)); break;
                case "launchPurchaseFlow": activity.launchPurchaseFlow(w[1], w[2]); break;
                case "launchSubscriptionPurchaseFlow": activity.launchSubscriptionPurchaseFlow(w[1], w[2]); break;
                case "consume": activity.consume(w[1]); break;
                case "Init": unity(lanleBex, "Init", w[1]); break;
                case "SendData": unity(lanleBex, "SendData", rest); break;
                case "RecvData": unity(lanleBex, "RecvData"); break;
                case "sendRequest": {
                    byte[] data = rest.getBytes(StandardCharsets.UTF_8);
                    // The printed sequence number is the value a later "cancelSend n" call passes
                    // back.
                    System.out.println("sequence " + SSAManager.sharedManager().sendRequest(10, data, 0, data.length));
                    break;
                }
                case "cancelSend": SSAManager.sharedManager().cancelSend(Long.parseLong(w[1])); break;
                case "stopRecord": SSAManager.sharedManager().stopRecord(); break;
                case "level": System.out.println("level " + SSAManager.sharedManager().audioInputLevel()); break;
                case "wait": loop(Long.parseLong(w[1])); break;
                // Unknown words fail the whole run rather than being skipped.
                default: throw new IllegalArgumentException("unknown call: " + call);
            }
            // The 300 ms lets posted answers and worker threads finish before a buy screen is
            // looked for.
            loop(300);
            answerStoreScreen(activity);
        }
    }

    /** Unity's AndroidJavaObject.Call: a method found by name, called through JNI, which ignores access. */
    private static void unity(Object target, String method, String... args) throws Exception {
        // Every parameter is String, so the number of arguments alone selects the overload;
        // RecvData takes none.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        // getMethod finds only public methods, including inherited ones.
        Method m = target.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(target, (Object[]) args);
    }

    /** The host's part in a buy: the store's screen ends without payment. */
    private void answerStoreScreen(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // Returns the last request even after it was answered, hence the identity check against
        // answered.
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        if (request != null && request != answered) {
            answered = request;
            System.out.println("store screen closed: RESULT_CANCELED");
            // No result Intent is given, as the host's part ends the screen without payment.
            shadow.callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
            // Gives the purchase listener's posted work time to run before the next call.
            loop(300);
        }
    }

    /** Runs the main looper for ms milliseconds, printing the sound link's log lines. */
    private void loop(long ms) throws InterruptedException {
        // The bound is inclusive: loop(300) makes 31 ticks, about 310 ms.
        for (long t = 0; t <= ms; t += 10) {
            // idle runs every task already due on the main looper, including posted billing and
            // sound answers.
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; printedLogs < logs.size(); printedLogs++) {
                ShadowLog.LogItem item = logs.get(printedLogs);
                if (Arrays.asList(LOG_TAGS).contains(item.tag) && item.type == Log.DEBUG) {
                    System.out.println(item.tag + ": " + item.msg);
                }
            }
            // The real sleep lets worker and recorder threads make progress between ticks.
            Thread.sleep(10);
        }
    }

    /** The speaker: appends each clip to the file, flushed. */
    private synchronized void played(File file, byte[] clip) {
        // Without a speaker call, clips are dropped.
        if (file == null) {
            return;
        }
        try {
            if (speaker == null) {
                speaker = new FileOutputStream(file);
            }
            speaker.write(clip);
            speaker.flush();
        } catch (IOException e) {
            // A write failure is rethrown unchecked, since the listener cannot throw IOException.
            throw new RuntimeException(e);
        }
    }
}
