package com.obtaren.xcli;

import com.obtaren.xcli.common.logging.XIVAppender;

import java.io.File;

import javax.swing.UIManager;

/**
 * 
 * This class will be call from script or from xcliSingle
 * and will initiate session if relevant
 *
 */
public class xcliSession {

	public static void main(String[] args) {
		XIVAppender.configureLogger("Xcli", "log4j-xcli.lcf");
		initUI();
		// The two true flags select session start-up, unlike xcliSingle, which passes false for
		// the first one.
		Xcli.getInstance().startNewXcli(args, true, true);
	}


	public static void initUI(){
		// The custom scroll bar UI is installed only when the current one does not already contain
		// "xiv" and the Scrollbar image resource exists.
		if(!UIManager.getLookAndFeelDefaults().get("ScrollBarUI").toString().contains("xiv")){
			if(new File("images"+XcliConstants.RESOURCE_DELIMITER+"Scrollbar").exists()){
				Object[] uiDefaults = { "ScrollBarUI", "com.obtaren.xcli.ui.XIVScrollBarUI"};
				UIManager.getLookAndFeelDefaults().putDefaults(uiDefaults);
			}
			
		}
	}
}
