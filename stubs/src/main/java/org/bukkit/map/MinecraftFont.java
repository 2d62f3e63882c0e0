// Stand-in for the Bukkit server API: the map font. Its glyphs are plain boxes: a space is blank
// and every other printable Latin-1 character is the outline of a 5x7 box.
package org.bukkit.map;

public class MinecraftFont extends MapFont {
    public static final MinecraftFont Font = new MinecraftFont();
    private static final int WIDTH = 5;
    private static final int HEIGHT = 7;

    private MinecraftFont() {
        boolean[] box = new boolean[WIDTH * HEIGHT];
        for (int row = 0; row < HEIGHT; row++) {
            for (int col = 0; col < WIDTH; col++) {
                box[row * WIDTH + col] = row == 0 || col == 0 || row == HEIGHT - 1 || col == WIDTH - 1;
            }
        }
        setChar(' ', new CharacterSprite(3, HEIGHT, new boolean[3 * HEIGHT]));
        for (char character = '!'; character <= '\u00ff'; character++) {
            if (character < '\u007f' || character > '\u00a0') {
                setChar(character, new CharacterSprite(WIDTH, HEIGHT, box));
            }
        }
    }
}
