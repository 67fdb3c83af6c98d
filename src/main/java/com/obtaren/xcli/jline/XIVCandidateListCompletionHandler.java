package com.obtaren.xcli.jline;

import jline.CandidateListCompletionHandler;

/**
 * Completion handler of the text console: jline's candidate list handler, which puts in a single
 * candidate or the prefix that all candidates share, and lists them when there are several.
 */
public class XIVCandidateListCompletionHandler extends CandidateListCompletionHandler {
}
