import javax.microedition.lcdui.Image;

/**
 * The pages of a dialog, each a list of lines of glyph ids, and the page shown. Each page's info
 * row holds the speaker's name id in column 1 (0 for none) and the side of the face in column 3
 * (0 left, 1 right).
 */
class Dialog {
    int[][][] pages;
    int page;
    short[][] pageInfo;
    Image face;
}
