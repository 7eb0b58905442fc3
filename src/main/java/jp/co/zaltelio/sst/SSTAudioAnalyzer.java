/*
 * Wraps native code from the SSAManager library. The Java side finds a level-callback method by
 * reflection and passes its name, together with a model index, to native init; addTone and finish
 * are further native calls. Level values reach the Java LevelListener through dispatchLevel, which
 * drops them when no listener is set.
 */
package jp.co.zaltelio.sst;

import android.util.Log;

import java.lang.reflect.Method;

public class SSTAudioAnalyzer {
	final static boolean enabled;
	static {
		System.loadLibrary("SSAManager");

		// enabled is fixed at false, so the 0.0 dispatch test in initWithDetectedMethod does not
		// run.
		enabled = false;
	}

	public native void init(int modelIndex, String levelMethodName);
	public native byte[] addTone(short[] data, int size);
	public native void finish();

	LevelListener listener;

	public void dispatchLevel(float v) {
		if (listener != null) {
			listener.onLevel(v);
		}
	}

	public void initWithDetectedMethod(int modelIndex) {

		// name of the first public method taking a float and returning void, handed to native init
		String levelMethodName = null;

		// getMethods lists public methods, inherited ones included, in no guaranteed order. In
		// this class dispatchLevel(float) is the only one with a single float parameter and a void
		// return. If nothing matches, the name passed to init stays null.
		for (Method m : this.getClass().getMethods()) {
			Class<?>[] params = m.getParameterTypes();
			Log.d("sst", "m.getName() ... "+m.getName());
			Log.d("sst", "params.length"+params.length);
			for(Class<?> c: params)
			{
				Log.d("sst", "params[]"+c);
			}
			if (params.length == 1 && params[0].equals(float.class) && m.getReturnType().equals(void.class)) {
				levelMethodName = m.getName();
				Log.d("sst", "find:"+levelMethodName);
				break;
			}
		}
		init(modelIndex, levelMethodName);

		if (enabled) {
			/// 0.0 invoke test
			dispatchLevel(0f);
		}
	}

	public void setListener(LevelListener listener) {
		this.listener = listener;
	}

	public interface LevelListener {
		void onLevel(float level);
	}
}
