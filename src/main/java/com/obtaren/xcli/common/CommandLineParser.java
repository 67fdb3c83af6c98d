/*
 * Splits an argument array into flag options and plain arguments, using a spec string in which a
 * letter followed by ':' takes a parameter. The constructor first decodes the spec into two letter
 * sets. It then makes two passes over the arguments: countOptions checks them and sizes the
 * arrays, and produceOptionsAndArgs fills the arrays and records parameters or unknown arguments
 * that begin with '-'. Only after both passes does the constructor decide whether those records
 * become exceptions. Callers then walk the options with getNextOption, getCurrentOption and
 * getOptionArg, or read everything at once.
 */
package com.obtaren.xcli.common;

public class CommandLineParser {

	private String flagsWithoutParameter = "";
	private String flagsWithParameter = "";
	private String[] OriginalArgs;
	private String[] filteredArgs;
	private CommandLineParserOption[] options;

	/**
	 * Cursor into options: -1 means getNextOption has not been called yet, and it keeps growing
	 * past options.length once the options run out.
	 */
	private int currentOption = -1;

	/**
	 * These are set during parsing and only turned into exceptions by the constructor, depending
	 * on its two allow flags; the String fields keep the most recent offending values for the
	 * exception classes.
	 */
	private boolean optionArgStartWithMinus = false;
	private boolean argumentStartWithMinus = false;
	private String optionWhoseArgStartWithMinus = null;
	private String optionArgThatStartWithMinus = null;
	private String argumentThatStartWithMinus = null;

	/**
	 * Inner (non-static) class whose constructor copies the offending option and parameter from
	 * the enclosing parser's fields, so it gives meaningful values only after parsing has run.
	 */
	public class optionArgStartWithMinusException extends IllegalArgumentException {

		public String option;
		public String arg;
		private static final long serialVersionUID = 1L;

		public optionArgStartWithMinusException() {
			this.option = optionWhoseArgStartWithMinus;
			this.arg = optionArgThatStartWithMinus;
		}
	}

	/**
	 * Like the class above, it reads argumentThatStartWithMinus from the enclosing parser, which
	 * holds the last unknown '-' argument seen.
	 */
	public class argumentStartWithMinusException extends IllegalArgumentException {

		private static final long serialVersionUID = 1L;
		public String arg;

		public argumentStartWithMinusException() {
			this.arg = argumentThatStartWithMinus;
		}
	}

	/**
	 * Thrown from countOptions whatever the constructor's allow flags are; option holds the flag
	 * letter as a String.
	 */
	public class optionArgMissingException extends IllegalArgumentException {

		private static final long serialVersionUID = 1L;
		public String option;

		public optionArgMissingException(String option) {
			this.option = option;
		}
	}

	private void addToFlagsWithParameter(char flag) {
		flagsWithParameter += flag;
	}

	private void addToFlagsWithoutParameter(char flag) {
		flagsWithoutParameter += flag;
	}

	public CommandLineParser(String[] args, String flags, boolean allowOptionArgToStartWithMinus, boolean allowArgumentToStartWithMinus) throws optionArgStartWithMinusException, argumentStartWithMinusException, IllegalArgumentException {

		String Oflags = flags;

		char flag;
		char afterFlag;

		OriginalArgs = args;

		// Example: flags "ab:c" gives flagsWithoutParameter "ac" and flagsWithParameter "b"; a ':'
		// only marks the letter just before it.
		while (Oflags.length() > 0) {
			flag = Oflags.charAt(0);
			Oflags = Oflags.substring(1);

			if ((Oflags.length() > 0) && (afterFlag = Oflags.charAt(0)) == ':') {
				Oflags = Oflags.substring(1);
				addToFlagsWithParameter(flag);
			} else {
				addToFlagsWithoutParameter(flag);
			}
		}

		// Parsing must run before the checks, because it sets the flags and values that the two
		// exceptions read.
		produceOptionsAndArgs();
		if (!allowOptionArgToStartWithMinus && optionArgStartWithMinus)
			throw new optionArgStartWithMinusException();
		if (!allowArgumentToStartWithMinus && argumentStartWithMinus)
			throw new argumentStartWithMinusException();
	}

	private void countOptions() throws IllegalArgumentException {
		int optionNumber = 0;
		int argumentNumber = 0;

		for (int j = 0; j < OriginalArgs.length; j++) {
			String originalArg = OriginalArgs[j];

			// A lone "-" is rejected below before any subSequence(1, 2) call, which also keeps it
			// from ever reaching produceOptionsAndArgs.
			if (originalArg.startsWith("-")) {
				if (originalArg.length() == 1) {
					throw new IllegalArgumentException("argument was empty");
				}

				// Only the second character is matched, so "-bfoo" is treated as -b and the rest
				// of that token is ignored.
				if (flagsWithParameter.contains(originalArg.subSequence(1, 2))) {
					// A parameter flag as the last token has nothing left to consume.
					if (j + 1 >= OriginalArgs.length) {
						throw new optionArgMissingException(originalArg.subSequence(1, 2).toString());
					}

					// Skips over the parameter so it is not counted as an argument, even when it
					// starts with '-'.
					j++;
					optionNumber++;
				} else if (flagsWithoutParameter.contains(originalArg.subSequence(1, 2))) {
					optionNumber++;
				} else {
					// An unknown letter after '-' makes the token a plain argument; only the last
					// such token is remembered.
					argumentThatStartWithMinus = originalArg;
					argumentStartWithMinus = true;
					argumentNumber++;
				}
			} else {
				argumentNumber++;
			}
		}

		options = new CommandLineParserOption[optionNumber];
		filteredArgs = new String[argumentNumber];

	}

	/**
	 * Must consume tokens exactly as countOptions did, so the indexes end at the array lengths.
	 * Example: args {"-a","-b","x","file"} with flags "ab:" give options a(null), b("x") and
	 * filteredArgs {"file"}.
	 */
	private void produceOptionsAndArgs() throws IllegalArgumentException {
		countOptions();
		int optionIndex = 0;
		int argIndex = 0;
		for (int j = 0; j < OriginalArgs.length; j++) {
			if (OriginalArgs[j].startsWith("-")) {
				if (flagsWithoutParameter.contains(OriginalArgs[j].subSequence(1, 2))) {
					options[optionIndex] = new CommandLineParserOption(OriginalArgs[j].charAt(1), null);
					optionIndex++;
				} else if (flagsWithParameter.contains(OriginalArgs[j].subSequence(1, 2))) {
					// j + 1 is in range because countOptions has already thrown
					// optionArgMissingException for a trailing parameter flag.
					options[optionIndex] = new CommandLineParserOption(OriginalArgs[j].charAt(1), OriginalArgs[j + 1]);
					optionIndex++;
					j++;
					// A parameter such as "-z" is still taken as the value and is only recorded;
					// if several occur, the last one wins.
					if (OriginalArgs[j].startsWith("-")) {
						optionWhoseArgStartWithMinus = OriginalArgs[j - 1];
						optionArgThatStartWithMinus = OriginalArgs[j];
						optionArgStartWithMinus = true;
					}
				} else {
					filteredArgs[argIndex] = OriginalArgs[j];
					argIndex++;
				}
			} else {
				filteredArgs[argIndex] = OriginalArgs[j];
				argIndex++;
			}
		}
	}

	public boolean hasArguments() {
		return filteredArgs.length > 0;
	}

	public boolean hasOptions() {
		return options.length > 0;
	}

	/**
	 * Returns null rather than an empty array, and hands out the internal array itself.
	 */
	public String[] getCmdArgs() {
		if (this.hasArguments()) {
			return filteredArgs;
		}
		return null;
	}

	/**
	 * Returns the current option without advancing to the next
	 * 
	 * @return The current option
	 */
	public int getCurrentOption() {
		// The result is the flag's char code, or -1 when there are no options or the cursor is
		// past the end.
		if (this.hasOptions()) {
			if (currentOption == -1) {
				return options[currentOption + 1].getFlag();
			}

			else if (currentOption >= options.length) {
				return -1;
			}

			else {
				return options[currentOption].getFlag();
			}
		} else {
			return -1;
		}
	}

	public int getNextOption() {
		/* This increments the option pointer and returns the next option. */
		currentOption++;

		// With no options, even the first call returns -1.
		if (currentOption >= options.length) {
			return -1;
		}

		else {
			return options[currentOption].getFlag();
		}
	}

	/**
	 * Returns the current option's argument without advancing to the next
	 * 
	 * @return The current option's argument
	 */
	public String getOptionArg() {
		// Also null for flags that take no parameter, since those were stored with a null value.
		if (currentOption >= options.length || !this.hasOptions()) {
			return null;
		} else {
			// Before the first getNextOption the current option is the first one.
			return options[Math.max(currentOption, 0)].getValue();
		}
	}

	/**
	 * Flags come back in command-line order with repeats kept; the result is null, not an empty
	 * array, when there are none.
	 */
	public char[] getAllOptionsFlags() {
		if (this.hasOptions()) {
			char[] flagsOption = new char[options.length];

			int i = 0;
			for (CommandLineParserOption op : options) {
				flagsOption[i] = op.getFlag();
				i++;
			}
			return flagsOption;
		}

		return null;
	}

	/**
	 * Parallel to getAllOptionsFlags: index i holds the parameter of the i-th option, or null.
	 */
	public String[] getOptionsArgs() {
		if (this.hasOptions()) {
			String[] argsOption = new String[options.length];

			int i = 0;
			for (CommandLineParserOption op : options) {
				argsOption[i] = op.getValue();
				i++;
			}
			return argsOption;
		}

		return null;
	}

}
