/*
 * Holds, in the order they were added, the route point ids that a player created during one
 * building session.
 */
package es.garravel.gpssystems.editor;

import java.util.ArrayList;
import java.util.List;

public class RouteBuilderSession {

    private final List<String> pointIds = new ArrayList<>();

    public void addPoint(String id) {
        pointIds.add(id);
    }

    /**
     * Returns the list the session itself uses, so callers see later additions.
     */
    public List<String> pointIds() {
        return pointIds;
    }

    public String lastPointId() {
        // Returns null for a session with no points.
        return pointIds.isEmpty() ? null : pointIds.get(pointIds.size() - 1);
    }

    public int size() {
        return pointIds.size();
    }
}
