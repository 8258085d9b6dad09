/*
 * Builds itself from a stream of numbered properties, then takes part in a page as one focusable
 * field. Selecting a choice steps its value to the next option in place. Selecting a text field
 * opens a TextPrompt with the field as listener, and the answer returns through onPropertyChanged.
 * Both paths store the new value and ask the screen to redraw. Layout always gives the field a row
 * of its own, two lines tall, which paint fills with the caption above a bordered value box.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A form input of a page: a text field (selecting it asks for the text) or a choice (selecting it
 * moves to the next option). Its name is Item.label; it is submitted as name and value.
 * Properties: 1 name, 2 caption, 3 value, 4 kind (0 text, 1 choice), 5 options (one a line),
 * 6 maximum length.
 */
public final class FormField extends Item implements ChangeListener {
    private String caption;
    /**
     * Starts empty, so a field read without property 3 paints and submits an empty string.
     */
    private String value = "";
    private int kind;
    private String[] options;
    /**
     * Used as the prompt's length limit when property 6 is absent.
     */
    private int maxLength = 100;

    public FormField(Screen screen, InputStream in) throws IOException {
        super(screen, Item.defaultLayout);
        DataUtil.readProperties(in, this);
    }

    public final void readProperty(byte key, byte[] data) throws IOException {
        switch (key) {
            case 1:
                label = StringUtil.fromBytes(data);
                break;
            case 2:
                caption = StringUtil.fromBytes(data);
                break;
            case 3:
                value = StringUtil.fromBytes(data);
                break;
            case 4:
                kind = DataUtil.toInt(data);
                break;
            // Splits the text on newlines, giving one option per line in the order sent.
            case 5: {
                Tokenizer t = new Tokenizer(StringUtil.fromBytes(data), "\n");
                java.util.Vector v = new java.util.Vector();
                while (t.hasMoreElements())
                    v.addElement(t.nextToken());
                options = new String[v.size()];
                v.copyInto(options);
                break;
            }
            case 6:
                maxLength = DataUtil.toInt(data);
                break;
            default:
                // Keys this class does not use go to Item, which reads 40 to 43 (layout flags,
                // link, form ids, encoding) and ignores the rest.
                super.readProperty(key, data);
        }
    }

    public final String getValue() {
        return value;
    }

    public final boolean hasContent() {
        return true;
    }

    public final void onSelect() {
        if (kind == 1) {
            if (options != null && options.length > 0) {
                // Starts at 0, so a value that matches no option moves to the first one. The loop
                // keeps the last match and wraps with the modulo: options {a,b,c} with value c
                // gives index 2, and next is (2+1)%3 = 0, so a.
                int next = 0;
                for (int i = 0; i < options.length; ++i) {
                    if (options[i].equals(value))
                        next = (i + 1) % options.length;
                }
                value = options[next];
                if (screen != null)
                    screen.redraw();
            }
        } else {
            // The caption falls back to the field's name.
            new TextPrompt(StringUtil.orDefault(caption, label), value, maxLength, TextField.ANY).show(this);
        }
    }

    public final void onPropertyChanged(String text, Object tag) {
        // A null answer is stored as empty, so paint and getValue never see null.
        value = StringUtil.nullToEmpty(text);
        if (screen != null)
            screen.redraw();
    }

    public final void layout(Font font, int x, int y, int lineX, int lineY, int maxX) {
        // Places the field at the row's left edge, whatever x it is given. right = 0 makes the
        // next item start again from the left.
        this.x = lineX;
        this.y = y;
        right = 0;
        limit = bottom = y + getPreferredHeight();
    }

    public final int getPreferredHeight() {
        // One line for the caption, one for the value box (lineHeight + 3), plus gaps. With
        // lineHeight 12 this gives 30.
        return 2 * Fonts.lineHeight + 6;
    }

    public final void paint(Graphics g, int left, int top, int width, int visibleHeight, int offsetY, boolean selected, int padding) {
        int ty = top + offsetY;
        int w = width - 2 * padding;
        g.setFont(Fonts.defaultFont);
        g.setColor(Fonts.defaultColor);
        g.drawString(StringUtil.nullToEmpty(caption), left + padding, ty, Graphics.TOP | Graphics.LEFT);
        // The value box starts one pixel below the caption line.
        int by = ty + Fonts.lineHeight + 1;
        g.setColor(selected ? Fonts.focusFill : Fonts.background);
        g.fillRect(left + padding, by, w, Fonts.lineHeight + 3);
        g.setColor(selected ? Fonts.focusBorder : Fonts.border);
        g.drawRect(left + padding, by, w, Fonts.lineHeight + 3);
        g.setColor(Fonts.defaultColor);
        // A choice shows a right-pointing triangle after its value as the cue that selecting moves
        // on.
        g.drawString(kind == 1 ? value + " \u25b8" : value, left + padding + 3, by + 2, Graphics.TOP | Graphics.LEFT);
    }
}
