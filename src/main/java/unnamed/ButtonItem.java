/*
 * A selectable, framed list entry that shows up to five text labels, an icon with an optional
 * overlay icon and a trailing icon. When selected it flips a toggle, flips a checkbox, submits, or
 * asks for confirmation first. It is built from constructor arguments or from a typed property
 * stream decoded by readProperty. layout turns the pending labels into child items once and then
 * drops the label array. It measures the children into contentHeight only while needsLayout is
 * set. paint draws the frame, icons, children and trailing icon from the positions that layout
 * stored.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ButtonItem extends Item implements Commandable, Sizable {
	/**
	 * Toggle state, read and written through isFlagged and setFlagged; the checkbox state is kept
	 * separately in currentIcon.
	 */
	public boolean checked = false;
	
	/**
	 * The checkbox state is told apart by comparing currentIcon with checkedIcon by identity, so
	 * these two shared images must stay distinct instances.
	 */
	private static final Image checkedIcon = Fonts.getImage(Fonts.IMG_CHECKED);
	private static final Image uncheckedIcon = Fonts.getImage(Fonts.IMG_UNCHECKED);
	
	/**
	 * Set only by property 9; it makes onSelect flip checked, and makes writeTo emit output only
	 * while the toggle is on.
	 */
	private boolean toggleMode = false;
	
	/**
	 * Line budget handed to child text layout; it is also copied into linkCount when a subtitle or
	 * detail is shown.
	 */
	private byte rank = 1;
	/**
	 * -1 means no minimum; a positive value makes layout reserve that many text lines of height.
	 */
	private byte linkCount = -1;
	
	private Image icon;
	public Image altIcon;
	
	public int height;
	private int width;

	private int color = -1;
	private int borderColor = -1;
	
	private String stateLabel;
	/**
	 * 1 gives the extra label layout bit 4, as compact mode does; 2 gives it layout bit 8.
	 */
	private byte mode;
	
	/**
	 * Bit set tested by the is* helpers; bit 1 allows submitting, and bits 0x80 and 0x100 pick the
	 * tick or suppress the arrow in getTrailingIcon.
	 */
	private int flags;
	public int order;
	public int group;
	/**
	 * These colour fields use -1 for unset and are resolved through orDefault during layout.
	 */
	private int colorPrimary = -1;
	private int colorSecondary = -1;
	private int colorTertiary = -1;
	private int colorHint = -1;
	/**
	 * Floor for the icon area's width; the stream constructor also shrinks wider icons to this
	 * width.
	 */
	private short minWidth = -1;
	public short minHeight = -1;
	/**
	 * When non-empty, onSelect shows a Yes/No menu with this text instead of submitting directly.
	 */
	private String confirmText;
	
	public String linkTarget;
	public String altText;

	/**
	 * Target checked in paint to draw highlighted text in the visited colour.
	 */
	private String resolvedLink;

	/**
	 * Choose which corners paint rounds; hasHeader also shifts the item down by 2 pixels in
	 * layout.
	 */
	public boolean hasHeader = false;
	public boolean hasFooter = false;
	
	/**
	 * Hint text starting with "$:" is kept here, because labels is discarded after layout; it is
	 * translated again on every layout call.
	 */
	private String statusText;
	/**
	 * Index 0 is the first label, 1 subtitle, 2 detail, 3 hint, 4 extra; null once layout has
	 * consumed them.
	 */
	private String[] labels;
	private Image currentIcon = uncheckedIcon;
	public boolean hasCustomImage = false;
	/**
	 * Items appended after the label children on each rebuild.
	 */
	public Vector extraItems = null;
	private Vector children = null;

	public ButtonItem(Screen screen, String text, String hint, int maxLines, Image icon, Image altIcon) {
		this(screen, hint, maxLines, icon, altIcon);
		setFirstLabel(text);
	}

	public ButtonItem(Screen screen, String subtitle, String detail, String hint, int maxLines, Image icon, Image altIcon) {
		this(screen, hint, maxLines, icon, altIcon);
		setLabels(subtitle, detail);
	}

	/**
	 * extra becomes the label at index 4, while subtitle and detail fill indices 1 and 2.
	 */
	public ButtonItem(Screen screen, String extra, String subtitle, String detail, String hint, int maxLines, Image icon, Image altIcon) {
		this(screen, hint, maxLines, icon, altIcon);
		setLabels(subtitle, detail);
		setExtraLabel(extra);
	}
	
	/**
	 * Shared by the public constructors; it stores the hint at label index 3 and the line budget.
	 */
	private ButtonItem(Screen screen, String hint, int maxLines, Image icon, Image altIcon) {
		super(screen, 3);
		
		setHintLabel(hint);
		// maxLines is truncated to a byte here.
		this.rank = (byte) maxLines;
		this.icon = icon;
		this.altIcon = altIcon;
	}
	
	private ButtonItem(Screen screen) {
		// Stream-built items start with rank -1, which layout never decrements and never copies
		// into linkCount, since those steps need rank >= 0 or rank > 0.
		this(screen, null, -1, null, null);
	}
	
	public ButtonItem(Screen screen, InputStream inputStream) throws IOException {
		this(screen);
		
		super.setLayout(Item.defaultLayout);
		
		// Allocated before reading because readProperty writes labels[0..4] directly.
		labels = new String[5];
		
		DataUtil.readProperties(inputStream, this);
		
		// A highlighted label is resolved through the screen; paint later checks the result
		// against visited links.
		if (!StringUtil.isEmpty(label) && screen != null && isHighlighted()) {
			resolvedLink = screen.resolveUrl(label);
			// When the resolved string equals the label, the label instance itself is kept.
			if (label.equals(resolvedLink)) {
				resolvedLink = label;
			}
		}
		
		// An extra label needs one more line, so rank 2 becomes 3; a rank of 0 or -1 is left
		// alone.
		if (!StringUtil.isEmpty(labels[4]) && rank > 0) {
			rank++;
		}

		// Icons are only shrunk, never enlarged: with minWidth 40, a 64-wide icon is scaled and a
		// 24-wide icon is kept.
		if (icon != null && minWidth > 0 && icon.getWidth() > minWidth) {
			icon = DataUtil.scaleToWidth(icon, minWidth);
		}
	}

	/**
	 * Each code fills one field and returns; any code not listed falls through to Item. Codes 2,
	 * 7, 8 and 38 skip a null value, and code 9 also needs at least one byte.
	 */
	public final synchronized void readProperty(byte type, byte[] value) throws IOException {
		switch (type) {
			case 1:
				setKey(StringUtil.fromBytes(value));
				return;
			case 3:
				labels[0] = StringUtil.fromBytes(value);
				return;
			case 4:
				labels[1] = StringUtil.fromBytes(value);
				return;
			case 5:
				labels[2] = StringUtil.fromBytes(value);
				return;
			case 6:
				labels[3] = StringUtil.fromBytes(value);
				return;
			case 2:
				if (value != null) {
					// The first byte is taken signed, so a negative byte gives a negative budget.
					rank = value[0];
				}
				return;
			case 7:
				if (value != null) {
					icon = ImageDecoder.decode(value, 0, value.length);
					hasCustomImage = true;
				}
				return;
			case 8:
				if (value != null) {
					altIcon = ImageDecoder.decode(value, 0, value.length);
					hasCustomImage = true;
				}
				return;
			case 9:
				if (value != null && value.length > 0) {
					toggleMode = true;
					// The presence of this property switches the item to toggle mode; a nonzero
					// first byte starts it on.
					setFlagged(value[0] != 0);
				}
				return;
			case 10:
				stateLabel = StringUtil.fromBytes(value);
				return;
			case 24:
				group = DataUtil.toInt(value);
				return;
			case 22:
				flags = DataUtil.toInt(value);
				return;
			case 23:
				order = DataUtil.toInt(value);
				return;
			case 29:
				minWidth = (short) DataUtil.toShort(value);
				return;
			case 30:
				minHeight = (short) DataUtil.toShort(value);
				return;
			case 21:
				labels[4] = StringUtil.fromBytes(value);
				return;
			case 36:
				mode = value[0];
				return;
			case 34:
				color = DataUtil.toInt(value);
				return;
			case 25:
				colorPrimary = DataUtil.toInt(value);
				return;
			case 26:
				colorSecondary = DataUtil.toInt(value);
				return;
			case 27:
				colorTertiary = DataUtil.toInt(value);
				return;
			case 28:
				colorHint = DataUtil.toInt(value);
				return;
			case 33:
				altText = StringUtil.fromBytes(value);
				return;
			case 32:
				linkTarget = StringUtil.fromBytes(value);
				return;
			case 31:
				// An empty text is replaced by the translated default, so once this property is
				// present selection always asks for confirmation.
				confirmText = StringUtil.orDefault(StringUtil.fromBytes(value), Localization.translate("Confirm?"));
				return;
			case 35:
				// A zero byte starts the checkbox checked; any other value leaves it unchecked.
				currentIcon = value[0] == 0? checkedIcon : uncheckedIcon;
				return;
			case 37:
				borderColor = DataUtil.toInt(value);
				return;
			case 38:
				if (value != null) {
					linkCount = value[0];
				}
				return;
		}
		super.readProperty(type, value);
	}
	
	public final void setExtraLabel(String text) {
		setLabel(4, text);
	}
	
	public final void setHintLabel(String text) {
		setLabel(3, text);
	}

	public final void setSubtitleLabel(String text) {
		setLabel(1, text);
	}

	public final void setDetailLabel(String text) {
		setLabel(2, text);
	}

	/**
	 * The array is recreated on demand because layout sets labels to null after building children;
	 * needsLayout makes the next layout call rebuild.
	 */
	private synchronized void setLabel(int index, String text) {
		if (labels == null) {
			labels = new String[5];
		}
		labels[index] = text;
		needsLayout = true;
	}

	public final synchronized void setFirstLabel(String text) {
		setLabel(0, text);
		// The measured size is zeroed until the next layout call computes it again.
		height = 0;
		width = 0;
	}

	private void setLabels(String subtitle, String detail) {
		setLabel(1, subtitle);
		setLabel(2, detail);
		height = 0;
		width = 0;
	}

	public final boolean isChecked() {
		// Needs both the checkable bit and the checked image, so a checkbox state set from a
		// stream is ignored while bit 4 is clear.
		return isCheckable() && currentIcon == checkedIcon;
	}

	public final void markLayoutDirty() {
		needsLayout = true;
	}
	
	/**
	 * The content size is compared before and after the swap, so replacing a 16x16 icon with
	 * another 16x16 icon does not trigger a re-measure.
	 */
	public final void setIcon(Image icon) {
		int contentWidth = getContentWidth();
		int contentHeight = getContentHeight();
		this.icon = icon;
		if (getContentWidth() != contentWidth || getContentHeight() != contentHeight) {
			needsLayout = true;
		}
	}
	
	public final void setMinWidth(short minWidth) {
		this.minWidth = minWidth;
		needsLayout = true;
	}

	/**
	 * A negative value means unset: orDefault(-1, c) gives c, while orDefault(0, c) keeps 0.
	 */
	private static int orDefault(int current, int primary) {
		if (current < 0) {
			return primary;
		}
		return current;
	}

	public final int size() {
		// Returns the value read from property 24.
		return group;
	}

	private boolean isCompact() {
		return (flags & 2) != 0;
	}

	public final boolean isCheckable() {
		return (flags & 4) != 0;
	}

	public final boolean isFixed() {
		return (flags & 8) != 0;
	}

	private boolean isCentered() {
		return (flags & 0x10) != 0;
	}

	public final boolean isHidden() {
		return (flags & 0x20) != 0;
	}

	private boolean isHighlighted() {
		return (flags & 0x40) != 0;
	}

	private boolean isActionable() {
		// Decides in addItems whether text goes through ItemBuilder, which can produce several
		// items, or becomes a single WrappedText.
		return isFixed() || (screen != null && screen.usesRichText());
	}

	private int getColor() {
		if (color < 0) {
			return Fonts.buttonColor;
		} else {
			return color;
		}
	}

	public final void addFlags(int flags) {
		this.flags |= flags;
	}

	public final void clearFlags(int flags) {
		this.flags &= ~flags;
	}

	public final Image getIcon() {
		if (icon == null) {
			return Fonts.defaultImage;
		} else {
			return icon;
		}
	}
	public final Image getAltIcon() {
		if (altIcon == null) {
			return Fonts.defaultImage;
		} else {
			return altIcon;
		}
	}

	private static boolean isCompatible() {
		// Always true, so every isCompatible branch in this class takes its first arm.
		return true;
	}
	
	public final int getType() {
		return 1;
	}

	public final int getPreferredHeight() {
		return height;
	}

	public final int getMeasuredWidth() {
		return width;
	}

	public final boolean hasContent() {
		return !StringUtil.isEmpty(label) || isCheckable() || toggleMode;
	}

	public final void onSelect() {
		// The branches are checked in order: toggle, then checkbox, then direct submit (which
		// needs canActivate and flag bit 1), then a confirmation menu.
		if (toggleMode) {
			setFlagged(!isFlagged());
			screen.saveState();
			screen.redraw();
		} else if (isCheckable()) {
			currentIcon = currentIcon == checkedIcon? uncheckedIcon : checkedIcon;
			screen.onItemChecked(this);
			screen.refreshMenu();
		} else if (StringUtil.isEmpty(confirmText)) {
			if (this.screen.canActivate(this) && (flags & 1) != 0) {
				this.screen.submitForm(this);
			}
		} else {
			Vector vector = new Vector();
			// Only the Yes command carries this item; No carries null.
			vector.addElement(new MenuCommand(2, Localization.translate("Yes"), Command.SCREEN, 0, this));
			vector.addElement(new MenuCommand(3, Localization.translate("No"), Command.SCREEN, 1, null));
			screen.showMenu(confirmText, null, vector, 0);
		}
	}

	private boolean isFlagged() {
		if (isCompatible()) {
			return checked;
		}
		return false;
	}

	private void setFlagged(boolean value) {
		checked = isCompatible()? value : false;
	}

	private int getContentWidth() {
		int width = getIcon() == null? 0 : getIcon().getWidth();
		// With minWidth 40 and a 24-wide icon the result is 40; if minWidth is unset, the icon
		// width is used.
		return minWidth > 0? Math.max(minWidth, width) : width;
	}

	private int getContentHeight() {
		int height = getIcon() == null? 0 : getIcon().getHeight();
		return minHeight > 0? Math.max(minHeight, height) : height;
	}

	private Image getStateIcon() {
		if (isFlagged()) {
			return Fonts.getImage(Fonts.IMG_TOGGLE_ON);
		} else {
			return Fonts.getImage(Fonts.IMG_TOGGLE_OFF);
		}
	}

	/**
	 * Checked in order: the checkbox image, nothing when compact, the tick when bit 0x80 is set,
	 * and the arrow for a labelled item unless bit 0x100 is set.
	 */
	private Image getTrailingIcon() {
		if (isCheckable()) {
			return currentIcon;
		}
		if (isCompact()) {
			return null;
		}
		if ((flags & 0x80) != 0) {
			return Fonts.getImage(Fonts.IMG_TICK);
		}
		if ((flags & 0x100) == 0 && !StringUtil.isEmpty(label)) {
			return Fonts.arrowImage;
		}
		return null;
	}
	
	/**
	 * Starts true so that the first layout call measures the children.
	 */
	private boolean needsLayout = true;
	/**
	 * The lowest child edge (y plus preferred height) from the last measuring pass, reused while
	 * needsLayout is false.
	 */
	private int contentHeight;

	public final synchronized void layout(Font font, int x, int y, int lineX, int lineY, int width) {
		if (labels != null) {
			if (StringUtil.startsWith(labels[3], "$:")) {
				statusText = labels[3];
			}

			if (children == null) {
				children = new Vector();
			} else {
				children.removeAllElements();
			}

			int indent;
			int flags;
			// super.flags is Item's own field, not this class's private flags. With no status text
			// and Item bit 8 set, labels get layout bit 8 and the hint gets 0; otherwise the hint
			// gets 8, the bit the status update below searches for.
			if (StringUtil.isEmpty(statusText) && (super.flags & 8) != 0) {
				flags = 8;
				indent = 0;
			} else {
				flags = 0;
				indent = 8;
			}

			// The hint is inserted once, ahead of the first non-empty label in the order extra,
			// subtitle, detail, first.
			boolean hasIdentity = addLabelItem(children, labels[4], indent);
			// The extra label always gets layout bits 2 and 0x10, plus bit 4 when compact or mode
			// 1, and bit 8 when mode 2.
			addItems(children, labels[4], orDefault(colorPrimary, isCheckable()? Fonts.checkableTextColor : Fonts.buttonTextColor), flags | 2 | 0x10 | ((isCompact() || mode == 1)? 4 : 0) | (mode == 2? 8 : 0), true);

			boolean hasSummary = hasIdentity;
			if (!hasSummary) {
				hasSummary = addLabelItem(children, labels[1], indent);
			}
			boolean hasSubtitle = addItems(children, labels[1], orDefault(colorSecondary, Fonts.secondaryTextColor), flags | 2, true);
			if (!hasSummary) {
				hasSummary = addLabelItem(children, labels[2], indent);
			}
			boolean hasDetail = addItems(children, labels[2], orDefault(colorTertiary, 0x808080), flags | 2, true);

			// A subtitle or detail reserves rank lines of height through linkCount.
			if ((hasSubtitle || hasDetail) && rank > 0) {
				linkCount = rank;
			}

			if (!hasSummary) {
				addLabelItem(children, labels[0], indent);
			}

			// When there is no first label, this item's 0x10 bit is set, which makes paint centre
			// the children vertically.
			if (!addItems(children, labels[0], orDefault(colorTertiary, 0x808080), flags | 2, false)) {
				this.flags = this.flags | 0x10;
			}

			// Dropping the labels makes later calls skip the rebuild until a label setter
			// recreates the array.
			labels = null;
			if (extraItems != null) {
				for (int i = 0; i < extraItems.size(); i++) {
					children.addElement(extraItems.elementAt(i));
				}
			}
		}
		if (!StringUtil.isEmpty(statusText)) {
			String text = MORANGE.instance.translateValue(statusText);
			// A translation that is just a check mark becomes the tick trailing icon with empty
			// text; any other text clears the tick.
			if ("\u2713".equals(text)) {
				addFlags(0x80);
				text = "";
			} else {
				clearFlags(0x80);
			}
			Vector children;
			if ((children = this.children) != null) {
				for (int idx = 0; idx < children.size(); idx++) {
					Item child;
					// Only the first WrappedText child carrying layout bit 8 receives the status
					// text.
					if (!((child = (Item) children.elementAt(idx)) instanceof WrappedText) || (child.flags & 8) == 0) {
						continue;
					}
					((WrappedText) child).setText(text);
					needsLayout = true;
					break;
				}
			}
		}

		// x of 0 means a 5-pixel margin on both sides: a width of 240 becomes x 5 and width 230.
		if (x == 0) {
			x = 5;
			width -= 2 * x;
		}
		this.x = x;
		this.y = y + (hasHeader? 2 : 0);
		this.width = width;

		int contentWidth = getContentWidth();
		Image trailingIcon = getTrailingIcon();
		// Space left for text after the icon area plus 4, a 6-pixel inset, the toggle icon plus 4
		// (always reserved, since isCompatible is true), the trailing icon, and 4. With width 230,
		// a 16-wide icon, a 12-wide toggle icon and an 8-wide arrow: 230-20-6-16-8-4 = 176.
		int textWidth = this.width - (contentWidth == 0? 0 : contentWidth + 4) - 6 - (isCompatible()? getStateIcon().getWidth() + 4 : 0) - (trailingIcon == null ? 0 : trailingIcon.getWidth()) - 4;

		if (needsLayout) {
			int computedContentHeight = 0;
			Vector children;
			if ((children = this.children) != null) {
				synchronized (children) {
					int top = 0;
					int bottom = 0;

					int c = 0;
					int d = 0;
					
					int columnRemaining = textWidth;
					
					// A budget of -1 is never reduced by the check below.
					int linksRemaining = this.rank;

					for (int idx = 0; idx < children.size(); idx++) {
						Item child;
						int flags;
						// Child bit 1 starts a new group: both column cursors reset, and the
						// group's top moves to the previous child's lower edge.
						if (((flags = ((child = (Item) children.elementAt(idx)).flags)) & 1) != 0) {
							// New group
							c = 0;
							d = 0;
							top = bottom;
						}

						if (child instanceof WrappedText) {
							WrappedText tc;
							(tc = (WrappedText) child).markLayoutDirty();
							// Children with bit 8 advance cursor c and the others advance cursor
							// d, so two runs of items can share a row.
							tc.layoutLines(tc.getFont(), (flags & 8) != 0? c : d, top, 0, bottom, columnRemaining, textWidth, linksRemaining);
							
							// Reduce links remaining
							if (linksRemaining >= 0 && tc.bottom > top) {
								linksRemaining -= tc.getLineCount();
								if (linksRemaining < 0) {
									linksRemaining = 0;
								}
							}
						} else {
							child.place((flags & 8) != 0? c : d, top, 0, bottom, textWidth);
						}
						
						if ((flags & 8) != 0) {
							c = child.right;
						} else {
							d = child.right;
						}
						
						// A child that stays on the current row narrows the remaining row width;
						// otherwise the full text width is restored.
						if (top == child.bottom) {
							// Group maintained, reduce width
							columnRemaining -= child.getMeasuredWidth();
						} else {
							// New group
							columnRemaining = textWidth;
						}
						
						top = child.bottom;
						
						bottom = child.limit;

						computedContentHeight = Math.max(computedContentHeight, child.y + child.getPreferredHeight());
					}	
				}
			}
			contentHeight = computedContentHeight;
			needsLayout = false;
		}

		int iconHeight = getContentHeight();

		if (isCompact()) {
			// Compact items have a fixed height of two lines plus 6, so a line height of 14 gives
			// 34.
			height = Fonts.lineHeight + 8 + Fonts.lineHeight - 2;
		} else {
			int outerHeight = iconHeight == 0 ? 0 : iconHeight + 4;
			int childHeight = contentHeight;

			// Need enough height for links
			if (linkCount > 0) {
				// This equals linkCount times the line height, so linkCount 3 with a line height
				// of 14 needs at least 42.
				childHeight = Math.max(childHeight, (linkCount > 0 ? Fonts.lineHeight : 0) + (linkCount > 1 ? (linkCount - 1) * Fonts.lineHeight : 0));
			}
			
			// Example: a 32-high icon gives 36, content 30 with the 42 link minimum gives 42, and
			// the height is 8 + 42 - 2 = 48.
			height = 8 + Math.max(outerHeight, childHeight) - 2;
		}

		// bottom and limit both end at this item's lower edge; right takes the caller's lineX.
		bottom = (limit = (this.y + height));
		this.right = lineX;
	}

	public final void paint(Graphics graphics, int left, int y, int clipWidth, int clipHeight, int offsetY, boolean isSelected, int padding) {
		left += this.x;
		int width = this.width;
		int height = this.height;

		y += offsetY;
		int boxTop = y;
		
		Image stateIcon = getTrailingIcon();
		int color = isSelected? Fonts.selectedButtonColor : getColor();
		int borderColor = this.borderColor < 0? Fonts.buttonBorderColor : this.borderColor;
		// An unselected checkbox with no custom colour uses the checkable theme colour.
		if (!isSelected && isCheckable() && this.color < 0) {
			color = Fonts.checkableButtonColor;
		}
		// The case order matters: header with footer rounds every corner, unless the item is
		// checkable. Header only squares off the bottom 10 pixels, footer only squares off the top
		// 10, and neither draws a plain rectangle.
		if (hasHeader && hasFooter && !isCheckable()) {
			graphics.setColor(color);
			graphics.fillRoundRect(left, y, width, height, 10, 10);
			if (borderColor >= 0) {
				graphics.setColor(borderColor);
				graphics.drawRoundRect(left, y, width, height, 10, 10);
			}
		} else if (hasHeader) {
			graphics.setColor(color);
			graphics.fillRoundRect(left, y, width, height, 10, 10);
			if (borderColor >= 0) {
				graphics.setColor(borderColor);
				graphics.drawRoundRect(left, y, width, height, 10, 10);
			}
			graphics.drawRect(left, y + height - 10, width, 10);
			graphics.setColor(color);
			graphics.fillRect(left + 1, y + height - 10, width - 1, 10);
		} else if (hasFooter) {
			graphics.setColor(color);
			graphics.fillRoundRect(left, y, width, height, 10, 10);
			if (borderColor >= 0) {
				graphics.setColor(borderColor);
				graphics.drawRoundRect(left, y, width, height, 10, 10);
			}
			graphics.drawRect(left, y, width, 10);
			graphics.setColor(color);
			graphics.fillRect(left + 1, y + 1, width - 1, 10);
		} else {
			graphics.setColor(color);
			graphics.fillRect(left, y, width, height);
			if (borderColor >= 0) {
				graphics.setColor(borderColor);
				graphics.drawRect(left, y, width, height);
			}
		}

		// Content uses the frame minus a 4-pixel band top and bottom.
		int subHeight = height - 8;
		width = width - (4 + 2);
		y = y + 4;

		// In state 1 only the background is painted.
		if (state == 1) {
			return;
		}

		int x = left + 6;

		if (toggleMode) {
			Image checkmark = getStateIcon();
			if (isCompatible()) {
				// The toggle icon is centred vertically, and the content start moves right by its
				// width plus 4.
				graphics.drawImage(checkmark, x, y + (subHeight - checkmark.getHeight()) / 2, 0);
			}
			x += checkmark.getWidth() + 4;
		}
		
		Image icon;
		if ((icon = getIcon()) == null || icon == Fonts.defaultImage) {
			// While the icon is still the default image and a link target exists, every paint asks
			// the screen for content again.
			if (screen != null && !StringUtil.isEmpty(linkTarget)) {
				screen.requestContent(this);
			}
		}
		int iconWidth = getContentWidth();
		int iconHeight = getContentHeight();
		int contentY = y + (subHeight - iconHeight) / 2 + 1;
		// The icon is centred within minWidth: minWidth 40 with a 24-wide icon shifts it right by
		// 8.
		int indentOffset = x + (this.minWidth > icon.getWidth()? (this.minWidth - icon.getWidth()) / 2 : 0);
		// Loading, placeholder and default images keep their space but are not drawn.
		if (icon != Fonts.loadingImage && icon != Fonts.placeholder && icon != Fonts.defaultImage) {
			graphics.drawImage(icon, indentOffset, contentY, 0);
		}
		
		
		Image altIcon;
		if ((altIcon = getAltIcon()) == null || altIcon == Fonts.defaultImage) {
			if (screen != null && !StringUtil.isEmpty(altText)) {
				screen.requestContent(this);
			}
		}
		if (altIcon != null && altIcon != Fonts.loadingImage && altIcon != Fonts.placeholder && altIcon != Fonts.defaultImage) {
			// The overlay is aligned to the bottom-right corner of the icon area.
			graphics.drawImage(altIcon, indentOffset + iconWidth - altIcon.getWidth(), contentY + iconHeight - altIcon.getHeight(), 0);
		}

		x += iconWidth + 4;

		Vector children;
		if ((children = this.children) != null) {
			if (isCentered()) {
				y += (height - contentHeight) / 2 - 4;
			}
			synchronized (children) {
				int childLeft = x;
				// Width left for the children, further reduced by the checkbox image when
				// checkable.
				clipWidth = width - x;
				if (isCheckable()) {
					clipWidth -= stateIcon.getWidth(); 
				}
				for (int i = 0; i < children.size(); i++) {
					Item child;
					int top = (child = (Item) children.elementAt(i)).y;
					if (isHighlighted() && child instanceof WrappedText) {
						WrappedText wrappedText;
						(wrappedText = (WrappedText) child).color = MORANGE.instance.isVisited(resolvedLink) ? 0x800080 : wrappedText.color;
					}
					child.paint(graphics, childLeft, y + top, clipWidth, clipHeight, 0, false, padding);
				}
			}
		}

		if (stateIcon != null) {
			// The trailing icon is right-aligned and centred on the whole frame height, measured
			// from boxTop.
			graphics.drawImage(stateIcon, left + width - stateIcon.getWidth(), boxTop + (height - stateIcon.getHeight()) / 2, 0);
		}
	}
	
	/**
	 * Returns false only for empty text.
	 */
	private synchronized boolean addItems(Vector vector, String value, int color, int layout, boolean wrap) {
		if (StringUtil.isEmpty(value)) {
			return false;
		}
		if (isActionable()) {
			int prev = vector.size();
			ItemBuilder.build(screen, vector, value, -1, -1, 0, color, -1, null, false);
			int topmost = 0;
			// With wrap set, each later item whose y exceeds the first recorded row is removed, so
			// text spilling onto lower rows is dropped.
			if (wrap) {
				for (int i = prev; i < vector.size(); i++) {
					Item item = (Item) vector.elementAt(i);
					if (topmost == 0) {
						topmost = item.y;
					} else if (item.y > topmost) {
						vector.removeElementAt(i--);
					}
				}
			}
		} else {
			// Without rich text, the whole value becomes one WrappedText that carries the layout
			// bits.
			vector.addElement(new WrappedText(screen, value, -1, -1, layout, color, -1, null, false).setCompact(wrap));
		}
		
		return true;
	}

	private boolean addLabelItem(Vector vector, String label, int flags) {
		if (StringUtil.isEmpty(label)) {
			return false;
		}
		// The label argument only decides whether to add anything; the text actually added is the
		// hint, labels[3].
		addItems(vector, labels[3], orDefault(colorHint, 0x8FBAE4), flags, true);
		return true;
	}

	public final String getValue() {
		if (isFlagged()) {
			// Reports stateLabel, or "on", while the toggle is on; otherwise an empty string.
			return StringUtil.orDefault(stateLabel, "on");
		} else {
			return "";
		}
	}

	public final void writeTo(OutputStream outputStream) throws IOException {
		// Only a toggle that is currently on writes itself out, using Item's serialization.
		if (toggleMode && isFlagged()) {
			super.writeTo(outputStream);
		}
	}
}
