package com.cyrolia.facemix.packB;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A simple undirected graph class
 * @param <N> the type of the graph elements */
public class Graph<N> {
	private Map<N, Set<N>> adjacency = new HashMap<N, Set<N>>();
	private Set<N> nodesView = Collections.unmodifiableSet(adjacency.keySet());	
	public void addNode(N n) {
		if(!adjacency.containsKey(n)) // keep an existing node's neighbours
		{
			adjacency.put(n, new ArrayListSet<N>()); 
		}	
	}
	/**
	 * Both nodes must already be added, or get returns null and this throws. A self-loop is stored
	 * once.
	 */
	public void addEdge(N a, N b) {
		adjacency.get(a).add(b);
		adjacency.get(b).add(a);
	}
	public void removeNode(N n) {
		if(!adjacency.containsKey(n)) return;
		// Unlinks n from every neighbour first, so no adjacency set still holds it.
		adjacency.get(n).remove(n); // a self-loop, dropped before the loop below reads the set
		for(N r : adjacency.get(n))
		{
			adjacency.get(r).remove(n);
		}	
		adjacency.get(n).clear();
		adjacency.remove(n);
	}
	/**
	 * Read-only view that reflects later edges. n must be a node.
	 */
	public Set<N> neighbors(N n) {
		return Collections.unmodifiableSet(adjacency.get(n)); // protection against modification
	}
	public Set<N> nodes() {
		return nodesView;
	}
}
