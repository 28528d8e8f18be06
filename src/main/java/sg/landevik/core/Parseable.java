/*
 * An abstract base for entities whose text content is parsed into tags. It keeps three lists of
 * extracted entities, for topics, mentions and URLs, plus a flag that records whether parsing has
 * been done. Subclasses supply the content accessors.
 */
package sg.landevik.core;

import java.util.ArrayList;
import java.util.List;

import sg.landevik.core.util.text.TagsExtractor;

public abstract class Parseable extends AbstractEntity{
    abstract public String getContent();

    abstract  public void setContent(String str);

    /**
     * All three lists start empty, not null. The setters store the given list reference without
     * copying it, so callers share it.
     */
    private List<TagsExtractor.Entity> embeddedTopics = new ArrayList<>();
    private List<TagsExtractor.Entity> embeddedMentions = new ArrayList<>();
    private List<TagsExtractor.Entity> embeddedUrls = new ArrayList<>();

    public void setEmbeddedTopics(List<TagsExtractor.Entity> embeddedTopics) {
        this.embeddedTopics = embeddedTopics;
    }

    public void setEmbeddedMentions(List<TagsExtractor.Entity> embeddedMentions) {
        this.embeddedMentions = embeddedMentions;
    }

    public List<TagsExtractor.Entity> getEmbeddedMentions() {
        return embeddedMentions;
    }

    public List<TagsExtractor.Entity> getEmbeddedTopics() {
        return embeddedTopics;
    }

    public void setEmbeddedUrls(List<TagsExtractor.Entity> embeddedUrls) {
        this.embeddedUrls = embeddedUrls;
    }

    public List<TagsExtractor.Entity> getEmbeddedUrls() {
        return embeddedUrls;
    }

    /**
     * False until setParsed(true) is called, because the field keeps the boolean default.
     */
    public boolean isParsed() {
        return parsed;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    private boolean parsed;
}
