/*
 * Loads the application's status icons and session icons from bundled resources, building each
 * path from a color name and a pixel size. A static cache keyed by path makes every later request
 * for the same path return the same Image. load() must run before the public lists are read: it
 * fills appIconList with one list per status color and xcliSessionList with one icon per size. The
 * getImage overloads offer a second pattern, lazily filling a slot in an array that the caller
 * owns.
 */
package com.obtaren.xcli.common;

import com.obtaren.xcli.XcliConstants;
import com.obtaren.xcli.common.util.JWS.JwsResourcesUtil;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class CommonImages extends Component {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(CommonImages.class);

	/**
	 * Order matters: the GRAY..TOP constants below index this array and appIconList, and the order
	 * of iconSize sets the order of the icons inside each list.
	 */
	private final static String[] iconIndex = new String[] { "Gray", "Green", "Yellow", "Orange", "Red", "Top" };
	private final static String[] iconSize = new String[] { "16", "32" };

	private final static Image[][] appIcon = new Image[iconIndex.length][iconSize.length];
	private final static Image[] xcliSessionIcon = new Image[iconSize.length];

	/**
	 * Entries stay null until load() runs.
	 */
	public final static ArrayList<Image>[] appIconList = new ArrayList[iconIndex.length];
	public static final ArrayList<Image> xcliSessionList = new ArrayList<Image>();

	public final static int GRAY = 0;
	public final static int GREEN = 1;
	public final static int YELLOW = 2;
	public final static int ORANGE = 3;
	public final static int RED = 4;
	public final static int TOP = 5;

	private static CommonImages m_Instance;

	private static HashMap<String, Image> imageCache = new HashMap<String, Image>();

	public static CommonImages getInstance() {
		if (m_Instance == null) {
			m_Instance = new CommonImages();
		}
		return m_Instance;
	}

	public void load() {
		log.debug("Loading common images ...");

		for (int i = 0; i < iconIndex.length; i++) {
			appIconList[i] = new ArrayList<Image>();

			for (int j = 0; j < iconSize.length; j++)
				appIconList[i].add(CommonImages.getAppIcon(i, j));
		}

		// xcliSessionList is never cleared, so every further load() call appends the icons again,
		// while the appIconList entries are replaced by new lists.
		for (int i = 0; i < iconSize.length; i++)
			xcliSessionList.add(CommonImages.getXcliSessionIcon(i));

	}

	public static Image getImageAndSaveInCache(String imageToLoad) {
		return getImageAndSaveInCache(null, imageToLoad);
	}

	/**
	 * A path is loaded from resources only on its first request; later calls with the same path
	 * return the cached Image.
	 */
	public static Image getImageAndSaveInCache(Image imageToGet, String imageToLoad) {
		Image img = imageCache.get(imageToLoad);

		if (img == null) {
			img = JwsResourcesUtil.getImageIconByPath(imageToLoad).getImage();
			imageCache.put(imageToLoad, img);
		}

		return img;
	}

	/**
	 * Fills the caller's array slot on first use, so the array is changed in place and later calls
	 * for that slot skip loading.
	 */
	public static Image getImage(Image[] imageToGet, int imageIndex, String imgPathToLoad) {
		if (imageToGet[imageIndex] == null) {
			imageToGet[imageIndex] = JwsResourcesUtil.getImageIconByPath(imgPathToLoad).getImage();
		}

		return imageToGet[imageIndex];
	}

	public static Image getImage(Image[][] imageToGet, int imageIndexI, int imageIndexJ, String imgPathToLoad) {
		if (imageToGet[imageIndexI][imageIndexJ] == null) {
			imageToGet[imageIndexI][imageIndexJ] = JwsResourcesUtil.getImageIconByPath(imgPathToLoad).getImage();
		}

		return imageToGet[imageIndexI][imageIndexJ];
	}

	public static Image getImage(ImageIcon[][] imageToGet, int imageIndexI, int imageIndexJ, String imgPathToLoad) {
		// Unlike the other overloads, this one also reloads a slot whose earlier load ended in
		// MediaTracker.ERRORED.
		if (imageToGet[imageIndexI][imageIndexJ] == null || imageToGet[imageIndexI][imageIndexJ].getImageLoadStatus() == MediaTracker.ERRORED) {
			imageToGet[imageIndexI][imageIndexJ] = JwsResourcesUtil.getImageIconByPath(imgPathToLoad);
		}

		return imageToGet[imageIndexI][imageIndexJ].getImage();
	}

	public static Image getImage(Image[][][] imageToGet, int imageIndexI, int imageIndexJ, int imageIndexK, String imgPathToLoad) {
		if (imageToGet[imageIndexI][imageIndexJ][imageIndexK] == null) {
			imageToGet[imageIndexI][imageIndexJ][imageIndexK] = JwsResourcesUtil.getImageIconByPath(imgPathToLoad).getImage();
		}

		return imageToGet[imageIndexI][imageIndexJ][imageIndexK];
	}

	/**
	 * Java passes references by value, so the caller's variable is left unchanged; only the
	 * returned icon reflects the fallback.
	 */
	public static ImageIcon getImage(ImageIcon imageToGet, ImageIcon imageToLoad) {
		if (imageToGet == null) {
			imageToGet = imageToLoad;
		}

		return imageToGet;
	}

	/**
	 * Example: getAppIcon(GREEN, 1) requests images, Icons, appIcons and xivIconGreen-32.png
	 * joined by RESOURCE_DELIMITER.
	 */
	public static Image getAppIcon(int i, int j) {
		String iconPath = "images" + XcliConstants.RESOURCE_DELIMITER + "Icons" + XcliConstants.RESOURCE_DELIMITER + "appIcons" + XcliConstants.RESOURCE_DELIMITER + "xivIcon" + iconIndex[i]
				+ "-" + iconSize[j] + ".png";

		return getImageAndSaveInCache(appIcon[i][j], iconPath);
	}

	/**
	 * Example: getXcliSessionIcon(0) loads cmdIcon16.png from the same appIcons folder.
	 */
	public static Image getXcliSessionIcon(int i) {
		String iconPath = "images" + XcliConstants.RESOURCE_DELIMITER + "Icons" + XcliConstants.RESOURCE_DELIMITER + "appIcons" + XcliConstants.RESOURCE_DELIMITER + "cmdIcon" + iconSize[i]
				+ ".png";

		return getImageAndSaveInCache(xcliSessionIcon[i], iconPath);
	}
}
