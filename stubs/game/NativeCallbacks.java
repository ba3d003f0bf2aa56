// Stand-in for the game's native library: native/fivead_game.c, built with gcc for JNI by the
// build into target/native, implements FiveAdCocos2dxPlugin's native callbacks and records each
// with its ad's id. The game's activity loads it (System.loadLibrary("fiveadgame")); this class
// reads the record.
package game;

public final class NativeCallbacks {
    private NativeCallbacks() {
    }

    /** The callbacks received since the last call, one "name id" (and reason) a line. */
    public static native String take();
}
