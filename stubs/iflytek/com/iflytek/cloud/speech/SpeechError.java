// Stand-in for the speech SDK's error type (the vendor jar is served by no registry here).
package com.iflytek.cloud.speech;

public class SpeechError extends Exception {
	public SpeechError(String description) {
		super(description);
	}
}
