/*
 * Variant of the image-based scroll bar look that groups both arrow buttons at the start of the
 * bar, decrease first and increase right after it, and reserves a strip at the far end for a
 * placeholder image. The layout overrides let the base layout run first. They then shift the track
 * and thumb past the increase button, shorten them by the placeholder size, and slide the increase
 * button back beside the decrease button. paintTrack draws the placeholder in that freed strip
 * past the track's end cap. Both placeholder images are loaded from the Table theme's image path
 * whatever theme the constructor receives.
 */
package com.obtaren.xcli.ui;

import com.obtaren.xcli.common.util.JWS.JwsResourcesUtil;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollBar;

public class XIVArrowsTogetherScrollBarUI extends XIVScrollBarUI {
	/**
	 * Read by the image initializers below; field initializers run in textual order, so these must
	 * stay declared above them or the concatenated paths would contain "null".
	 */
	private String BOTTOM_PLACE_HOLDER = "BottomPlaceHolder";
	private String RIGHT_PLACE_HOLDER = "RightPlaceHolder";

	protected Image bottomPlaceHolder = JwsResourcesUtil.getImageIconByPath(XIVScrollBarUIImages.ScrollBarTheme.getImagePath(XIVScrollBarUIImages.ScrollBarTheme.Table)
			+ BOTTOM_PLACE_HOLDER + ".png").getImage();

	protected Image rightPlaceHolder = JwsResourcesUtil.getImageIconByPath(XIVScrollBarUIImages.ScrollBarTheme.getImagePath(XIVScrollBarUIImages.ScrollBarTheme.Table)
			+ RIGHT_PLACE_HOLDER + ".png").getImage();

	public XIVArrowsTogetherScrollBarUI() {
		this(XIVScrollBarUIImages.ScrollBarTheme.Table, false);
	}

	public XIVArrowsTogetherScrollBarUI(XIVScrollBarUIImages.ScrollBarTheme theme, boolean drawBorder) {
		super(theme, drawBorder);
	}

	@Override
	protected void layoutVScrollbar(JScrollBar sb) {
		super.layoutVScrollbar(sb);
		// Example with no insets, bar height 100, buttons 15 and placeholder 5: super gives
		// decrease 0-15, track 15-85 and increase 85-100, and after these lines the track covers
		// 30-95.
		trackRect.translate(0, increaseButton.getHeight());
		trackRect.height -= getBottomPlaceHolderHeight(sb);

		thumbRect.translate(0, increaseButton.getHeight());
		thumbRect.height -= getBottomPlaceHolderHeight(sb);

		Rectangle btnBounds = increaseButton.getBounds();
		// The net shift is minus the original track height (70 in the example), which moves the
		// increase button from 85 to 15, directly under the decrease button, and leaves 95-100 for
		// the placeholder.
		btnBounds.translate(0, -trackRect.height - getBottomPlaceHolderHeight(sb));
		increaseButton.setBounds(btnBounds);
	}

	protected int getBottomPlaceHolderHeight(JScrollBar sb) {
		return bottomPlaceHolder.getHeight(sb);
	}

	@Override
	protected void layoutHScrollbar(JScrollBar sb) {
		super.layoutHScrollbar(sb);
		// Same arrangement as the vertical case, measured along x with the right placeholder's
		// width.
		trackRect.translate(increaseButton.getWidth(), 0);
		trackRect.width -= rightPlaceHolder.getWidth(sb);

		thumbRect.translate(increaseButton.getWidth(), 0);
		thumbRect.width -= rightPlaceHolder.getWidth(sb);

		Rectangle btnBounds = increaseButton.getBounds();
		btnBounds.translate(-trackRect.width - rightPlaceHolder.getWidth(sb), 0);
		increaseButton.setBounds(btnBounds);
	}

	@Override
	protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
		Image topImage = scrollbarTrackTop;
		Image centerImage = scrollbarTrackCenter;
		Image bottomImage = scrollbarTrackBottom;

		if (scrollbar.getOrientation() == JScrollBar.HORIZONTAL) {
			topImage = scrollbarTrackLeft;
			centerImage = scrollbarTrackCenterH;
			bottomImage = scrollbarTrackRight;
		}

		g.translate(trackBounds.x, trackBounds.y);

		int bottomHeight = bottomImage.getHeight(scrollbar);
		int topHeight = topImage.getHeight(scrollbar);
		int topWidth = topImage.getWidth(scrollbar);
		int bottomWidth = bottomImage.getWidth(scrollbar);

		// The track bounds already exclude the placeholder strip, so the two caps and the
		// stretched center fill only the shortened track.
		int trackHeightWoButtons = trackBounds.height - bottomHeight - topHeight;
		int trackWidthWoButtons = trackBounds.width - bottomWidth - topWidth;

		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			g.drawImage(topImage, 0, 0, scrollbar);

			g.translate(0, topHeight);
			g.drawImage(centerImage, 0, 0, centerImage.getWidth(scrollbar), trackHeightWoButtons, scrollbar);

			g.translate(0, trackHeightWoButtons);
			g.drawImage(bottomImage, 0, 0, scrollbar);

			// Drawn just below the bottom cap, inside the strip layoutVScrollbar left free; a
			// height of zero or less, for example from an image not yet loaded, skips it.
			if (getBottomPlaceHolderHeight(scrollbar) > 0) {
				g.drawImage(bottomPlaceHolder, 0, bottomHeight, scrollbar);
			}

			// Undoes the two inner translations so the final translate restores the caller's
			// origin exactly.
			g.translate(0, -(trackHeightWoButtons + topHeight));

		} else {
			g.drawImage(topImage, 0, 0, scrollbar);

			g.translate(topWidth, 0);
			g.drawImage(centerImage, 0, 0, trackWidthWoButtons, centerImage.getHeight(scrollbar), scrollbar);

			g.translate(trackWidthWoButtons, 0);
			g.drawImage(bottomImage, 0, 0, scrollbar);

			// Unlike the vertical branch, the right placeholder is drawn without a size check.
			g.drawImage(rightPlaceHolder, bottomWidth, 0, scrollbar);

			g.translate(-(trackWidthWoButtons + topWidth), 0);
		}

		g.translate(-trackBounds.x, -trackBounds.y);
	}

	@Override
	protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			// Shifts the base thumb drawing one pixel right, and one pixel down unless the value
			// is 0 or 1.
			int yOffset = scrollbar.getValue() <= 1 ? 0 : 1;
			g.translate(1, yOffset);

			super.paintThumb(g, c, thumbBounds);

			g.translate(-1, -yOffset);
		} else {
			// Two extra pixels to the right only when value plus the bar's pixel width equals the
			// model maximum; the thumb is always drawn one pixel lower.
			int xOffset = (scrollbar.getValue() + scrollbar.getWidth()) == scrollbar.getMaximum() ? 2 : 0;

			int yOffset = 1;
			g.translate(xOffset, yOffset);

			super.paintThumb(g, c, thumbBounds);

			g.translate(-xOffset, -yOffset);
		}
	}

	@Override
	protected void installDefaults() {
		super.installDefaults();
		// Replaces the one-pixel empty border the base installs, so this bar has no inset and the
		// layout uses its full size.
		scrollbar.setBorder(null);
	}

	@Override
	protected void setThumbRollover(boolean active) {
		super.setThumbRollover(active);
		// Repaints the whole bar rather than only the thumb area, so the track is refreshed
		// together with the thumb's rollover images.
		scrollbar.repaint();
	}
}
