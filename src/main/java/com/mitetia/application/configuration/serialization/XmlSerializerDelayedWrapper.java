/*
 * Wraps an XmlSerializer so that start tags and their attributes can be queued instead of written,
 * then emitted only once something is written inside them. Queued tags sit in mDelayedTags,
 * outermost first. Start tags, attributes, text, CDATA, entity references, comments and flush
 * first write the whole queue in order, while an endTag that arrives with tags still queued just
 * drops the innermost one. As a result, an element opened with delayStartTag and closed with
 * nothing written in it leaves no trace in the output. Configuration and document-level calls are
 * forwarded unchanged.
 */
package com.mitetia.application.configuration.serialization;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class XmlSerializerDelayedWrapper implements XmlSerializer {

    /**
     * One queued start tag together with the attributes added to it while it waited.
     */
    private static class DelayTag {
        public final String namespace;
        public final String name;
        public final List<DelayAttribute> delayedAttributes = new ArrayList<DelayAttribute>();

        public DelayTag(String namespace, String name) {
            this.namespace = namespace;
            this.name = name;
        }
    }

    private static class DelayAttribute {
        public final String namespace;
        public final String name;
        public final String value;

        public DelayAttribute(String namespace, String name, String value) {
            this.namespace = namespace;
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Pending start tags in opening order; an empty list means every opened tag has already
     * reached mSer.
     */
    private final List<DelayTag> mDelayedTags = new ArrayList<DelayTag>();
    private final XmlSerializer mSer;

    public XmlSerializerDelayedWrapper(XmlSerializer serializer) {
        mSer = serializer;
    }

    public XmlSerializer delayStartTag(String namespace, String name) throws IOException, IllegalArgumentException, IllegalStateException {
        mDelayedTags.add(new DelayTag(namespace, name));
        return this;
    }

    /**
     * Attaches to the innermost queued tag; with nothing queued, the attribute goes straight to
     * the tag currently open in mSer.
     */
    public XmlSerializer delayAttribute(String namespace, String name, String value) throws IOException, IllegalArgumentException, IllegalStateException {
        if (mDelayedTags.size() > 0) {
            mDelayedTags.get(mDelayedTags.size() - 1).delayedAttributes.add(new DelayAttribute(namespace, name, value));
        } else {
            mSer.attribute(namespace, name, value);
        }
        return this;
    }

    private void cancelDelayedTag() {
        if (mDelayedTags.size() > 0)
            mDelayedTags.remove(mDelayedTags.size() - 1);
    }

    /**
     * Writes outer tags before inner ones, each followed by its attributes, so the nesting matches
     * the order of the delay calls. Example: delayStartTag a, delayAttribute x, delayStartTag b,
     * then text t writes a start tag a carrying x, a start tag b, then t.
     */
    private void writeDelayedTags() throws IOException, IllegalArgumentException, IllegalStateException {
        for (DelayTag delayedTag : mDelayedTags) {
            mSer.startTag(delayedTag.namespace, delayedTag.name);

            for (DelayAttribute delayedAttribute : delayedTag.delayedAttributes) {
                mSer.attribute(delayedAttribute.namespace, delayedAttribute.name, delayedAttribute.value);
            }
        }

        mDelayedTags.clear();
    }

    @Override
    public void setFeature(String name, boolean state) throws IllegalArgumentException, IllegalStateException {
        mSer.setFeature(name, state);
    }

    @Override
    public boolean getFeature(String name) {
        return mSer.getFeature(name);
    }

    @Override
    public void setProperty(String name, Object value) throws IllegalArgumentException, IllegalStateException {
        mSer.setProperty(name, value);
    }

    @Override
    public Object getProperty(String name) {
        return mSer.getProperty(name);
    }

    @Override
    public void setOutput(OutputStream outputStream, String encoding) throws IOException, IllegalArgumentException, IllegalStateException {
        mSer.setOutput(outputStream, encoding);
    }

    @Override
    public void setOutput(Writer writer) throws IOException, IllegalArgumentException, IllegalStateException {
        mSer.setOutput(writer);
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException, IllegalArgumentException, IllegalStateException {
        mSer.startDocument(encoding, standalone);
    }

    @Override
    public void endDocument() throws IOException, IllegalArgumentException, IllegalStateException {
        mSer.endDocument();
    }

    @Override
    public void setPrefix(String prefix, String namespace) throws IOException, IllegalArgumentException, IllegalStateException {
        mSer.setPrefix(prefix, namespace);
    }

    @Override
    public String getPrefix(String namespace, boolean generatePrefix) throws IllegalArgumentException {
        return mSer.getPrefix(namespace, generatePrefix);
    }

    /**
     * Counts only tags already written to mSer; queued tags are not included, unlike in getName
     * and getNamespace below.
     */
    @Override
    public int getDepth() {
        return mSer.getDepth();
    }

    /**
     * While tags are queued, this reports the innermost queued tag as if it had been written.
     */
    @Override
    public String getNamespace() {
        if (mDelayedTags.size() > 0)
            return mDelayedTags.get(mDelayedTags.size() - 1).namespace;
        return mSer.getNamespace();
    }

    @Override
    public String getName() {
        if (mDelayedTags.size() > 0)
            return mDelayedTags.get(mDelayedTags.size() - 1).name;
        return mSer.getName();
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException, IllegalArgumentException, IllegalStateException {
        writeDelayedTags();
        return mSer.startTag(namespace, name);
    }

    @Override
    public XmlSerializer attribute(String namespace, String name, String value) throws IOException, IllegalArgumentException, IllegalStateException {
        // Writing the queue first makes the attribute land on the innermost queued tag, which is
        // now open in mSer.
        writeDelayedTags();
        return mSer.attribute(namespace, name, value);
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException, IllegalArgumentException, IllegalStateException {
        // The namespace and name arguments are not checked against the queued tag. Example:
        // delayStartTag a, delayStartTag b, endTag b, endTag a writes nothing at all, but with
        // text inside b both tags are written and both endTag calls reach mSer.
        if (mDelayedTags.size() > 0) {
            cancelDelayedTag();
            return this;
        }
        return mSer.endTag(namespace, name);
    }

    @Override
    public XmlSerializer text(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        writeDelayedTags();
        return mSer.text(text);
    }

    @Override
    public XmlSerializer text(char[] chars, int start, int length) throws IOException, IllegalArgumentException, IllegalStateException {
        writeDelayedTags();
        return mSer.text(chars, start, length);
    }

    @Override
    public void cdsect(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        writeDelayedTags();
        mSer.cdsect(text);
    }

    @Override
    public void entityRef(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        writeDelayedTags();
        mSer.entityRef(text);
    }

    /**
     * Unlike the content calls, this does not write queued tags, so its output lands ahead of any
     * start tag still queued; docdecl and ignorableWhitespace below behave the same way.
     */
    @Override
    public void processingInstruction(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        mSer.processingInstruction(text);
    }

    @Override
    public void comment(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        writeDelayedTags();
        mSer.comment(text);
    }

    @Override
    public void docdecl(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        mSer.docdecl(text);
    }

    @Override
    public void ignorableWhitespace(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        mSer.ignorableWhitespace(text);
    }

    @Override
    public void flush() throws IOException {
        // Queued tags are written before flushing, so they reach the output even if they would
        // have ended up empty.
        writeDelayedTags();
        mSer.flush();
    }
}
