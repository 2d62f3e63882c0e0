// Stand-in for the Bukkit server API: 128x128 pixels of palette colours.
package org.bukkit.map;

public class MapCanvas {
    public static final int SIZE = 128;
    private final byte[] pixels = new byte[SIZE * SIZE];

    public void setPixel(int x, int y, byte color) {
        if (x >= 0 && y >= 0 && x < SIZE && y < SIZE) {
            pixels[y * SIZE + x] = color;
        }
    }

    public byte getPixel(int x, int y) {
        return pixels[y * SIZE + x];
    }

    /**
     * Draws each glyph in the darkest palette colour; a newline starts a new line, and a sequence
     * such as "\u00a712;" switches to palette colour 12. A sequence without its ';' throws.
     */
    public void drawText(int x, int y, MapFont font, String text) {
        byte color = MapPalette.matchColor(java.awt.Color.BLACK);
        int cursorX = x;
        int cursorY = y;
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (character == '\u00a7') {
                int end = text.indexOf(';', i);
                if (end < 0) {
                    throw new IllegalArgumentException("Text contains an unterminated colour string");
                }
                color = Byte.parseByte(text.substring(i + 1, end));
                i = end;
                continue;
            }
            if (character == '\n') {
                cursorX = x;
                cursorY += font.getHeight() + 1;
                continue;
            }
            MapFont.CharacterSprite sprite = font.getChar(character);
            if (sprite == null) {
                continue;
            }
            for (int row = 0; row < sprite.getHeight(); row++) {
                for (int col = 0; col < sprite.getWidth(); col++) {
                    if (sprite.get(row, col)) {
                        setPixel(cursorX + col, cursorY + row, color);
                    }
                }
            }
            cursorX += sprite.getWidth() + 1;
        }
    }
}
