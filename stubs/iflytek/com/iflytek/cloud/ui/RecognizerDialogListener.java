// Stand-in for the speech SDK's recognizer listener (the vendor jar is served by no registry here).
// The stand-in recognises no speech, so it has no results to hand on.
package com.iflytek.cloud.ui;

public interface RecognizerDialogListener {
}
