/*
 * Stand-in for the maker's XML library (org.ixretia.xml): collects node positions into a map.
 */
package org.ixretia.xml;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Receives the positions of the elements and attributes built by {@link DOMParser} and keeps them
 * in a caller-supplied map. Pass it as the value of the parser property
 * {@link DOMParser#POSITION_LISTENER_PROPERTY}.
 */
public class MapPositionListener {

    private final Map<Node, Position> positions;

    /**
     * Creates a listener that fills the given map.
     *
     * @param positions the map receiving node to position entries
     */
    public MapPositionListener(Map<Node, Position> positions) {
        if (positions == null) {
            throw new IllegalArgumentException("positions map is null");
        }
        this.positions = positions;
    }

    /**
     * Records the position of a node.
     *
     * @param node the element or attribute
     * @param position its position in the parsed text
     */
    public void setPosition(Node node, Position position) {
        positions.put(node, position);
    }
}
