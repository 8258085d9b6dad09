package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item holding an image.
 */
public final class ImageItem extends Item implements Commandable, Pressable,
        Selectable {

    /**
     * Image to display.
     */
    public Image image;

    /**
     * When true, layout sizes come from the crop fields instead of from the image.
     */
    private boolean cropped;

    private int cropX;

    private int cropY;

    private int cropWidth;

    /**
     * Crop height.
     */
    public int cropHeight;

    private String altText;

    /**
     * Source of the image.
     */
    public String sourceUrl;

    /**
     * Whether image data has been decoded.
     */
    public boolean loaded = false;

    /**
     * A value of 0 or less means setImage does no scaling.
     */
    private int maxWidth;

    private boolean compact = false;

    private boolean allowWrap = true;

    /**
     * Starts from the setting, but field 12 overrides it.
     */
    private boolean overlayCorner = MORANGE.instance.getPropertyOr(
            "ImageBottomImageRightCorner", "0")
            .equals("1");

    /**
     * Received snapshot data.
     */
    public byte[] snapshotData;

    private boolean isPng = false;

    /**
     * An overlay drawn below the image or in its bottom right corner.
     */
    public Image overlayImage;

    /**
     * Source of the overlay image.
     */
    public String footerText;

    private String caption;

    /**
     * Description, returned as the label.
     */
    private String description;

    private static final String placeholderText = Localization
            .translate("Image");

    public ImageItem(Screen parent, String alt,
            Image imgResource, int layout, String titleText, boolean crop,
            int cX, int cY, int cW, int cH) {
        super(parent, layout);
        image = imgResource;
        altText = alt;
        cropped = crop;
        cropX = cX;
        cropY = cY;
        cropWidth = cW;
        cropHeight = cH;
        label = titleText;
    }

    /**
     * Creates an ImageItem with the default layout.
     * 
     * @param parent
     *            Screen this item should be created in
     * @param imgResource
     *            Image to be displayed (maybe null)
     */
    public ImageItem(Screen parent, Image imgResource) {
        this(parent, null, imgResource, 1 | 2, null,
                false, 0, 0, 0, 0);
    }

    /**
     * Creates an ImageItem with the given layout.
     * 
     * @param imgResource
     *            Image to be displayed (maybe null)
     * @param layoutDirective
     *            Integer flag used by the application to specify layout
     *      directives.
     */
    public ImageItem(Screen parent, Image imgResource, int layoutDirective) {
        this(parent, null, imgResource,
                layoutDirective, null, false, 0, 0, 0, 0);
    }

    /**
     * Scales at once. maxWidth is kept so that later setImage calls scale the same way.
     */
    public ImageItem(Screen parent, Image source, int layoutType,
            String newDescription, int scaleTo) {
        super(parent, layoutType);
        maxWidth = scaleTo;
        image = DataUtil.scaleToWidth(source, maxWidth);
        label = newDescription;
    }

    /**
     * Gets image type.
     */
    public final String getMimeType() {
        return isPng ? "image/png" : "image/jpeg";
    }

    /**
     * Sets the cropping coordinates.
     * 
     * @return the item itself (for chaining)
     */
    public final ImageItem setCrop(int cX, int cY, int cW, int cH) {
        cropX = cX;
        cropY = cY;
        cropWidth = cW;
        cropHeight = cH;
        cropped = true;
        return this;
    }

    /**
     * Sets the text and prepares snapshot items.
     * @param label - text to use
     */
    public final void setText(String label) {
        super.setKey(label);
        // Runs after every text change, so snapshot defaults are applied again.
        initSnapshot();
    }

    /**
     * Sets whether the label height is left out of the layout.
     * 
     * @return the item itself (for chaining)
     */
    private ImageItem setCompact(boolean c) {
        compact = c;
        return this;
    }

    /**
     * Sets whether a tall image may move to a new line.
     * 
     * @return the item itself (for chaining)
     */
    public final ImageItem setAllowWrap(boolean c) {
        allowWrap = c;
        return this;
    }

    /**
     * Sets the image to be displayed and disables cropping.
     * @param imgResource - the image to use
     */
    public final void setImage(Image imgResource) {
        image = imgResource;
        if (image != null) {
            // A new image drops any crop, so sizes follow the new image.
            cropped = false;
            // Check if scaling is needed
            if (maxWidth > 0 && image.getWidth() > maxWidth) {
                image = DataUtil.scaleToWidth(image, maxWidth);
            }
        }
    }

    /**
     * Checks if the image item contains a snapshot.
     * @return true, if there is a snapshot
     * @see Camera
     */
    private boolean isSnapshot() {
        // Snapshot items are recognised only by the "mosnapshot:" id prefix.
        return StringUtil.startsWith(getId(), "mosnapshot:");
    }

    /**
     * Retrieves the width of the content: the crop width if cropped,
     * otherwise the image width.
     * @return the computed width
     */
    private int getContentWidth() {
        Image sprite = image;
        // When cropped, the crop width is returned even if no image is set.
        return cropped ? cropWidth : sprite == null ? 0 : sprite.getWidth();
    }

    /**
     * Retrieves the height of the content: the crop height if cropped,
     * otherwise the image height.
     * @return the computed height
     */
    private int getContentHeight() {
        Image sprite = image;
        return cropped ? cropHeight : sprite == null ? 0 : sprite.getHeight();
    }

    /**
     * Retrieves the larger of the overlay width and the content width.
     * @return the computed width
     */
    private int getOverlayWidth() {
        Image overlay = overlayImage;
        int overlayWidth = overlay == null ? 0 : overlay.getWidth();
        return Math.max(overlayWidth, getContentWidth());
    }

    /**
     * Retrieves the content height plus the overlay height, if the overlay
     * is drawn below the content.
     * @return the computed height
     */
    private int getTotalHeight() {
        Image overlay = overlayImage;
        // A corner overlay is drawn over the content and adds no height. Example: content 40,
        // overlay 10 gives 50 below, or 40 in the corner.
        return getContentHeight() + ((overlay != null && !overlayCorner) ? overlay.getHeight() : 0);
    }

    /**
     * Gets the caption.
     */
    public final String getCaption() {
        return StringUtil.nullToEmpty(caption);
    }

    /**
     * Gets the description.
     */
    public final String getLabel() {
        return description;
    }

    public final boolean isSelected() {
        // Both title and description must be non-empty.
        return !StringUtil.isEmpty(label) && !StringUtil.isEmpty(description);
    }

    public final boolean hitTest(int itemX, int itemY) {
        int labelWidth;
        // Bit 4 centres the item the same way paint does. Example: Screen.width 240 and overlay
        // width 100 give left edge 70.
        if ((flags & 4) == 0) {
            labelWidth = x;
        } else {
            labelWidth = (Screen.screenWidth - getOverlayWidth()) / 2;
        }
        // The hit area includes the 4-pixel margins from getOverlayPadding and getLabelHeight.
        return DataUtil.pointInRect(itemX, itemY, labelWidth, y, getMeasuredWidth(), getPreferredHeight());
    }

    public final void onSelect() {
        if (isSnapshot()) {
            takeSnapshot();
        } else {
            screen.submitForm(this);
        }
    }

    private void takeSnapshot() {
        if (Camera.isSupported()) {
            Camera.getInstance()
                    .capture(this);
        } else {
            DataUtil.showMessage(Application.instance.mainScreen,
                    Localization.translate("Snapshot not permitted by phone"), false,
                            1);
        }
    }

    /**
     * Sets the image data for this item.
     * 
     * @param data
     *            The raw bytes to store in the image data
     * @param cachedImage
     *            image to display
     */
    public final void setSnapshot(byte[] data, Image cachedImage) {
        if (screen != null) {
            // Repaint is held off so the item is not drawn between the image change and the data
            // change.
            screen.setLocked(false);
        }
        setImage(cachedImage);
        snapshotData = data;
        if (screen != null) {
            screen.itemUpdated(this);
            screen.setLocked(true);
        }
    }

    public final void writeTo(OutputStream out) throws IOException {
        /* Ignore entries without an ID here */
        if (StringUtil.isEmpty(getId())) {
            return;
        }
        if (isSnapshot()) {
            if (snapshotData != null) {
                // Upload the snapshot separately
                DataUtil.writeBytes(out, StringUtil.toBytes(getId()));
                DataUtil.writeData(out, snapshotData);
                // Cleared after writing, so a snapshot is uploaded only once. Later writes of a
                // snapshot item emit nothing.
                snapshotData = null;
            }
        } else {
            // Write a reference for a regular image
            DataUtil.writeBytes(out, StringUtil.toBytes(getId()));
            // getCaption returns an empty string rather than null.
            DataUtil.writeBytes(out, StringUtil.toBytes(getCaption()));
        }
    }

    public final void layout(Font f, int xCursor,
            int yCursor, int xLocus, int yLocus, int maxWidth) {
        x = xCursor;
        y = yCursor;

        // A 2-pixel gap is added. Example: overlay width 100 gives 102.
        int singleRowWidth = getOverlayWidth() + 2;
        /* Move to a new row, if the current one is occupied */
        if (x + singleRowWidth > xLocus + maxWidth) {
            x = xLocus;
            y = yLocus;
        }
        /* Move to a new line, if the image is taller than two text lines */

        if (!compact && allowWrap && getTotalHeight() > f.getHeight() * 2) {
            y = yLocus;
            x = xLocus;
            setLayout(7);
        }

        right = x + singleRowWidth + 2;
        bottom = y;
        // bottom never goes above yLocus. In compact mode the item's height is left out.
        limit = Math.max(yLocus, y + (compact ? 0 : getPreferredHeight()));
        /* Lock in the position for right justified objects */
        if ((flags & 8) != 0) {
            // Mirrors x within the row. Example: maxWidth 200, xLocus 10, x 10 and width 50 give
            // 200-10-50-2+20 = 158.
            x = maxWidth - x - singleRowWidth - 2 + xLocus * 2;
        }
        /* Reset rows for new-line objects */
        if ((flags & 2) != 0 || right + 2 >= maxWidth + xLocus) {
            right = xLocus;
            bottom = limit;
        }
    }

    public final int getPreferredHeight() {
        // Adds a 2-pixel margin above and below.
        return getTotalHeight() + 2 + 2;
    }

    public final int getMeasuredWidth() {
        return getOverlayWidth() + 2 + 2;
    }

    /**
     * Paint the border and the image inside it.
     * 
     * @param g
     *            the graphics to draw into
     * @param xOffset
     *            the offset to the x-coordinate
     * @param yOffset
     *            the offset to the y-coordinate
     * @param xLocus
     *            right edge used for centering
     * @param offsetY
     *            additional vertical offset
     * @param isPressed
     *            whether to draw the focus border
     */
    public final void paint(Graphics g, int xOffset,
            int yOffset, int xLocus, int yLocus, int offsetY, boolean isPressed,
            int gap) {
        int width = getOverlayWidth();
        int height = getTotalHeight();
        int yld = yOffset + offsetY + 2;
        int xld = (((flags & 4) == 0) ? xOffset
                + x
                : xOffset + (xLocus - xOffset - width)
                        / 2)
                + 2 - 0;
        if (state == 1) {
            g.setColor(
                    Fonts.border);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(xld, yld, width - 2,
                    height - 2);
            g.setStrokeStyle(Graphics.SOLID);
            return;
        }

        Image image;
        image = this.image;
        // With no image, draws a dotted box with the alt text or a placeholder, centred.
        if (image == null) {
            g.setColor(
                    Fonts.border);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(xld, yld, width - 2,
                    height - 2);
            g.setStrokeStyle(Graphics.SOLID);
            if (StringUtil
                    .isEmpty(altText)) {
                g.setColor(0xcccccc);
                g.setFont(Fonts.small);
                g.drawString(
                        placeholderText,
                        xld
                                + (width - g.getFont().stringWidth(
                                        placeholderText)) / 2,
                        yld
                                + Fonts.textOffset
                                + ((height - g.getFont().getHeight()) / 2),
                        0);
            } else {
                g
                        .setColor(0xcccccc);
                g.drawString(
                        altText,
                        xld
                                + (width - g.getFont().stringWidth(altText)) / 2,
                        yld
                                + Fonts.textOffset
                                + ((height - g.getFont().getHeight()) / 2),
                        0);
            }
            // Requested on every paint while the image is missing and a source is set.
            if (screen != null && !StringUtil.isEmpty(sourceUrl)) {
                screen.requestContent(this);
            }
        } else {
            if (cropped) {
                /* The image is cropped -- draw only a portion of it */
                try {
                    // A crop box larger than the image centres the image inside it. Example: crop
                    // 100 and image 60 give offset 20.
                    int xPos = cropWidth > image.getWidth() ? (cropWidth - image.getWidth()) / 2
                            : 0;
                    int yPos = cropHeight > image.getHeight() ? (cropHeight - image.getHeight()) / 2
                            : 0;

                    // The region is clipped to the image's right and bottom edges. drawRegion
                    // throws IllegalArgumentException for a region outside the image, and the
                    // catch then draws the whole image.
                    g.drawRegion(image, cropX, cropY,
                            Math.min(image.getWidth() - cropX, cropWidth), Math
                                    .min(image.getHeight() - cropY, cropHeight), 0,
                            xld + xPos, yld + yPos, 0);
                } catch (Exception e) {
                    /* Cropping failed, draw the whole image */
                    int scaledCropX = cropWidth > image.getWidth() ? (cropWidth - image.getWidth()) / 2
                            : 0;
                    int scaledCropY = cropHeight > image.getHeight() ? (cropHeight - image.getHeight()) / 2
                            : 0;
                    g.drawImage(image, xld + scaledCropX, yld + scaledCropY, 0);
                }
            } else {
                /* Draw the image normally */
                g.drawImage(image, xld, yld, 0);
            }
            Image overlay = overlayImage;
            // A missing overlay with a footer set is requested on every paint.
            if (overlay == null && screen != null && !StringUtil.isEmpty(footerText)) {
                screen.requestContent(this);
            }
            // Loading, error and empty icons are never drawn as overlays.
            if (overlay != null && overlay != Fonts.loadingImage
                    && overlay != Fonts.placeholder
                    && overlay != Fonts.defaultImage) {
                int w = getContentWidth();
                int h = getContentHeight();
                int xShift;
                int yShift;
                // Corner mode aligns the overlay's bottom-right with the content. Otherwise the
                // overlay is centred just below the content.
                if (overlayCorner) {
                    xShift = xld + w - overlay.getWidth();
                    yShift = yld + h - overlay.getHeight();
                } else {
                    xShift = xld + (w - overlay.getWidth()) / 2;
                    yShift = yld + h;
                }
                g.drawImage(overlay, xShift, yShift, 0);
            }
        }
        /* Highlight the item border if focused */
        if (isPressed) {
            if (!MORANGE.instance.noImageShadow) {
                DataUtil.drawBackground(g, xld + 1 - 1, yld + 1
                        - 1, width + 2 - 0 + 1, height
                        + 2 - 0 + 1, -1, -1,
                        Fonts.focusFill);
            }
            g.setColor(
                    Fonts.focusBorder);
            // Two rectangles, 1 and 2 pixels outside the item, form the focus border.
            for (int i = 1; i <= 2; i++) {
                g.drawRect(xld - i - 1, yld
                        - i - 1, width + (i * 2) - 0
                        + 1, height + (i * 2) - 0 + 1);
            }
        }
    }

    /**
     * Snapshot items with no alt text get a prompt and a crop sized to that prompt, so the empty
     * box fits the text.
     */
    private void initSnapshot() {
        if (isSnapshot()) {
            if (StringUtil.isEmpty(altText)) {
                altText = Localization
                        .translate("Take a snapshot");
                setCrop(0, 0, Fonts.small
                        .stringWidth(altText),
                        Fonts.smallHeight);
            }
            // Without a width limit, snapshots are scaled to the screen's image width.
            if (maxWidth <= 0) {
                maxWidth = Screen
                        .getImageWidth();
            }
        }
    }

    public ImageItem(Screen parent, InputStream in) throws IOException {
        this(parent, null, 0);
        super.setLayout(Item.defaultLayout);
        // Fields are read before initSnapshot, because the id and text are only known afterwards.
        DataUtil.readProperties(in, this);
        initSnapshot();
    }

    public final void readProperty(byte c, byte[] p) throws IOException {
        switch (c) {
            case 1:
                altText = StringUtil.fromBytes(p);
                break;
            case 7:
                if (p != null) {
                    image = ImageDecoder.decode(p, 0, p.length);
                    loaded = true;
                    // owner is dereferenced here, so it must be set before field 7 is read. The
                    // raw bytes are kept only when the owner asks for them.
                    if (screen.keepImageData()) {
                        snapshotData = p;
                    }
                    if (p != null) {
                        isPng = ImageDecoder
                                .isPng(p, 0);
                    }
                }
                break;
            case 2:
                // Cropping is on only when the first byte is 1. A null value turns it off.
                cropped = p != null && p[0] == 1;
                break;
            case 3:
                cropX = DataUtil.toInt(p);
                break;
            case 4:
                cropY = DataUtil.toInt(p);
                break;
            case 5:
                cropWidth = DataUtil.toInt(p);
                break;
            case 6:
                cropHeight = DataUtil.toInt(p);
                break;
            case 8:
                setText(StringUtil.fromBytes(p));
                break;
            case 9:
                caption = StringUtil.fromBytes(p);
                break;
            case 10:
                description = StringUtil.fromBytes(p);
                break;
            case 11:
                sourceUrl = StringUtil.fromBytes(p);
                break;
            case 12: {
                // Bit 1 is compact, bit 2 allows wrapping, bit 4 puts the overlay in the corner.
                // An unset bit turns its option off, including allowWrap, which defaults to true.
                int imageLayout = DataUtil.toInt(p);
                setCompact((imageLayout & 1) != 0);
                setAllowWrap((imageLayout & 2) != 0);
                overlayCorner = (imageLayout & 4) != 0;
                break;
            }
            case 13:
                if (p != null) {
                    overlayImage = ImageDecoder.decode(p, 0, p.length);
                    // loaded is also set when only the overlay is decoded.
                    loaded = true;
                }
                break;
            case 14:
                footerText = StringUtil.fromBytes(p);
                break;
            default:
                // Codes not handled here go to Item.
                super.readProperty(c, p);
                break;
        }
    }
}
