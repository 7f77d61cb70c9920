/*
 * Calls MainCanvas's static engine routines directly, without a running game. A frame is decoded
 * from a hand-built byte stream into an image and its transformed copies, and key-group codes are
 * matched against indexTable and keyHeld. A four-vertex mesh is rendered onto an off-screen image,
 * and a record-store entry is written, replaced, read and deleted. Each test first sets the static
 * tables that its call reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs that need no resource file: frames, key groups, meshes and records. */
public class EngineTest {

    /**
     * Sets up the emulated device once for the class, before Image.createImage and the record
     * calls below run.
     */
    @BeforeClass
    public static void phone() {
        Phone.device();
    }

    /**
     * Copies the whole image with its width as the scan length, so the pixel at (x, y) is at index
     * y * width + x.
     */
    private static int[] pixels(Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    @Test
    public void packedFrameDecodesWithItsTransformedVariants() {
        // Palette entries 1..6 in RGB565; index 0 is transparent.
        MainCanvas.palettes = new short[][] {{0, (short) 0xF800, 0x07E0, 0x001F, (short) 0xFFE0, (short) 0xF81F, 0x07FF}};
        MainCanvas.palettesLoaded = true;
        // A 3x2 frame with seven variants, one per transform code.
        byte[] frame = {0, 3, 0, 2, 0, 0, 1, 2, 3, 4, 5, 7, 1, 2, 3, 4, 5, 6, 7};
        // decodeFrame(9) takes frame 9's first image slot from indexTable[60 + 9] and its byte
        // length from lengthTable[4 + 9], so the image lands in slot 100 and its variants in 101
        // to 107.
        MainCanvas.indexTable = new short[540];
        MainCanvas.indexTable[60 + 9] = 100;
        MainCanvas.lengthTable = new int[296];
        MainCanvas.lengthTable[4 + 9] = frame.length;
        MainCanvas.dataStream = new DataInputStream(new ByteArrayInputStream(frame));
        MainCanvas.decodeFrame(9);

        int[] src = pixels(MainCanvas.frameImages[100]);
        int a = src[0], b = src[1], c = src[2], d = src[3], e = src[4], f = src[5];
        // The asserts fix the colour expansion: a transparent index gives alpha 0, and RGB565
        // entries become opaque ARGB with each 5- or 6-bit field filling 8 bits, for example
        // 0xF800 becoming 0xFFFF0000.
        assertEquals(0, a >>> 24);
        assertEquals(0xFFFF0000, b);
        assertEquals(0xFFFF00FF, f);
        // Source rows: (a b c) over (d e f).
        int[][] expected = {
            {d, a, e, b, f, c},   // 1: quarter turn clockwise, 2 wide
            {f, e, d, c, b, a},   // 2: half turn
            {c, f, b, e, a, d},   // 3: quarter turn anticlockwise
            {c, b, a, f, e, d},   // 4: flip x
            {d, e, f, a, b, c},   // 5: flip y
            {a, d, b, e, c, f},   // 6: transpose
            {f, c, e, b, d, a},   // 7: anti-transpose
        };
        // Codes 1, 3, 6 and 7 swap the axes, so the 3x2 frame comes out 2 wide, while codes 2, 4
        // and 5 keep it 3 wide. findFrameIndex must map each code back to slot 100 + code.
        for (int code = 1; code <= 7; code++) {
            Image variant = MainCanvas.frameImages[100 + code];
            assertEquals("width of code " + code, code == 2 || code == 4 || code == 5 ? 3 : 2, variant.getWidth());
            assertArrayEquals("pixels of code " + code, expected[code - 1], pixels(variant));
            assertEquals(100 + code, MainCanvas.findFrameIndex(9, code));
        }
        assertEquals(15, MainCanvas.frameOrder[107]);
    }

    @Test
    public void keyGroupsMatchEveryKeyTheyList() {
        MainCanvas.indexTable = new short[540];
        MainCanvas.indexTable[4] = 45;
        MainCanvas.indexTable[5] = 44;
        MainCanvas.indexTable[6] = 103;
        MainCanvas.indexTable[7] = 49;
        // As the asserts show, 0x30004 covers the three entries indexTable[4..6] (45, 44 and 103),
        // so 103 matches but 49 at [7] does not. A plain code such as 43 matches only itself.
        assertTrue(MainCanvas.hasKeyMapping(103, 0x30004));
        assertFalse(MainCanvas.hasKeyMapping(49, 0x30004));
        assertTrue(MainCanvas.hasKeyMapping(43, 43));
        assertFalse(MainCanvas.hasKeyMapping(44, 43));

        MainCanvas.resetKeys();
        assertFalse(MainCanvas.isKeyDown(0x30004));
        MainCanvas.keyHeld[44] = true;
        // A group counts as down when any key it lists is held. 0x10007 covers only indexTable[7],
        // which is 49 and not held.
        assertTrue(MainCanvas.isKeyDown(0x30004));
        assertFalse(MainCanvas.isKeyDown(0x10007));
        assertTrue(MainCanvas.isKeyDown(44));
        // Cleared again so the held key 44 does not stay set in the static array for later tests.
        MainCanvas.resetKeys();
    }

    @Test
    public void meshEdgeBehindTheEyeIsSkippedAndTheNextEdgeDrawn() {
        // Angle 0 leaves the vertices unturned: sinTable is a cosine table.
        MainCanvas.sinTable = new short[360];
        // Angle 0 reads sinTable[0] = 32767, about 1.0 in 15-bit fixed point, and every other
        // entry is 0, which leaves the vertices unrotated.
        MainCanvas.sinTable[0] = 32767;
        MainCanvas.meshColors = new int[] {0xFFFFFF};
        MainCanvas.projectedVertices = new int[12];
        Image image = Image.createImage(128, 160);
        MainCanvas.paintGraphics = image.getGraphics();
        // Black background, so a white pixel can only come from a drawn edge.
        MainCanvas.paintGraphics.setColor(0);
        MainCanvas.paintGraphics.fillRect(0, 0, 128, 160);
        // Vertex 0 lies behind the eye; vertices 2 and 3 project to (64,80) and (64,108).
        short[] vertices = {0, 0, -3000, 0, 0, 0, 0, 0, 0, 0, 256, 0};
        short[] edges = {2, 0, 0, 1, 2, 3, 0};
        MainCanvas.renderMesh(4, vertices, edges, 0, 0, 128, 160, 0, 94208, 2100, 0);
        int[] pixel = new int[1];
        // (64, 94) lies between (64, 80) and (64, 108), on the edge from vertex 2 to vertex 3.
        // White there shows that this edge was still drawn after the edge touching vertex 0 was
        // skipped.
        image.getRGB(pixel, 0, 1, 64, 94, 1, 1);
        assertEquals(0xFFFFFFFF, pixel[0]);
    }

    @Test
    public void recordsAreWrittenReplacedReadAndDeleted() {
        // Works under its own record name. The second write must replace the first rather than
        // append to it, which leaves exactly {4, 5}.
        assertNull(MainCanvas.readRecord("enginetest"));
        assertTrue(MainCanvas.writeRecord("enginetest", new byte[] {1, 2, 3}));
        assertTrue(MainCanvas.writeRecord("enginetest", new byte[] {4, 5}));
        assertArrayEquals(new byte[] {4, 5}, MainCanvas.readRecord("enginetest"));
        MainCanvas.deleteRecord("enginetest");
        assertNull(MainCanvas.readRecord("enginetest"));
    }
}
