/*
 * Immutable point of any dimension, used as a triangulation site. Equality and hashing compare
 * coordinates, so equal points act as one key in hash sets and maps.
 */
package com.cyrolia.facemix.delaunay;

import java.util.Arrays;

/**
 * Immutable point. Two vertices with the same coordinates are the same site.
 */
public class Vertex {
    private final double[] coordinates;

    public Vertex(double... coords) {
        // The coordinates are copied, so later changes to the caller's array don't move the
        // vertex.
        coordinates = new double[coords.length];
        for (int i = 0; i < coords.length; i++) {
            // -0.0 and 0.0 are the same coordinate
            coordinates[i] = (coords[i] == 0) ? 0.0 : coords[i];
        }
    }

    public double coord(int i) {
        return coordinates[i];
    }

    public int dimension() {
        return coordinates.length;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vertex)) return false;
        // Arrays.equals compares doubles by bit pattern, as Double.equals does. That is why the
        // constructor folds -0.0 into 0.0; otherwise (0, 1) and (-0.0, 1) would differ.
        return Arrays.equals(coordinates, ((Vertex) o).coordinates);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(coordinates);
    }

    @Override
    public String toString() {
        return "Vertex" + Arrays.toString(coordinates);
    }
}
