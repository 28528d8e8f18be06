/*
 * Runs twitter-text's Extractor over a string and copies each found entity's start, end and value
 * into this file's own Entity, so callers depend only on Entity. The three extract methods differ
 * only in which Extractor method they call.
 */
package sg.landevik.core.util.text;

import com.twitter.Extractor;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds hashtags, mentions and URLs in a text through twitter-text's Extractor. An entity's span
 * [start, end) includes the '#' or '@'; its value does not.
 */
public class TagsExtractor {
    private final Extractor extractor = new Extractor();

    public static class Entity {
        private int start;
        private int end;
        private String value;

        /**
         * Copies the values at construction, so the Entity doesn't hold on to the library's
         * object.
         */
        Entity(Extractor.Entity entity) {
            start = entity.getStart();
            end = entity.getEnd();
            value = entity.getValue();
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Keeps the order the Extractor returned; an empty input list gives an empty result.
     */
    private static List<Entity> convert(List<Extractor.Entity> entities) {
        List<Entity> result = new ArrayList<>();
        for (Extractor.Entity entity : entities) {
            result.add(new Entity(entity));
        }
        return result;
    }

    public List<Entity> extractHashtagsWithIndices(String text) {
        return convert(extractor.extractHashtagsWithIndices(text));
    }

    public List<Entity> extractMentionedScreennamesWithIndices(String text) {
        return convert(extractor.extractMentionedScreennamesWithIndices(text));
    }

    public List<Entity> extractURLsWithIndices(String text) {
        return convert(extractor.extractURLsWithIndices(text));
    }
}
