/*
 * Interface of four name-taking methods: two return SLF4J Markers, two return booleans.
 */
package tv.belsario.repackaged;

import org.slf4j.Marker;

public interface IMarkerFactory {

    public Marker b(String name);

    public boolean c(String name);

    public boolean a(String name);

    public Marker d(String name);
}
