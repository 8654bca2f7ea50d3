package com.cyrolia.facemix.delaunay;

import com.cyrolia.facemix.packB.ArrayListSet;

import java.util.Arrays;

/**
 * Three vertices. Equality is identity, so two triangles over the same vertices stay distinct
 * nodes of the triangulation graph.
 */
public class Triangle extends ArrayListSet<Vertex> {

    public Triangle(Vertex... vertices) {
        super(Arrays.asList(vertices));
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
