package com.obtaren.xcli.common.util.JWS;

import com.obtaren.xcli.XcliConstants;

import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Util class that load images and properties (e.g. config file) when the client is running as JWS.
 *
 */
public class JwsResourcesUtil {
    private static ClassLoader classLoader = null;
    private static final Logger log = Logger.getLogger(JwsResourcesUtil.class);
    
    public static BufferedImage getBufferedImageByPath(String iconPath) {
    	BufferedImage image = null;
    	// Reads from a file-system path, not the classpath; on any read failure the path is
    	// logged, recorded in failedImages and null is returned.
    	try (FileInputStream in = new FileInputStream(iconPath)) {
    		image = ImageIO.read(in);
		} catch (FileNotFoundException e) {
            log.error("could not load file image " + iconPath, e);
            failedImages.add(iconPath);
		} catch (IOException e) {
			log.error("failed to load file image " + iconPath, e);
			failedImages.add(iconPath);
		}
    	return image;
    }
    
    public static ImageIcon getImageIconByPath(String iconPath) {
        return getImageIconByPath(iconPath, true);
    }

    /**
     * ImageIcon does not throw on a bad path, so the load status is checked instead of catching an
     * exception.
     */
    public static ImageIcon getImageIconByPath(String iconPath, boolean logError) {
        ImageIcon imageIcon;
        imageIcon = new ImageIcon(iconPath);
        int imageLoadStatus = imageIcon.getImageLoadStatus();
        
        // The ImageIO retry runs only when logError is true; with logError false an errored icon
        // is returned as is and nothing is recorded.
        if ((imageLoadStatus == MediaTracker.ERRORED) && logError) {
        	log.error("Failed to load image: " + iconPath);
        	try{
                // Retry with ImageIO, resolving the path against the user directory
                BufferedImage image = ImageIO.read(new File(XcliConstants.USER_DIR + File.separator + iconPath));
                // If ImageIO.read returns null, constructing the icon throws and falls into the
                // catch below, so the path is still recorded.
                imageIcon = new ImageIcon(image);
            } catch (Exception e) {
                log.error("Failed to load the image for the second time with ImageIO. Reason:" + e.getMessage(),e);
                // On a failed retry the original errored icon is returned, never null.
                failedImages.add(iconPath);
            }        		
        }
        
        
        return imageIcon;
    }
    
    /**
     * Collects every image path that could not be loaded. It is shared, unsynchronized and never
     * cleared here.
     */
    public static Set<String> failedImages = new HashSet<String>();

    /**
     * Resolved through the class loader, so the path is relative to the classpath root with no
     * leading slash, and null comes back if nothing matches.
     */
    public static URL getImageURLByPath(String imagePath) {
        return getClassLoader().getResource(imagePath);
    }

    /**
     * Lazily cached without locking; a race only assigns the same loader twice.
     */
    private static ClassLoader getClassLoader() {
    	if (classLoader == null) {
    		classLoader = JwsResourcesUtil.class.getClassLoader();
    	}
        return classLoader;
    }

    /**
     * Sets the Properties to the configuration file passed.
     * @param configFileName - resource name of the file to load.
     */
    public static void configurePropertyConfigurator(String configFileName) {
        PropertyConfigurator.configure(configFileName);
    }

    public static void loadPropertiesByPath(Properties p, String fullPath) throws IOException {
        // A missing file surfaces as FileNotFoundException to the caller.
        try (FileInputStream in = new FileInputStream(fullPath)) {
            p.load(in);
        }
    }

    public static void loadPropertiesByPath(Properties p, String path, boolean asResource)  throws IOException {
        if (asResource) {
            // Class.getResource resolves a path without a leading slash relative to this class's
            // package; a missing resource gives null, and openStream then throws
            // NullPointerException.
            URL resource=JwsResourcesUtil.class.getResource(path);
            try (InputStream in = resource.openStream()) {
                p.load(in);
            }
        } else {
            try (FileInputStream in = new FileInputStream(path)) {
                p.load(in);
            }
        }
    }

	/**
	 * Returns XML file as a Input Stream
	 * @param path resource path of the XML file
	 * @return the resource stream, or null if not found
	 */
	public static InputStream getXMLFileAsInputStream(String path){
		ClassLoader cl = getClassLoader();
		// Returns null when the resource does not exist; the caller owns closing the stream.
		return cl.getResourceAsStream(path);
	}
}
