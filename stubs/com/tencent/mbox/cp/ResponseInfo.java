// Stand-in for the QQ game-community SDK (com.tencent.mbox.cp): one reply of the community server
// (code 0 = success; message = the reply text; score = the score a score reply carries).
package com.tencent.mbox.cp;

public class ResponseInfo {
	public int code;

	public int score;

	private String message;

	public ResponseInfo(int code, int score, String message) {
		this.code = code;
		this.score = score;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
