/*
 * Callback interface whose single method takes no arguments and returns nothing.
 */
package com.mivorio.dev931669.app1066522;

public interface OnFinishListener {
    void onFinish();
}
