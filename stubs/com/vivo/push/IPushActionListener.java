// Stand-in for the vivo push SDK, which is not served here.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
