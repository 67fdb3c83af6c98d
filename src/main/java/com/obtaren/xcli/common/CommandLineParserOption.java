/*
 * Holds one parsed option: its flag character and its parameter value, which CommandLineParser
 * leaves null for flags without a parameter.
 */
package com.obtaren.xcli.common;

public class CommandLineParserOption {

	private char flag;
	private String value;

	public CommandLineParserOption(char flag, String value) {
		this.flag = flag;
		this.value = value;
	}

	public char getFlag() {
		return flag;
	}

	public String getValue() {
		return value;
	}

	public void setFlag(char flag) {
		this.flag = flag;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
