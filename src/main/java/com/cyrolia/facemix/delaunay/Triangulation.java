package com.cyrolia.facemix.delaunay;

import com.cyrolia.facemix.packB.Graph;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * 2D Delaunay triangulation built by Bowyer-Watson insertion. It starts with one super triangle
 * around every site; the triangles touching its corners stay in the set. Neighbouring triangles
 * (sharing an edge) are linked in a graph.
 *
 * The super triangle corners are treated as points far away: the geometric tests place them FAR
 * times further from the centre, and the circle tests use the limit for corners at infinity (see
 * inConflict). Otherwise a corner can fall inside the thin circumcircle of sites near the hull
 * and take the hull edge, so the triangles without a corner would not cover the hull.
 */
public class Triangulation extends AbstractSet<Triangle> {
    // relative tolerance of the orientation and circumcircle tests
    private static final double EPSILON = 1e-10;
    private static final double FAR = 100;

    private Graph<Triangle> triGraph = new Graph<Triangle>();
    private Triangle superTriangle;
    private double centreX;
    private double centreY;

    public Triangulation(Triangle superTriangle) {
        this.superTriangle = superTriangle;
        for (Vertex corner : superTriangle) {
            centreX += corner.coord(0) / 3;
            centreY += corner.coord(1) / 3;
        }
        triGraph.addNode(superTriangle);
    }

    @Override
    public Iterator<Triangle> iterator() {
        return triGraph.nodes().iterator();
    }

    @Override
    public int size() {
        return triGraph.nodes().size();
    }

    /**
     * Adds a site. A site already present, or one outside the (FAR times larger) super triangle,
     * is ignored.
     */
    public void insert(Vertex site) {
        Triangle located = locate(site);
        if (located == null || located.contains(site)) {
            return;
        }
        Set<Triangle> cavity = getCavity(site, located);

        // Each cavity edge without a cavity triangle on its other side gets a new triangle to
        // the site; outside keeps the neighbour across that edge (null on the super triangle).
        List<Triangle> created = new ArrayList<Triangle>();
        List<Triangle> outside = new ArrayList<Triangle>();
        for (Triangle triangle : cavity) {
            Vertex[] v = triangle.toArray(new Vertex[0]);
            for (int i = 0; i < 3; i++) {
                Triangle neighbor = neighborAcross(triangle, v[i], v[(i + 1) % 3]);
                if (neighbor == null || !cavity.contains(neighbor)) {
                    created.add(new Triangle(v[i], v[(i + 1) % 3], site));
                    outside.add(neighbor);
                }
            }
        }
        for (Triangle triangle : cavity) {
            triGraph.removeNode(triangle);
        }

        // Two new triangles sharing a boundary vertex share the edge from it to the site.
        Map<Vertex, Triangle> fan = new HashMap<Vertex, Triangle>();
        for (int i = 0; i < created.size(); i++) {
            Triangle triangle = created.get(i);
            triGraph.addNode(triangle);
            if (outside.get(i) != null) {
                triGraph.addEdge(triangle, outside.get(i));
            }
            for (Vertex vertex : triangle) {
                if (vertex.equals(site)) continue;
                Triangle other = fan.remove(vertex);
                if (other == null) {
                    fan.put(vertex, triangle);
                } else {
                    triGraph.addEdge(triangle, other);
                }
            }
        }
    }

    private Triangle locate(Vertex site) {
        double[] p = position(site);
        for (Triangle triangle : triGraph.nodes()) {
            double[][] v = positions(triangle);
            if (side(v[0], v[1], v[2], p) >= 0 && side(v[1], v[2], v[0], p) >= 0
                    && side(v[2], v[0], v[1], p) >= 0) {
                return triangle;
            }
        }
        return null;
    }

    /**
     * The located triangle and the connected triangles in conflict with the site. The cavity then
     * grows across any border edge the site does not clearly see, so no new triangle is flat.
     */
    private Set<Triangle> getCavity(Vertex site, Triangle located) {
        double[] p = position(site);
        Set<Triangle> cavity = new HashSet<Triangle>();
        Set<Triangle> marked = new HashSet<Triangle>();
        Queue<Triangle> toBeChecked = new LinkedList<Triangle>();
        cavity.add(located);
        marked.add(located);
        toBeChecked.add(located);
        while (!toBeChecked.isEmpty()) {
            Triangle triangle = toBeChecked.remove();
            for (Triangle neighbor : triGraph.neighbors(triangle)) {
                if (marked.add(neighbor) && inConflict(neighbor, p)) {
                    cavity.add(neighbor);
                    toBeChecked.add(neighbor);
                }
            }
        }

        boolean grown = true;
        while (grown) {
            grown = false;
            for (Triangle triangle : new ArrayList<Triangle>(cavity)) {
                Vertex[] v = triangle.toArray(new Vertex[0]);
                double[][] pos = positions(triangle);
                for (int i = 0; i < 3; i++) {
                    Triangle neighbor = neighborAcross(triangle, v[i], v[(i + 1) % 3]);
                    if (neighbor != null && !cavity.contains(neighbor)
                            && side(pos[i], pos[(i + 1) % 3], pos[(i + 2) % 3], p) <= 0) {
                        cavity.add(neighbor);
                        grown = true;
                    }
                }
            }
        }
        return cavity;
    }

    /**
     * True when p lies strictly inside the circumcircle, taken in the limit where the super
     * triangle corners are infinitely far. With one corner the circle becomes the open half-plane
     * beyond the real edge plus the open edge itself, so a hull edge stays for every site inside
     * the hull. With two, it becomes the half-plane beyond the real vertex in the direction of the
     * circle through the super triangle centre and the two corners; a tie falls back to the circle
     * through the far positions.
     */
    private boolean inConflict(Triangle triangle, double[] p) {
        List<double[]> real = new ArrayList<double[]>();
        List<double[]> far = new ArrayList<double[]>();
        for (Vertex vertex : triangle) {
            if (superTriangle.contains(vertex)) {
                far.add(position(vertex));
            } else {
                real.add(position(vertex));
            }
        }
        if (real.size() == 2) {
            double[] a = real.get(0);
            double[] b = real.get(1);
            int side = side(a, b, far.get(0), p);
            if (side != 0) {
                return side > 0;
            }
            double dx = b[0] - a[0];
            double dy = b[1] - a[1];
            double t = ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / (dx * dx + dy * dy);
            return t > EPSILON && t < 1 - EPSILON;
        }
        if (real.size() == 1) {
            double[] c = circumcenter(new double[] {centreX, centreY}, far.get(0), far.get(1));
            double ux = c[0] - centreX;
            double uy = c[1] - centreY;
            double px = p[0] - real.get(0)[0];
            double py = p[1] - real.get(0)[1];
            double dot = px * ux + py * uy;
            if (Math.abs(dot) > EPSILON * (Math.abs(px * ux) + Math.abs(py * uy))) {
                return dot > 0;
            }
        }
        return circumcircleContains(positions(triangle), p);
    }

    private Triangle neighborAcross(Triangle triangle, Vertex a, Vertex b) {
        for (Triangle neighbor : triGraph.neighbors(triangle)) {
            if (neighbor.contains(a) && neighbor.contains(b)) {
                return neighbor;
            }
        }
        return null;
    }

    private double[] position(Vertex v) {
        if (superTriangle.contains(v)) {
            return new double[] {centreX + (v.coord(0) - centreX) * FAR,
                    centreY + (v.coord(1) - centreY) * FAR};
        }
        return new double[] {v.coord(0), v.coord(1)};
    }

    private double[][] positions(Triangle triangle) {
        double[][] pos = new double[3][];
        int i = 0;
        for (Vertex v : triangle) {
            pos[i++] = position(v);
        }
        return pos;
    }

    /**
     * 1 when p is on the same side of line ab as c, -1 on the other side, 0 on the line (within
     * the tolerance).
     */
    private static int side(double[] a, double[] b, double[] c, double[] p) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double px = p[0] - a[0];
        double py = p[1] - a[1];
        double cross = dx * py - dy * px;
        if (Math.abs(cross) <= EPSILON * (Math.abs(dx * py) + Math.abs(dy * px))) {
            return 0;
        }
        return (cross > 0) == (cross(a, b, c) > 0) ? 1 : -1;
    }

    /**
     * True when p lies strictly inside the circumcircle of the triangle v.
     */
    private static boolean circumcircleContains(double[][] v, double[] p) {
        double adx = v[0][0] - p[0], ady = v[0][1] - p[1];
        double bdx = v[1][0] - p[0], bdy = v[1][1] - p[1];
        double cdx = v[2][0] - p[0], cdy = v[2][1] - p[1];
        double alift = adx * adx + ady * ady;
        double blift = bdx * bdx + bdy * bdy;
        double clift = cdx * cdx + cdy * cdy;
        double det = alift * (bdx * cdy - cdx * bdy)
                + blift * (cdx * ady - adx * cdy)
                + clift * (adx * bdy - bdx * ady);
        double bound = EPSILON * (alift * (Math.abs(bdx * cdy) + Math.abs(cdx * bdy))
                + blift * (Math.abs(cdx * ady) + Math.abs(adx * cdy))
                + clift * (Math.abs(adx * bdy) + Math.abs(bdx * ady)));
        // det is positive for a point inside when the vertices run counterclockwise
        return Math.signum(cross(v[0], v[1], v[2])) * det > bound;
    }

    private static double[] circumcenter(double[] a, double[] b, double[] c) {
        double bx = b[0] - a[0], by = b[1] - a[1];
        double cx = c[0] - a[0], cy = c[1] - a[1];
        double d = 2 * (bx * cy - by * cx);
        double b2 = bx * bx + by * by;
        double c2 = cx * cx + cy * cy;
        return new double[] {a[0] + (cy * b2 - by * c2) / d, a[1] + (bx * c2 - cx * b2) / d};
    }

    private static double cross(double[] a, double[] b, double[] c) {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }
}
