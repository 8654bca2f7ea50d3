/*
 * Builds Delaunay meshes the way the app does and checks them with assertDelaunayCover. The checks
 * are that no kept triangle is flat, that no listed point lies inside a circumcircle, that the
 * areas sum to exactly W x H, and that 300 seeded sample points each fall in some triangle. The
 * first test feeds the face template plus random sites. The second feeds duplicate and collinear
 * sites, and then checks that re-inserting points that already exist leaves the triangle count
 * unchanged.
 */
package com.cyrolia.facemix.delaunay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrolia.facemix.Fixtures;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** The mesh MorphInfo.rebuildVertices builds: super triangle, bitmap corners and edge midpoints, then the face points. */
public class TriangulationTest {
    /**
     * The super triangle's corners sit at plus or minus 10000, far outside 480 x 640, so every
     * inserted point lies inside it; a triangle is kept only if all its coordinates stay below
     * LIMIT.
     */
    static final int W = 480, H = 640, LIMIT = 10000;
    static final int[][] BORDER = {{0, 0}, {W / 2, 0}, {W, 0}, {W, H / 2}, {W, H}, {W / 2, H}, {0, H}, {0, H / 2}};

    static Triangulation mesh(List<double[]> sites) {
        Triangulation t = new Triangulation(new Triangle(new Vertex(-LIMIT, -LIMIT), new Vertex(LIMIT, -LIMIT), new Vertex(0, LIMIT)));
        for (int[] b : BORDER) {
            t.insert(new Vertex(b[0], b[1]));
        }
        for (double[] s : sites) {
            t.insert(new Vertex(s));
        }
        return t;
    }

    /**
     * Twice the signed area of triangle a, b, p, positive when p is left of a to b; for example
     * a=(0,0), b=(1,0), p=(0,1) gives 1*1 - 0*0 = 1.
     */
    static double cross(double[] a, double[] b, double px, double py) {
        return (b[0] - a[0]) * (py - a[1]) - (b[1] - a[1]) * (px - a[0]);
    }

    /** Delaunay, no flat triangle, and the kept triangles tile W x H. */
    static void assertDelaunayCover(Triangulation t, List<double[]> sites) {
        List<double[][]> tris = new ArrayList<>();
        for (Triangle tri : t) {
            double[][] v = new double[3][];
            boolean kept = true; // as MorphInfo: none on a super-triangle corner
            int i = 0;
            for (Vertex x : tri) {
                v[i++] = new double[]{x.coord(0), x.coord(1)};
                kept &= Math.abs(x.coord(0)) < LIMIT && Math.abs(x.coord(1)) < LIMIT;
            }
            if (kept) tris.add(v);
        }
        List<double[]> all = new ArrayList<>(sites);
        for (int[] b : BORDER) {
            all.add(new double[]{b[0], b[1]});
        }
        double area = 0;
        for (double[][] v : tris) {
            double a2 = cross(v[0], v[1], v[2][0], v[2][1]);
            assertTrue("flat triangle", Math.abs(a2) > 1e-6);
            area += Math.abs(a2) / 2;
            for (double[] s : all) {
                // For each vertex, d holds dx, dy and dx*dx+dy*dy relative to s: the three rows of
                // the 3x3 in-circle determinant.
                double[] d = new double[9];
                for (int k = 0; k < 3; k++) {
                    d[3 * k] = v[k][0] - s[0];
                    d[3 * k + 1] = v[k][1] - s[1];
                    d[3 * k + 2] = d[3 * k] * d[3 * k] + d[3 * k + 1] * d[3 * k + 1];
                }
                // The determinant is positive when s is inside the circle of a counter-clockwise
                // triangle, and signum(a2) removes the winding; it is 0 when s is a vertex, so the
                // triangle's own corners pass.
                double inCircle = d[0] * (d[4] * d[8] - d[5] * d[7]) - d[1] * (d[3] * d[8] - d[5] * d[6]) + d[2] * (d[3] * d[7] - d[4] * d[6]);
                assertFalse("site inside a circumcircle", Math.signum(a2) * inCircle > 1e-6 * W * H * W);
            }
        }
        // The areas must sum to 307200 within about 0.31; together with the coverage check below,
        // this rules out overlaps and gaps.
        assertEquals(W * (double) H, area, 1e-6 * W * H);
        Random rnd = new Random(3);
        // Seed 3 makes the samples repeatable. A point counts as covered when all three crosses
        // share a sign, which works for either winding and for points on an edge.
        for (int i = 0; i < 300; i++) {
            double px = rnd.nextDouble() * W, py = rnd.nextDouble() * H;
            boolean inside = false;
            for (double[][] v : tris) {
                double c1 = cross(v[0], v[1], px, py), c2 = cross(v[1], v[2], px, py), c3 = cross(v[2], v[0], px, py);
                inside |= (c1 >= 0 && c2 >= 0 && c3 >= 0) || (c1 <= 0 && c2 <= 0 && c3 <= 0);
            }
            assertTrue("bitmap point not covered", inside);
        }
    }

    @Test
    public void facePointsAndRandomSitesGiveADelaunayMeshOverTheWholeBitmap() {
        List<double[]> sites = new ArrayList<>();
        String[] n = Fixtures.TEMPLATE.split(",");
        // TEMPLATE is read as x,y pairs; the test i + 1 < n.length drops a trailing unpaired
        // number.
        for (int i = 0; i + 1 < n.length; i += 2) {
            sites.add(new double[]{Integer.parseInt(n[i]), Integer.parseInt(n[i + 1])});
        }
        Random rnd = new Random(7);
        for (int i = 0; i < 60; i++) {
            // nextInt(W + 1) lets sites land exactly on x = W or y = H.
            sites.add(new double[]{rnd.nextInt(W + 1), rnd.nextInt(H + 1)});
        }
        assertDelaunayCover(mesh(sites), sites);
    }

    @Test
    public void duplicateAndCollinearSitesAddNoTriangleAndNoFlatOne() {
        List<double[]> sites = new ArrayList<>();
        // For x = 0, 40, ..., 480 (13 values), this adds a row at y = 320, points on the top edge
        // that repeat the border points (0,0), (240,0) and (480,0), and a collinear run along y =
        // 4x/3.
        for (int x = 0; x <= W; x += 40) {
            sites.add(new double[]{x, 320});
            sites.add(new double[]{x, 0});
            sites.add(new double[]{x * 0.5, x * 2 / 3.0});
        }
        Triangulation t = mesh(sites);
        int size = t.size();
        // All three points already exist: (240,320) from the first series, (0,0) as a border
        // point, and (-0.0,320), which equals (0,320) numerically.
        t.insert(new Vertex(240.0, 320.0));
        t.insert(new Vertex(0, 0));
        t.insert(new Vertex(-0.0, 320));
        assertEquals(size, t.size());
        assertDelaunayCover(t, sites);
    }
}
