package com.obtaren.xcli.ui;

import com.obtaren.xcli.XcliConstants;
import com.obtaren.xcli.common.util.JWS.JwsResourcesUtil;

import java.awt.Color;
import java.awt.Image;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * This class has all the helper objects related to scrollbar ui (XIVScrollBarUI)
 * Contains colors, images and themes.
 */
public class XIVScrollBarUIImages {
    public static final Color scrollbarBorder = new Color(133, 133, 126);

    /**
     * The order here sets the order images are loaded in, but lookups are by key, so order carries
     * no meaning.
     */
    public enum ScrollBarImages {
        ThumbTop,
        ThumbTopOver,
        ThumbTopFocused,
        ThumbCenter,
        ThumbCenterOver,
        ThumbCenterFocused,
        ThumbBottom,
        ThumbBottomOver,
        ThumbBottomFocused,

        ThumbLeft,
        ThumbLeftOver,
        ThumbCenterH,
        ThumbCenterHOver,
        ThumbRight,
        ThumbRightOver,

        ArrowTop,
        ArrowTopOver,
        ArrowTopFocused,
        ArrowBottom,
        ArrowBottomOver,
        ArrowBottomFocused,
        ArrowLeft,
        ArrowLeftOver,
        ArrowRight,
        ArrowRightOver,

        TrackTop,
        TrackTopOver,
        TrackCenter,
        TrackCenterFocused,
        TrackBottom,
        TrackBottomOver,

        TrackLeft,
        TrackLeftOver,
        TrackCenterH,
        TrackRight,
        TrackRightOver
    }

    public enum ScrollBarTheme {
        Default,
        Search,
        Table,
        Combobox,
        Transparent;

        private static HashMap<ScrollBarTheme, HashMap<ScrollBarImages, Image>> imagesByThemes = new HashMap<ScrollBarTheme, HashMap<ScrollBarImages, Image>>();

        /**
         * Images for a theme are loaded once and cached for the life of the class; the map is
         * unsynchronized, so concurrent first calls may load the same theme twice.
         */
        public static HashMap<ScrollBarImages, Image> getImagesByTheme(ScrollBarTheme theme) {
            if (!imagesByThemes.containsKey(theme)) {
                imagesByThemes.put(theme, getImages(theme));
            }

            return imagesByThemes.get(theme);
        }

        private static HashMap<ScrollBarImages, Image> getImages(ScrollBarTheme theme) {
            HashMap<ScrollBarImages, Image> images = new HashMap<ScrollBarImages, Image>();

            String path = getImagePath(theme);
            for (ScrollBarImages scrollBarImage : ScrollBarImages.values()) {
                // Each enum constant name becomes a file name, e.g. Search theme and ThumbTop give
                // images/Scrollbar/Search/ThumbTop.png with "/" as the delimiter; renaming a
                // constant requires renaming its image in every theme folder.
                ImageIcon imageIcon = JwsResourcesUtil.getImageIconByPath(path + scrollBarImage.name() + ".png", false);
                if (imageIcon == null) {
                    //getImage() will not return null even if image is not found, it will create NULL image
                    //and since we get this images from array need to fallback to default in case of missing any images.

                    //we should not have missing images in default themes, but in case they are in different themes
                    //can use this fallback
                    String defaultPath = getImagePath(ScrollBarTheme.Default); //path to default theme
                    // Unlike the themed lookup above, this call does not pass false, so a missing
                    // Default image is expected to fail here rather than continue.
                    imageIcon = JwsResourcesUtil.getImageIconByPath(defaultPath + scrollBarImage.name() + ".png"); //will throw exception here if loading default fails as well.
                }

                // If both lookups returned null, this line would throw; every theme therefore
                // relies on the Default folder holding all ScrollBarImages names.
                Image loadedImage = imageIcon.getImage();
                images.put(scrollBarImage, loadedImage);
            }

            return images;
        }

        public static String getImagePath(ScrollBarTheme theme) {
            // The path always ends with the delimiter so an image name can be appended directly.
            String path = "images" + XcliConstants.RESOURCE_DELIMITER + "Scrollbar" + XcliConstants.RESOURCE_DELIMITER + theme.name() + XcliConstants.RESOURCE_DELIMITER;

            return path;
        }
    }
}
