/*
 * Picks the sample rate and channel count for an encoder. buildEncoder asks DeviceModelIndex for
 * the current device index and looks up that index's defaults in lookupConfig. It lets each
 * argument other than -1 replace the matching default, then wraps the result in a new
 * EncoderSettings. Both lookupConfig and buildEncoder turn 32000 into 44100, so a settings object
 * built here never carries 32000. Nothing is kept between calls: each call rereads the device
 * index and builds fresh objects.
 */
package jp.co.zaltelio.sst;

public class StreamConfigFactory implements AudioPlayer {

    /**
     * Instance entry point for the interface. It forwards both arguments unchanged to the static
     * buildEncoder, so the result matches a direct call.
     */
    @Override
    public EncoderSettings createEncoder(int argSampleRate, int argChannels) {
        return buildEncoder(argSampleRate, argChannels);
    }

    /**
     * Precedence runs explicit argument over device table, with the 32000 rule applied last. The
     * method is static and package-private so it can be reached without an instance.
     */
    static EncoderSettings buildEncoder(int argSampleRate, int argChannels) {
        // The index is reread on every call and used only as the lookup key. Any index without its
        // own case gets the default row.
        int devIndex = DeviceModelIndex.detectDeviceIndex();
        SampleConfig config = lookupConfig(devIndex);

        int sampleRate = config.sampleRate;
        int numChannels = config.channels;

        // Only -1 means "keep the default". Any other value, including 0 or other negatives,
        // replaces the table value as is.
        if (argSampleRate != -1) {
            sampleRate = argSampleRate;
        }
        if (argChannels != -1) {
            numChannels = argChannels;
        }
        // lookupConfig never returns 32000, so this fires only for an explicit 32000 argument.
        // Example: argSampleRate 32000 and argChannels -1 on device index 2. The table gives
        // 32000/1, the lookup gives 44100/1, the override sets 32000, and this step sets 44100
        // again, so the result is 44100 Hz with 1 channel.
        if (sampleRate == 32000) {
            sampleRate = 44100;
        }

        // A new settings object is built on every call, so no instance is shared between callers.
        EncoderSettings settings = new EncoderSettings();
        settings.setSampleRate(sampleRate);
        settings.setChannels(numChannels);
        return settings;
    }

    // Per-device defaults; a table rate of 32000 is returned as 44100.
    public static SampleConfig lookupConfig(int index) {
        int rate;
        int ch;

        switch (index) {
            case 0: rate = 32000; ch = 6; break;
            case 1: rate = 32000; ch = 6; break;
            case 2: rate = 32000; ch = 1; break;
            case 3: rate = 48000; ch = 6; break;
            case 4: rate = 48000; ch = 0; break;
            case 5: rate = 32000; ch = 6; break;
            case 6: rate = 48000; ch = 0; break;
            case 7: rate = 32000; ch = 6; break;
            case 8: rate = 32000; ch = 6; break;
            case 9: rate = 32000; ch = 6; break;
            case 10: rate = 48000; ch = 6; break;
            case 11: rate = 32000; ch = 6; break;
            case 12: rate = 44100; ch = 6; break;
            case 13: rate = 32000; ch = 0; break;
            case 14: rate = 32000; ch = 6; break;
            case 15: rate = 32000; ch = 6; break;
            case 16: rate = 48000; ch = 0; break;
            case 17: rate = 32000; ch = 6; break;
            case 18: rate = 32000; ch = 6; break;
            case 19: rate = 32000; ch = 1; break;
            case 20: rate = 32000; ch = 6; break;
            case 21: rate = 44100; ch = 1; break;
            case 22: rate = 32000; ch = 0; break;
            case 23: rate = 32000; ch = 6; break;
            case 24: rate = 32000; ch = 0; break;
            case 25: rate = 32000; ch = 0; break;
            case 26: rate = 32000; ch = 0; break;
            case 27: rate = 32000; ch = 0; break;
            case 28: rate = 44100; ch = 6; break;
            case 29: rate = 32000; ch = 6; break;
            case 30: rate = 32000; ch = 0; break;
            case 31: rate = 32000; ch = 0; break;
            case 32: rate = 32000; ch = 6; break;
            case 33: rate = 32000; ch = 0; break;
            case 34: rate = 32000; ch = 6; break;
            case 35: rate = 32000; ch = 6; break;
            case 36: rate = 32000; ch = 0; break;
            case 37: rate = 32000; ch = 6; break;
            case 38: rate = 32000; ch = 6; break;
            case 39: rate = 32000; ch = 6; break;
            case 40: rate = 44100; ch = 6; break;
            case 41: rate = 44100; ch = 6; break;
            case 42: rate = 32000; ch = 0; break;
            case 43: rate = 32000; ch = 0; break;
            case 44: rate = 32000; ch = 6; break;
            case 45: rate = 32000; ch = 6; break;
            case 46: rate = 32000; ch = 6; break;
            case 47: rate = 32000; ch = 6; break;
            case 48: rate = 44100; ch = 6; break;
            case 49: rate = 44100; ch = 6; break;
            case 50: rate = 32000; ch = 0; break;
            case 51: rate = 32000; ch = 6; break;
            case 52: rate = 32000; ch = 6; break;
            case 53: rate = 32000; ch = 6; break;
            case 54: rate = 32000; ch = 6; break;
            case 55: rate = 32000; ch = 6; break;
            case 56: rate = 44100; ch = 5; break;
            case 57: rate = 32000; ch = 6; break;
            case 58: rate = 32000; ch = 6; break;
            case 59: rate = 32000; ch = 6; break;
            case 60: rate = 32000; ch = 6; break;
            case 61: rate = 44100; ch = 1; break;
            case 62: rate = 32000; ch = 6; break;
            case 63: rate = 44100; ch = 6; break;
            case 64: rate = 44100; ch = 0; break;
            case 65: rate = 32000; ch = 6; break;
            case 66: rate = 32000; ch = 6; break;
            case 67: rate = 32000; ch = 5; break;
            case 68: rate = 32000; ch = 6; break;
            case 69: rate = 44100; ch = 6; break;
            case 70: rate = 32000; ch = 6; break;
            case 71: rate = 32000; ch = 6; break;
            case 72: rate = 32000; ch = 6; break;
            case 73: rate = 32000; ch = 6; break;
            case 74: rate = 32000; ch = 6; break;
            case 75: rate = 32000; ch = 6; break;
            case 76: rate = 32000; ch = 6; break;
            case 77: rate = 32000; ch = 6; break;
            case 78: rate = 32000; ch = 6; break;
            case 79: rate = 32000; ch = 5; break;
            case 80: rate = 32000; ch = 6; break;
            case 81: rate = 44100; ch = 6; break;
            case 82: rate = 32000; ch = 0; break;
            case 83: rate = 32000; ch = 6; break;
            case 84: rate = 32000; ch = 6; break;
            case 85: rate = 32000; ch = 6; break;
            case 86: rate = 32000; ch = 6; break;
            case 87: rate = 32000; ch = 6; break;
            case 88: rate = 32000; ch = 6; break;
            case 89: rate = 44100; ch = 6; break;
            case 90: rate = 44100; ch = 6; break;
            case 91: rate = 44100; ch = 6; break;
            case 92: rate = 44100; ch = 6; break;
            case 93: rate = 32000; ch = 6; break;
            case 94: rate = 32000; ch = 6; break;
            case 95: rate = 32000; ch = 6; break;
            case 96: rate = 32000; ch = 6; break;
            case 97: rate = 32000; ch = 6; break;
            case 98: rate = 32000; ch = 6; break;
            case 99: rate = 32000; ch = 6; break;
            case 100: rate = 44100; ch = 6; break;
            case 101: rate = 32000; ch = 6; break;
            case 102: rate = 32000; ch = 6; break;
            case 103: rate = 32000; ch = 6; break;
            case 104: rate = 32000; ch = 0; break;
            case 105: rate = 32000; ch = 6; break;
            case 106: rate = 32000; ch = 6; break;
            case 107: rate = 44100; ch = 6; break;
            case 108: rate = 32000; ch = 6; break;
            case 109: rate = 32000; ch = 6; break;
            case 110: rate = 32000; ch = 6; break;
            case 111: rate = 32000; ch = 6; break;
            case 112: rate = 32000; ch = 6; break;
            case 113: rate = 32000; ch = 6; break;
            case 114: rate = 32000; ch = 6; break;
            case 115: rate = 32000; ch = 6; break;
            case 116: rate = 32000; ch = 6; break;
            case 117: rate = 32000; ch = 0; break;
            case 118: rate = 32000; ch = 6; break;
            case 119: rate = 44100; ch = 6; break;
            case 120: rate = 32000; ch = 0; break;
            case 121: rate = 32000; ch = 6; break;
            case 122: rate = 32000; ch = 0; break;
            case 123: rate = 32000; ch = 6; break;
            case 147: rate = 32000; ch = 5; break;
            case 164: rate = 32000; ch = 1; break;
            case -1: rate = 44100; ch = 6; break;
            default: rate = 32000; ch = 6; break;
        }

        // The remap runs after the switch, so every row, default included, passes through it. For
        // example, index 3 stays at 48000 with 6 channels, while index 2 becomes 44100 with 1.
        int resolvedRate = rate != 32000 ? rate : 44100;
        return new SampleConfig(resolvedRate, ch);
    }

    /**
     * A plain mutable holder. lookupConfig builds a new one each time, so changing its public
     * fields never alters the table.
     */
    public static class SampleConfig {
        public int sampleRate;
        public int channels;

        public SampleConfig(int sampleRate, int channels) {
            this.sampleRate = sampleRate;
            this.channels = channels;
        }
    }
}
