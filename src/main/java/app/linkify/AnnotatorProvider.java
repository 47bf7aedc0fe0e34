/*
 * Declares one method that hands out a TextAnnotator to callers.
 */
package app.linkify;

public interface AnnotatorProvider {
    public TextAnnotator getAnnotator();
}
