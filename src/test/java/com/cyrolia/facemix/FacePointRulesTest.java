package com.cyrolia.facemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;

import com.cyrolia.facemix.base.baseA.FacePoints;
import com.cyrolia.facemix.base.face.EditableFacePoints;
import com.cyrolia.facemix.core.AppConfig;
import com.cyrolia.facemix.core.FaceIndices;
import com.cyrolia.facemix.facepoint.FacePointAdjuster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the editor: 77 -> 75 points, data_array text, picking and dragging, output size. */
@RunWith(RobolectricTestRunner.class)
public class FacePointRulesTest {

    private static FacePoints template() {
        FacePoints face = new FacePoints();
        face.parsePoints(Fixtures.TEMPLATE, 0, 0);
        face.setImageSize(480, 640);
        return face;
    }

    private static void assertAt(PointF expected, PointF actual, float tolerance) {
        assertEquals(expected.x, actual.x, tolerance);
        assertEquals(expected.y, actual.y, tolerance);
    }

    @Test
    public void detectorSetBecomesTheSeventyFivePointEditorSet() {
        FacePoints source = template();
        EditableFacePoints editor = new EditableFacePoints(source);
        assertEquals(75, editor.points.size());
        // the anchors the group reshaping keeps, renumbered: two points derived after 13 and 16,
        // 29/30 and 50/52-54 dropped
        int[][] editorFromSource = {{7, 7}, {21, 19}, {24, 22}, {25, 23}, {28, 26}, {31, 31}, {35, 35},
                {39, 39}, {40, 40}, {41, 41}, {45, 45}, {49, 49}, {50, 51}, {51, 55}, {52, 56}, {53, 57},
                {54, 58}, {55, 59}, {56, 60}, {58, 62}, {60, 64}, {62, 66}};
        for (int[] pair : editorFromSource) {
            assertAt(source.getPoint(pair[1]), editor.getPoint(pair[0]), 0.01f);
        }
        // 74/75: under the eye rings (36, 46), halfway down to the mouth corners (60, 66), in the
        // face's slightly tilted frame
        assertAt(new PointF(source.getPoint(36).x, (source.getPoint(36).y + source.getPoint(60).y) / 2), editor.getPoint(74), 3);
        assertAt(new PointF(source.getPoint(46).x, (source.getPoint(46).y + source.getPoint(66).y) / 2), editor.getPoint(75), 3);
    }

    @Test
    public void dataArrayIs150IntsAndParsesBack() {
        String data = new EditableFacePoints(template()).serialize();
        String[] tokens = data.split(",");
        assertEquals(150, tokens.length);
        EditableFacePoints parsed = new EditableFacePoints(data);
        assertEquals(75, parsed.points.size());
        for (int i = 0; i < 75; i++) {
            // the parse re-forms the groups from whole pixels: within a pixel of what was stored
            assertAt(new PointF(Integer.parseInt(tokens[2 * i]), Integer.parseInt(tokens[2 * i + 1])), parsed.points.get(i), 1);
        }
        assertEquals(75, new EditableFacePoints(data + ",7").points.size());
        assertThrows(NumberFormatException.class, () -> new EditableFacePoints(data.replaceFirst(",", ".5,")));
    }

    @Test
    public void pickingAndDraggingPoints() {
        FacePointAdjuster face = new FacePointAdjuster(template());
        PointF chin = new PointF(face.getPoint(7).x, face.getPoint(7).y);
        // 12 dp around a point, smaller when zoomed in; hidden points can't be picked
        assertEquals(7, face.pickPoint(Fixtures.app(), chin.x, chin.y + 11, 1f, FaceIndices.INDICES));
        assertEquals(-1, face.pickPoint(Fixtures.app(), chin.x, chin.y + 13, 1f, FaceIndices.INDICES));
        assertEquals(-1, face.pickPoint(Fixtures.app(), chin.x, chin.y + 8, 4f, FaceIndices.INDICES));
        PointF hidden = face.getPoint(74);
        assertEquals(-1, face.pickPoint(Fixtures.app(), hidden.x, hidden.y, 1f, FaceIndices.INDICES));

        // a drag moves the picked point by half the total offset and re-forms its group
        assertEquals(7, face.pickPoint(Fixtures.app(), chin.x, chin.y, 1f, FaceIndices.INDICES));
        float side = face.getPoint(6).y;
        face.dragSelected(20, 40);
        face.adjustByMode();
        assertAt(new PointF(chin.x + 10, chin.y + 20), face.getPoint(7), 0.01f);
        assertNotEquals(side, face.getPoint(6).y, 1f);
        // the next drag starts where the last one ended
        face.beginDrag();
        face.dragSelected(-20, 0);
        assertAt(new PointF(chin.x, chin.y + 20), face.getPoint(7), 0.01f);

        // finalizePoints re-derives 74 from the moved mouth corner 56
        PointF corner = face.getPoint(56);
        float cheekY = face.getPoint(74).y;
        assertEquals(56, face.pickPoint(Fixtures.app(), corner.x, corner.y, 1f, FaceIndices.INDICES));
        face.dragSelected(0, 60);
        face.adjustByMode();
        assertEquals(cheekY, face.getPoint(74).y, 0.01f);
        face.finalizePoints();
        assertEquals(cheekY + 15, face.getPoint(74).y, 1f);
    }

    @Test
    public void outputSizeFollowsTheShorterDisplaySide() {
        String[][] cases = {{"w320dp-h470dp-mdpi", "480x640"}, {"w360dp-h640dp-xhdpi", "540x720"},
                {"w360dp-h640dp-xxhdpi", "600x800"}, {"w640dp-h360dp-xxhdpi", "600x800"}};
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            Point size = AppConfig.getOutputSize(Robolectric.buildActivity(Activity.class).setup().get());
            assertEquals(c[1], size.x + "x" + size.y);
        }
    }
}
