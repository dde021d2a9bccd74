/*
 * Builds Message objects from SAX events for a feed document. startElement opens a new Message on
 * each item element, and characters collects text into a shared buffer. endElement stores the text
 * on the current message according to the lowercased element name. When an item element closes,
 * completeMessage fills missing standard fields and the message is added to the list that
 * getMessages returns.
 */
package com.jaltemex.db.impl.rss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {
    private final ArrayList<Message> messages;
    private Message currentMessage;
    private boolean bIsItem;
    /**
     * Collects text for the element being read. It is cleared at every start and end tag, so it
     * holds only the text since the last tag.
     */
    private final StringBuilder builder;

    public RssHandler() {
        messages = new ArrayList<Message>();
        builder = new StringBuilder();
    }

    public List<Message> getMessages() {
        return this.messages;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        builder.append(ch, start, length);
    }

    /**
     * Puts null entries for title, description, image, link and pubDate when they are absent.
     * Every message therefore carries these keys, and the first one gives the result set those
     * columns.
     */
    private void completeMessage(Message m) {
        if (m == null) return;
        final HashMap<String, String> mapValues = m.getHashMap();

        if (!mapValues.containsKey(Message.TITLE)) {
            m.setTitle(null);
        }
        if (!mapValues.containsKey(Message.DESCRIPTION)) {
            m.setDescription(null);
        }
        if (!mapValues.containsKey(Message.IMAGE)) {
            m.setImage(null);
        }
        if (!mapValues.containsKey(Message.LINK)) {
            m.setLink(null);
        }
        if (!mapValues.containsKey(Message.PUB_DATE)) {
            m.setDate(null);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);
        // Nothing is recorded until the first item starts, so text in channel-level elements
        // before any item is discarded.
        if (this.currentMessage == null) {
            builder.setLength(0);
            return;
        }

        // Element names are matched case-insensitively, which is why the date is matched as
        // "pubdate" even though Message stores it under "pubDate".
        switch (localName.toLowerCase(Locale.US)) {
            case Message.TITLE:
                currentMessage.setTitle(builder.toString());
                break;
            case Message.DESCRIPTION:
                currentMessage.setDescription(builder.toString());
                break;
            case Message.LINK:
                currentMessage.setLink(builder.toString());
                break;
            case Message.PUB_DATE_LOWERCASE:
                currentMessage.setDate(builder.toString());
                break;
            case Message.IMAGE:
                currentMessage.setImage(builder.toString());
                break;
            case Message.ITEM:
                completeMessage(currentMessage);
                messages.add(currentMessage);
                bIsItem = false;
                break;
            default:
                // Any other element inside an item is stored under its local name as written,
                // keeping its case, with the text collected since the last tag.
                if (bIsItem)
                    currentMessage.setValue(localName, builder.toString());
                break;
        }
        builder.setLength(0);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        bIsItem = false;
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Every item tag starts a new Message. The previous one stays in the list only if its
        // closing item tag was seen.
        if (localName.equalsIgnoreCase(Message.ITEM)) {
            bIsItem = true;
            this.currentMessage = new Message();
        }
        builder.setLength(0);
    }
}
