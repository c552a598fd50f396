// Stand-in for the Egret game runtime's launcher interface (not the real runtime): only what the app calls.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /** A native interface that the game's script calls by name. */
    interface INativeInterface {
        void callback(String message);
    }
}
