// Stand-in for android-gif-drawable's AnimationListener (the served library needs native code).
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted();
}
