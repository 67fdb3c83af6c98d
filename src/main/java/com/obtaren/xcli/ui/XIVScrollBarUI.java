/*
 * Metal-based Swing look for JScrollBar that paints the track, thumb and arrow buttons from the
 * image set of one theme. The constructor copies every image from the theme's map into fields
 * once. installDefaults then derives the bar thickness and minimum thumb length from the thumb
 * images, and getMinimumThumbSize and getPreferredSize are built on those values. The button
 * factories keep both buttons in fields so paintTrack can switch the track end caps to their
 * rollover variants, and a shared mouse listener repaints the bar so those caps follow the
 * pointer. The scroll bar's orientation picks the vertical or horizontal image variant in each
 * method.
 */
package com.obtaren.xcli.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;

public class XIVScrollBarUI extends MetalScrollBarUI {
	/**
	 * Thumb center width plus one, set in installDefaults; zero until then.
	 */
	private int scrollBarWidth;

	/**
	 * Assigned by createDecreaseButton and read by paintTrack for its rollover state, so the
	 * buttons must exist before the track is painted.
	 */
	protected JButton decreaseButton;

	protected JButton increaseButton;

	/**
	 * Set in installDefaults from the thumb image heights and used for both orientations.
	 */
	private int minimumThumbLength;

	protected Image scrollbarThumbTop;

	protected Image scrollbarThumbTopOver;

	protected Image scrollbarThumbTopFocused;

	protected Image scrollbarThumbCenter;

	protected Image scrollbarThumbCenterOver;

	protected Image scrollbarThumbCenterFocused;

	protected Image scrollbarThumbBottom;

	protected Image scrollbarThumbBottomOver;

	protected Image scrollbarThumbBottomFocused;

	protected Image scrollbarThumbLeft;

	protected Image scrollbarThumbLeftOver;

	protected Image scrollbarThumbCenterH;

	protected Image scrollbarThumbCenterHOver;

	protected Image scrollbarThumbRight;

	protected Image scrollbarThumbRightOver;

	protected Image scrollbarArrowTop;

	protected Image scrollbarArrowTopOver;

	protected Image scrollbarArrowTopFocused;

	protected Image scrollbarArrowBottom;

	protected Image scrollbarArrowBottomOver;

	protected Image scrollbarArrowBottomFocused;

	protected Image scrollbarArrowLeft;

	protected Image scrollbarArrowLeftOver;

	protected Image scrollbarArrowRight;

	protected Image scrollbarArrowRightOver;

	protected Image scrollbarTrackTop;

	protected Image scrollbarTrackTopOver;

	protected Image scrollbarTrackCenter;

	protected Image scrollbarTrackCenterFocused;

	protected Image scrollbarTrackBottom;

	protected Image scrollbarTrackBottomOver;

	protected Image scrollbarTrackLeft;

	protected Image scrollbarTrackLeftOver;

	protected Image scrollbarTrackCenterH;

	protected Image scrollbarTrackRight;

	protected Image scrollbarTrackRightOver;

	private XIVScrollBarUIImages.ScrollBarTheme scrollbarTheme;

	/**
	 * When false, paintTrack stops before drawing the border line.
	 */
	protected boolean drawBorder;

	/**
	 * Repaints the whole bar on enter, exit, press and release over an arrow button, because the
	 * track caps follow the buttons' rollover state and a button's own repaint covers only its own
	 * bounds.
	 */
	MouseListener mouseListener = new MouseAdapter() {

		@Override
		public void mouseExited(MouseEvent e) {
			scrollbar.repaint();
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			scrollbar.repaint();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			scrollbar.repaint();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			scrollbar.repaint();
		}
	};


	public XIVScrollBarUI() {
		this(XIVScrollBarUIImages.ScrollBarTheme.Default, true);
	}

	public XIVScrollBarUI(XIVScrollBarUIImages.ScrollBarTheme theme, boolean drawBorder) {
		this.scrollbarTheme = theme;
		this.drawBorder = drawBorder;

		initialize();
	}

	private void initialize() {
		// Any image kind missing from the theme's map leaves its field null.
		HashMap<XIVScrollBarUIImages.ScrollBarImages, Image> images = XIVScrollBarUIImages.ScrollBarTheme.getImagesByTheme(scrollbarTheme);

		scrollbarThumbTop = images.get(XIVScrollBarUIImages.ScrollBarImages.ThumbTop);
		scrollbarThumbTopOver = images.get(XIVScrollBarUIImages.ScrollBarImages.ThumbTopOver);
		scrollbarThumbTopFocused = images.get(XIVScrollBarUIImages.ScrollBarImages.ThumbTopFocused);

		scrollbarThumbCenter = images.get(XIVScrollBarUIImages.ScrollBarImages.ThumbCenter);
		scrollbarThumbCenterOver = images.get(XIVScrollBarUIImages.ScrollBarImages.ThumbCenterOver);
		scrollbarThumbCenterFocused = images.get(XIVScrollBarUIImages.ScrollBarImages.ThumbCenterFocused);

		scrollbarThumbBottom = images.get(XIVScrollBarUIImages.ScrollBarImages.ThumbBottom);
		scrollbarThumbBottomOver = images.get(XIVScrollBarUIImages.ScrollBarImages.ThumbBottomOver);
		scrollbarThumbBottomFocused = images.get(XIVScrollBarUIImages.ScrollBarImages.ThumbBottomFocused);

		scrollbarThumbLeft = images.get(XIVScrollBarUIImages.ScrollBarImages.ThumbLeft);
		scrollbarThumbLeftOver = images.get(XIVScrollBarUIImages.ScrollBarImages.ThumbLeftOver);

		scrollbarThumbCenterH = images.get(XIVScrollBarUIImages.ScrollBarImages.ThumbCenterH);
		scrollbarThumbCenterHOver = images.get(XIVScrollBarUIImages.ScrollBarImages.ThumbCenterHOver);

		scrollbarThumbRight = images.get(XIVScrollBarUIImages.ScrollBarImages.ThumbRight);
		scrollbarThumbRightOver = images.get(XIVScrollBarUIImages.ScrollBarImages.ThumbRightOver);

		scrollbarArrowTop = images.get(XIVScrollBarUIImages.ScrollBarImages.ArrowTop);
		scrollbarArrowTopOver = images.get(XIVScrollBarUIImages.ScrollBarImages.ArrowTopOver);
		scrollbarArrowTopFocused = images.get(XIVScrollBarUIImages.ScrollBarImages.ArrowTopFocused);

		scrollbarArrowBottom = images.get(XIVScrollBarUIImages.ScrollBarImages.ArrowBottom);
		scrollbarArrowBottomOver = images.get(XIVScrollBarUIImages.ScrollBarImages.ArrowBottomOver);
		scrollbarArrowBottomFocused = images.get(XIVScrollBarUIImages.ScrollBarImages.ArrowBottomFocused);

		scrollbarArrowLeft = images.get(XIVScrollBarUIImages.ScrollBarImages.ArrowLeft);
		scrollbarArrowLeftOver = images.get(XIVScrollBarUIImages.ScrollBarImages.ArrowLeftOver);

		scrollbarArrowRight = images.get(XIVScrollBarUIImages.ScrollBarImages.ArrowRight);
		scrollbarArrowRightOver = images.get(XIVScrollBarUIImages.ScrollBarImages.ArrowRightOver);

		scrollbarTrackTop = images.get(XIVScrollBarUIImages.ScrollBarImages.TrackTop);
		scrollbarTrackTopOver = images.get(XIVScrollBarUIImages.ScrollBarImages.TrackTopOver);

		scrollbarTrackCenter = images.get(XIVScrollBarUIImages.ScrollBarImages.TrackCenter);
		scrollbarTrackCenterFocused = images.get(XIVScrollBarUIImages.ScrollBarImages.TrackCenterFocused);

		scrollbarTrackBottom = images.get(XIVScrollBarUIImages.ScrollBarImages.TrackBottom);
		scrollbarTrackBottomOver = images.get(XIVScrollBarUIImages.ScrollBarImages.TrackBottomOver);

		scrollbarTrackLeft = images.get(XIVScrollBarUIImages.ScrollBarImages.TrackLeft);
		scrollbarTrackLeftOver = images.get(XIVScrollBarUIImages.ScrollBarImages.TrackLeftOver);

		scrollbarTrackCenterH = images.get(XIVScrollBarUIImages.ScrollBarImages.TrackCenterH);

		scrollbarTrackRight = images.get(XIVScrollBarUIImages.ScrollBarImages.TrackRight);
		scrollbarTrackRightOver = images.get(XIVScrollBarUIImages.ScrollBarImages.TrackRightOver);
	}

	// ComponentUI --------------------------------------

	public static ComponentUI createUI(JComponent c) {
		// A scroll bar whose layout manager is itself a ComponentUI gets that object back; every
		// other component gets a new arrows-together UI with the Table theme.
		LayoutManager layout = c.getLayout();
		if (layout instanceof ComponentUI) {
			return (ComponentUI) layout;
		} else {
			return new XIVArrowsTogetherScrollBarUI();
		}
	}

	@Override
	protected void installDefaults() {
		// Set before super so LookAndFeel.installBorder, which replaces only null or UIResource
		// borders, keeps this one-pixel inset on the edge where paintTrack draws its border line.
		if (scrollbar.getOrientation() == JScrollBar.HORIZONTAL) {
			scrollbar.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
		} else {
			scrollbar.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
		}

		super.installDefaults();

		// Example: a thumb center image 14 pixels wide gives a bar thickness of 15.
		scrollBarWidth = scrollbarThumbCenter.getWidth(scrollbar) + 1;

		// Seven center heights plus both cap heights; with a center of 1 and caps of 3 each, the
		// minimum thumb length is 13.
		minimumThumbLength = 7 * scrollbarThumbCenter.getHeight(scrollbar) + scrollbarThumbTop.getHeight(scrollbar) + scrollbarThumbBottom.getHeight(scrollbar);
	}

	@Override
	protected JButton createDecreaseButton(int orientation) {
		// The orientation argument is ignored; the image pair comes from the scroll bar's own
		// orientation.
		Image curScrollbarTopArrow = scrollbarArrowTop;
		Image curScrollbarTopArrowOver = scrollbarArrowTopOver;
		if (scrollbar.getOrientation() == JScrollBar.HORIZONTAL) {
			curScrollbarTopArrow = scrollbarArrowLeft;
			curScrollbarTopArrowOver = scrollbarArrowLeftOver;
		}

		decreaseButton = createButton(curScrollbarTopArrow);
		decreaseButton.setOpaque(false);
		decreaseButton.setFocusable(false);
		
		// The rollover icon comes from an overridable hook, while the pressed icon always uses the
		// Over image directly.
		decreaseButton.setRolloverIcon(new ImageIcon(getDecreaseRollover()));
		decreaseButton.setPressedIcon(new ImageIcon(curScrollbarTopArrowOver));

		decreaseButton.addMouseListener(mouseListener);
		// With the content area unfilled and no opaque background, only the arrow icon is painted
		// over the track.
		decreaseButton.setContentAreaFilled(false);
		
		return decreaseButton;
	}

	protected Image getDecreaseRollover() {
		Image curScrollbarTopArrowOver = scrollbarArrowTopOver;
		if (scrollbar.getOrientation() == JScrollBar.HORIZONTAL) {
			curScrollbarTopArrowOver = scrollbarArrowLeftOver;
		}

		return curScrollbarTopArrowOver;
	}

	@Override
	protected JButton createIncreaseButton(int orientation) {
		Image curScrollbarBottomArrow = scrollbarArrowBottom;
		Image curScrollbarBottomArrowOver = scrollbarArrowBottomOver;
		if (scrollbar.getOrientation() == JScrollBar.HORIZONTAL) {
			curScrollbarBottomArrow = scrollbarArrowRight;
			curScrollbarBottomArrowOver = scrollbarArrowRightOver;
		}

		increaseButton = createButton(curScrollbarBottomArrow);
		increaseButton.setOpaque(false);
		increaseButton.setFocusable(false);
		
		increaseButton.setRolloverIcon(new ImageIcon(getIncreasRollover()));
		increaseButton.setPressedIcon(new ImageIcon(curScrollbarBottomArrowOver));

		increaseButton.addMouseListener(mouseListener);
		increaseButton.setContentAreaFilled(false);
		
		return increaseButton;
	}

	protected Image getIncreasRollover() {
		Image curScrollbarBottomArrowOver = scrollbarArrowBottomOver;
		if (scrollbar.getOrientation() == JScrollBar.HORIZONTAL) {
			curScrollbarBottomArrowOver = scrollbarArrowRightOver;
		}

		return curScrollbarBottomArrowOver;
	}

	protected JButton createButton(Image curScrollbarArrow) {
		// The anonymous subclass drops every border passed to setBorder, including any the look
		// and feel installs later.
		return new JButton(new ImageIcon(curScrollbarArrow)) {
			private static final long serialVersionUID = 1L;

			@Override
			public void setBorder(Border border) {
				// always keep the button borderless
				super.setBorder(null); 
			}

		};
	}

	@Override
	protected Dimension getMinimumThumbSize() {
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			// Thickness and length swap with orientation.
			return new Dimension(scrollBarWidth, minimumThumbLength);
		} else {
			return new Dimension(minimumThumbLength, scrollBarWidth);
		}
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			// Length is three thicknesses plus 10; with a thickness of 15 the preferred size is 15
			// by 55.
			return new Dimension(scrollBarWidth, scrollBarWidth * 3 + 10);
		} else {
			return new Dimension(scrollBarWidth * 3 + 10, scrollBarWidth);
		}
	}

	@Override
	protected void scrollByBlock(int direction) {
		super.scrollByBlock(direction);
	}

	@Override
	protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
		// The end caps use their Over images while the pointer is over the adjacent arrow button.
		boolean topRoll = decreaseButton.getModel().isRollover();
		boolean bottomRoll = increaseButton.getModel().isRollover();

		Image topImage = topRoll ? scrollbarTrackTopOver : scrollbarTrackTop;
		// The center comes from an overridable hook only in the vertical case; the horizontal
		// center is always TrackCenterH.
		Image centerImage = getCenterImage();
		Image bottomImage = bottomRoll ? scrollbarTrackBottomOver : scrollbarTrackBottom;

		if (scrollbar.getOrientation() == JScrollBar.HORIZONTAL) {
			topImage = topRoll ? scrollbarTrackLeftOver : scrollbarTrackLeft;
			centerImage = scrollbarTrackCenterH;
			bottomImage = bottomRoll ? scrollbarTrackRightOver : scrollbarTrackRight;
		}

		g.translate(trackBounds.x, trackBounds.y);

		int bottomHeight = bottomImage.getHeight(scrollbar);
		int topHeight = topImage.getHeight(scrollbar);
		int topWidth = topImage.getWidth(scrollbar);
		int bottomWidth = bottomImage.getWidth(scrollbar);

		// Caps keep their natural size and the center stretches between them: a 100-pixel track
		// with 5-pixel caps gets a 90-pixel center.
		int trackHeightWoButtons = trackBounds.height - bottomHeight - topHeight;
		int trackWidthWoButtons = trackBounds.width - bottomWidth - topWidth;

		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			g.drawImage(topImage, 0, 0, scrollbar);

			g.translate(0, topHeight);
			g.drawImage(centerImage, 0, 0, centerImage.getWidth(scrollbar), trackHeightWoButtons, scrollbar);

			g.translate(0, trackHeightWoButtons);
			g.drawImage(bottomImage, 0, 0, scrollbar);
			// Each branch undoes its inner translations, so after the next line the border is
			// drawn in component coordinates.
			g.translate(0, -(trackHeightWoButtons + topHeight));

		} else {
			g.drawImage(topImage, 0, 0, scrollbar);

			g.translate(topWidth, 0);
			g.drawImage(centerImage, 0, 0, trackWidthWoButtons, centerImage.getHeight(scrollbar), scrollbar);

			g.translate(trackWidthWoButtons, 0);
			g.drawImage(bottomImage, 0, 0, scrollbar);

			g.translate(-(trackWidthWoButtons + topWidth), 0);
		}

		g.translate(-trackBounds.x, -trackBounds.y);

		// Without a border the drawing ends here.
		if (!drawBorder) {
			return;
		}

		g.setColor(XIVScrollBarUIImages.scrollbarBorder);

		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			// The line runs at x 0 from y -1 to the bar height, one pixel past each end, inside
			// the left inset set in installDefaults.
			g.translate(0, -1);
			g.drawLine(0, 0, 0, scrollbar.getHeight() + 1);
			g.translate(0, 1);
		} else {
			// Horizontal counterpart: a line along y 0 inside the top inset, one pixel past each
			// end.
			g.translate(-1, 0);
			g.drawLine(0, 0, scrollbar.getWidth() + 1, 0);
			g.translate(1, 0);
		}
	}

	/**
	 * Hook for subclasses to supply a different vertical track center.
	 */
	protected Image getCenterImage() {
		return scrollbarTrackCenter;
	}

	@Override
	protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
		// A disabled bar gets no thumb at all, only its track.
		if (!c.isEnabled()) {
			return;
		}

		boolean thumbRollover = isThumbRollover();

		g.translate(thumbBounds.x, thumbBounds.y);

		Image topImage = thumbRollover ? scrollbarThumbTopOver : scrollbarThumbTop;
		Image centerImage = thumbRollover ? scrollbarThumbCenterOver : scrollbarThumbCenter;
		Image bottomImage = thumbRollover ? scrollbarThumbBottomOver : scrollbarThumbBottom;

		if (scrollbar.getOrientation() == JScrollBar.HORIZONTAL) {
			topImage = thumbRollover ? scrollbarThumbLeftOver : scrollbarThumbLeft;
			centerImage = thumbRollover ? scrollbarThumbCenterHOver : scrollbarThumbCenterH;
			bottomImage = thumbRollover ? scrollbarThumbRightOver : scrollbarThumbRight;
		}

		Dimension size = thumbBounds.getSize();

		int topWidth = topImage.getWidth(c);
		int topHeight = topImage.getHeight(c);
		int bottomWidth = bottomImage.getWidth(c);
		int bottomHeight = bottomImage.getHeight(c);

		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			// Caps are drawn at their natural size and the center is stretched between them: a
			// 40-pixel thumb with 4-pixel caps gets a 32-pixel center at y 4.
			g.drawImage(topImage, 0, 0, topWidth, topHeight, c);
			g.drawImage(bottomImage, 0, size.height - bottomHeight, bottomWidth, bottomHeight, c);
			int centerHeight = size.height - topHeight - bottomHeight;
			int centerWidth = centerImage.getWidth(c);
			g.drawImage(centerImage, 0, topHeight, centerWidth, centerHeight, c);
		} else {
			g.drawImage(topImage, 0, 0, topWidth, topHeight, c);
			g.drawImage(bottomImage, size.width - bottomWidth, 0, bottomWidth, bottomHeight, c);
			int centerWidth = size.width - topWidth - bottomWidth;
			// The cross-axis size comes from the images, not from the thumb bounds, so a thumb
			// rectangle thicker than the images is not filled.
			int centerHeight = centerImage.getHeight(c);
			g.drawImage(centerImage, topWidth, 0, centerWidth, centerHeight, c);
		}

		g.translate(-thumbBounds.x, -thumbBounds.y);
	}
}
