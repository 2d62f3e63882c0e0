/*
 * Immutable record for a street: id, display name, style and edge list.
 */
package es.garravel.gpssystems.navigation;

import java.util.List;

public record RouteStreet(String id, String displayName, String style, List<String> edges) {
}
