// Stand-in for the Bukkit server API: a font of character sprites for map canvases.
package org.bukkit.map;

import java.util.HashMap;
import java.util.Map;

public class MapFont {
    private final Map<Character, CharacterSprite> chars = new HashMap<>();
    private int height;

    public void setChar(char character, CharacterSprite sprite) {
        chars.put(character, sprite);
        height = Math.max(height, sprite.getHeight());
    }

    public CharacterSprite getChar(char character) {
        return chars.get(character);
    }

    public int getHeight() {
        return height;
    }

    /**
     * Sprite widths plus one pixel between characters.
     */
    public int getWidth(String text) {
        // Bukkit throws IllegalArgumentException for text that isValid rejects; this stub instead
        // gives each character without a sprite zero width.
        int width = 0;
        for (char character : text.toCharArray()) {
            CharacterSprite sprite = chars.get(character);
            width += sprite == null ? 0 : sprite.getWidth() + 1;
        }
        return Math.max(0, width - 1);
    }

    public boolean isValid(String text) {
        for (char character : text.toCharArray()) {
            if (character != '\n' && !chars.containsKey(character)) {
                return false;
            }
        }
        return true;
    }

    public static class CharacterSprite {
        private final int width;
        private final int height;
        private final boolean[] data;

        public CharacterSprite(int width, int height, boolean[] data) {
            this.width = width;
            this.height = height;
            this.data = data;
        }

        public boolean get(int row, int col) {
            return row >= 0 && col >= 0 && row < height && col < width && data[row * width + col];
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
