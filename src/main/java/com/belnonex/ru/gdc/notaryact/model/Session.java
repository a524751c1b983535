/*
 * A serializable holder for session values. recognize starts at 0, and isRecognize is true only
 * when it is exactly 1. ustatus and eula are returned as stored.
 */
package com.belnonex.ru.gdc.notaryact.model;

import java.io.Serializable;

public class Session implements Serializable {

	private String data;

	private int recognize = 0;

	private int ustatus;

	private int eula;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getUstatus() {
		return ustatus;
	}

	public void setUstatus(int ustatus) {
		this.ustatus = ustatus;
	}

	public int getEula() {
		return eula;
	}

	public void setEula(int eula) {
		this.eula = eula;
	}

	public boolean isRecognize() {
		return recognize == 1;
	}

	public int getRecognize() {
		return recognize;
	}

	public void setRecognize(int recognize) {
		this.recognize = recognize;
	}

}
