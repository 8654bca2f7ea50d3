/*
 * Keeps one face image with its control points and turns them into a flat triangle list for mesh
 * warping. rebuildVertices Delaunay-triangulates the bitmap's four corners, its four edge
 * midpoints and the unmasked control points. It stores the three corners of every kept triangle as
 * x,y pairs in vertices, and records in bindings which of those pairs coincide with each control
 * point. The compute and apply methods then move only the bound pairs, either by an offset toward
 * another mesh or to a rotated, interpolated position. vertices and bindings hold only for the
 * current bitmap and mesh, so loadBitmapForScreen and flipBitmap call rebuildVertices after
 * changing them; it returns early until both a bitmap and a mesh exist.
 */
package com.cyrolia.facemix.morph;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;

import com.cyrolia.facemix.base.baseA.FacePoints;
import com.cyrolia.facemix.base.face.EditableFacePoints;
import com.cyrolia.facemix.core.ImageUtils;
import com.cyrolia.facemix.base.util.LogUtil;
import com.cyrolia.facemix.delaunay.Vertex;
import com.cyrolia.facemix.delaunay.Triangle;
import com.cyrolia.facemix.delaunay.Triangulation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import com.cyrolia.facemix.core.AppConfig;

public class MorphInfo {
    public String source = null; // back image

    public EditableFacePoints mesh = null; // control points
    public Bitmap bitmap = null;   // current bitmap
    /**
     * Three x,y pairs per kept triangle, in triangulation order, so a control point shared by
     * several triangles appears several times; null until rebuildVertices runs.
     */
    public float[] vertices = null;       // dynamic vertices
    /**
     * One entry per mesh point, in the same 0-based order as mesh.points; each lists the pair
     * indices in vertices whose coordinates equal that point.
     */
    List<VertexIndices> bindings = new ArrayList<>();
    public int width = 0;
    public int height = 0;

    public float scale = 1.0f;
    private float baseScale = 1.0f;

    /**
     * Half-size of the enclosing super-triangle; triangles with any corner at or beyond this
     * distance are dropped, so image coordinates must stay inside it.
     */
    static private int LIMIT = 10000;

    static public class VertexIndices {
        List<Integer> indices = new ArrayList<Integer>();
    }

    /**
     * Builds a new EditableFacePoints from meshSrc and loads no bitmap; width and height record
     * the size the mesh coordinates refer to, which loadBitmapForScreen compares with the output
     * size.
     */
    public MorphInfo(FacePoints meshSrc, String path, int defaultWidth, int defaultHeight, float defaultScale) {
        mesh = new EditableFacePoints(meshSrc);
        bitmap = null;
        source = path;
        width = defaultWidth;
        height = defaultHeight;
        scale = defaultScale;
        baseScale = defaultScale;
    }

    /**
     * Same setup as the other constructor, for an editable source mesh, plus a log of the size and
     * path.
     */
    public MorphInfo(EditableFacePoints meshSrc, String path, int defaultWidth, int defaultHeight, float defaultScale) {
        mesh = new EditableFacePoints(meshSrc);
        bitmap = null;
        source = path;
        width = defaultWidth;
        height = defaultHeight;
        scale = defaultScale;
        baseScale = defaultScale;

        // 디버깅용
        LogUtil.log("=========== MorphInfo : s =========================");
        LogUtil.logFormat("w/h [%d/%d] path : %s", defaultWidth, defaultHeight, path);
        LogUtil.log("=========== MorphInfo : e =========================");
    }

    /**
     * Drops the derived data and the bitmap but keeps mesh, source, width, height and scale, so
     * loadBitmapForScreen can rebuild everything afterwards.
     */
    public void reset() {
        vertices = null;

        if (this.bitmap != null) {
            if (!this.bitmap.isRecycled()) {
                this.bitmap.recycle();
            }
            this.bitmap = null;
        }

        for (int i=0; i<bindings.size(); i++) {
            bindings.get(i).indices.clear();
        }
        bindings.clear();
    }

    /**
     * Nulls the field after recycling so the null checks in rebuildVertices and
     * loadBitmapForScreen treat the bitmap as absent.
     */
    public void recycleBitmap() {
        if (this.bitmap != null) {
            if (!this.bitmap.isRecycled()) {
                this.bitmap.recycle();
            }
            this.bitmap = null;
        }
    }

    public void rebuildVertices() {
        if (mesh == null || bitmap == null) {
            return;
        }
        // 외곽선 좌표 설정
        Vertex[] superTriangle = new Vertex[3];
        // The super-triangle spans about ±LIMIT so every inserted point lies inside it; its
        // corners are filtered out later in addTrianglePoints.
        superTriangle[0] = new Vertex(-LIMIT, -LIMIT);
        superTriangle[1] = new Vertex(LIMIT, -LIMIT);
        superTriangle[2] = new Vertex(0, LIMIT);
        Triangle triDec = new Triangle(superTriangle);

        Triangulation triangulator = new Triangulation(triDec);

        // The eight border points pin the corners and edge midpoints so triangles reach the bitmap
        // edges; midpoints use integer division, e.g. width 101 gives x = 50.
        Vertex c0 = new Vertex(0, 0);
        triangulator.insert(c0);

        double[] p2 = {bitmap.getWidth() / 2, 0};
        Vertex c2 = new Vertex(p2);
        triangulator.insert(c2);

        double[] p3 = {bitmap.getWidth(), 0};
        Vertex c3 = new Vertex(p3);
        triangulator.insert(c3);

        double[] p4 = {bitmap.getWidth(), bitmap.getHeight() / 2};
        Vertex c4 = new Vertex(p4);
        triangulator.insert(c4);

        double[] p5 = {bitmap.getWidth(), bitmap.getHeight()};
        Vertex c5 = new Vertex(p5);
        triangulator.insert(c5);

        double[] p6 = {bitmap.getWidth() / 2, bitmap.getHeight()};
        Vertex c6 = new Vertex(p6);
        triangulator.insert(c6);

        double[] p7 = {0, bitmap.getHeight()};
        Vertex c7 = new Vertex(p7);
        triangulator.insert(c7);

        double[] p8 = {0, bitmap.getHeight() / 2};
        Vertex c8 = new Vertex(p8);
        triangulator.insert(c8);

        // mesh points listed in maskIndices are not inserted
        int index = 0;
        boolean bFindIndex;
        // Mesh points are 1-based for getPoint and maskIndices, hence i + 1 both in the comparison
        // and the lookup; masked points later get empty bindings unless another point sits at
        // exactly the same spot.
        for (int i = 0; i < mesh.points.size(); i++) {
            bFindIndex = true;
            for (index = 0; index < EditableFacePoints.maskIndices.length; index++) {
                if (EditableFacePoints.maskIndices[index] == i + 1) {
                    bFindIndex = false;
                    break;
                }
            }
            if (bFindIndex) {
                addVertex(triangulator, mesh.getPoint(i + 1));
            }
        }

        ArrayList<PointF> aFaceVertices = new ArrayList<>();
        aFaceVertices.clear();
        // Only triangles free of super-triangle corners are appended, three points each.
        for (Iterator<Triangle> iterTri = triangulator.iterator(); iterTri.hasNext(); ) {
            Vertex[] tri = iterTri.next().toArray(new Vertex[0]);
            addTrianglePoints(aFaceVertices, tri);
        }

        // Bindings must come from this same list before it is flattened, because their indices are
        // list positions, which equal the pair indices in vertices.
        buildBindings(aFaceVertices);

        vertices = new float[aFaceVertices.size() * 2];
        copyPointsToArray(aFaceVertices, vertices);
    }

    /**
     * Writes point i into out[2i] and out[2i+1]; out must hold at least twice as many floats as
     * there are points.
     */
    private void copyPointsToArray(ArrayList<PointF> aFaceVertices, float[] out) {
        for (int i=0; i<aFaceVertices.size(); i++) {
            PointF pt = aFaceVertices.get(i);
            out[i * 2 + 0] = pt.x;
            out[i * 2 + 1] = pt.y;
        }
    }

    /**
     * Compares with exact float equality, so only corners carrying exactly the mesh point's
     * coordinates bind; a point lying on k kept triangles collects k indices.
     */
    private void buildBindings(ArrayList<PointF> aFaceVertices) {
        bindings.clear();
        for (int i=0; i<mesh.points.size(); i++) {
            VertexIndices vi = new VertexIndices();
            bindings.add(vi);
        }

        for (int i=0; i<mesh.points.size(); i++) {
            PointF pt = mesh.getPoint(i + 1);
            for (int j=0; j<aFaceVertices.size(); j++) {
                PointF pt2 = aFaceVertices.get(j);
                if (pt.x == pt2.x && pt.y == pt2.y) {
                    bindings.get(i).indices.add(j);
                }
            }
        }

        // debug message
        for (int i=0; i<bindings.size(); i++) {
            String line = String.valueOf(i) + " : ";
            VertexIndices vi = bindings.get(i);
            for (int j=0; j<vi.indices.size(); j++) {
                line = line + String.valueOf(vi.indices.get(j)) + ", ";
            }
        }

    }

    /**
     * Casts each corner to int, which truncates toward zero, and requires it strictly inside
     * (-LIMIT, LIMIT); the first failing corner ends the check, so a corner at (-10000, -10000)
     * drops the whole triangle.
     */
    private void addTrianglePoints(ArrayList<PointF> vertices, Vertex[] tri) {
        boolean validPoint = true;
        for (int j=0; j<tri.length; j++) {
            int cx = ((int)tri[j].coord(0));
            int cy = ((int)tri[j].coord(1));
            validPoint = (cx < LIMIT) && (cx > -LIMIT) && (cy < LIMIT) && (cy > -LIMIT);
            if (!validPoint) {
                break;
            }
        }

        if (validPoint) {
            for (int j = 0; j<tri.length; j++) {
                addPoint(vertices, (float)tri[j].coord(0), (float)tri[j].coord(1));
            }
        }
    }

    private void addPoint(ArrayList<PointF> vertices, float cx, float cy) {
        vertices.add(new PointF(cx, cy));
    }

    private void addVertex(Triangulation triangulator, PointF pt) {
        triangulator.insert(new Vertex(pt.x, pt.y));
    }

    /**
     * Returns a new array and leaves this.vertices untouched. Each srcMorph point, mapped by mat,
     * is compared with the same-numbered destMesh point, and the difference scaled by morphRatio
     * is added to every bound pair. srcMorph must be non-null, and bindings and destMesh need at
     * least as many points as srcMorph.mesh.
     */
    public float[] computeOffsetVertices(
            MorphInfo srcMorph, EditableFacePoints destMesh,
            Matrix mat, double morphRatio)
    {
        EditableFacePoints srcMesh = srcMorph.mesh;
        if (this.vertices == null || destMesh == null) {
            return null;
        }

        float[] outVertices = this.vertices.clone();
        // A zero ratio skips the work and returns the plain copy.
        if (morphRatio == 0.0) {
            return outVertices;
        }

        // 좌표 이동
        float[] vertexPoints = new float[srcMesh.points.size() * 2];
        for (int i=0; i<srcMesh.points.size(); i++) {
            PointF vertex = srcMesh.points.get(i);
            vertexPoints[i * 2 + 0] = vertex.x;
            vertexPoints[i * 2 + 1] = vertex.y;
        }
        mat.mapPoints(vertexPoints);

        // 이동 위치 계산
        for (int i=0; i<srcMesh.points.size(); i++) {
            PointF srcVertex = destMesh.getPoint(i + 1);

            // The offset is truncated toward zero: a gap of 5 at ratio 0.3 gives 1.5, added as 1,
            // and -1.5 becomes -1.
            int dx = (int)((vertexPoints[i * 2 + 0] - srcVertex.x) * morphRatio);
            int dy = (int)((vertexPoints[i * 2 + 1] - srcVertex.y) * morphRatio);
            VertexIndices vi = bindings.get(i);
            for (int j=0; j<vi.indices.size(); j++) {
                int idx = vi.indices.get(j);
                outVertices[idx * 2 + 0] += dx;
                outVertices[idx * 2 + 1] += dy;
            }
        }

        return outVertices;
    }

    /**
     * In-place counterpart of computeOffsetVertices: the same offsets go into this.vertices and
     * onto destMesh's points, and destMesh.refresh runs once after every point has moved.
     */
    public void applyOffsetVertices(MorphInfo srcMorph, EditableFacePoints destMesh,
                          Matrix mat, double morphRatio)
    {
        EditableFacePoints srcMesh = srcMorph.mesh;
        if (this.vertices == null || destMesh == null) {
            return;
        }

        if (morphRatio == 0.0) {
            return;
        }

        // 좌표 이동
        float[] vertexPoints = new float[srcMesh.points.size() * 2];
        for (int i=0; i<srcMesh.points.size(); i++) {
            PointF vertex = srcMesh.points.get(i);
            vertexPoints[i * 2 + 0] = vertex.x;
            vertexPoints[i * 2 + 1] = vertex.y;
        }
        mat.mapPoints(vertexPoints);

        // 이동 위치 계산
        for (int i=0; i<srcMesh.points.size(); i++) {
            PointF srcVertex = destMesh.getPoint(i + 1);

            int dx = (int)((vertexPoints[i * 2 + 0] - srcVertex.x) * morphRatio);
            int dy = (int)((vertexPoints[i * 2 + 1] - srcVertex.y) * morphRatio);
            VertexIndices vi = bindings.get(i);
            for (int j=0; j<vi.indices.size(); j++) {
                int idx = vi.indices.get(j);
                this.vertices[idx * 2 + 0] += dx;
                this.vertices[idx * 2 + 1] += dy;
            }
            // Adds the same offset to the PointF returned by destMesh.getPoint so that mesh
            // follows the warped vertices.
            srcVertex.x += dx;
            srcVertex.y += dy;
        }

        destMesh.refresh();
    }

    /**
     * Unlike the offset methods, bound pairs are replaced, not shifted: each own mesh point is
     * mapped by mat, moved toward the same-numbered dstMesh point by morphRatio, and mapped back
     * by the inverse. Example: mapped x 100, destination x 140, ratio 0.25 gives 110 before the
     * inverse mapping. Loops over dstMesh, so mesh and bindings need at least as many points.
     */
    public float[] computeRotatedVertices(
            EditableFacePoints dstMesh, Matrix mat, double morphRatio)
    {
        Matrix inverse = new Matrix();
        mat.invert(inverse);

        if (this.vertices == null || mesh == null) {
            return null;
        }

        float[] out = this.vertices.clone();

        // 좌표 변환
        float[] srcVertexPoints = new float[mesh.points.size() * 2];    // 원래 좌표 (예: 얼굴각도 0도)
        for (int i=0; i<mesh.points.size(); i++) {
            PointF vertex = mesh.points.get(i);
            srcVertexPoints[i * 2 + 0] = vertex.x;  // Src좌표
            srcVertexPoints[i * 2 + 1] = vertex.y;
        }
        mat.mapPoints(srcVertexPoints);  // InputFace 좌표로 Mapping(현재 얼굴 기울기로 변환)

        // 변환된 목적지좌표 계산 : 기준 좌표에 일정 비율(0~1)만큼 더하여 중간 좌표 만듬
        float[] dstVertexPoints = new float[2];
        for (int i=0; i<dstMesh.points.size(); i++) {
            PointF ptDst = dstMesh.getPoint(i + 1);
            PointF ptSrc = mesh.getPoint(i + 1);    // 미사용

            // 실 좌표로 변환하여 일정 비율만큼 확장(now2dst차이의 0~100%만큼)
            dstVertexPoints[0] = srcVertexPoints[i * 2 + 0] + (float)((ptDst.x - srcVertexPoints[i * 2 + 0]) * morphRatio);
            dstVertexPoints[1] = srcVertexPoints[i * 2 + 1] + (float)((ptDst.y - srcVertexPoints[i * 2 + 1]) * morphRatio);
            // 변환전 좌표로 변환
            inverse.mapPoints(dstVertexPoints);

            // 꼭짓점과 연관된 위치들은 해당 좌표로 교체
            VertexIndices vi = bindings.get(i);
            for (int j=0; j<vi.indices.size(); j++) {
                int idx = vi.indices.get(j);
                out[idx * 2 + 0] = dstVertexPoints[0];
                out[idx * 2 + 1] = dstVertexPoints[1];
            }
        }

        return out;
    }

    /**
     * mesh must be non-null. The mirrored bitmap replaces the old one, which is recycled, and the
     * mesh is mirrored with the new size before vertices and bindings are rebuilt from scratch.
     */
    public void flipBitmap(Context context) {
        if (bitmap == null) {
            return;
        }
        Bitmap newBitmap = ImageUtils.flip(bitmap, true, 0);
        bitmap.recycle();
        bitmap = null;
        bitmap = newBitmap;

        mesh.mirrorFace(bitmap.getWidth(), bitmap.getHeight());
        vertices = null;

        for (int i=0; i<bindings.size(); i++) {
            bindings.get(i).indices.clear();
        }
        rebuildVertices();
    }

    /**
     * Does nothing while a usable bitmap exists. Otherwise the source is loaded for the output
     * width, scaled to the output size and redrawn into a fresh bitmap, then the mesh is rescaled
     * to match and rebuildVertices runs.
     */
    public void loadBitmapForScreen(Context context,Activity activity)
    {
        if (bitmap == null || bitmap.isRecycled()) {
            if (bitmap != null) {
                bitmap = null;
            }

            Point outSize = AppConfig.getOutputSize(activity);    // real size

            int w = outSize.x;
            int h = outSize.y;

            bitmap = ImageUtils.loadScaledBitmap(context, source, w);
            bitmap = ImageUtils.scaleBitmap(bitmap, w, h);
            // Drawing into a new ARGB_8888 bitmap gives that pixel format whatever the loader
            // returned; the intermediate is recycled right after.
            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas1 = new Canvas(newBitmap);
            canvas1.drawBitmap(bitmap, 0, 0, null);
            bitmap.recycle();
            bitmap = null;
            bitmap = newBitmap;

            // Mesh coordinates refer to width x height, so a new size rescales them per axis:
            // stored 1000x800 with output 1500x1200 gives 1.5 and 1.5. width and height must be
            // nonzero here for finite factors.
            if (w != this.width || h != this.height) {
                float scaleX = ((float)w) / ((float)this.width);
                float scaleY = ((float)h) / ((float)this.height);
                mesh.scaleAll(scaleX, scaleY);

                this.width = w;
                this.height = h;
            }
            rebuildVertices();//update vertex
        }
    }

    /**
     * Copies element by element into the existing array, so anyone holding this.vertices sees the
     * new values; null or a length mismatch is ignored.
     */
    public void setVertices(float[] aValue) {
        if (aValue == null || (this.vertices == null) || (aValue.length != this.vertices.length)) {
            return;
        }
        LogUtil.log("updateVertices ----------------------");
        for (int i=0; i<this.vertices.length; i++) {
            this.vertices[i] = aValue[i];
        }
    }
}
